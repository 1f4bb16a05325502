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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class DeployService {

    // what each server, by folder, logged
    static Map<String, StringBuffer> audits = new HashMap<String, StringBuffer>();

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
        return dir();
    }

    public String getAudit(String user, String host, String requestor, String type) {
        return audit().toString();
    }

    public byte[] frameSend(byte[] frame) throws Exception {
        Object o = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(frame)))
                .readObject();
        return status("frame " + o.getClass().getName());
    }

    private static String dir() {
        return (String) MessageContext.getCurrentContext().getService().getOption("dir");
    }

    private static File file(String archName) {
        return new File(dir(), archName);
    }

    private static StringBuffer audit() {
        synchronized (audits) {
            StringBuffer sb = audits.get(dir());
            if (sb == null) audits.put(dir(), sb = new StringBuffer());
            return sb;
        }
    }

    private static String log(String msg) {
        audit().append(msg).append("\n");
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
        File d = new File(dir);
        d.mkdirs();
        String wsdd = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
                + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
                + "<service name=\"Deploy\" provider=\"java:RPC\">"
                + "<namespace>http://localhost:8080/axis/Deploy.jws</namespace>"
                + "<parameter name=\"className\" value=\"subscriber.DeployService\"/>"
                + "<parameter name=\"allowedMethods\" value=\"*\"/>"
                + "<parameter name=\"dir\" value=\"" + d.getAbsolutePath() + "\"/>"
                + "</service></deployment>";
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider(new ByteArrayInputStream(wsdd.getBytes("UTF-8"))));
        server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        server.start(true);
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Deploy service on http://localhost:" + args[0]
                + "/axis/services/Deploy, folder " + args[1]);
        Thread.currentThread().join();
    }
}
