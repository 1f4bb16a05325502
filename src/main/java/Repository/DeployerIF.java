/*
 * Operations the repository calls on a subscriber server: RepoSubs builds an implementation by
 * reflection and calls setUrl on it before add or delete. It treats a Status whose code is not 0
 * as a failure.
 */
package Repository;

import PageBoxLib.DeployIF;
import PageBoxLib.TokenFrame;

import java.rmi.RemoteException;

/**
 * Deployment API of the subscriber servers.
 * Usage: DeployerIF deployer = new AxisDeployer();
 *
 * @see AxisDeployer
 *
 */
public interface DeployerIF {

  public void setUrl(String endpoint, String user, String passwd, Log log);

  /**
   * RepoSubs passes the repository download URL as both requestor and repoName, passes
   * downloadURL/archive as archPath, and passes access as null.
   */
  public DeployIF.Status add(String user, String host, String requestor,
      byte[] content, String reason, String repoName, String archName,
      String archPath, boolean runInstall, boolean deltaUpload,
      DeployIF.UrlUser[] access) throws RemoteException;

  public DeployIF.Status delete(String user, String host, String requestor,
      String archName, boolean cancel, boolean deleteAccess)
      throws RemoteException;

  public String rename(String repoName, String oldArch, String newArch)
      throws RemoteException;

  public String getArchPath(String repoName) throws RemoteException;

  public String getAudit(String user, String host, String requestor, String type)
      throws RemoteException;

  public DeployIF.Status frameSend(TokenFrame frame) throws RemoteException;

}
