<% String title = "Publish", olddoc = (String) request.getAttribute("olddoc"),
     archives = Repository.PublishBean.getArchives(request); %>
<%@ include file="WEB-INF/header.jspf" %>
<script type="text/javascript">
function del(arch) {
  send(arch, "false");
}
function forceDel(arch) {
  send(arch, "true");
}
function send(arch, isForce) {
  document.delForm.arch.value = arch;
  document.delForm.isForce.value = isForce;
  document.delForm.submit();
}
</script>
<form method="post" action="publisharchive" enctype="multipart/form-data">
<table>
<tr><td>Archive</td><td><input type="file" name="archive" /></td></tr>
<tr><td>Documentation URL</td>
<td><input name="docURL" size="60" value="<%= olddoc == null ? "" : Repository.PublishBean.escapeHtml(olddoc) %>" /></td></tr>
<tr><td>Run install</td><td><input type="checkbox" name="runInstall" /></td></tr>
</table>
<input type="submit" name="upload" value="Upload" />
<input type="submit" name="refresh" value="Refresh" />
</form>
<form method="get" action="publish.jsp">
<table width="100%">
<tr><th></th><th></th><th><a href="publish.jsp">Archive</a></th>
<th><input type="submit" name="date" value="Date" /></th>
<th>Owner</th><th>Documentation</th><th>Size</th></tr>
<%= archives == null ? "</table>" : archives %>
</form>
<form name="delForm" method="post" action="publish">
<input type="hidden" name="arch" />
<input type="hidden" name="isForce" />
</form>
</body>
</html>
