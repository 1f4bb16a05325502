package Repository;

import javax.servlet.ServletContext;
import javax.xml.rpc.server.ServletEndpointContext;

/**
 * Base of the repository web services: their endpoint context, and the
 * Retry that the servlets share.
 *
 * @see RepoQueryImpl
 *
 */
class RepoTokenImpl {

    ServletEndpointContext sec;

    void tokenInit(ServletContext ctx) {
        synchronized (Subscribe.class) {
            if (Subscribe.retry == null) {
                Subscribe.retry = new Retry();
                Subscribe.retry.init(ctx);
            }
        }
    }

    void end() {
        sec = null;
    }
}
