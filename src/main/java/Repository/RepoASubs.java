/*
 * Second subscription registry, stored in asubscriptions.ser and posting to asubscribe, in which a
 * subscriber gets only the archives in its selection set. It reuses the RepoSubs send, removal,
 * retry and persistence logic through its own lazily built singleton. It overrides selects, so
 * publication and subscription skip unselected archives, and selectLink, so its rows link to
 * aselect.jsp. select reconciles a new selection with what the subscriber already holds, dropping
 * and sending archives as needed.
 */
package Repository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Subscriptions with archive selection: each subscriber server gets the
 * archives selected for it in aselect.jsp.
 *
 * @see RepoSubs
 * @see ASelect
 *
 */
public class RepoASubs extends RepoSubs {

    /**
     * Separate from RepoSubs.rs, so the two registries keep distinct subscriber maps, files and
     * locks.
     */
    static RepoASubs ras = null;

    private RepoASubs() {
        super("asubscriptions.ser", "asubscribe");
    }

    static synchronized RepoASubs get() {
        if (ras == null) ras = new RepoASubs();
        return ras;
    }

    static String add(String id, String u, String archive, String docUrl, String date,
            String oldDate, boolean runInstall) {
        return get().send(id, u, archive, date, oldDate, runInstall, false);
    }

    static String deltaAdd(String id, String u, String archive, String docUrl, String date,
            boolean runInstall) {
        return get().send(id, u, archive, date, null, runInstall, true);
    }

    static DeleteRc delete(String id, String u, String archive, String owner, boolean soft,
            boolean runInstall, boolean deltaUpload) {
        return get().remove(id, u, archive, soft);
    }

    static Map getSubscribers(String id, String downloadURL, String u) {
        return get().subscribers(published(id, downloadURL, u));
    }

    static void notify(String id, String downloadURL, String u, RepoQueryIF.UrlStatus[] usa) {
        get().status(published(id, downloadURL, u), usa);
    }

    static void notifyFix(String id, String downloadURL, String u, FixArch[] faa) {
        get().fix(published(id, downloadURL, u), faa);
    }

    // the rows of asubscribe.jsp
    public static String getSubscriptions(HttpServletRequest req) {
        return get().rows();
    }

    // the rows of aselect.jsp: a checkbox for each published archive
    public static String getSelection(HttpServletRequest req) {
        // The published list is copied before entering this registry's lock, keeping the rule that
        // RepoArchs is never called while that lock is held.
        TreeMap archs = archives(req.getUserPrincipal().getName(), req.getRemoteHost());
        return get().checkboxes(req.getParameter("sub"), archs);
    }

    // the selection of sub becomes the parameter names that are published archives
    static void update(String user, String host, String sub, Enumeration names) {
        TreeMap archs = archives(user, host);
        get().select(user, host, sub, names, archs);
    }

    boolean selects(Subscriber su, String archive) {
        return su.selection.contains(archive);
    }

    String selectLink(String url) {
        return " <a href=\"aselect.jsp?sub=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "\">Select</a>";
    }

    // deploys the newly selected archives and removes the deselected ones
    synchronized void select(String user, String host, String sub, Enumeration names,
            TreeMap archs) {
        Subscriber su = (Subscriber) subs.get(sub);
        if (su == null) {
            Subscribe.retry.log.error(user, host, "RepoASubs.select " + sub + " not subscribed");
            return;
        }
        // Only parameter names that are published archives are kept, so other request parameters
        // drop out.
        HashSet sel = new HashSet();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (archs.containsKey(name)) sel.add(name);
        }
        Iterator it = su.selection.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            // An archive leaving the selection is removed only if the subscriber has a record of
            // it; fail queues a failed removal for the retry thread.
            if (sel.contains(name) || !su.archs.containsKey(name)) continue;
            String err = drop(user, host, sub, su, name);
            if (err != null) fail(user, host, sub, su, name, "delete", err);
        }
        it = sel.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Archive a = (Archive) archs.get(name);
            // Archives already selected or pending removal are not sent; send itself records any
            // failure for retry.
            if (su.selection.contains(name) || a.pendingRemove) continue;
            send(user, host, sub, su, name, a, "select");
        }
        // The new set replaces the old one even when some drops or sends failed, since those are
        // tracked in su.archs. Example: with selection {a, b} and b and c ticked, a is dropped, c
        // is sent, b is untouched, and the selection becomes {b, c}.
        su.selection = sel;
        save();
    }

    synchronized String checkboxes(String sub, TreeMap archs) {
        Subscriber su = (Subscriber) subs.get(sub);
        StringBuffer sb = new StringBuffer();
        Iterator it = archs.keySet().iterator();
        // An unknown sub yields no rows.
        while (su != null && it.hasNext()) {
            String name = (String) it.next();
            String html = PublishBean.escapeHtml(name);
            sb.append("<tr><td><input type=\"checkbox\" name=\"").append(html).append("\"");
            if (su.selection.contains(name)) sb.append(" checked=\"checked\"");
            sb.append(" /></td><td>").append(html).append("</td></tr>\r\n");
        }
        return sb.toString();
    }
}
