/*
 * Renders the shared log as an HTML page with buttons to clear it, refresh it and switch between
 * logging everything and logging only errors. GET and POST both write writeBegin, then the log's
 * lines as they are, then writeEnd; POST first applies whichever button was pressed. writeBegin
 * leaves a form and a table open that writeEnd closes, so the two must be written as a pair and in
 * that order. The log and its mode live in the shared Subscribe.retry, which init creates once if
 * no other servlet has.
 */
package Repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet displaying the log as an HTML page and letting the user clear it
 * or switch between logging everything and logging only errors.
 *
 * @see Retry
 * @see Log
 *
 */
public class Audit extends HttpServlet {

  /**
   * Constructor.
   */
  public Audit() {
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // The context is used only to initialise the shared Retry and is not kept.
    ServletContext ctx = config.getServletContext();
    // Same one-time creation under a lock on Subscribe.class as the other servlets, so all of them
    // share a single Retry and log.
    synchronized (Subscribe.class) {
      if (Subscribe.retry == null) {
        Subscribe.retry = new Retry();
        Subscribe.retry.init(ctx);
      }
    }
  }

  /**
   * To handle a http request which has "GET" method.
   * @param req Request message.
   * @param res Response message.
   */
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    if (!EventHandler.isRequestListener)
      Subscribe.retry.computeURL(req);
    // The name is shown in the page header and footer; the request must have a principal, or this
    // throws NullPointerException.
    String user = req.getUserPrincipal().getName();
    PrintWriter pw = res.getWriter();
    res.setContentType("text/html");
    writeLog(pw, user);
  }

  /**
   * To handle a http request which has "POST" method.
   * @param req Request message.
   * @param res Response message.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    if (!EventHandler.isRequestListener)
      Subscribe.retry.computeURL(req);
    String user = req.getUserPrincipal().getName();
    PrintWriter pw = res.getWriter();
    res.setContentType("text/html");
    // Clear writes an empty page frame and returns without reading the log.
    if (req.getParameter("clear") != null) {
      Subscribe.retry.log.erase();
      writeBegin(pw, user);
      writeEnd(pw, user);
      return;
    } else if (req.getParameter("noinfo") != null)
      Subscribe.retry.log.setMode(false);
    else if (req.getParameter("info") != null)
      Subscribe.retry.log.setMode(true);
    // After noinfo, info or a plain Refresh, the page is redrawn with the log in its current mode.
    writeLog(pw, user);
  }

  /**
   * Writes the document head, the top banner with navigation links and the user name, the form's
   * button row, and the log table's heading row. The form and the log table are left open for the
   * log lines and writeEnd.
   */
  private void writeBegin(PrintWriter pw, String user) {
    pw.println("<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\r\n<meta content=\"Log display of Pagebox for Java\" name=\"Description\" />\r\n<meta content=\"java, Pagebox\" name=\"keywords\" />\r\n<link href=\"pagebox.css\" type=\"text/css\" rel=\"stylesheet\" />\r\n</head>\r\n" +
      "<body>");
    pw.println("<table width=\"100%\">\r\n" +
      "<tr>\r\n" +
      "<td align=\"left\" width=\"50\"><a href=\"http://docs.example/java/java-index.html\" title=\"Log display of Pagebox for Java\"><img src=\"logo.gif\" alt=\"Log display of Pagebox for Java\" /></a></td>\r\n" +
      "<td align=\"left\" class=\"title\">Audit</td>\r\n" +
      "<td align=\"right\">\r\n" +
      "<table>\r\n<tr>\r\n" +
      "<td><a name=\"top\" class=\"timestamp\">User: " + user + "</a></td>\r\n" +
      "<td><a href=\"#bottom\" title=\"Bottom of the page\">" +
      "Bottom</a></td>\r\n" +
      "<td><a href=\"publish.jsp\" title=\"Publish\">" +
      "Publish</a></td>\r\n" +
      "<td><a href=\"subscribe.jsp\" title=\"Subscribe\">" +
      "Subscribe</a></td>\r\n" +
      "<td><a href=\"asubscribe.jsp\" title=\"Subscribe with archive selection\">Archive subscribe</a></td>\r\n" +
      "<td><a href=\"mailto:support@mail.example\" title=\"support@mail.example\">" +
      "Support</a></td>\r\n" +
      "</tr>\r\n</table>\r\n" +
      "</td>\r\n" +
      "</tr>\r\n" +
      "</table>");
    pw.println("<form method=\"post\">\r\n" +
      "<table>\r\n<tr>\r\n" +
      "<td><input type=\"submit\" name=\"clear\" value=\"Clear\" /></td>\r\n" +
      "<td><input type=\"submit\" name=\"refresh\" value=\"Refresh\" />");
    // The mode button offers the opposite of the current mode: "Log only errors" while everything
    // is logged, otherwise "Log all". Its name matches the noinfo or info parameter that doPost
    // reads.
    if (Subscribe.retry.log.getMode()) {
      pw.println("</td>\r\n<td><input type=\"submit\" name=\"noinfo\" value=\"Log only errors\" /></td>\r\n" +
        "</tr>\r\n</table>");
    } else {
      pw.println("</td>\r\n<td><input type=\"submit\" name=\"info\" value=\"Log all\" /></td>\r\n" +
        "</tr>\r\n</table>");
    }
    // Rows copied from the log are placed under these five column headings.
    pw.println("<table width=\"100%\">\r\n" +
      "<tr bgcolor=\"darkred\">\r\n" +
      "<th>Type</th><th>Time</th><th>Requestor</th><th>Host</th><th>Message</th>\r\n" +
      "</tr>");
  }

  /**
   * Closes the log table, repeats the buttons and links at the bottom, closes the form and
   * document, and flushes the writer so the page is sent.
   */
  private void writeEnd(PrintWriter pw, String user) {
    pw.println("</table>\r\n" +
      "<table width=\"100%\">\r\n" +
      "<tr>\r\n" +
      "<td>\r\n" +
      "<table>\r\n<tr>\r\n" +
      "<td><input type=\"submit\" name=\"clear\" value=\"Clear\" /></td>\r\n" +
      "<td><input type=\"submit\" name=\"refresh\" value=\"Refresh\" />");
    if (Subscribe.retry.log.getMode())
      pw.println("</td>\r\n<td><input type=\"submit\" name=\"noinfo\" value=\"Log only errors\" />");
    else
      pw.println("</td>\r\n<td><input type=\"submit\" name=\"info\" value=\"Log all\" />");
    pw.println("</td>\r\n" +
      "</tr>\r\n" +
      "</table>\r\n</td>\r\n" +
      "<td>&nbsp;</td>\r\n" +
      "<td align=\"right\">\r\n" +
      "<table>\r\n<tr>\r\n" +
      "<td><a name=\"bottom\" class=\"timestamp\">User:" + user + "</a></td>\r\n" +
      "<td><a href=\"#top\" title=\"Top of the page\">" +
      "Top</a></td>\r\n" +
      "<td><a href=\"publish.jsp\" title=\"Publish\">" +
      "Publish</a></td>\r\n" +
      "<td><a href=\"subscribe.jsp\" title=\"Subscribe\">" +
      "Subscribe</a></td>\r\n" +
      "<td><a href=\"asubscribe.jsp\" title=\"Subscribe with archive selection\">Archive subscribe</a></td>\r\n" +
      "<td><a href=\"mailto:support@mail.example\" title=\"support@mail.example\">" +
      "Support</a></td>\r\n" +
      "</tr>\r\n</table>\r\n" +
      "</td>\r\n" +
      "</tr>\r\n" +
      "</table>\r\n" +
      "</form>");
    pw.println("<p class=\"timestamp\" align=\"center\">&copy; 2002-2004 Sample Author</p></body></html>");
    pw.flush();
  }

  /**
   * Copies the log line by line between the opening and closing parts. When getReader returns
   * null, only the empty frame is written.
   */
  private void writeLog(PrintWriter pw, String user) throws IOException {
    writeBegin(pw, user);
    BufferedReader r = Subscribe.retry.log.getReader();
    if (r != null) {
      String line = null;
      while ((line = r.readLine()) != null) {
        pw.println(line);
      }
      r.close();
    }
    writeEnd(pw, user);
  }

}
