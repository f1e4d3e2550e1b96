<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Access denied</title></head>
<body>
<h2>Access denied</h2>
<p>You are not allowed to view this page.</p>
</body>
</html>
