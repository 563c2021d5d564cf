/*
 * Tests the management servlet against the same booted platform, creating it after startPlatform.
 * Commands are expected to redirect back to the list URL. List stores per-application states in
 * the session as SERVINFO and redirects to index.jsp.
 */
package mirevel.engine;

import static mirevel.engine.JMXProxyServletTest.request;
import static mirevel.engine.JMXProxyServletTest.startPlatform;
import static mirevel.engine.JMXProxyServletTest.stopPlatform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class TdsSysMngServletTest {

    private TdsSysMngServlet servlet;

    /**
     * Shared by every call within one test, so output accumulates and assertions check with
     * contains.
     */
    private final StringWriter out = new StringWriter();

    private HttpServletResponse response;

    private void get(String method, String ags, String appName) throws Exception {
        get(request(method, ags, appName));
    }

    private void get(HttpServletRequest request) throws Exception {
        // A fresh response mock per call means verify checks only the most recent request.
        response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(out, true));
        servlet.doGet(request, response);
    }

    /** list -a 放入 session 的 SERVINFO 中 各应用的 服务状态 */
    private String states() throws Exception {
        HttpServletRequest request = request("list", "-a", null);
        HttpSession session = mock(HttpSession.class);
        // The session is stubbed so its setAttribute call can be captured; unstubbed, getSession
        // would return null.
        when(request.getSession()).thenReturn(session);
        get(request);
        ArgumentCaptor<List> info = ArgumentCaptor.forClass(List.class);
        verify(session).setAttribute(eq("SERVINFO"), info.capture());
        verify(response).sendRedirect("index.jsp");
        String states = "";
        // Each SERVINFO entry is a map whose SVRNAM and SVRSYS are joined as "orders=started",
        // space-separated and trimmed at the end.
        for (Object map : info.getValue())
            states += ((Map) map).get("SVRNAM") + "=" + ((Map) map).get("SVRSYS") + " ";
        return states.trim();
    }

    @Before
    public void setUp() throws Exception {
        // The platform is booted first; the returned servlet is discarded, while its MBeans stay
        // registered in the platform MBeanServer.
        startPlatform("tds");
        servlet = new TdsSysMngServlet();
        servlet.init();
    }

    @After
    public void tearDown() throws Exception {
        stopPlatform();
    }

    @Test
    public void noMethodRedirectsToTheList() throws Exception {
        get(null, null, null);
        verify(response).sendRedirect("tdsys?method=list&ags=-a");
    }

    @Test
    public void listFillsServinfoWithEveryApplication() throws Exception {
        assertEquals("billing=started orders=started report=started", states());
    }

    @Test
    public void stopOneStartAllStopAllRedirectToTheList() throws Exception {
        get("stop", "-s", "orders");
        verify(response).sendRedirect("tdsys?method=list&ags=-a");
        assertEquals("billing=started orders=stopped report=started", states());
        get("start", "-a", null);
        verify(response).sendRedirect("tdsys?method=list&ags=-a");
        assertEquals("billing=started orders=started report=started", states());
        get("stop", "all", null);
        // The argument was "all" rather than "-a", yet the redirect and an all-stopped list are
        // still expected.
        verify(response).sendRedirect("tdsys?method=list&ags=-a");
        assertEquals("billing=stopped orders=stopped report=stopped", states());
    }

    @Test
    public void unknownApplicationGivesTheErrorText() throws Exception {
        get("stop", "-s", "nosuch");
        // An unknown name is expected to produce the error text, with the name HTML-escaped as
        // checked below.
        assertTrue(out.toString().contains("error 找不到对应 应用: [nosuch]"));
        get("start", "-s", "<b>x");
        assertTrue(out.toString().contains("[&lt;b&gt;x]"));
    }
}
