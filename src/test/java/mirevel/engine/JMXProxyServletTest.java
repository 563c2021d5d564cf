/*
 * Tests the JMX proxy servlet against the "tds" service directory, where the applications billing,
 * orders and report are expected to start running. Each test boots the platform through a mocked
 * servlet config and sends mocked GET requests, whose text output is captured. Afterwards it
 * unregisters the platform's MBeans.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JMXProxyServletTest {

    private JMXProxyServlet servlet;

    /** 以 web.xml 的参数 启动 TDS 平台 */
    static JMXProxyServlet startPlatform(String file) throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        when(config.getInitParameter("file")).thenReturn(file);
        when(config.getInitParameter("stage")).thenReturn("1");
        when(config.getInitParameter("debug")).thenReturn("info");
        JMXProxyServlet servlet = new JMXProxyServlet();
        servlet.init(config);
        return servlet;
    }

    /** 注销 平台 注册的 MBean */
    static void stopPlatform() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Registering an ObjectName that is still registered throws
        // InstanceAlreadyExistsException, so every tds.* MBean is removed before the next
        // startPlatform.
        for (ObjectName name : server.queryNames(new ObjectName("tds.*:*"), null))
            server.unregisterMBean(name);
    }

    static HttpServletRequest request(String method, String ags, String appName) {
        // Any parameter not stubbed here returns null from the mock.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("method")).thenReturn(method);
        when(request.getParameter("ags")).thenReturn(ags);
        when(request.getParameter("appName")).thenReturn(appName);
        return request;
    }

    private String get(String method, String ags, String appName) throws Exception {
        StringWriter out = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Output goes into a StringWriter created for this call, so the returned string holds only
        // what this request wrote.
        when(response.getWriter()).thenReturn(new PrintWriter(out, true));
        servlet.doGet(request(method, ags, appName), response);
        return out.toString();
    }

    @Before
    public void setUp() throws Exception {
        servlet = startPlatform("tds");
    }

    @After
    public void tearDown() throws Exception {
        stopPlatform();
    }

    @Test
    public void listAllShowsEveryShippedApplication() throws Exception {
        String nl = System.lineSeparator();
        // Expects one tab-separated line per application in name order, each ended by the platform
        // line separator.
        assertEquals("billing\t\tstarted\t\tBilling service" + nl
                     + "orders\t\tstarted\t\tOrder service" + nl
                     + "report\t\tstarted\t\tReport service" + nl,
                     get("list", "-a", null));
    }

    @Test
    public void listOneKnownAndUnknownApplication() throws Exception {
        assertEquals("orders\t\tstarted\t\tOrder service", get("list", "-s", "orders"));
        // An unknown name is expected back HTML-escaped in the error text, so "<b>x" appears as
        // "[&lt;b&gt;x]".
        assertTrue(get("list", "-s", "nosuch").contains("error 找不到对应 应用: [nosuch]"));
        assertTrue(get("list", "-s", "<b>x").contains("[&lt;b&gt;x]"));
    }

    @Test
    public void stopOneThenStartIt() throws Exception {
        get("stop", "-s", "orders");
        assertEquals("orders\t\tstopped\t\tOrder service", get("list", "-s", "orders"));
        // Billing must still be running, so a single-application stop affects only the named
        // application.
        assertEquals("billing\t\tstarted\t\tBilling service", get("list", "-s", "billing"));
        get("start", "-s", "orders");
        assertEquals("orders\t\tstarted\t\tOrder service", get("list", "-s", "orders"));
    }

    @Test
    public void stopAllThenStartAll() throws Exception {
        get("stop", "-a", null);
        String list = get("list", "-a", null);
        assertFalse(list.contains("started"));
        // Splitting on "stopped" and subtracting one counts its occurrences, because each is
        // followed by a description and no trailing empty piece is dropped; three means all
        // applications.
        assertEquals(3, list.split("stopped").length - 1);
        get("start", "-a", null);
        list = get("list", "-a", null);
        assertFalse(list.contains("stopped"));
        assertEquals(3, list.split("started").length - 1);
    }

    @Test
    public void setAttributeAndInvokeReachTheApplication() throws Exception {
        // These call the servlet's attribute and invoke methods directly rather than through
        // doGet.
        servlet.setAttribute("report", "desc", "Monthly reports");
        servlet.invoke("report", "stop");
        assertEquals("report\t\tstopped\t\tMonthly reports", get("list", "-s", "report"));
        assertEquals("Monthly reports", servlet.getAttribute("report", "desc"));
    }

    @Test
    public void escapeMarksNewlinesAndFoldsLongLines() {
        assertEquals("no newline", servlet.escape("no newline"));
        // Each newline becomes a literal backslash-n, a real newline and a leading space, so
        // "a\nb\n" gives "a\\n\n b\\n\n ".
        assertEquals("a\\n\n b\\n\n ", servlet.escape("a\nb\n"));
        String x80 = "x".repeat(80);
        // Eighty x's, a newline and y: the line folds after 78 characters, and the last two x's
        // continue on a space-led line carrying the escaped newline, followed by " y".
        assertEquals("x".repeat(78) + "\n xx\\n\n y", servlet.escape(x80 + "\ny"));
    }

    @Test
    public void missingServiceDirectoryLeavesPlatformUnstarted() throws Exception {
        // Removes the MBeans registered by setUp so that only the failed boot's effect is
        // observed.
        stopPlatform();
        servlet = startPlatform("no-such-dir");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        assertFalse(server.isRegistered(new ObjectName("tds.service:name=appengine")));
        // With no engine registered, the list output is expected to be empty rather than an error.
        assertEquals("", get("list", "-a", null));
    }
}
