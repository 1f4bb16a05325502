/*
 * Implements DeployerIF by calling a remote deployment web service through Apache Axis stubs.
 * setUrl must run first: it builds the stub for the endpoint, sets the username and password on it
 * when both are given, and records any setup error in cause. While no stub exists, every other
 * method throws a RemoteException carrying cause, or a generic message if cause is null. Object
 * arguments and results travel as gzipped Java-serialized byte arrays, which add, delete and
 * frameSend pack and unpack; rename, getArchPath and getAudit pass strings through unchanged.
 */
package Repository;

import PageBoxLib.DeployIF;
import PageBoxLib.TokenFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.rpc.ServiceException;

import localhost.axis.Deploy_jws.Deploy;
import localhost.axis.Deploy_jws.DeployServiceLocator;
import localhost.axis.Deploy_jws.DeploySoapBindingStub;

/**
 * Calls the PageBox for Java deployment API on an Apache Axis server.
 * Usage: DeployerIF deployer = new AxisDeployer();
 * Objects are exchanged with the web service as gzipped serialized byte arrays.
 *
 * @see DeployerIF
 * @see DeployIF
 *
 */
public class AxisDeployer implements DeployerIF {

  /**
   * Locator that creates the stub; deploy stays null until setUrl obtains one.
   */
  private DeployServiceLocator service = new DeployServiceLocator();
  private Deploy deploy = null;
  /**
   * Message of the setup failure, reported by the next call instead of being thrown from setUrl.
   */
  private String cause = null;
  private Log log = null;

  /**
   * Setup errors are stored rather than thrown, so an invalid endpoint surfaces as a
   * RemoteException on the first deployment call.
   */
  public void setUrl(String endpoint, String user, String passwd, Log log) {
    this.log = log;
    try {
      URL url = new URL(endpoint);
      deploy = service.getDeploy(url);
      if (deploy == null) {
        cause = "service.getDeploy(" + endpoint + ", " + user + ") returned null";
        return;
      }
      DeploySoapBindingStub stub = (DeploySoapBindingStub) deploy;
      // Credentials are set only when both are non-null; otherwise the stub calls without them.
      if (user != null && passwd != null) {
       stub.setUsername(user);
       stub.setPassword(passwd);
      }
    } catch (ServiceException se) {
      cause = se.getMessage();
    } catch (MalformedURLException urle) {
      cause = urle.getMessage();
    }
  }

  public DeployIF.Status add(String user, String host, String requestor, 
      byte[] content, String reason, String repoName, String archName, 
      String archPath, boolean runInstall, boolean deltaUpload,
      DeployIF.UrlUser[] access) throws RemoteException {
    // No stub means setUrl was not called or failed; cause tells which failure happened, if one
    // was recorded.
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    byte[] access_array = null;
    // A null access list is sent as null instead of being serialized.
    if (access != null) {
      try {
        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos1);
        ObjectOutputStream oos = new ObjectOutputStream(gzip);
        oos.writeObject(access);
        // Closing the object stream also closes the GZIP stream, which writes the gzip trailer;
        // reading the bytes before the close would give incomplete data.
        oos.close();
        access_array = bos1.toByteArray();
      } catch (IOException ioe) {
        throw new RemoteException(ioe.getMessage());
      }
    }
    byte[] bar = deploy.add(user, host, requestor, content, reason,
      repoName, archName, archPath, runInstall, deltaUpload, access_array);
    DeployIF.Status status = null;
    // A null reply gives a null Status rather than an exception.
    if (bar != null) {
      try {
        ByteArrayInputStream bis1 = new ByteArrayInputStream(bar);
        GZIPInputStream gzip = new GZIPInputStream(bis1);
        ObjectInputStream ois = new ObjectInputStream(gzip);
        // Decompression and deserialization failures become a RemoteException that carries only
        // the original message.
        status = (DeployIF.Status) ois.readObject();
      } catch (ClassNotFoundException e) {
        throw new RemoteException(e.getMessage());
      } catch (IOException ioe) {
        throw new RemoteException(ioe.getMessage());
      }
    }
    return status;
  }

  public DeployIF.Status delete(String user, String host, String requestor,
      String archName, boolean cancel, boolean deleteAccess)
      throws RemoteException {
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    // The cancel and deleteAccess flags are passed to the service as they are, and the reply is
    // decoded as in add.
    byte[] bar = deploy.delete(user, host, requestor, archName, cancel,
      deleteAccess);
    DeployIF.Status status = null;
    if (bar != null) {
      try {
        ByteArrayInputStream bis1 = new ByteArrayInputStream(bar);
        GZIPInputStream gzip = new GZIPInputStream(bis1);
        ObjectInputStream ois = new ObjectInputStream(gzip);
        status = (DeployIF.Status) ois.readObject();
      } catch (ClassNotFoundException e) {
        throw new RemoteException(e.getMessage());
      } catch (IOException ioe) {
        throw new RemoteException(ioe.getMessage());
      }
    }
    return status;
  }

  public String rename(String repoName, String oldArch, String newArch)
      throws RemoteException {
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    // Plain string call; the service's result is returned unchanged.
    return deploy.rename(repoName, oldArch, newArch);
  }

  public String getArchPath(String repoName)
      throws RemoteException {
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    return deploy.getArchPath(repoName);
  }

  public String getAudit(String user, String host, String requestor, String type)
      throws RemoteException {
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    return deploy.getAudit(user, host, requestor, type);
  }

  public DeployIF.Status frameSend(TokenFrame frame)
      throws RemoteException {
    if (deploy == null) {
      if (cause != null)
        throw new RemoteException(cause);
      else
        throw new RemoteException("AxisDeployer stub not setup");
    }
    // The frame is always serialized, so a serialization failure raises a RemoteException before
    // any remote call is made.
    byte[] ear = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(bos);
      ObjectOutputStream oos = new ObjectOutputStream(gzip);
      oos.writeObject(frame);
      oos.close();
      ear = bos.toByteArray();
    } catch (IOException ioe) {
      throw new RemoteException(ioe.getMessage());
    }
    byte[] bar = deploy.frameSend(ear);
    DeployIF.Status status = null;
    if (bar != null) {
      try {
        ByteArrayInputStream bis1 = new ByteArrayInputStream(bar);
        GZIPInputStream gzip = new GZIPInputStream(bis1);
        ObjectInputStream ois = new ObjectInputStream(gzip);
        status = (DeployIF.Status) ois.readObject();
      } catch (ClassNotFoundException e) {
        throw new RemoteException(e.getMessage());
      } catch (IOException ioe) {
        throw new RemoteException(ioe.getMessage());
      }
    }
    return status;
  }

}
