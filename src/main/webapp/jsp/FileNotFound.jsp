<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>File not found</title></head>
<body>
<h2>File not found</h2>
<p>The requested file does not exist.</p>
</body>
</html>
