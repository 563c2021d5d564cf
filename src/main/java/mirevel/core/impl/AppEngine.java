/*
 * Drives the applications in a map it shares with its owner, so entries added after construction
 * are still seen. Single-application calls look the name up directly; an unknown name gives null
 * and the call throws NullPointerException.
 */
package mirevel.core.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppEngine implements AppEngineMBean {

    private final Map<String, App> apps;

    AppEngine(Map<String, App> apps) {
        this.apps = apps;
    }

    public void start(String appName) {
        apps.get(appName).start();
    }

    public void stop(String appName) {
        apps.get(appName).stop();
    }

    public void startAllApp() {
        for (App app : apps.values())
            app.start();
    }

    public void stopAllApp() {
        for (App app : apps.values())
            app.stop();
    }

    /**
     * Flattens the applications into three entries each, in the map's order; a running "orders"
     * app adds orders, started, Order service.
     */
    public List<String> getappList() {
        List<String> list = new ArrayList<String>();
        for (App app : apps.values()) {
            list.add(app.getname());
            list.add(app.isrunning() ? "started" : "stopped");
            list.add(app.getdesc());
        }
        return list;
    }
}
