<% String title = "Archive selection", sub = request.getParameter("sub"); %>
<%@ include file="WEB-INF/header.jspf" %>
<p>Archives of <%= Repository.PublishBean.escapeHtml(sub) %></p>
<form method="post" action="aselect">
<input type="hidden" name="sub" value="<%= Repository.PublishBean.escapeHtml(sub) %>" />
<table>
<%= Repository.RepoASubs.getSelection(request) %>
</table>
<input type="submit" value="Select" />
</form>
</body>
</html>
