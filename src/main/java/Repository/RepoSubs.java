/*
 * Registry of subscriber servers keyed by URL, each a Subscriber holding one ArchiveStatus per
 * archive it was sent. The map is serialized to a file in the work directory after each change and
 * read back when the singleton is built. Publications come in through send and removals through
 * remove; both push to each subscriber through a DeployerIF created by reflection for that call. A
 * failed push is recorded with its operation and a due time for retry, while status and fix take
 * the reports subscribers send back. Archive lists from RepoArchs are fetched before this
 * instance's lock is taken.
 */
package Repository;

import PageBoxLib.DeployIF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Subscriptions to all archives: each subscriber server gets every published
 * archive. The subscriptions and the record of each archive sent are kept in
 * the work directory across restarts.
 * RepoArchs calls in holding its lock: never call RepoArchs holding this one.
 *
 * @see RepoASubs
 * @see Subscriber
 *
 */
public class RepoSubs {

    /**
     * Lazily built singleton for the all-archive registry; RepoASubs has its own.
     */
    static RepoSubs rs = null;

    // url -> Subscriber
    TreeMap subs;

    String file;

    /**
     * Servlet name used as each row's form action and shown in the holders table.
     */
    String servlet;

    RepoSubs(String file, String servlet) {
        this.file = file;
        this.servlet = servlet;
        // load reads Subscribe.retry.workDir and logs through Subscribe.retry, so Retry must be
        // initialised before the first get().
        subs = load();
    }

    static synchronized RepoSubs get() {
        if (rs == null) rs = new RepoSubs("subscriptions.ser", "subscribe");
        return rs;
    }

    /**
     * oldDate is the date of the version being replaced, which lets send pick a delta for each
     * subscriber that still holds that version.
     */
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
        // soft decides whether a removal that fails on a subscriber is forgotten or queued for
        // retry.
        return get().remove(id, u, archive, soft);
    }

    static Map getSubscribers(String id, String downloadURL, String u) {
        // published returns null for a URL outside the download area or not published, and
        // subscribers then returns an empty map.
        return get().subscribers(published(id, downloadURL, u));
    }

    static void notify(String id, String downloadURL, String u, RepoQueryIF.UrlStatus[] usa) {
        get().status(published(id, downloadURL, u), usa);
    }

    static void notifyFix(String id, String downloadURL, String u, FixArch[] faa) {
        get().fix(published(id, downloadURL, u), faa);
    }

    // the rows of subscribe.jsp
    public static String getSubscriptions(HttpServletRequest req) {
        return get().rows();
    }

    // the rows of pageboxlist: the subscribers of the archive arch
    public static String getHolders(HttpServletRequest req) {
        String arch = req.getParameter("arch");
        return get().holders(arch) + RepoASubs.get().holders(arch);
    }

    // a copy of the published archives, taken under the lock of RepoArchs
    static TreeMap archives(String id, String u) {
        synchronized (RepoArchs.class) {
            TreeMap m = RepoArchs.getArchives(id, u);
            // The copy lets callers iterate after the RepoArchs lock is released; a null list
            // becomes an empty map.
            return m == null ? new TreeMap() : new TreeMap(m);
        }
    }

    // the name of the published archive whose URL is u, else null
    static String published(String id, String downloadURL, String u) {
        if (downloadURL == null || u == null || !u.startsWith(downloadURL + "/")) return null;
        String name = u.substring(downloadURL.length() + 1);
        synchronized (RepoArchs.class) {
            TreeMap m = RepoArchs.getArchives(id, "RepoQuery");
            return m != null && m.containsKey(name) ? name : null;
        }
    }

    // whether the subscriber gets the archive: every one does
    boolean selects(Subscriber su, String archive) {
        // Every subscriber takes every archive here; RepoASubs narrows this to the selection set.
        return true;
    }

    String selectLink(String url) {
        return "";
    }

    String subscribe(String user, String host, String url, String pbUser, String pbPasswd,
            int grade) {
        // Taken before synchronized (this) to keep the lock order: RepoArchs is never entered
        // while this lock is held.
        TreeMap archs = archives(user, host);
        synchronized (this) {
            if (subs.containsKey(url)) return url + " already subscribed";
            Subscriber su = new Subscriber(pbUser, pbPasswd, grade);
            subs.put(url, su);
            String msg = "";
            Iterator it = archs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                String name = (String) me.getKey();
                Archive a = (Archive) me.getValue();
                // Archives awaiting removal are not sent to a new subscriber.
                if (a.pendingRemove || !selects(su, name)) continue;
                // The subscription is kept even when sends fail; send records each failure for
                // retry, and the messages collect here.
                msg += send(user, host, url, su, name, a, "subscribe");
            }
            save();
            return (url + " subscribed " + msg).trim();
        }
    }

    // removes the archives from the subscriber first; if that fails and not force,
    // the subscription stays
    synchronized String unsubscribe(String user, String host, String url, boolean force) {
        Subscriber su = (Subscriber) subs.get(url);
        if (su == null) return url + " not subscribed";
        String msg = "";
        // Iterates over a copy because drop removes entries from su.archs.
        Iterator it = new TreeMap(su.archs).keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            String err = drop(user, host, url, su, name);
            if (err != null) msg += name + " " + err + " ";
        }
        // Without force, the archives already dropped stay dropped while the failed ones keep
        // their previous record. With force, the subscriber is removed whatever failed, and its
        // records go with it.
        if (msg.length() == 0 || force) {
            subs.remove(url);
            msg = url + " unsubscribed " + msg;
        } else msg = url + " not unsubscribed: " + msg;
        save();
        return msg.trim();
    }

    // null, and -1 for grade, leave a value unchanged
    synchronized String update2(String user, String host, String url, String pbUser,
            String pbPasswd, int grade) {
        Subscriber su = (Subscriber) subs.get(url);
        if (su == null) return url + " not subscribed";
        if (pbUser != null) su.pbUser = pbUser;
        if (pbPasswd != null) su.pbPasswd = pbPasswd;
        if (grade != -1) su.grade = grade;
        save();
        return url + " updated";
    }

    // sends a published archive to its subscribers; returns "" or the failures
    synchronized String send(String id, String u, String archive, String date, String oldDate,
            boolean runInstall, boolean deltaUpload) {
        String msg = "";
        Iterator it = subs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            Subscriber su = (Subscriber) me.getValue();
            // Only subscribers whose selection includes the archive are sent it.
            if (selects(su, archive))
                msg += send(id, u, (String) me.getKey(), su, archive, date, oldDate,
                        runInstall, deltaUpload, "publish");
        }
        save();
        return msg;
    }

    // sends the archive to the subscriber at url, or its delta when the subscriber
    // holds oldDate; returns "" or the failure
    String send(String id, String u, String url, Subscriber su, String archive, String date,
            String oldDate, boolean runInstall, boolean deltaUpload, String reason) {
        ArchiveStatus as = (ArchiveStatus) su.archs.get(archive);
        File f = new File(Subscribe.retry.downloadDir + File.separator + archive);
        File delta = new File(Subscribe.retry.deltaDir + File.separator + archive);
        boolean isDelta = deltaUpload;
        // Example: a subscriber whose record has date D1 receives a publication with oldDate D1
        // while a file of that name exists in deltaDir, so the delta is sent. A subscriber with
        // another date or no record gets the full file from downloadDir. With deltaUpload, the
        // downloadDir file is sent and flagged as a delta.
        if (!deltaUpload && as != null && oldDate != null && oldDate.equals(as.date)
                && delta.exists()) {
            f = delta;
            isDelta = true;
        }
        String err;
        try {
            // The whole file is read into memory. Any exception, such as a missing file, a
            // deployer class that cannot be loaded or a remote error, becomes the error text.
            err = error(deployer(su, url).add(id, u, Subscribe.retry.downloadURL,
                    Files.readAllBytes(f.toPath()), reason, Subscribe.retry.downloadURL, archive,
                    Subscribe.retry.downloadURL + "/" + archive, runInstall, isDelta, null));
        } catch (Exception e) {
            err = e.toString();
        }
        if (err != null) {
            fail(id, u, url, su, archive, "add", err);
            return url + " " + err + " ";
        }
        // On success the record is replaced by a new one holding the date that a later publication
        // compares with its oldDate.
        su.archs.put(archive, new ArchiveStatus("added", 0, date));
        Subscribe.retry.log.info(id, u, "RepoSubs.send(" + url + ", " + archive + ", " + date
                + (isDelta ? ", delta" : "") + ")");
        return "";
    }

    // sends the published archive a, as it stands now
    String send(String id, String u, String url, Subscriber su, String archive, Archive a,
            String reason) {
        // Uses the archive's current date, oldDate and flags, so a retried or newly selected send
        // may still go as a delta.
        return send(id, u, url, su, archive, a.date, a.oldDate, a.runInstall, a.deltaUpload,
                reason);
    }

    // removes the archive from the subscriber at url; returns null when done, else the failure
    String drop(String id, String u, String url, Subscriber su, String archive) {
        String err;
        try {
            err = error(deployer(su, url).delete(id, u, Subscribe.retry.downloadURL, archive,
                    false, false));
        } catch (Exception e) {
            err = e.toString();
        }
        // The record is removed only on success; on failure the caller chooses whether to forget
        // it, queue it or report it.
        if (err == null) {
            su.archs.remove(archive);
            Subscribe.retry.log.info(id, u, "RepoSubs.drop(" + url + ", " + archive + ")");
        }
        return err;
    }

    private static String error(DeployIF.Status st) {
        // A missing status counts as a failure; code 0 means success.
        if (st == null) return "no status";
        return st.code == 0 ? null : st.msg;
    }

    // records a request op that failed: the retry thread tries it again
    void fail(String id, String u, String url, Subscriber su, String archive, String op,
            String err) {
        ArchiveStatus as = (ArchiveStatus) su.archs.get(archive);
        // The previous date is kept so holders still shows the version the subscriber had and a
        // delta can still be chosen. The entry falls due one period later, for example 60000 ms
        // after now when retryperiod is 60.
        su.archs.put(archive, new ArchiveStatus(op + " failed: " + err, op,
                System.currentTimeMillis() + Subscribe.retry.period, as == null ? null : as.date));
        Subscribe.retry.log.error(id, u, "RepoSubs " + op + "(" + url + ", " + archive + ") "
                + err);
    }

    // removes the archive from the subscribers that hold it: code 0 when done or when soft
    // (the failures are forgotten), 1 when a removal is pending
    synchronized DeleteRc remove(String id, String u, String archive, boolean soft) {
        String msg = "";
        Iterator it = subs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String url = (String) me.getKey();
            Subscriber su = (Subscriber) me.getValue();
            if (!su.archs.containsKey(archive)) continue;
            String err = drop(id, u, url, su, archive);
            if (err == null) continue;
            // With soft, the failure is logged as a warning and the record dropped, so the archive
            // no longer counts as held.
            if (soft) {
                su.archs.remove(archive);
                Subscribe.retry.log.warn(id, u, "RepoSubs.remove(" + url + ", " + archive
                        + ") forgotten " + err);
            } else {
                fail(id, u, url, su, archive, "delete", err);
                msg += url + " " + err + " ";
            }
        }
        save();
        // Example: with two holders and one failing, soft false gives code 1 with that URL and its
        // error, while soft true gives code 0.
        return new DeleteRc(msg.length() == 0 ? 0 : 1, msg);
    }

    // tries again the requests that failed, once their time has come
    synchronized void retry(TreeMap archs) {
        long now = System.currentTimeMillis();
        boolean tried = false;
        Iterator it = subs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String url = (String) me.getKey();
            Subscriber su = (Subscriber) me.getValue();
            // Iterates over a copy, since drop, fail and send replace or remove entries of
            // su.archs.
            Iterator it2 = new TreeMap(su.archs).entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry me2 = (Map.Entry) it2.next();
                String name = (String) me2.getKey();
                ArchiveStatus as = (ArchiveStatus) me2.getValue();
                // Entries with no pending operation, or not yet due, are skipped.
                if (as.oldStatus == null || as.maybeExpire > now) continue;
                tried = true;
                Archive a = (Archive) archs.get(name);
                // A pending delete is tried again and requeued on failure. Any other pending
                // operation is forgotten when the archive is no longer published; otherwise the
                // current version is sent again.
                if (as.oldStatus.equals("delete")) {
                    String err = drop("Retry", "localhost", url, su, name);
                    if (err != null) fail("Retry", "localhost", url, su, name, "delete", err);
                } else if (a == null) su.archs.remove(name);
                else send("Retry", "localhost", url, su, name, a, "retry");
            }
        }
        // Saved only when something was tried, so an idle pass writes nothing.
        if (tried) save();
    }

    synchronized boolean holds(String archive) {
        Iterator it = subs.values().iterator();
        while (it.hasNext()) {
            if (((Subscriber) it.next()).archs.containsKey(archive)) return true;
        }
        return false;
    }

    synchronized Map subscribers(String archive) {
        TreeMap m = new TreeMap();
        Iterator it = subs.entrySet().iterator();
        while (archive != null && it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            if (selects((Subscriber) me.getValue(), archive)) m.put(me.getKey(), me.getValue());
        }
        return m;
    }

    // each url reports the result of the last request for archive: code 0 done,
    // else it is tried again
    synchronized void status(String archive, RepoQueryIF.UrlStatus[] usa) {
        // Reports for unknown URLs, or for archives the subscriber has no record of, are ignored.
        for (int i = 0; archive != null && i < usa.length; i++) {
            Subscriber su = (Subscriber) subs.get(usa[i].url);
            ArchiveStatus as = su == null ? null : (ArchiveStatus) su.archs.get(archive);
            if (as == null) continue;
            if (usa[i].code != 0) {
                // A failure with no pending operation is treated as a failed add, so the retry
                // thread sends the archive again one period later if it is still published.
                if (as.oldStatus == null) as.oldStatus = "add";
                as.status = usa[i].msg;
                as.maybeExpire = System.currentTimeMillis() + Subscribe.retry.period;
            } else if ("delete".equals(as.oldStatus)) su.archs.remove(archive);
            else {
                // Reached on success for anything but a pending delete, whose record was removed
                // instead; the pending operation is cleared.
                as.status = "done";
                as.oldStatus = null;
            }
        }
        save();
    }

    // each subscriber named holds the archive at the date given
    synchronized void fix(String archive, FixArch[] faa) {
        for (int i = 0; archive != null && i < faa.length; i++) {
            Subscriber su = (Subscriber) subs.get(faa[i].url);
            if (su == null) continue;
            ArchiveStatus as = (ArchiveStatus) su.archs.get(archive);
            // A missing record is created with status fixed. An existing one keeps its status and
            // only takes the new date, which later publications compare with their oldDate.
            if (as == null) su.archs.put(archive, new ArchiveStatus("fixed", 0, faa[i].date));
            else as.date = faa[i].date;
        }
        save();
    }

    synchronized String rows() {
        StringBuffer sb = new StringBuffer();
        Iterator it = subs.entrySet().iterator();
        for (int i = 0; it.hasNext(); i++) {
            Map.Entry me = (Map.Entry) it.next();
            String url = PublishBean.escapeHtml(me.getKey());
            Subscriber su = (Subscriber) me.getValue();
            // The inputs sit in separate cells outside the form; the HTML form attribute ties them
            // to the hidden form s0, s1 and so on, numbered by row.
            String form = " form=\"s" + i + "\"";
            // The display text is escaped, while selectLink gets the raw URL and encodes it
            // itself.
            sb.append("<tr><td>").append(url).append(selectLink((String) me.getKey()));
            sb.append("<form id=\"s").append(i).append("\" method=\"post\" action=\"");
            sb.append(servlet).append("\"><input type=\"hidden\" name=\"subUrl\" value=\"");
            sb.append(url).append("\" /></form></td>\r\n<td><input").append(form);
            sb.append(" name=\"pbuser\" value=\"").append(PublishBean.escapeHtml(su.pbUser));
            sb.append("\" /></td>\r\n<td><input").append(form);
            sb.append(" type=\"password\" name=\"pbpasswd\" /></td>\r\n<td><input").append(form);
            sb.append(" name=\"grade\" size=\"3\" value=\"").append(su.grade);
            sb.append("\" /></td>\r\n<td><button").append(form);
            sb.append(" name=\"func\" value=\"update\">Update</button><button").append(form);
            sb.append(" name=\"func\" value=\"unsub\">Unsubscribe</button><button").append(form);
            sb.append(" name=\"func\" value=\"force\">Force</button></td></tr>\r\n");
        }
        return sb.toString();
    }

    synchronized String holders(String archive) {
        StringBuffer sb = new StringBuffer();
        Iterator it = subs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            ArchiveStatus as = (ArchiveStatus) ((Subscriber) me.getValue()).archs.get(archive);
            if (as == null) continue;
            sb.append("<tr><td>").append(PublishBean.escapeHtml(me.getKey()));
            sb.append("</td><td>").append(servlet);
            sb.append("</td><td>").append(PublishBean.escapeHtml(as.status));
            sb.append("</td><td>").append(as.date).append("</td></tr>\r\n");
        }
        return sb.toString();
    }

    // the DeployerIF named by RepoArchs.deployerClass, AxisDeployer when unset
    private static DeployerIF deployer(Subscriber su, String url) throws Exception {
        // A new deployer is built for each call through its no-argument constructor, so any class
        // named there needs one. Load or construction errors propagate, and callers turn them into
        // error text.
        String cl = RepoArchs.ra == null ? null : RepoArchs.ra.deployerClass;
        DeployerIF d = (DeployerIF) Class.forName(cl == null ? "Repository.AxisDeployer" : cl)
                .getDeclaredConstructor().newInstance();
        d.setUrl(url, su.pbUser, su.pbPasswd, Subscribe.retry.log);
        return d;
    }

    private TreeMap load() {
        File f = new File(Subscribe.retry.workDir, file);
        if (!f.exists()) return new TreeMap();
        try {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
                    new FileInputStream(f)));
            TreeMap m = (TreeMap) ois.readObject();
            ois.close();
            return m;
        } catch (Exception e) {
            // An unreadable file is logged and replaced by an empty map, which the next save
            // writes over the file.
            Subscribe.retry.log.error("Repository", "localhost", "RepoSubs.load " + f + " " + e);
            return new TreeMap();
        }
    }

    /**
     * Rewrites the whole map each time; every caller shown holds the instance lock, so the map
     * does not change while it is written. A write failure is only logged.
     */
    void save() {
        File f = new File(Subscribe.retry.workDir, file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(f)));
            oos.writeObject(subs);
            oos.close();
        } catch (IOException ioe) {
            Subscribe.retry.log.error("Repository", "localhost", "RepoSubs.save " + f + " " + ioe);
        }
    }
}
