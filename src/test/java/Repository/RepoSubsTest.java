/*
 * Calls RepoArchs, RepoSubs and RepoASubs directly, with DeployService servers on loopback ports
 * acting as subscribers. setUp gives each test a new temp tree, starts the repository through
 * Retry.init with a proxy ServletContext, and starts subscriber s1 in tmp/s1. Each test publishes
 * jars built in tmp/upload and compares tmp/download and tmp/delta with what reached each
 * subscriber folder. Calling start again inside a test acts as a restart, because it first nulls
 * RepoArchs.ra, RepoSubs.rs and RepoASubs.ras.
 */
package Repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import subscriber.DeployService;

// The registries as RepoArchs and the servlets call them, against stand-in subscriber servers
public class RepoSubsTest {

    File tmp;

    SimpleAxisServer s1;

    int port1;

    String url1;

    @Before
    public void setUp() throws Exception {
        // A new temp folder per test keeps work/archives.xml and the archive folders from carrying
        // over between tests.
        tmp = Files.createTempDirectory("repo").toFile();
        // The retry period is 3600 here; the pending-delete test restarts with 1 so that a retry
        // can finish inside its polling loop.
        start(3600);
        s1 = DeployService.start(0, tmp + "/s1");
        port1 = s1.getServerSocket().getLocalPort();
        url1 = url(port1);
    }

    @After
    public void tearDown() {
        // Only s1 is stopped here; servers a test starts itself are stopped by that test, and a
        // test that restarts s1 reassigns the field so the new server is the one stopped.
        s1.stop();
    }

    // starts the repository as the web app does: Retry.init with the context parameters
    void start(int period) {
        Map<String, String> p = new HashMap<String, String>();
        // Each folder parameter is named after its folder, e.g. workdir maps to tmp/work.
        for (String d : new String[] {"work", "download", "delta", "upload"})
            p.put(d + "dir", tmp + "/" + d);
        p.put("retryperiod", "" + period);
        // The proxy answers every ServletContext call with the map entry for its first argument,
        // so getInitParameter("retryperiod") yields the period and any unknown key yields null.
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, (o, m, a) -> p.get(a[0]));
        RepoArchs.ra = null;
        RepoSubs.rs = null;
        RepoASubs.ras = null;
        Subscribe.retry = new Retry();
        Subscribe.retry.init(ctx);
        // getSubscribers in publishReachesSubscribersAndSelection is queried with this same base
        // URL.
        Subscribe.retry.downloadURL = "http://localhost:8080/repository";
    }

    static String url(int port) {
        return "http://localhost:" + port + "/axis/services/Deploy";
    }

    /**
     * Binding port 0 and closing the socket at once yields a port that is free right now; the test
     * uses it for a subscriber that is down when it subscribes and is started later on that port.
     */
    static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        ss.close();
        return ss.getLocalPort();
    }

    /**
     * The query holds an & and a non-ASCII é, so the restart test can check that the doc URL comes
     * back unchanged from archives.xml.
     */
    static final String DOC = "http://doc?a=1&b=\u00e9";

    // uploads a jar of the entries name, content, ... as PublishArchive does
    String publish(String user, String archive, String... entries) throws Exception {
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmp + "/upload/" + archive));
        // Entries alternate name and content, so ("a.txt", "1", "b.txt", "2") gives two entries;
        // an odd count would overrun the array.
        for (int i = 0; i < entries.length; i += 2) {
            jos.putNextEntry(new ZipEntry(entries[i]));
            jos.write(entries[i + 1].getBytes());
        }
        jos.close();
        return RepoArchs.add(tmp + "/upload", user, "localhost", archive, DOC, false);
    }

    byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(tmp, path).toPath());
    }

    @Test
    public void publishReachesSubscribersAndSelection() throws Exception {
        SimpleAxisServer s2 = DeployService.start(0, tmp + "/s2");
        String url2 = url(s2.getServerSocket().getLocalPort());
        // s1 subscribes to everything through RepoSubs, while s2 subscribes through RepoASubs,
        // which only sends selected archives; after the publish, s1 holds a.jar and s2 does not.
        assertEquals(url1 + " subscribed", RepoSubs.get().subscribe("bob", "h", url1, "u", "p", 1));
        RepoASubs.get().subscribe("bob", "h", url2, "u", "p", 1);
        assertEquals("a.jar published", publish("alice", "a.jar", "a.txt", "1"));
        assertArrayEquals(read("download/a.jar"), read("s1/a.jar"));
        assertFalse(new File(tmp, "s2/a.jar").exists());
        assertEquals("a.jar already published by another user", publish("bob", "a.jar", "a", "2"));

        // The names enumerated here are the form's fields: "sub" and the unknown none.jar sit
        // alongside a.jar, and only a.jar is expected to reach s2.
        RepoASubs.update("bob", "h", url2,
                Collections.enumeration(Arrays.asList("sub", "a.jar", "none.jar")));
        assertArrayEquals(read("download/a.jar"), read("s2/a.jar"));
        // The archive URL is downloadURL plus the archive name; after the selection, exactly one
        // subscriber, s2, is expected.
        assertEquals(1, RepoASubs.getSubscribers("x", "http://localhost:8080/repository",
                "http://localhost:8080/repository/a.jar").size());
        // An empty selection withdraws a.jar from s2.
        RepoASubs.update("bob", "h", url2, Collections.emptyEnumeration());
        assertFalse(new File(tmp, "s2/a.jar").exists());
        s2.stop();
    }

    @Test
    public void newVersionSendsDeltaToHolderOfOldDate() throws Exception {
        publish("alice", "a.jar", "a.txt", "1", "b.txt", "2");
        RepoSubs.get().subscribe("bob", "h", url1, null, null, 0);
        // this subscriber is down when it subscribes: it holds no version
        int port = freePort();
        // Nothing listens on this port yet, so the subscribe answer carries the connection error,
        // and this subscriber holds no version of a.jar.
        assertTrue(RepoSubs.get().subscribe("bob", "h", url(port), null, null, 0)
                .contains("Connection refused"));
        SimpleAxisServer s3 = DeployService.start(port, tmp + "/s3");
        // The second version changes a.txt, empties b.txt and adds c.txt.
        assertEquals("a.jar published",
                publish("alice", "a.jar", "a.txt", "3", "b.txt", "", "c.txt", "4"));
        // another user's upload under this name leaves the delta in place
        assertEquals("a.jar already published by another user", publish("bob", "a.jar", "a", "2"));
        // s1 held the first version, so it receives the delta jar from tmp/delta, which is marked
        // by a META-INF/INDEX.JD entry; s3 held nothing, so it gets the full jar from
        // tmp/download.
        assertArrayEquals(read("delta/a.jar"), read("s1/a.jar"));
        // ISO-8859-1 maps each byte to one char, so the entry name can be searched for in the raw
        // jar bytes.
        assertTrue(new String(read("s1/a.jar"), "ISO-8859-1").contains("META-INF/INDEX.JD"));
        assertArrayEquals(read("download/a.jar"), read("s3/a.jar"));
        // an upload that is itself a delta goes as it is
        assertEquals("d.jar published", publish("alice", "d.jar", "META-INF/INDEX.JD", ""));
        assertArrayEquals(read("download/d.jar"), read("s1/d.jar"));
        s3.stop();
    }

    @Test
    public void pendingDeleteIsFinishedByRetryAndForceDropsAtOnce() throws Exception {
        start(1);
        RepoSubs.get().subscribe("bob", "h", url1, null, null, 0);
        publish("alice", "a.jar", "a.txt", "1");
        publish("alice", "b.jar", "b.txt", "1");
        publish("alice", "c.jar", "c.txt", "1");
        // With s1 down, deletes can't reach the subscriber.
        s1.stop();
        // A delete that is not forced reports the unreachable subscriber under "subs:" and leaves
        // a.jar in the list with pendingRemove set; the forced delete of b.jar reports it
        // unpublished at once.
        assertTrue(RepoArchs.delete("alice", "h", "a.jar", false).startsWith("subs: " + url1));
        assertTrue(((Archive) RepoArchs.getArchives("alice", "h").get("a.jar")).pendingRemove);
        assertEquals("b.jar unpublished", RepoArchs.delete("alice", "h", "b.jar", true));
        // a new version of an archive whose removal is pending
        RepoArchs.delete("alice", "h", "c.jar", false);
        // Republishing c.jar while its removal is pending must still produce a download copy.
        publish("alice", "c.jar", "c.txt", "2");
        assertTrue(new File(tmp, "download/c.jar").exists());

        s1 = DeployService.start(port1, tmp + "/s1");
        // Polls for up to 100 × 100 ms, 10 seconds in all, for the retry to finish removing a.jar
        // once s1 is back on its old port and folder.
        for (int i = 0; i < 100 && RepoArchs.getArchives("alice", "h").containsKey("a.jar"); i++)
            Thread.sleep(100);
        assertFalse(RepoArchs.getArchives("alice", "h").containsKey("a.jar"));
        assertFalse(new File(tmp, "s1/a.jar").exists());
        assertFalse(new String(read("work/archives.xml")).contains("a.jar"));
    }

    @Test
    public void unsubscribeRemovesArchivesAndForceDropsUnreachable() throws Exception {
        publish("alice", "a.jar", "a.txt", "1");
        RepoSubs.get().subscribe("bob", "h", url1, "u", "p", 3);
        // update2 with a null user and grade -1 keeps those two values and replaces only the
        // password, giving "u q 3".
        assertEquals(url1 + " updated", RepoSubs.get().update2("bob", "h", url1, null, "q", -1));
        Subscriber su = (Subscriber) RepoSubs.get().subs.get(url1);
        assertEquals("u q 3", su.pbUser + " " + su.pbPasswd + " " + su.grade);
        assertEquals(url1 + " unsubscribed", RepoSubs.get().unsubscribe("bob", "h", url1, false));
        assertFalse(new File(tmp, "s1/a.jar").exists());

        RepoSubs.get().subscribe("bob", "h", url1, "u", "p", 3);
        s1.stop();
        // With s1 down, an unsubscribe that is not forced answers "... not ..." and keeps the
        // entry; the forced one drops it even though s1 is unreachable.
        assertTrue(RepoSubs.get().unsubscribe("bob", "h", url1, false).startsWith(url1 + " not"));
        assertTrue(RepoSubs.get().subs.containsKey(url1));
        assertTrue(RepoSubs.get().unsubscribe("bob", "h", url1, true).startsWith(url1 + " unsub"));
        assertFalse(RepoSubs.get().subs.containsKey(url1));
    }

    @Test
    public void subscriptionsAndArchivesSurviveRestart() throws Exception {
        publish("alice", "a.jar", "a.txt", "1");
        RepoASubs.get().subscribe("bob", "h", url1, "u", "p", 3);
        RepoASubs.update("bob", "h", url1, Collections.enumeration(Collections.singleton("a.jar")));
        // The date of a.jar is kept so the restart can be checked against the date the
        // subscriber's ArchiveStatus reloads.
        String date = ((Archive) RepoArchs.getArchives("bob", "h").get("a.jar")).date;
        start(3600);
        assertEquals(DOC, ((Archive) RepoArchs.ra.pubBean.archives.get("a.jar")).docUrl);
        Subscriber su = (Subscriber) RepoASubs.get().subs.get(url1);
        assertTrue(su.selection.contains("a.jar"));
        assertEquals(date, ((ArchiveStatus) su.archs.get("a.jar")).date);

        // an archives.xml that doesn't parse: publishing says so until it is mended
        Files.write(new File(tmp, "work/archives.xml").toPath(), "<archives>".getBytes());
        start(3600);
        // Publishing reports the parse failure until the file is deleted; after that, the same
        // publish succeeds.
        assertTrue(publish("alice", "b.jar", "b.txt", "1").startsWith("unable to parse"));
        new File(tmp, "work/archives.xml").delete();
        assertEquals("b.jar published", publish("alice", "b.jar", "b.txt", "1"));
    }
}
