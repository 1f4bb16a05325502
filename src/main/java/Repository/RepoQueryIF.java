/*
 * Remote interface through which an authenticated caller fetches subscriber credentials for a URL
 * and reports delivery status or fix results back.
 */
package Repository;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RepoQueryIF extends RepoTokenIF, Remote {

    /**
     * Outcome for one URL sent to Notify, with a code and an optional message.
     */
    public static class UrlStatus implements Serializable {

        public String url;

        public int code;

        public String msg = null;
    }

    public static class AuthSub implements Serializable {

        public String url;

        public String user;

        public String password;
    }

    public AuthSub[] GetSubscribers(String u) throws RemoteException;

    public void Notify(String id, UrlStatus[] stat) throws RemoteException;

    public void NotifyFix(String id, FixArch[] fa) throws RemoteException;

}
