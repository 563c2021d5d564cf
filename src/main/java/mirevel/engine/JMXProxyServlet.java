/*
 * Boots an application server from servlet init parameters, then serves as a plain-text HTTP front
 * end to the platform MBean server. init reads the file, stage and debug parameters and builds the
 * server through ServerFactory, passing it the same MBean server. It then runs config, init and
 * start in that order. doGet dispatches on the method and ags parameters. It either calls
 * operations on the engine MBean tds.service:name=appengine or reads attributes of a
 * per-application MBean whose name getAppName builds. doPost takes the same path, and every helper
 * uses the mBeanServer field that init sets.
 */
package mirevel.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import mirevel.annotations.Config;
import mirevel.core.Stage;
import mirevel.core.impl.ServerFactory;
import mirevel.core.impl.ServerImpl;
import mirevel.dsl.injector.InjectorBuilder;

public class JMXProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 8311583067925771901L;

    /**
     * Static, so it is shared by every instance and read by DSModule whenever configDS runs.
     */
    private static DataSource ds;

    /**
     * Set by init; doGet checks it for null before any JMX call and prints an error line instead.
     */
    private MBeanServer mBeanServer = null;

    @Override
    public void init() {

        ServerImpl svr = null;
        // Any failure while reading parameters or creating the server is printed and swallowed, so
        // init never throws to the container.
        try {
            mBeanServer = ManagementFactory.getPlatformMBeanServer();

            String file = getInitParameter("file");
            System.out.println("服务目录:" + file);

            // The stage parameter must be a decimal integer; a missing or non-numeric value throws
            // here and leaves svr null.
            int stage = Integer.parseInt(getInitParameter("stage"));
            System.out.println("应用模式:" + stage);

            String debug = getInitParameter("debug");
            System.out.println("日志级别:" + debug);

            Stage stag = null;
            if (stage == 0)
                stag = Stage.TOOL;
            if (stage == 1) {
                stag = Stage.DEVELOPMENT;
            } else
                stag = Stage.PRODUCTION;

            // The server receives the same MBean server instance that doGet later queries.
            svr = ServerFactory.createServer(file, mBeanServer);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The lifecycle calls run in config, init, start order. An exception from any of them,
            // including one caused by svr still being null, prints a failure line and skips the
            // later calls.
            svr.config();
            svr.init();
            svr.start();
            System.out.println("--------------------启动  TDS 平台  成功---------------------");

        } catch (Throwable e) {
            System.out.println("启动  TDS 平台  失败");
            e.printStackTrace();
        }
    }

    /**
     * Process a GET request for the specified resource.
     * 
     * @param request
     *        The servlet request we are processing
     * @param response
     *        The servlet response we are producing
     * 
     * @exception IOException
     *            if an input/output error occurred
     * @exception ServletException
     *            if a servlet error occurred
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
                                                                               ServletException {
        // The charset is set before getWriter so that the writer encodes the Chinese error text in
        // GBK; setting it afterwards would not change the writer.
        response.setCharacterEncoding("GBK");
        PrintWriter writer = response.getWriter();
        if (mBeanServer == null) {
            writer.println("Error - No mbean server");
            return;
        }

        String method = request.getParameter("method");
        // A missing method parameter yields an empty response.
        if (method == null) {
            return;
        }
        // 停止 命令
        if (method.equals("stop")) {
            String ags = request.getParameter("ags");
            // ags selects the scope. -a acts on every application through the engine MBean, and -s
            // acts on the single application named by appName.
            if (ags.equals("-a")) {
                try {
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                                       "stopAllApp",
                                       null,
                                       null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else if (ags.equals("-s")) {
                String appName = request.getParameter("appName");
                // The application's own MBean is probed for its name attribute first. getAttribute
                // returns null when that MBean or attribute is absent, so an unknown appName gets
                // an error message instead of an engine call.
                String app = (String) getAttribute(appName, "name");
                if (app == null) {
                    writer.println("     ");
                    // The name is HTML-escaped before being echoed because it comes straight from
                    // the request.
                    writer.println("     error 找不到对应 应用: [" + escapeHtml(appName) + "]");
                    writer.println("     ");
                    return;
                }
                try {
                    String[] params = { appName };
                    // invoke needs the parameter type names to select the operation; here that is
                    // a single String argument.
                    String[] signature = { "java.lang.String" };
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                                       "stop",
                                       params,
                                       signature);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else if (method.equals("start")) {
            String ags = request.getParameter("ags");
            if (ags.equals("-a")) {
                try {
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                                       "startAllApp",
                                       null,
                                       null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // This is a separate if rather than else-if, but ags cannot equal both values, so at
            // most one branch runs.
            if (ags.equals("-s")) {
                String appName = request.getParameter("appName");
                String app = (String) getAttribute(appName, "name");
                if (app == null) {
                    writer.println("     ");
                    writer.println("     error 找不到对应 应用: [" + escapeHtml(appName) + "]");
                    writer.println("     ");
                    return;
                }
                try {
                    String[] appNames = { appName };
                    String[] signature = { "java.lang.String" };
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                                       "start",
                                       appNames,
                                       signature);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else if (method.equals("list")) {
            String ags = request.getParameter("ags");
            if (ags.equals("-a")) {
                try {
                    // appList is read as a flat list of triples, printed tab-separated, one line
                    // per triple; six entries give two lines, from elements 0 to 2 and 3 to 5. A
                    // size that is not a multiple of three makes get(i + 1) or get(i + 2) throw,
                    // and the exception is printed.
                    List list = (List) mBeanServer.getAttribute(new ObjectName("tds.service:name=appengine"),
                                                                "appList");
                    for (int i = 0, size = list.size(); i < size; i += 3) {
                        writer.print(list.get(i));
                        writer.print("\t\t");
                        writer.print(list.get(i + 1));
                        writer.print("\t\t");
                        writer.println(list.get(i + 2));
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (ags.equals("-s")) {
                String appName = request.getParameter("appName");
                String app = (String) getAttribute(appName, "name");
                if (app == null) {
                    writer.println("     ");
                    writer.println("     error 找不到对应 应用: [" + escapeHtml(appName) + "]");
                    writer.println("     ");
                    return;
                }
                writer.print(app);
                writer.print("\t\t");
                // The running attribute is compared as text after trim, so a Boolean true or the
                // string "true" prints started. A null from an absent attribute becomes "null" and
                // prints stopped.
                writer.print(String.valueOf(getAttribute(appName, "running")).trim().equals("true") ? "started"
                                                                                                   : "stopped");
                writer.print("\t\t");
                writer.print(getAttribute(appName, "desc"));
                return;
            }
        }
    }

    /**
     * Process a POST request for the specified resource.
     * 
     * @param request
     *        The servlet request we are processing
     * @param response
     *        The servlet response we are producing
     * 
     * @exception IOException
     *            if an input/output error occurred
     * @exception ServletException
     *            if a servlet error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
                                                                                ServletException {
        // POST shares GET's handling, so parameters may come from the query string or a form body.
        doGet(request, response);
    }

    /**
     * 获取 对应 应用 JMX的属性值
     * 
     * @param appName
     * @param att
     * @return
     */
    public Object getAttribute(String appName, String att) {
        // The plain application name becomes the ObjectName text tds.app:name=<appName>; for
        // example, app1 becomes tds.app:name=app1.
        appName = getAppName(appName);
        try {
            ObjectName oname = new ObjectName(appName);

            return mBeanServer.getAttribute(oname, att);
        } catch (Throwable ex) {
            // Any failure, such as a malformed name or a missing MBean or attribute, is logged as
            // one line and reported to callers as null.
            System.out.println("--------" + ex.toString() + "--------");
        }
        return null;
    }

    /**
     * 给对应应用的对应JMX属性 设置 值
     * 
     * @param appName
     * @param att
     * @param val
     */
    public void setAttribute(String appName, String att, String val) {
        appName = getAppName(appName);
        try {
            ObjectName oname = new ObjectName(appName);

            // The value is always passed as a String, so the target attribute must accept that
            // type or the exception is printed.
            mBeanServer.setAttribute(oname, new Attribute(att, val));

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 调用 对应应用 对应的JMX方法
     * 
     * @param appName
     * @param att
     */
    public void invoke(String appName, String att) {
        appName = getAppName(appName);
        try {
            ObjectName oname = new ObjectName(appName);

            // Only no-argument operations can be called this way, since both params and signature
            // are null.
            mBeanServer.invoke(oname, att, null, null);

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 获得 APPNAME
     * 
     * @param appName
     * @return
     */
    private String getAppName(String appName) {
        return "tds.app:name=" + appName;

    }

    // ------------------ Format utils ---------------

    static String escapeHtml(String value) {
        // String.valueOf turns null into the text "null" rather than throwing. The ampersand is
        // replaced first so that the entities added afterwards are not escaped again.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                                    .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns the input unchanged when it has no newline. Otherwise each line becomes its text
     * followed by a literal backslash-n, a real newline and a space; for example, ab newline cd
     * becomes ab, backslash, n, newline, space, cd.
     */
    public String escape(String value) {
        int idx = value.indexOf("\n");
        if (idx < 0)
            return value;
        int prev = 0;
        StringBuffer sb = new StringBuffer();
        for (; idx >= 0; idx = value.indexOf('\n', idx + 1)) {
            appendHead(sb, value, prev, idx);
            sb.append("\\n\n ");

            prev = idx + 1;
            // A trailing newline ends the loop with prev equal to the length, so no empty tail is
            // appended below.
            if (idx == value.length() - 1)
                break;
        }
        if (prev < value.length())
            appendHead(sb, value, prev, value.length());

        return sb.toString();
    }

    /**
     * Appends value from start up to end, wrapped into pieces of at most 78 characters, each
     * followed by a newline and a space; a 200-character segment gives 78, 78 and 44. An end below
     * 1 is an empty segment at the very start, such as before a leading newline, and adds nothing.
     */
    private void appendHead(StringBuffer sb, String value, int start, int end) {
        if (end < 1)
            return;
        int pos = start;
        while ((end - pos) > 78) {
            sb.append(value.substring(pos, pos + 78));
            sb.append("\n ");
            pos += 78;
        }

        sb.append(value.substring(pos, end));

    }

    public static class DSModule {
        @Config
        public void configDS() {
            InjectorBuilder.BIND(DataSource.class).toInstance(ds);
        }
    }

}
