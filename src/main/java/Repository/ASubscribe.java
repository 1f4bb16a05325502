/*
 * Serves the archive-selection subscription page. GET forwards to the page named by page() with an
 * empty message. POST reads the form, runs one operation on the RepoSubs returned by subs(), logs
 * the call through the shared Retry's log, and forwards with the resulting message. Both handlers
 * first let the shared Retry compute the URL from the request, unless
 * EventHandler.isRequestListener is set.
 */
package Repository;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet handling subscriptions with archive selection: subscribe,
 * unsubscribe, forced unsubscribe and update of a PageBox URL.
 *
 * @see Retry
 *
 */
public class ASubscribe extends HttpServlet {

  /**
   * Context captured in init and used to forward every request to the JSP.
   */
  ServletContext ctx = null;

  /**
   * Constructor.
   */
  public ASubscribe() {
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    ctx = config.getServletContext();
    // Locking on Subscribe.class makes the null check and the creation one step for every servlet
    // sharing Subscribe.retry, so only one Retry is created and initialised.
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
    req.setAttribute("msg", "");
    ctx.getRequestDispatcher(page()).forward(req, res);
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
    String msg = "";
    // The request must carry an authenticated principal; without one this call throws
    // NullPointerException.
    String proxyUser = req.getUserPrincipal().getName();
    String remoteHost = req.getRemoteHost();
    String subUrl = req.getParameter("subUrl");
    // When there is no subUrl parameter, no operation runs and the page is shown with an empty
    // message.
    if (subUrl != null) {
      subUrl = subUrl.trim();
      String func = req.getParameter("func");
      // With no func value, the pressed submit button (subscribe, unsubscribe or force2) picks the
      // operation. With a func value, its name picks the operation, and unknown names do nothing.
      if (func == null || func.length() == 0) {
        if (req.getParameter("subscribe") != null) {
          if (subUrl.length() == 0)
            msg = "Enter the PageBox URL";
          else {
            String pbUser = req.getParameter("pbuser");
            if (pbUser != null)
              pbUser = pbUser.trim();
            String pbPasswd = req.getParameter("pbpasswd");
            if (pbPasswd != null)
              pbPasswd = pbPasswd.trim();
            String sgrade = req.getParameter("grade");
            int grade = 0;
            // An absent or non-numeric grade leaves grade at 0 for a new subscription.
            try {
              if (sgrade != null)
                grade = Integer.parseInt(sgrade);
            } catch (NumberFormatException nfe) {
            }
            msg = subs().subscribe(proxyUser, remoteHost, subUrl, pbUser,
                pbPasswd, grade);
            // The password appears in the log only as ****, or as null when it was absent.
            Subscribe.retry.log.info(proxyUser, remoteHost,
                "ASubscribe.subscribe(" + subUrl + ", " + proxyUser + ", " +
                pbUser + ", " + (pbPasswd == null ? null : "****") + ", " +
                grade + ") returned " + msg);
          }
        } else if (req.getParameter("unsubscribe") != null) {
          if (subUrl.length() == 0)
            msg = "Enter the PageBox URL";
          else {
            // Passing false asks for a normal unsubscribe; the force paths pass true.
            msg = subs().unsubscribe(proxyUser, remoteHost, subUrl, false);
            Subscribe.retry.log.info(proxyUser, remoteHost,
                "ASubscribe.unsubscribe(" + subUrl + ") returned " + msg);
          }
        } else if (req.getParameter("force2") != null) {
          if (subUrl.length() == 0)
            msg = "Enter the PageBox URL";
          else {
            msg = subs().unsubscribe(proxyUser, remoteHost, subUrl, true);
            Subscribe.retry.log.info(proxyUser, remoteHost,
                "ASubscribe.force(" + subUrl + ") returned " + msg);
          }
        }
      } else {
        if (func.equals("unsub")) {
          msg = subs().unsubscribe(proxyUser, remoteHost, subUrl, false);
          Subscribe.retry.log.info(proxyUser, remoteHost,
              "ASubscribe.unsubscribe(" + subUrl + ") returned " + msg);
        } else if (func.equals("force")) {
          msg = subs().unsubscribe(proxyUser, remoteHost, subUrl, true);
          Subscribe.retry.log.info(proxyUser, remoteHost, "ASubscribe.force(" +
              subUrl + ") returned " + msg);
        } else if (func.equals("update")) {
          // For update, a blank user or password becomes null. The subscribe branch instead keeps
          // trimmed empty strings.
          String pbUser = req.getParameter("pbuser");
          if (pbUser != null) {
            pbUser = pbUser.trim();
            if (pbUser.length() == 0)
              pbUser = null;
          }
          String pbPasswd = req.getParameter("pbpasswd");
          if (pbPasswd != null) {
            pbPasswd = pbPasswd.trim();
            if (pbPasswd.length() == 0)
              pbPasswd = null;
          }
          String sgrade = req.getParameter("grade");
          // Grade defaults to -1 when it is absent, empty or non-numeric: "" or "x" give -1, while
          // "3" gives 3.
          int grade = -1;
          if (sgrade != null && sgrade.length() > 0) {
            try {
              grade = Integer.parseInt(sgrade);
            } catch (NumberFormatException nfe) {
            }
          }
          msg = subs().update2(proxyUser, remoteHost, subUrl, pbUser,
              pbPasswd, grade);
          Subscribe.retry.log.info(proxyUser, remoteHost,
              "Subscribe.doPost RepoASubs.update(" + subUrl +
              ") returned " + msg);
        }
      }
    }
    req.setAttribute("msg", msg);
    ctx.getRequestDispatcher(page()).forward(req, res);
  }

  /**
   * Store used by doPost; here it is the archive-selection store from RepoASubs.get().
   */
  RepoSubs subs() {
    return RepoASubs.get();
  }

  String page() {
    return "/asubscribe.jsp";
  }

}
