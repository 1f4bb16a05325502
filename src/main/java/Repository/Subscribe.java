package Repository;

/**
 * Servlet handling subscriptions to all archives: subscribe, unsubscribe,
 * forced unsubscribe and update of a PageBox URL, as ASubscribe does for
 * subscriptions with archive selection. Holds the Retry shared by every servlet.
 *
 * @see RepoSubs
 * @see Retry
 *
 */
public class Subscribe extends ASubscribe {

  static Retry retry = null;

  RepoSubs subs() {
    return RepoSubs.get();
  }

  String page() {
    return "/subscribe.jsp";
  }

}
