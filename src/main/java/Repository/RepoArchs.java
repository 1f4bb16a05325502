/*
 * Keeps the catalogue of published archives in one lazily created instance, stored as archives.xml
 * in the work directory. Each static entry point is synchronized, loads the catalogue on first
 * use, applies its change and then rewrites the whole file. Publishing moves an uploaded jar into
 * the download directory. When a previous copy exists, it first builds a delta jar in the delta
 * directory that holds the changed entries plus a removal index. Publish and unpublish both hand
 * the archive to RepoSubs and RepoASubs and fold their messages into the returned text.
 */
package Repository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

class RepoArchs {

    /**
     * Shared instance created by the first call to an entry point; init sets it back to null when
     * parsing fails, so the next call creates and loads a fresh instance instead of one with no
     * archive map.
     */
    static RepoArchs ra = null;

    String deployerClass = null;

    String downloadURL;

    PublishBean pubBean;

    /**
     * Formats archive file modification times as year-month-day with a 24-hour time; in this file
     * it is used only from aadd, which is reached through the synchronized add.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Publishes dir/archive for caller id, returning a load error on a failed first load.
     * Otherwise it always returns text: an error, the subscriber messages, or "<archive>
     * published". The catalogue is saved after every attempt, including rejected ones, and the
     * result of save is ignored.
     */
    static synchronized String add(String dir, String id, String u, String archive, String doc,
            boolean runInstall) {
        if (ra == null) {
            ra = new RepoArchs();
            String err;
            if ((err = ra.init(id, u)) != null) return err;
        }
        String res = ra.aadd(id, u, archive, doc, dir, runInstall);
        ra.save(id, u);
        return res;
    }

    /**
     * Unpublishes archive, passing soft through to both subscriber lists; like add, it loads on
     * first use and saves whatever adelete did.
     */
    static synchronized String delete(String id, String u, String archive, boolean soft) {
        if (ra == null) {
            ra = new RepoArchs();
            String err;
            if ((err = ra.init(id, u)) != null) return err;
        }
        String res = ra.adelete(id, u, archive, soft);
        ra.save(id, u);
        return res;
    }

    /**
     * Returns the live catalogue map rather than a copy, so callers see later changes; null means
     * archives.xml could not be parsed.
     */
    static synchronized TreeMap getArchives(String id, String u) {
        if (ra == null) {
            ra = new RepoArchs();
            String err;
            if ((err = ra.init(id, u)) != null) return null;
        }
        return ra.pubBean.archives;
    }

    /**
     * Drops a catalogue entry without calling either subscriber list or touching files; it does
     * nothing if no instance has been loaded yet.
     */
    static synchronized void deletePending(String archive) {
        if (ra == null) return;
        ra.pubBean.archives.remove(archive);
        ra.save("Retry", "localhost");
    }

    private RepoArchs() {
    }

    /**
     * A missing or zero-length archives.xml gives an empty map; otherwise ArchiveHandler builds
     * the map. A parse failure is logged, clears ra and returns the message, and null means
     * success.
     */
    private String init(String id, String u) {
        pubBean = new PublishBean();
        deployerClass = Subscribe.retry.deployer;
        Subscribe.retry.log.info(id, u, "RepoArchs.init");
        File f = new File(Subscribe.retry.workDir + File.separator + "archives.xml");
        if (f.exists() && f.length() > 0) {
            ArchiveHandler ah = new ArchiveHandler();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser;
            try {
                // the archive list never carries a DOCTYPE
                spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                parser = spf.newSAXParser();
                parser.parse(f, ah);
            } catch (Throwable t) {
                String err = "unable to parse "
                        + Subscribe.retry.workDir + File.separator + "archives.xml "
                        + t.toString();
                Subscribe.retry.log.error(id, u, "RepoArchs.init " + err);
                ra = null;
                return err;
            }
            pubBean.archives = ah.getArchives();
        } else pubBean.archives = new TreeMap();
        return null;
    }

    private String aadd(String id, String u, String archive, String doc, String dir,
            boolean runInstall) {
        // The name must resolve below all three directories, so a name such as "../x.jar" is
        // rejected before any file is touched.
        if (!inDir(dir, archive) || !inDir(Subscribe.retry.downloadDir, archive)
                || !inDir(Subscribe.retry.deltaDir, archive)) {
            Subscribe.retry.log.error(id, u, "RepoArchs.aadd(" + archive + ", " + doc
                    + ") invalid archive name");
            return archive + " invalid archive name";
        }
        String archive1 = dir + File.separator + archive;
        File arch1 = new File(archive1);
        if (!arch1.exists()) {
            Subscribe.retry.log.error(id, u, "RepoArchs.aadd(" + archive + ", " + doc
                    + ") " + archive1 + " not found");
            return archive + " not found";
        }
        String archive2 = Subscribe.retry.downloadDir + File.separator + archive;
        File arch2 = new File(archive2);
        Archive a;
        File del = new File(Subscribe.retry.deltaDir
                + File.separator + archive);
        // Republishing: only the original owner may replace an archive, and the copy already in
        // the download directory is the base for the delta.
        if (pubBean.archives.containsKey(archive)) {
            a = (Archive) pubBean.archives.get(archive);
            if (!a.owner.equals(id)) {
                Subscribe.retry.log.error(id, u, "RepoArchs.aadd(" + archive + ", "
                        + doc + ") already published by " + a.owner);
                return archive + " already published by another user";
            }
            // Removing the earlier delta first means no stale delta survives a failed diff or a
            // publish that has no previous copy to diff against.
            if (del.exists()) del.delete();
            String err;
            if (arch2.exists()) {
                // diff returns null once the delta is written, "delta upload" when the new jar
                // already carries META-INF/INDEX.JD, or an error text. On an error the upload is
                // deleted and the entry stays unchanged.
                if ((err = diff(id, u, arch1, arch2, del)) != null) {
                    if (!err.equals("delta upload")) {
                        arch1.delete();
                        return err;
                    }
                    // A jar that is itself a delta is accepted only for archives whose first
                    // publish was a delta, because deltaUpload is set only when the entry is
                    // created. No delta file is produced in this case.
                    if (!a.deltaUpload) {
                        err = "delta upload not allowed after a full load";
                        Subscribe.retry.log.error(id, u, "RepoArchs.aadd(" + archive
                                + ", " + doc + ") " + err);
                        arch1.delete();
                        return err;
                    }
                }
                arch2.delete();
                arch1.renameTo(arch2);
            } else arch1.renameTo(arch2);
            if (doc != null && doc.length() > 0) a.docUrl = doc;
            // The previous date becomes oldDate, which goes to RepoSubs.add and RepoASubs.add and
            // is written to archives.xml.
            a.oldDate = a.date;
            a.date = sdf.format(new Date(arch2.lastModified()));
            a.size = "" + arch2.length();
            a.runInstall = runInstall;
        } else {
            // First publish under this name: a file already in the download directory with no
            // catalogue entry is kept as name.bak, replacing any older backup.
            if (arch2.exists()) {
                File arch3 = new File(archive2 + ".bak");
                if (arch3.exists()) arch3.delete();
                arch2.renameTo(arch3);
                Subscribe.retry.log.warn(id, u, "RepoArchs.aadd(" + archive + ", " + doc
                        + ") renamed " + archive2 + " into " + archive2 + ".bak");
            }
            arch1.renameTo(arch2);
            a = new Archive(id, doc, sdf.format(new Date(
                    arch2.lastModified())), null, "" + arch2.length(),
                    runInstall, checkDelta(id, u, arch2));
            pubBean.archives.put(archive, a);
        }
        Subscribe.retry.log.info(id, u, "RepoArchs.aadd(" + archive + ", " + doc + ", "
                + a.date + ", " + a.size + ", " + (runInstall ? "true" : "false") + ")");
        String msg, msg1;
        // Delta archives go through deltaAdd and full ones through add, and both subscriber lists
        // are called either way. For example, RepoSubs returning "x" with RepoASubs empty gives
        // "subs: x".
        if (a.deltaUpload) {
            if ((msg = RepoSubs.deltaAdd(id, u, archive, a.docUrl, a.date, a.runInstall)) == null
                    || msg.length() == 0) {
                msg1 = RepoASubs.deltaAdd(id, u, archive, a.docUrl, a.date, a.runInstall);
                if (msg1 != null && msg1.length() > 0) msg = "asubs:" + msg1;
            } else {
                msg1 = RepoASubs.deltaAdd(id, u, archive, a.docUrl, a.date, a.runInstall);
                if (msg1 == null || msg1.length() <= 0) msg = "subs: " + msg;
                else msg = "subs: " + msg + " asubs:" + msg1;
            }
        } else {
            if ((msg = RepoSubs.add(id, u, archive, a.docUrl, a.date, a.oldDate,
                    a.runInstall)) == null || msg.length() == 0) {
                msg1 = RepoASubs.add(id, u, archive, a.docUrl, a.date, a.oldDate,
                        a.runInstall);
                if (msg1 != null && msg1.length() > 0) msg = "asubs:" + msg1;
            } else {
                msg1 = RepoASubs.add(id, u, archive, a.docUrl, a.date, a.oldDate,
                        a.runInstall);
                if (msg1 == null || msg1.length() <= 0) msg = "subs: " + msg;
                else msg = "subs: " + msg + " asubs:" + msg1;
            }
        }
        if (msg == null || msg.length() == 0) msg = archive + " published";
        return msg;
    }

    // tells whether dir + File.separator + name denotes an entry below dir
    private static boolean inDir(Object dir, String name) {
        // Both paths are made canonical, which resolves "..", and then the target's parents are
        // walked up to the root looking for dir. For example, with dir /srv/d, "a/b.jar" matches
        // at /srv/d, while "../x.jar" becomes /srv/x.jar, whose parents /srv and / never match. A
        // null or empty name, a name resolving to dir itself, or an IOException all give false.
        if (name == null || name.length() == 0) return false;
        try {
            File base = new File(dir + File.separator).getCanonicalFile();
            File f = new File(dir + File.separator + name).getCanonicalFile();
            for (File p = f.getParentFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) return true;
            }
            return false;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Reports whether a jar has META-INF/INDEX.JD, the marker that diff writes into every delta;
     * an unreadable or non-jar file counts as false and is logged at info level.
     */
    private boolean checkDelta(String id, String u, File f) {
        JarInputStream jis;
        JarEntry je;
        try {
            jis = new JarInputStream(new BufferedInputStream(
                    new FileInputStream(f)));
            je = jis.getNextJarEntry();
            while (je != null) {
                String name = je.getName();
                if (name.equals("META-INF/INDEX.JD")) {
                    jis.close();
                    return true;
                }
                je = jis.getNextJarEntry();
            }
            jis.close();
            return false;
        } catch (Throwable t) {
            Subscribe.retry.log.info(id, u, "RepoArchs.checkDelta(" + f.getAbsolutePath() + ") " +
                    t.toString());
            return false;
        }            
    }

    /**
     * One entry of the newer jar: data stays null when the entry yielded no bytes, and inOld marks
     * an entry equal to the old jar's, which keeps it out of the delta.
     */
    class ArchEntry {
        byte[] data;

        boolean inOld = false;

        ArchEntry(byte[] d) {
            data = d;
        }
    }

    // builds a delta jar with the entries that are new or changed,
    // plus an index listing the entries that were removed
    private String diff(String id, String u, File newer, File old, File diff) {
        // Both jars are read fully into memory. The method returns null on success, "delta upload"
        // when newer is already a delta, or an "invalid format"/"error" text naming step, which
        // stays "(new) read" until the first old entry is reached.
        byte[] b;
        byte[] b1;
        String step = "(new) read";
        try {
            HashMap archs = new HashMap();
            JarInputStream jis = new JarInputStream(new BufferedInputStream(
                    new FileInputStream(newer)));
            JarEntry je = jis.getNextJarEntry();
            b = new byte[4 * 1024];
            while (je != null) {
                String name = je.getName();
                // The newer jar is itself a delta, so reading stops and nothing is written.
                if (name.equals("META-INF/INDEX.JD")) {
                    jis.close();
                    return "delta upload";
                }
                int len = -1;
                b1 = null;
                // Chunks are appended into an array holding exactly the bytes read so far; for
                // example, reads of 4096, 4096 and 1808 bytes give arrays of 4096, 8192 and 10000.
                // An entry with no bytes, such as a directory, leaves b1 null.
                while ((len = jis.read(b)) != -1) {
                    if (b1 == null) {
                        b1 = new byte[len];
                        System.arraycopy(b, 0, b1, 0, len);
                    } else {
                        byte[] b2 = b1;
                        b1 = new byte[b2.length + len];
                        System.arraycopy(b2, 0, b1, 0, b2.length);
                        System.arraycopy(b, 0, b1, b2.length, len);
                    }
                }
                archs.put(name, new ArchEntry(b1));
                je = jis.getNextJarEntry();
            }
            jis.close();
            StringBuffer sb = new StringBuffer();
            jis = new JarInputStream(
                    new BufferedInputStream(new FileInputStream(old)));
            je = jis.getNextJarEntry();
            while (je != null) {
                step = "(old) read";
                String name = je.getName();
                // An entry found only in the old jar becomes a "remove <name>" line of the index,
                // and its bytes are never read.
                if (!archs.containsKey(name)) {
                    sb.append("remove ");
                    sb.append(name).append("\n");
                    je = jis.getNextJarEntry();
                    continue;
                }
                int len = -1;
                b1 = null;
                while ((len = jis.read(b)) != -1) {
                    if (b1 == null) {
                        b1 = new byte[len];
                        System.arraycopy(b, 0, b1, 0, len);
                    } else {
                        byte[] b2 = b1;
                        b1 = new byte[b2.length + len];
                        System.arraycopy(b2, 0, b1, 0, b2.length);
                        System.arraycopy(b, 0, b1, b2.length, len);
                    }
                }
                // An empty old entry counts as unchanged only when the newer entry is empty too.
                if (b1 == null) {
                    Subscribe.retry.log.info(id, u, "RepoArchs.diff(" + newer.getAbsolutePath()
                            + ", " + old.getAbsolutePath() + ", "
                            + diff.getAbsolutePath() + ") " + name + " empty");
                    ArchEntry ae = (ArchEntry) archs.get(name);
                    if (ae.data == null) ae.inOld = true;
                    je = jis.getNextJarEntry();
                    continue;
                }
                step = "compare";
                ArchEntry ae = (ArchEntry) archs.get(name);
                // Only equal length and identical bytes mark an entry unchanged; a newer entry
                // with no data against a non-empty old one stays changed and is written empty.
                if (ae.data != null && b1.length == ae.data.length) {
                    int i;
                    for (i = 0;
                         i < b1.length && b1[i] == ae.data[i];
                         i++);
                    if (i == b1.length) ae.inOld = true;
                }
                je = jis.getNextJarEntry();
            }
            jis.close();
            step = "write";
            JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(
                    diff)));
            // Entries are written in HashMap order, not source order, and each gets a fresh
            // ZipEntry carrying only the name and content.
            Iterator it = archs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry) it.next();
                String name = (String) me.getKey();
                ArchEntry ae = (ArchEntry) me.getValue();
                if (ae.inOld) continue;
                ZipEntry ze = new ZipEntry(name);
                jos.putNextEntry(ze);
                if (ae.data != null) jos.write(ae.data);
            }
            // The index is written even when it is empty, so checkDelta recognises every output of
            // this method as a delta.
            ZipEntry ze = new ZipEntry("META-INF/INDEX.JD");
            jos.putNextEntry(ze);
            if (sb.length() != 0)
                jos.write(sb.toString().getBytes());
            jos.close();
        } catch (IOException ioe) {
            Subscribe.retry.log.error(id, u, "RepoArchs.diff(" + newer.getAbsolutePath()
                    + ", " + old.getAbsolutePath() + ", " + diff.getAbsolutePath()
                    + ") "
                    + ioe.toString() + " at " + step);
            return "invalid format " + ioe.toString() + " at " + step;
        } catch (Throwable t) {
            Subscribe.retry.log.error(id, u, "RepoArchs.diff(" + newer.getAbsolutePath()
                    + ", " + old.getAbsolutePath() + ", " + diff.getAbsolutePath()
                    + ") "
                    + t.toString() + " at " + step);
            return "error " + t.toString() + " at " + step;
        }
        Subscribe.retry.log.info(id, u, "RepoArchs.diff created " + diff.getAbsolutePath());
        return null;
    }

    /**
     * The entry is removed only when both subscriber lists return code 0. Code 1 from either list
     * marks it pendingRemove, and any non-zero code keeps it and returns the combined message.
     * Once the name checks pass, the delta and the published file are deleted in every case.
     */
    private String adelete(String id, String u, String archive, boolean soft) {
        if (!pubBean.archives.containsKey(archive)) {
            Subscribe.retry.log.error(id, u, "RepoArchs.adelete(" + archive
                    + ") archive not found");
            return archive + " doesn't exist";
        }
        if (!inDir(Subscribe.retry.downloadDir, archive)
                || !inDir(Subscribe.retry.deltaDir, archive)) {
            Subscribe.retry.log.error(id, u, "RepoArchs.adelete(" + archive
                    + ") invalid archive name");
            return archive + " invalid archive name";
        }
        Archive a = (Archive) pubBean.archives.get(archive);
        boolean rem = true;
        DeleteRc drc = RepoSubs.delete(id, u, archive, a.owner, soft,
                a.runInstall, a.deltaUpload);
        String msg = null;
        if (drc.code != 0) {
            rem = false;
            if (drc.code == 1) a.pendingRemove = true;
            msg = "subs: " + drc.msg;
        }
        DeleteRc drc2 = RepoASubs.delete(id, u, archive, a.owner, soft,
                a.runInstall, a.deltaUpload);
        if (drc2.code != 0) {
            rem = false;
            if (drc2.code == 1) a.pendingRemove = true;
            if (msg == null) msg = "asubs: " + drc2.msg;
            else  msg += " asubs: " + drc2.msg;
        }
        String archiveDel = Subscribe.retry.deltaDir + File.separator + archive;
        File da = new File(archiveDel);
        if (da.exists()) {
            if (da.delete())
                Subscribe.retry.log.info(id, u, "RepoArchs.adelete delete "
                        + archiveDel);
            else
                Subscribe.retry.log.info(id, u, "RepoArchs.adelete delete "
                        + archiveDel + " failed");
        }
        String archiveDel2 = Subscribe.retry.downloadDir + File.separator + archive;
        da = new File(archiveDel2);
        if (da.exists()) {
            if (da.delete())
                Subscribe.retry.log.info(id, u, "RepoArchs.adelete delete "
                        + archiveDel2);
            else
                Subscribe.retry.log.info(id, u, "RepoArchs.adelete delete "
                        + archiveDel2 + " failed");
        }
        if (!rem) return msg;
        pubBean.archives.remove(archive);
        return archive + " unpublished";
    }

    /**
     * Rewrites archives.xml from scratch in ISO-8859-1, with one archive element per map entry in
     * iteration order. Name, owner and doc pass through PublishBean.escapeHtml, date and size are
     * written as stored, and old-date is written only once it is set. Returns null, or an error
     * text when the file cannot be opened.
     */
    String save(String id, String u) {
        // save the pubBean structure
        String xml = Subscribe.retry.workDir + File.separator
                + "archives.xml";
        File f = new File(xml);
        PrintWriter pw;
        try {
            // Opening the stream truncates the existing catalogue file before any entry is
            // written.
            pw = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
                    new FileOutputStream(f)), "ISO-8859-1"));
        } catch (IOException ioe) {
            Subscribe.retry.log.error(id, u, "RepoArchs.save unable to create " + xml + " "
                    + ioe.toString());
            return "Unable to create " + xml;
        }
        pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        pw.println("<archives>");
        Iterator it = pubBean.archives.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry me = (Map.Entry) it.next();
            String name = (String) me.getKey();
            Archive a = (Archive) me.getValue();
            pw.println("	<archive>");
            pw.println("		<name>" + PublishBean.escapeHtml(name) + "</name>");
            pw.println("		<owner>" + PublishBean.escapeHtml(a.owner) + "</owner>");
            pw.println("		<doc>" + PublishBean.escapeHtml(a.docUrl) + "</doc>");
            pw.println("		<date>" + a.date + "</date>");
            if (a.oldDate != null)
                pw.println("		<old-date>" + a.oldDate + "</old-date>");
            pw.println("		<size>" + a.size + "</size>");
            pw.println("		<pending-remove>"
                    + (a.pendingRemove ? "true" : "false") + "</pending-remove>");
            pw.println("		<ASinstall>"
                    + (a.runInstall ? "true" : "false") + "</ASinstall>");
            pw.println("		<delta>"
                    + (a.deltaUpload ? "true" : "false") + "</delta>");
            pw.println("	</archive>");
        }
        pw.println("</archives>");
        pw.close();
        return null;
    }
}
