/*
 * Drives the deployed web application over HTTP at BASE. It posts forms and multipart uploads to
 * the servlets, reads JSP pages back as ISO-8859-1 text, and sends SOAP envelopes to the RepoQuery
 * service. Subscribers are DeployService servers started in this JVM, with folders under
 * target/it. Every request logs in with Basic auth, using the user's name as its password. RUN
 * suffixes each archive and folder name, so repeated runs against a long-lived server don't
 * collide.
 */
package Repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.junit.Test;

import subscriber.DeployService;

// The web application as mvn jetty:run serves it, driven over HTTP and SOAP
public class RepositoryIT {

    /**
     * The port comes from the jetty.port system property and defaults to 8080.
     */
    static final String BASE = "http://localhost:" + System.getProperty("jetty.port", "8080")
            + "/repository/";

    /**
     * The last six decimal digits of the millisecond clock, e.g. 1700000123456 gives "123456".
     */
    static final String RUN = "" + System.currentTimeMillis() % 1000000;

    static String request(String user, String path, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        // SOAP 1.1 over HTTP needs a SOAPAction header, and an empty quoted value is accepted;
        // ordinary pages ignore it.
        c.setRequestProperty("SOAPAction", "\"\"");
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send a POST; with no body the request stays
            // a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        // getInputStream throws IOException on an HTTP error status, so a failed request fails the
        // test; ISO-8859-1 turns every byte into one char without loss.
        return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    static String post(String user, String path, String params) throws IOException {
        return request(user, path, "application/x-www-form-urlencoded", params.getBytes());
    }

    static String msg(String page) {
        // The non-greedy group takes the first status paragraph only; a page without one gives
        // null, which then fails the assertEquals on the expected message.
        Matcher m = Pattern.compile("<p class=\"msg\">(.*?)</p>").matcher(page);
        return m.find() ? m.group(1).trim() : null;
    }

    static byte[] jar(String entry) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(bos);
        jos.putNextEntry(new ZipEntry(entry));
        jos.close();
        return bos.toByteArray();
    }

    // the upload form of publish.jsp
    static String upload(String user, String archive, byte[] content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Boundary "b": the first part is the form's upload submit field, the second is the file
        // part named archive. An empty filename with an empty body gives "No uploaded file".
        bos.write(("--b\r\nContent-Disposition: form-data; name=\"upload\"\r\n\r\nUpload\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"archive\"; filename=\"" + archive
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        bos.write(content);
        bos.write("\r\n--b--\r\n".getBytes());
        return msg(request(user, "publisharchive", "multipart/form-data; boundary=b",
                bos.toByteArray()));
    }

    // a stand-in subscriber server of its own; returns its URL
    static String standIn(String name) throws Exception {
        // Port 0 picks a free port; the folder is relative to the working directory.
        int port = DeployService.start(0, "target/it/" + name).getServerSocket().getLocalPort();
        return "http://localhost:" + port + "/axis/services/Deploy";
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void publishListAndDelete() throws Exception {
        String a = "a" + RUN + ".jar", b = "b" + RUN + ".jar";
        assertEquals(a + " published", upload("alice", a, jar("a")));
        // Waits just over a second so b is dated after a, which the date-sorted listing below
        // depends on.
        Thread.sleep(1100);
        assertEquals(b + " published", upload("alice", b, jar("b")));
        assertEquals("No uploaded file", upload("alice", "", new byte[0]));
        assertEquals(a + " already published by another user", upload("bob", a, jar("c")));
        // admin's page lists every user's archives, while bob's page omits alice's.
        assertTrue(request("admin", "publish.jsp", null, null).contains(a));
        assertFalse(request("bob", "publish.jsp", null, null).contains(a));

        // Sorting by date lists a before b and offers order=true; sending that reverses the order.
        String byDate = request("alice", "publish.jsp?date=Date", null, null);
        assertTrue(byDate.indexOf(a) < byDate.indexOf(b));
        assertTrue(byDate.contains("name=\"order\" value=\"true\""));
        byDate = request("alice", "publish.jsp?date=Date&order=true", null, null);
        assertTrue(byDate.indexOf(b) < byDate.indexOf(a));

        assertEquals(a + " unpublished", msg(post("alice", "publish", "arch=" + a + "&isForce=false")));
        // admin can remove alice's archive with force.
        assertEquals(b + " unpublished", msg(post("admin", "publish", "arch=" + b + "&isForce=true")));
        assertFalse(request("admin", "publish.jsp", null, null).contains(a));

        // a name with markup and quotes is shown as text
        String c = "c'<i>" + RUN + ".jar", html = "c&#39;&lt;i&gt;" + RUN + ".jar";
        assertEquals(html + " published", upload("alice", c, jar("c")));
        String list = request("admin", "publish.jsp", null, null);
        // In the onClick handler the apostrophe is also backslash-escaped for the JavaScript
        // string, and only then HTML-escaped.
        assertTrue(list.contains("onClick=\"del('c\\&#39;&lt;i&gt;" + RUN + ".jar')\""));
        assertFalse(list.contains("<i>"));
        // The raw name is URL-encoded for the form post.
        assertEquals(html + " unpublished", msg(post("alice", "publish", "arch=" + enc(c) + "&isForce=false")));
    }

    @Test
    public void subscribeUpdateAndUnsubscribe() throws Exception {
        // Both subscription pages are expected to follow the same flow, each with its own
        // subscriber server.
        for (String page : new String[] {"subscribe", "asubscribe"}) {
            String url = standIn(page + RUN), u = "subUrl=" + enc(url);
            assertEquals("Enter the PageBox URL", msg(post("bob", page, "subUrl=&subscribe=1")));
            assertEquals(url + " subscribed",
                    msg(post("bob", page, u + "&pbuser=pb&pbpasswd=pw&grade=2&subscribe=1")));
            // An update that sends only the grade keeps pbuser, which the page still shows as pb,
            // alongside the new grade 7.
            assertEquals(url + " updated", msg(post("bob", page, u + "&func=update&grade=7")));
            String list = request("bob", page + ".jsp", null, null);
            assertTrue(list.contains("value=\"pb\""));
            assertTrue(list.contains("value=\"7\""));
            // Four ways to unsubscribe are checked, resubscribing before each one.
            assertEquals(url + " unsubscribed", msg(post("bob", page, u + "&func=unsub")));
            post("bob", page, u + "&subscribe=1");
            assertEquals(url + " unsubscribed", msg(post("bob", page, u + "&func=force")));
            post("bob", page, u + "&subscribe=1");
            assertEquals(url + " unsubscribed", msg(post("bob", page, u + "&unsubscribe=1")));
            post("bob", page, u + "&subscribe=1");
            assertEquals(url + " unsubscribed", msg(post("bob", page, u + "&force2=1")));
        }
    }

    @Test
    public void selectionAndSubscribersPage() throws Exception {
        String a = "s" + RUN + ".jar", url = standIn("select" + RUN);
        byte[] content = jar("s");
        upload("alice", a, content);
        post("bob", "asubscribe", "subUrl=" + enc(url) + "&subscribe=1");
        assertTrue(request("bob", "asubscribe.jsp", null, null).contains("aselect.jsp?sub=" + enc(url)));
        assertTrue(request("bob", "aselect.jsp?sub=" + enc(url), null, null)
                .contains("name=\"" + a + "\" />"));
        // A checkbox named after the archive selects it; posting the form without the box clears
        // the selection, which removes the file from the subscriber.
        post("bob", "aselect", "sub=" + enc(url) + "&" + a + "=on");
        assertTrue(request("bob", "aselect.jsp?sub=" + enc(url), null, null)
                .contains("name=\"" + a + "\" checked"));
        assertArrayEquals(content, Files.readAllBytes(new File("target/it/select" + RUN, a).toPath()));
        assertTrue(request("alice", "pageboxlist?arch=" + a, null, null)
                .contains("<tr><td>" + url + "</td><td>asubscribe</td><td>added</td>"));
        post("bob", "aselect", "sub=" + enc(url));
        assertFalse(new File("target/it/select" + RUN, a).exists());
    }

    @Test
    public void auditShowsClearsAndFiltersTheLog() throws Exception {
        upload("alice", "audit" + RUN + ".jar", jar("x"));
        assertTrue(request("admin", "audit", null, null).contains("audit" + RUN + ".jar"));
        assertTrue(post("admin", "audit", "noinfo=1").contains("value=\"Log all\""));
        post("admin", "audit", "clear=1");
        upload("alice", "i" + RUN + ".jar", jar("x"));
        upload("alice", "", new byte[0]);
        String log = request("admin", "audit", null, null);
        assertFalse(log.contains("i" + RUN + ".jar"));
        assertTrue(log.contains("<td>error</td>"));
        assertTrue(post("admin", "audit", "info=1").contains("value=\"Log only errors\""));
    }

    /**
     * Builds an RPC-encoded SOAP 1.1 envelope whose body element is the operation in the
     * urn:Repository namespace, and posts it as alice.
     */
    static String soap(String op, String params) throws IOException {
        return request("alice", "services/RepoQuery", "text/xml", ("<e:Envelope"
                + " xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:r=\"urn:Repository\"><e:Body><r:" + op
                + " e:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + params + "</r:" + op + "></e:Body></e:Envelope>").getBytes());
    }

    /**
     * A one-element SOAP-encoded array whose single item has the type r:type.
     */
    static String array(String type, String item) {
        return "<a i:type=\"c:Array\" c:arrayType=\"r:" + type + "[1]\"><x i:type=\"r:" + type
                + "\">" + item + "</x></a>";
    }

    @Test
    public void repoQueryService() throws Exception {
        String a = "q" + RUN + ".jar", url = standIn("query" + RUN), u = "<u>" + BASE + a + "</u>";
        upload("alice", a, jar("q"));
        post("bob", "subscribe", "subUrl=" + enc(url) + "&pbuser=pb&pbpasswd=pw&subscribe=1");
        post("bob", "asubscribe", "subUrl=" + enc(url) + "&subscribe=1");
        post("bob", "aselect", "sub=" + enc(url) + "&" + a + "=on");
        String subs = soap("GetSubscribers", u);
        // Splitting on the quoted URL gives one more piece than there are occurrences, so exactly
        // one occurrence is expected, even though the server subscribed through both pages.
        assertEquals(1, subs.split(Pattern.quote(url)).length - 1);
        assertTrue(subs.contains(">pb</user>"));
        assertTrue(subs.contains(">pw</password>"));
        assertFalse(soap("GetSubscribers", "<u>" + BASE + "none.jar</u>").contains("<url"));

        // NotifyFix records the date the subscriber reports for the archive, and pageboxlist then
        // shows it.
        soap("NotifyFix", u + array("FixArch", "<url>" + url + "</url><date>2001-01-01</date>"));
        assertTrue(request("alice", "pageboxlist?arch=" + a, null, null).contains("2001-01-01"));
        // Notify with code 1 records the failure message against this subscriber.
        soap("Notify", u + array("UrlStatus",
                "<url>" + url + "</url><code>1</code><msg>install failed</msg>"));
        String page = request("alice", "pageboxlist?arch=" + a, null, null);
        assertTrue(page.contains("install failed"));
        // the retry thread sends the archive again to the subscriber that reported the failure
        for (int i = 0; i < 40 && page.contains("install failed"); i++) {
            Thread.sleep(500);
            page = request("alice", "pageboxlist?arch=" + a, null, null);
        }
        assertFalse(page.contains("install failed"));
        assertTrue(page.contains("<td>added</td>"));
    }
}
