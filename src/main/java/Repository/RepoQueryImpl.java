/*
 * Serves the query interface as a JAX-RPC endpoint: init keeps the ServletEndpointContext and runs
 * the token setup, and destroy calls end. Each public operation takes the caller id from the
 * authenticated principal and delegates to a package-visible overload that takes the id
 * explicitly. That overload reads or updates both RepoSubs and RepoASubs.
 */
package Repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

public class RepoQueryImpl extends RepoTokenImpl implements RepoQueryIF, ServiceLifecycle {

    /**
     * sec must be set here before any operation runs, because every public method reads the
     * caller's principal from it.
     */
    public void init(Object context) throws ServiceException {
        sec = (ServletEndpointContext) context;
        ServletContext servletContext = sec.getServletContext();
        init2(servletContext);
    }

    void init2(ServletContext servletContext) {
        tokenInit(servletContext);
    }

    public void destroy() {
        end();
    }

    // *********************************************************
    // ****************** Service Implementation ***************
    // *********************************************************

    public AuthSub[] GetSubscribers(String u) {
        // get authentication information for the subscribers
        String id = sec.getUserPrincipal().getName();
        return GetSubscribers(u, id);
    }

    /**
     * Merges the subscribers of URL u from both lists, keyed by subscriber URL. RepoSubs entries
     * come first, and a URL present in both keeps only the RepoSubs credentials; for example,
     * RepoSubs {A, B} and RepoASubs {B, C} give A, B, C, with B taken from RepoSubs.
     */
    AuthSub[] GetSubscribers(String u, String id) {
        Subscribe.retry.log.info(id, "RepoQuery", "RepoQueryImpl.GetSubscribers(" + u + ")");
        // get the subscribers for this url
        Map m = RepoSubs.getSubscribers(id, Subscribe.retry.downloadURL, u);
        Map m2 = RepoASubs.getSubscribers(id, Subscribe.retry.downloadURL, u);
        ArrayList l = new ArrayList();
        Iterator it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            AuthSub as = new AuthSub();
            as.url = (String) me.getKey();
            Subscriber su = (Subscriber) me.getValue();
            as.user = su.pbUser;
            as.password = su.pbPasswd;
            l.add(as);
        }
        it = m2.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            AuthSub as = new AuthSub();
            as.url = (String) me.getKey();
            if (m.containsKey(as.url)) continue;
            Subscriber su = (Subscriber) me.getValue();
            as.user = su.pbUser;
            as.password = su.pbPasswd;
            l.add(as);
        }
        // Copied into a typed array because the remote signature returns AuthSub[]; an empty merge
        // gives a zero-length array.
        AuthSub[] asa = new AuthSub[l.size()];
        it = l.iterator();
        int i = 0;
        while (it.hasNext()) {
            asa[i] = (AuthSub) it.next();
            i++;
        }
        return asa;
    }

    public void Notify(String u, UrlStatus[] a) {
        String id = sec.getUserPrincipal().getName();
        Notify(u, a, id);
    }

    /**
     * The status array goes unchanged to both lists, RepoSubs first.
     */
    public void Notify(String u, UrlStatus[] a, String id) {
        Subscribe.retry.log.info(id, "RepoQuery", "RepoQueryImpl.Notify(" + u + ")");
        RepoSubs.notify(id, Subscribe.retry.downloadURL, u, a);
        RepoASubs.notify(id, Subscribe.retry.downloadURL, u, a);
    }

    public void NotifyFix(String u, FixArch[] faa) {
        String id = sec.getUserPrincipal().getName();
        NotifyFix(u, faa, id);
    }

    /**
     * Fix results likewise go unchanged to both lists, RepoSubs first.
     */
    public void NotifyFix(String u, FixArch[] faa, String id) {
        Subscribe.retry.log.info(id, "RepoQuery", "RepoQueryImpl.NotifyFix(" + u + ")");
        RepoSubs.notifyFix(id, Subscribe.retry.downloadURL, u, faa);
        RepoASubs.notifyFix(id, Subscribe.retry.downloadURL, u, faa);
    }

}
