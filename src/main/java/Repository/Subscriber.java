package Repository;

import java.io.Serializable;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * A subscription: the login of the subscriber server, its grade and the
 * record of each archive sent to it.
 *
 * @see RepoSubs
 * @see ArchiveStatus
 *
 */
class Subscriber implements Serializable {

    String pbUser;

    String pbPasswd;

    int grade;

    // archive name -> ArchiveStatus
    TreeMap archs = new TreeMap();

    // archives selected, in RepoASubs
    HashSet selection = new HashSet();

    Subscriber(String pbUser, String pbPasswd, int grade) {
        this.pbUser = pbUser;
        this.pbPasswd = pbPasswd;
        this.grade = grade;
    }
}
