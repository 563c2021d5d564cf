/*
 * Enumerates the three modes an application can run in.
 */
package mirevel.core;

/**
 * 应用模式
 */
public enum Stage {
    TOOL, DEVELOPMENT, PRODUCTION
}
