/*
 * Stand-in for a subscriber server, a host that can't be had here: its Deploy web service on
 * Axis' SimpleAxisServer, and nothing more. add stores the content in its folder under the
 * archive name, delete removes it, rename renames it, getArchPath names the folder, getAudit
 * returns what it logged and frameSend takes a frame; each answers what it did as the gzipped
 * serialized DeployIF.Status that AxisDeployer reads.
 * Start: mvn compile exec:java [-Dsubscriber.port=9090]; its endpoint is then
 * http://localhost:9090/axis/services/Deploy and its folder target/subscriber.
 */
package subscriber;

import PageBoxLib.DeployIF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class DeployService {

    // the folder and the log of each server by its port: the servers of a JVM share one engine
    static Map<Integer, File> dirs = new HashMap<Integer, File>();

    static Map<Integer, StringBuffer> audits = new HashMap<Integer, StringBuffer>();

    public byte[] add(String user, String host, String requestor, byte[] content, String reason,
            String repoName, String archName, String archPath, boolean runInstall,
            boolean deltaUpload, byte[] access) throws IOException {
        Files.write(file(archName).toPath(), content);
        return status("add " + archName + " (" + content.length + " bytes"
                + (deltaUpload ? ", delta" : "") + ") from " + archPath + " for " + user);
    }

    public byte[] delete(String user, String host, String requestor, String archName,
            boolean cancel, boolean deleteAccess) throws IOException {
        Files.deleteIfExists(file(archName).toPath());
        return status("delete " + archName + " for " + user);
    }

    public String rename(String repoName, String oldArch, String newArch) {
        String msg = file(oldArch).renameTo(file(newArch)) ? "renamed " : "unable to rename ";
        return log(msg + oldArch + " into " + newArch);
    }

    public String getArchPath(String repoName) {
        return dirs.get(port()).getPath();
    }

    public String getAudit(String user, String host, String requestor, String type) {
        return audits.get(port()).toString();
    }

    public byte[] frameSend(byte[] frame) throws Exception {
        Object o = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(frame)))
                .readObject();
        return status("frame " + o.getClass().getName());
    }

    private static int port() {
        try {
            return new URL((String) MessageContext.getCurrentContext()
                    .getProperty(MessageContext.TRANS_URL)).getPort();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File file(String archName) {
        return new File(dirs.get(port()), archName);
    }

    private static String log(String msg) {
        audits.get(port()).append(msg).append("\n");
        return msg;
    }

    private static byte[] status(String msg) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bos));
        oos.writeObject(new DeployIF.Status(0, log(msg)));
        oos.close();
        return bos.toByteArray();
    }

    // serves the Deploy service on port of this machine, keeping the archives in dir
    public static SimpleAxisServer start(int port, String dir) throws Exception {
        String wsdd = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
                + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
                + "<service name=\"Deploy\" provider=\"java:RPC\">"
                + "<namespace>http://localhost:8080/axis/Deploy.jws</namespace>"
                + "<parameter name=\"className\" value=\"subscriber.DeployService\"/>"
                + "<parameter name=\"allowedMethods\" value=\"*\"/>"
                + "</service></deployment>";
        SimpleAxisServer server = new SimpleAxisServer();
        // the thread pool is shared too, and stop() ends it: each server serves in its own thread
        server.setDoThreads(false);
        server.setMyConfig(new FileProvider(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))));
        server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        File d = new File(dir).getAbsoluteFile();
        d.mkdirs();
        int p = server.getServerSocket().getLocalPort();
        dirs.put(p, d);
        audits.put(p, new StringBuffer());
        Thread t = new Thread(server, "Deploy " + p);
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Deploy service on http://localhost:" + args[0]
                + "/axis/services/Deploy, folder " + args[1]);
        Thread.currentThread().join();
    }
}
