package Repository;

/**
 * Result of a removal from the subscribers: code 0 when done, 1 when pending.
 *
 * @see RepoSubs
 *
 */
class DeleteRc {

    int code;

    String msg;

    DeleteRc(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
