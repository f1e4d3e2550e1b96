<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>${tabName} - Resolution</title></head>
<body>
<h2>Resolution of request ${workOrderID}</h2>
<div id="resolution">${resolution}</div>
<p>Updated by ${resolutionTechnician} on ${resolutionTime}</p>
<p>First call resolution: ${fcrstatus}</p>
<p>${failureMessages}</p>
</body>
</html>
