/*
 * Holds one archive's values in package-visible fields. They are set either by the full
 * constructor or one by one after the no-argument constructor, as ArchiveHandler does while
 * parsing.
 */
package Repository;

/**
 * Equivalent of an archive.
 *
 * @see ArchiveStatus
 * @see ArchiveHandler
 *
 */
class Archive {

  String owner;
  String docUrl;
  String date;
  String oldDate = null;
  String size;
  boolean pendingRemove = false;
  boolean runInstall;
  boolean deltaUpload;

  Archive(String owner, String docUrl, String date, String oldDate, 
      String size, boolean runInstall, boolean deltaUpload) {
    this.owner = owner;
    this.docUrl = docUrl;
    this.date = date;
    this.oldDate = oldDate;
    this.size = size;
    this.runInstall = runInstall;
    this.deltaUpload = deltaUpload;
  }

  Archive() {
  }

}
