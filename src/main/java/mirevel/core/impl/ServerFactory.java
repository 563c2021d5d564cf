/*
 * Builds a ServerImpl for a service directory path and the MBeanServer it registers into.
 */
package mirevel.core.impl;

import javax.management.MBeanServer;

public class ServerFactory {

    /**
     * 创建 服务目录 对应的 TDS 平台
     */
    public static ServerImpl createServer(String file, MBeanServer mBeanServer) {
        return new ServerImpl(file, mBeanServer);
    }
}
