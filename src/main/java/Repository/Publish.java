/*
 * Serves the publish page: a GET shows it with an empty message, and a POST that carries an "arch"
 * parameter deletes that archive through RepoArchs.delete and shows the returned text. Both paths
 * hand an optional "olddoc" value on to publish.jsp. Every servlet in this package shares one
 * Retry, held in Subscribe.retry, which the first init to run creates. Unless
 * EventHandler.isRequestListener is set, each request first goes through computeURL.
 */
package Repository;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Publish extends HttpServlet
{
    /**
     * Set once in init and used on every request to find the JSP dispatcher.
     */
    ServletContext ctx = null;

    public void init( ServletConfig config )
        throws ServletException
    {
        super.init( config );

        ctx = config.getServletContext();

        // The lock on Subscribe.class, together with the null check inside it, makes sure that
        // servlets initialising at the same time build and init only one shared Retry, and that
        // every later servlet reuses it.
        synchronized( Subscribe.class ) {

            /* Subscribe.retry does computeURL() */
            if( Subscribe.retry == null ) { 
                Subscribe.retry = new Retry();
                Subscribe.retry.init( ctx );
            }
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // When the request listener flag is set, this servlet does not call computeURL itself.
        if( !EventHandler.isRequestListener ) {
            Subscribe.retry.computeURL( request );
        }

        // Sets the attribute to an empty string so the JSP always finds a value for it.
        request.setAttribute("msg", "");

        String olddoc = request.getParameter("olddoc");
        if( olddoc != null )
            request.setAttribute("olddoc", olddoc);

        ctx.getRequestDispatcher("/publish.jsp").forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if( !EventHandler.isRequestListener ) {
            Subscribe.retry.computeURL( request );
        }

        String msg = "";
        String userName = request.getUserPrincipal().getName();
        String clientAddr = request.getRemoteHost();

        String arch = request.getParameter("arch");

        String olddoc = request.getParameter("olddoc");
        if( olddoc != null )
            request.setAttribute("olddoc", olddoc);

        // arch name is given, this is a delete request
        if( arch != null ) {
            // Only a missing parameter skips the delete, so a blank name still reaches
            // RepoArchs.delete after trimming.
            arch = arch.trim();
        }       
                
        if( arch != null ) {
            boolean force = false;
            String isForce = request.getParameter("isForce");
            // Any value other than exactly "false" turns on force, including "true", "1" and an
            // empty string.
            if(isForce != null &&  !isForce.equals("false") ) {
                force = true;
            }
            if( force ) {
                msg = RepoArchs.delete(userName, clientAddr, arch, true);
                Subscribe.retry.log.info(userName, clientAddr,
                        "Publish.doPost RepoArchs.force(" +arch+ ") returned " +msg);
            } else {
                msg = RepoArchs.delete(userName, clientAddr, arch, false);
                Subscribe.retry.log.info(userName, clientAddr,
                        "Publish.doPost RepoArchs.delete(" +arch+ ") returned " +msg);
            }
        }

        // With no arch parameter, msg stays "" and the POST only shows the page again.
        request.setAttribute("msg", msg);

        ctx.getRequestDispatcher("/publish.jsp").forward(request, response);
    }
}
