package Repository;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * What the servlets share: the directories, the log and the download URL,
 * and the thread that tries again, every period, the deployments that failed
 * and the removals that are pending.
 *
 * @see Subscribe
 *
 */
class Retry implements Runnable {

    Log log;

    String workDir;

    String downloadDir;

    String deltaDir;

    String downloadURL = null;

    long period;

    String deployer;

    void init(ServletContext ctx) {
        workDir = makeDir(ctx, "workdir");
        downloadDir = makeDir(ctx, "downloaddir");
        deltaDir = makeDir(ctx, "deltadir");
        makeDir(ctx, "uploaddir");
        log = new Log(workDir);
        period = 1000L * Integer.parseInt(ctx.getInitParameter("retryperiod"));
        deployer = ctx.getInitParameter("deployer");
        // lists the archives of archives.xml again after a restart
        RepoArchs.getArchives("Retry", "localhost");
        Thread t = new Thread(this, "Repository.Retry");
        t.setDaemon(true);
        t.start();
    }

    private static String makeDir(ServletContext ctx, String name) {
        String dir = ctx.getInitParameter(name);
        new File(dir).mkdirs();
        return dir;
    }

    void computeURL(HttpServletRequest req) {
        downloadURL = req.getScheme() + "://" + req.getServerName() + ":"
                + req.getServerPort() + req.getContextPath();
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException ie) {
                return;
            }
            try {
                // RepoArchs is called outside the locks of the registries
                TreeMap archs = RepoSubs.archives("Retry", "localhost");
                RepoSubs.get().retry(archs);
                RepoASubs.get().retry(archs);
                Iterator it = archs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry me = (Map.Entry) it.next();
                    String name = (String) me.getKey();
                    if (((Archive) me.getValue()).pendingRemove && !RepoSubs.get().holds(name)
                            && !RepoASubs.get().holds(name)) {
                        RepoArchs.deletePending(name);
                        log.info("Retry", "localhost", "Retry.run " + name + " removed");
                    }
                }
            } catch (Throwable t) {
                log.error("Retry", "localhost", "Retry.run " + t);
            }
        }
    }
}
