<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>${tabName}</title></head>
<body>
<h2>Request ${param.woID}</h2>
<p>Mode: ${param.woMode}, from: ${param.fromModule}, edit resolution: ${param.editResolution}, show resolution: ${showResolution}</p>
<p id="messages">${failureMessages}</p>
</body>
</html>
