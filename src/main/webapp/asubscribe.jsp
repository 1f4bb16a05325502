<% String title = "Archive subscribe", action = "asubscribe"; %>
<%@ include file="WEB-INF/subscriptions.jspf" %>
<%= Repository.RepoASubs.getSubscriptions(request) %>
</table>
</body>
</html>
