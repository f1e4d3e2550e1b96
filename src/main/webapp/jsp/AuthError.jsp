<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Access denied</title></head>
<body>
<h2>Access denied</h2>
<p>You are not allowed to view this page.</p>
<% java.util.ResourceBundle bundle = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request);
   String errorMsg = request.getParameter("ErrorMsg"); %>
<p id="error"><%= errorMsg != null && bundle.containsKey(errorMsg) ? bundle.getString(errorMsg) : "" %></p>
</body>
</html>
