// Stand-in for the subscriber servers' library PageBoxLib, which no registry serves:
// only the members that this project calls.
package PageBoxLib;

import java.io.Serializable;

public interface DeployIF {

    // what a subscriber server answers to a request: code 0 when it was done
    public static class Status implements Serializable {

        public int code;

        public String msg;

        public Status(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    public static class UrlUser implements Serializable {
    }
}
