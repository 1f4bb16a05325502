/*
 * Records an archive's status, an optional earlier status, a long maybeExpire value and a date. It
 * is Serializable so it can pass through Java object streams.
 */
package Repository;

/**
 * Status of an Archive.
 *
 * @see Archive
 * @see ArchiveHandler
 *
 */
class ArchiveStatus implements java.io.Serializable {

  String status;
  String oldStatus = null;
  long maybeExpire;
  String date = null;

  ArchiveStatus(String status, long maybeExpire, String date) {
    this.status = status;
    this.maybeExpire = maybeExpire;
    this.date = date;
  }

  ArchiveStatus(String status, String oldStatus, long maybeExpire, String date) {
    this.status = status;
    this.oldStatus = oldStatus;
    this.maybeExpire = maybeExpire;
    this.date = date;
  }

  ArchiveStatus() {
  }

}
