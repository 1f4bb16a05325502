package Repository;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Request listener: computes the download URL of the repository from each request,
 * so that the servlets don't have to.
 *
 * @see Retry
 *
 */
public class EventHandler implements ServletRequestListener {

    static boolean isRequestListener = false;

    public void requestInitialized(ServletRequestEvent sre) {
        isRequestListener = true;
        if (Subscribe.retry != null)
            Subscribe.retry.computeURL((HttpServletRequest) sre.getServletRequest());
    }

    public void requestDestroyed(ServletRequestEvent sre) {
    }
}
