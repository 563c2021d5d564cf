/*
 * Serves as a browser-facing management front end over the platform MBean server. doGet dispatches
 * on the method and ags parameters. stop and start call operations on the engine MBean
 * tds.service:name=appengine, for all applications or for the one named by appName, then redirect
 * to the list action. list reads the engine's appList, regroups it into maps stored in the session
 * under SERVINFO and redirects to index.jsp. A missing method also redirects to the list action.
 * Per-application attributes are read through MBeans named tds.app:name=<appName>.
 */
package mirevel.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TdsSysMngServlet extends HttpServlet {

    private static final long serialVersionUID = 8311583067925771901L;

    /**
     * Set in init from the platform MBean server; doGet prints an error and stops when it is null.
     */
    private MBeanServer mBeanServer = null;

    @Override
    public void init() {


        // init only looks up the MBean server and creates nothing, so the MBeans queried below
        // must already be registered.
        mBeanServer = ManagementFactory.getPlatformMBeanServer();


    }

    /**
     * Process a GET request for the specified resource.
     * 
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are producing
     * 
     * @exception IOException
     *                if an input/output error occurred
     * @exception ServletException
     *                if a servlet error occurred
     */

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // Filled only by the list branch, then stored in the session.
        List infoList = new ArrayList();
        // The charset is set before getWriter so that error text is written in GBK.
        response.setCharacterEncoding("GBK");
        PrintWriter writer = response.getWriter();
        if (mBeanServer == null) {
            writer.println("Error - No mbean server !!");
            return;
        }


        String method = request.getParameter("method");
        if (method == null) {
            // A relative redirect, resolved against the request path, sends the browser to the
            // list action.
            response.sendRedirect("tdsys?method=list&ags=-a");
            return;
        }
        // 停止 命令
        if (method.equals("stop")) {
            String ags = request.getParameter("ags");
            // Here stop-all is selected by all, whereas start uses -a. Any other ags value, not
            // just -s, stops the single application named by appName.
            if (ags.equals("all")) {
                try {
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                            "stopAllApp",
                            null,
                            null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else {
                String appName = request.getParameter("appName");
                // The application MBean's name attribute is probed first; a null means no such
                // application, and the error is written with no redirect.
                String app = (String) getAttribute(appName, "name");
                if (app == null) {
                    writer.println("     ");
                    // Reuses JMXProxyServlet's package-visible escaper, since appName is request
                    // input.
                    writer.println("     error 找不到对应 应用: [" + JMXProxyServlet.escapeHtml(appName) + "]");
                    writer.println("     ");
                    return;
                }
                try {
                    String[] params = { appName };
                    String[] signature = { "java.lang.String" };
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                            "stop",
                            params,
                            signature);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Whether the invoke succeeded or its exception was printed, the browser is redirected
            // to the list so that it shows the current state.
            response.sendRedirect("tdsys?method=list&ags=-a");
            return;
        }
        else if (method.equals("start")) {
            String ags = request.getParameter("ags");
            // -a starts all applications; any other value starts the one named by appName.
            if (ags.equals("-a")) {
                try {
                    mBeanServer.invoke(new ObjectName("tds.service:name=appengine"),
                            "startAllApp",
                            null,
                            null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                String appName = request.getParameter("appName");
                String app = (String) getAttribute(appName, "name");
                if (app == null) {
                    writer.println("     ");
                    writer.println("     error 找不到对应 应用: [" + JMXProxyServlet.escapeHtml(appName) + "]");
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
            response.sendRedirect("tdsys?method=list&ags=-a");
            return;
        }
        else if (method.equals("list")) {
            String ags = request.getParameter("ags");
            // Only -a is handled; other values return an empty response.
            if (!ags.equals("-a")) {
                return;
            }
            try {
                List list = (List) mBeanServer.getAttribute(new ObjectName("tds.service:name=appengine"),
                        "appList");
                // i advances three times per pass, twice inside and once in the header, so each
                // map takes one triple. Six entries give passes at i = 0 and i = 3, producing two
                // maps with keys SVRNAM, SVRSYS and SVRDES.
                for (int i = 0, size = list.size(); i < size; i++) {
                    Map map = new HashMap();
                    map.put("SVRNAM", list.get(i++));
                    map.put("SVRSYS", list.get(i++));
                    map.put("SVRDES", list.get(i));
                    infoList.add(map);
                }
                // The old list is removed before the new one is stored; index.jsp then reads
                // SERVINFO from the session after the redirect.
                request.getSession().removeAttribute("SERVINFO");
                request.getSession().setAttribute("SERVINFO", infoList);
                response.sendRedirect("index.jsp");
                return;
            } catch (Throwable e) {
                // On failure the stack trace is printed and no redirect is sent, so the response
                // stays empty.
                e.printStackTrace();
            }
        }
    }

    /**
     * Process a POST request for the specified resource.
     * 
     * @param request
     *            The servlet request we are processing
     * @param response
     *            The servlet response we are producing
     * 
     * @exception IOException
     *                if an input/output error occurred
     * @exception ServletException
     *                if a servlet error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // POST takes the same path as GET, so form fields and query parameters are handled alike.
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
        // Maps app1 to the ObjectName tds.app:name=app1. Failures are logged as one line plus a
        // stack trace and returned as null, which doGet treats as an unknown application.
        appName = getAppName(appName);
        try {
            ObjectName oname = new ObjectName(appName);

            return mBeanServer.getAttribute(oname, att);
        } catch (Throwable ex) {
            System.out.println("--------" + ex.toString() + "--------");
            ex.printStackTrace();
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

            // The value is passed as a String, so the attribute's type must accept it.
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

            // Only operations without arguments can be called, since params and signature are
            // null.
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

    public String escape(String value) {
        // Unchanged when there is no newline; otherwise each line ends in a literal backslash-n, a
        // real newline and a space. A trailing newline stops the loop with nothing appended after
        // it.
        int idx = value.indexOf("\n");
        if (idx < 0)
            return value;
        int prev = 0;
        StringBuffer sb = new StringBuffer();
        for (; idx >= 0; idx = value.indexOf('\n', idx + 1)) {
            appendHead(sb, value, prev, idx);
            sb.append("\\n\n ");

            prev = idx + 1;
            if (idx == value.length() - 1)
                break;
        }
        if (prev < value.length())
            appendHead(sb, value, prev, value.length());

        return sb.toString();
    }

    /**
     * Wraps the range from start to end every 78 characters with a newline and a space; an end
     * below 1 adds nothing.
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

    // ----------- 查看 服务方法 --------------------------------
    private String showService(List list) {
        // Builds an HTML table with a header row and one row per triple of name, status and
        // description; a null or empty list returns null.
        StringBuffer ret = new StringBuffer();
        String line = "";
        if (list == null || list.size() == 0)
            return null;

        ret.append("<tr><td class='thead'>服务名</td><td class='thead'>服务状态</td><td class='thead'>服务描述</td><td class='thead'>操作</td></tr>");
        for (int i = 0, size = list.size(); i < size; i += 3) {
            line = "<tr>";
            line += "<td class='svrinfo'>" + list.get(i) + "</td>";
            line += "<td class='svrinfo'>" + list.get(i + 1) + "</td>";
            line += "<td class='svrinfo'>" + list.get(i + 2) + "</td>";
            // The status element must be a String. When it equals stop, ignoring case, the row
            // offers a start link, otherwise a stop link.
            if (((String) list.get(i + 1)).equalsIgnoreCase("stop")) {
                line += "<td class='svropr'><a href='#'>start</a></td>";
            }else{
                line += "<td class='svropr'><a href='#'>stop</a></td>";
            }
            line += "</tr>";
            ret.append(line);
        }
        return "<Table>" + ret.toString() + "</Table>";
    }


}
