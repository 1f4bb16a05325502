package Repository;

import java.rmi.Remote;

/**
 * Remote interface of the repository web services.
 *
 * @see RepoQueryIF
 *
 */
public interface RepoTokenIF extends Remote {
}
