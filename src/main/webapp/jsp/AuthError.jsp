<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Access denied</title></head>
<body>
<h2>Access denied</h2>
<p>You are not allowed to view this page.</p>
<% String msg = request.getParameter("ErrorMsg"); %>
<p id="error"><%= msg == null ? "" : msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") %></p>
</body>
</html>
