/*
 * Checks AxisDeployer against a DeployService listening on a free loopback port. Each deployer
 * call goes over SOAP, and its effect is checked in the server's folder and audit log. A call made
 * after the server stops must come back as a RemoteException.
 */
package Repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import PageBoxLib.TokenFrame;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Test;

import subscriber.DeployService;

public class AxisDeployerTest {

    @Test
    public void callsTheDeployService() throws Exception {
        File dir = Files.createTempDirectory("subscriber").toFile();
        // Port 0 lets the system choose a free port; the port actually bound is read back from the
        // server socket to build the URL.
        SimpleAxisServer server = DeployService.start(0, dir.getPath());
        DeployerIF deployer = new AxisDeployer();
        deployer.setUrl(RepoSubsTest.url(server.getServerSocket().getLocalPort()), "u", "p", null);
        byte[] content = {1, 2, 3};
        assertEquals(0, deployer.add("alice", "h", "r", content, "publish", "repo", "a.jar",
                "repo/a.jar", false, false, null).code);
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "a.jar").toPath()));
        assertEquals(dir.getAbsolutePath(), deployer.getArchPath("repo"));
        // DeployService.rename returns its message as a plain String rather than a gzipped Status,
        // so the text is compared directly.
        assertEquals("renamed a.jar into b.jar", deployer.rename("repo", "a.jar", "b.jar"));
        assertEquals(0, deployer.frameSend(new TokenFrame()).code);
        assertEquals(0, deployer.delete("alice", "h", "r", "b.jar", false, false).code);
        assertFalse(new File(dir, "b.jar").exists());
        // getAudit returns every line the server logged, so the earlier delete shows up as "delete
        // b.jar".
        assertTrue(deployer.getAudit("alice", "h", "r", "all").contains("delete b.jar"));
        server.stop();

        // Once the server is stopped the call must fail with RemoteException; if it returns
        // instead, the AssertionError is thrown, and it is not caught by the RemoteException
        // handler.
        try {
            deployer.getArchPath("repo");
            throw new AssertionError("no RemoteException");
        } catch (RemoteException re) {
        }
    }
}
