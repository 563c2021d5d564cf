package mirevel.core.impl;

/**
 * 应用 tds.app:name=应用名. JMX 属性名 是 get/is/set 之后的部分: name, running, desc
 */
public interface AppMBean {

    String getname();

    boolean isrunning();

    String getdesc();

    /**
     * Together with getdesc this makes desc read-write; name and running are read-only.
     */
    void setdesc(String desc);

    void start();

    void stop();
}
