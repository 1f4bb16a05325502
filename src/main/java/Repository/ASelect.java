package Repository;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet handling the archive selection of a subscription.
 * The archives selected in aselect.jsp are passed to RepoASubs.update.
 *
 * @see Retry
 *
 */
public class ASelect extends HttpServlet {

  ServletContext ctx = null;

  /**
   * Constructor.
   */
  public ASelect() {
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    ctx = config.getServletContext();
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
    ctx.getRequestDispatcher("/aselect.jsp").forward(req, res);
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
    RepoASubs.update(req.getUserPrincipal().getName(), req.getRemoteHost(),
        req.getParameter("sub"), req.getParameterNames());
    req.setAttribute("msg", "");
    ctx.getRequestDispatcher("/aselect.jsp").forward(req, res);
  }

}
