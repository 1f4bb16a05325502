<% String title = "Subscribe", action = "subscribe"; %>
<%@ include file="WEB-INF/subscriptions.jspf" %>
<%= Repository.RepoSubs.getSubscriptions(request) %>
</table>
</body>
</html>
