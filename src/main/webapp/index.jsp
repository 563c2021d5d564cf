<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, java.util.Map" %>
<html>
<head>
<meta charset="UTF-8">
<title>TDS 服务管理</title>
<style>
.thead { font-weight: bold; background: #ddd; }
.svrinfo, .svropr, .thead { padding: 2px 12px; border: 1px solid #999; }
</style>
</head>
<body>
<a href="tdsys?method=start&ags=-a">start all</a>
<a href="tdsys?method=stop&ags=all">stop all</a>
<table>
<tr><td class='thead'>服务名</td><td class='thead'>服务状态</td><td class='thead'>服务描述</td><td class='thead'>操作</td></tr>
<%
    List list = (List) session.getAttribute("SERVINFO");
    for (int i = 0, size = list == null ? 0 : list.size(); i < size; i++) {
        Map map = (Map) list.get(i);
        String opr = "stopped".equals(map.get("SVRSYS")) ? "start" : "stop";
%>
<tr><td class='svrinfo'><%= map.get("SVRNAM") %></td><td class='svrinfo'><%= map.get("SVRSYS") %></td><td class='svrinfo'><%= map.get("SVRDES") %></td><td class='svropr'><a href="tdsys?method=<%= opr %>&ags=-s&appName=<%= map.get("SVRNAM") %>"><%= opr %></a></td></tr>
<%
    }
%>
</table>
</body>
</html>
