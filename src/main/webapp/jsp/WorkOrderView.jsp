<%@ page contentType="text/html; charset=UTF-8" import="org.jsoup.nodes.Entities" %>
<html>
<head><title>${tabName}</title></head>
<body>
<h2>Request ${Entities.escape(param.woID)}</h2>
<p>Mode: ${Entities.escape(param.woMode)}, from: ${Entities.escape(param.fromModule)}, edit resolution: ${Entities.escape(param.editResolution)}, show resolution: ${showResolution}</p>
<p id="messages">${failureMessages}</p>
</body>
</html>
