<% String title = "Subscribers of " + request.getParameter("arch"); %>
<%@ include file="WEB-INF/header.jspf" %>
<table width="100%">
<tr><th>PageBox URL</th><th>Subscription</th><th>Status</th><th>Date</th></tr>
<%= Repository.RepoSubs.getHolders(request) %>
</table>
</body>
</html>
