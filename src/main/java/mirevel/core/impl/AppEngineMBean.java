package mirevel.core.impl;

import java.util.List;

/**
 * 应用引擎 tds.service:name=appengine. JMX 属性名 是 get 之后的部分: appList
 */
public interface AppEngineMBean {

    /**
     * The appName argument is the application name used as the map key.
     */
    void start(String appName);

    void stop(String appName);

    void startAllApp();

    void stopAllApp();

    /** 每个应用 三项: 应用名, started 或 stopped, 应用描述 */
    List<String> getappList();
}
