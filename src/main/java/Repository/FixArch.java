package Repository;

import java.io.Serializable;

/**
 * The date of an archive that the subscriber at url holds.
 *
 * @see RepoQueryIF
 *
 */
public class FixArch implements Serializable {

    public String url;

    public String date;
}
