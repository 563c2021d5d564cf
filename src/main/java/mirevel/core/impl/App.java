/*
 * Holds one application's name, description and running flag, which begins false and is exposed
 * through JMX; start and stop only flip that flag, and setdesc changes the description at runtime.
 */
package mirevel.core.impl;

public class App implements AppMBean {

    private final String name;

    private boolean running;

    private String desc;

    App(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getname() {
        return name;
    }

    public boolean isrunning() {
        return running;
    }

    public String getdesc() {
        return desc;
    }

    public void setdesc(String desc) {
        this.desc = desc;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
