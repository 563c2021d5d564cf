/*
 * Loads server.properties from a service directory, runs the @Config methods of the listed module
 * classes, and builds a name-sorted application map. It then registers the engine and each
 * application as MBeans and starts them. Callers must run config, init and start in that order:
 * init registers only the applications already loaded, and the engine reads that same map.
 */
package mirevel.core.impl;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import mirevel.annotations.Config;

/**
 * TDS 平台: 服务目录 下的 server.properties 配置, JMX 注册 应用引擎 与 各应用
 */
public class ServerImpl {

    private final String file;

    private final MBeanServer mBeanServer;

    /** 应用名 → 应用, 按 应用名 排序 */
    private final Map<String, App> apps = new TreeMap<String, App>();

    private final AppEngine engine = new AppEngine(apps);

    ServerImpl(String file, MBeanServer mBeanServer) {
        this.file = file;
        this.mBeanServer = mBeanServer;
    }

    /**
     * 读取 server.properties: modules=模块类 (逗号分隔, 调用其 @Config 方法), app.应用名=应用描述
     */
    public void config() throws Exception {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(file, "server.properties"))) {
            props.load(in);
        }
        // When modules is unset, the default "" splits into one empty piece, which the check below
        // skips; names are trimmed, so "a.B, c.D" works.
        for (String module : props.getProperty("modules", "").split(",")) {
            if (module.trim().isEmpty())
                continue;
            Object instance = Class.forName(module.trim()).getDeclaredConstructor().newInstance();
            // getMethods returns public methods, inherited ones included, and each one marked
            // @Config is invoked with no arguments.
            for (Method method : instance.getClass().getMethods()) {
                if (method.isAnnotationPresent(Config.class))
                    method.invoke(instance);
            }
        }
        for (String key : props.stringPropertyNames()) {
            // "app.orders=Order service" becomes an App named orders, because substring(4) drops
            // the four-character prefix.
            if (key.startsWith("app."))
                apps.put(key.substring(4), new App(key.substring(4), props.getProperty(key)));
        }
    }

    /**
     * 注册 tds.service:name=appengine 与 每个应用的 tds.app:name=应用名
     */
    public void init() throws Exception {
        mBeanServer.registerMBean(engine, new ObjectName("tds.service:name=appengine"));
        for (App app : apps.values())
            mBeanServer.registerMBean(app, new ObjectName("tds.app:name=" + app.getname()));
    }

    public void start() {
        engine.startAllApp();
    }
}
