/*
 * Builds a TreeMap of archives keyed by name from SAX events. Characters collect into one buffer,
 * each start tag clears it, and each end tag copies the text into the matching field of the
 * current Archive. Closing an archive element files that Archive under the last name read and
 * starts a new one.
 */
package Repository;

import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for archives.
 *
 * @see Archive
 *
 */
class ArchiveHandler extends DefaultHandler {

  StringBuffer data = new StringBuffer();
  TreeMap archives = new TreeMap();
  Archive arch = new Archive();
  String name;

  public void startElement(String namespaceURI,
      String localName, String qName, Attributes attrs) throws SAXException {
    // Clearing on every start tag means only the text of the innermost element reaches a field.
    data.delete(0, data.length());
  }

  public void endElement(String namespaceURI,
      String localName, String qName) throws SAXException {
    String name = localName;
    // Uses the qualified name when the parser leaves localName empty, as it does when not
    // namespace-aware.
    if ("".equals(name))
      name = qName;
    if (name.equals("name")) {
      this.name = data.toString();
    } else if (name.equals("owner")) {
      arch.owner = data.toString();
    } else if (name.equals("doc")) {
      arch.docUrl = data.toString();
    } else if (name.equals("date")) {
      arch.date = data.toString();
    } else if (name.equals("old-date")) {
      arch.oldDate = data.toString();
    } else if (name.equals("size")) {
      arch.size = data.toString();
    } else if (name.equals("pending-remove")) {
      // Only the exact text "true" sets the flag; anything else, including " true" with spaces,
      // gives false.
      if (data.toString().equals("true"))
        arch.pendingRemove = true;
      else
        arch.pendingRemove = false;
    } else if (name.equals("ASinstall")) {
      if (data.toString().equals("true"))
        arch.runInstall = true;
      else
        arch.runInstall = false;
    } else if (name.equals("delta")) {
      if (data.toString().equals("true"))
        arch.deltaUpload = true;
      else
        arch.deltaUpload = false;
    } else if (name.equals("archive")) {
      // A later archive with the same name replaces the earlier entry.
      archives.put(this.name, arch);
      arch = new Archive();
    }
  }

  public void characters(char[] ch, int start, int length)
      throws SAXException {
    data.append(new String(ch, start, length));
  }

  TreeMap getArchives() {
    return archives;
  }

}
