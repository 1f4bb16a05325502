/*
 * Appends audit entries as HTML table rows to audit.log in a given directory, opening the file in
 * append mode for each entry. Info rows are skipped while mode is false; warnings and errors are
 * always written. Writes and erase share the instance lock, and getReader yields null when there
 * is no file yet.
 */
package Repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log shown by Audit: one row of its table a line, appended to a file
 * of the work directory.
 *
 * @see Audit
 *
 */
class Log {

    private File file;

    private boolean mode = true;

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized write.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Log(String dir) {
        file = new File(dir, "audit.log");
    }

    void info(String requestor, String host, String message) {
        if (mode) write("info", requestor, host, message);
    }

    void warn(String requestor, String host, String message) {
        write("warning", requestor, host, message);
    }

    void error(String requestor, String host, String message) {
        write("error", requestor, host, message);
    }

    private synchronized void write(String type, String requestor, String host, String message) {
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(file, true));
            // The three caller texts pass through PublishBean.escapeHtml before going into their
            // cells; the type and the timestamp are fixed text.
            pw.println("<tr><td>" + type + "</td><td>" + sdf.format(new Date()) + "</td><td>"
                    + PublishBean.escapeHtml(requestor) + "</td><td>"
                    + PublishBean.escapeHtml(host) + "</td><td>"
                    + PublishBean.escapeHtml(message) + "</td></tr>");
            pw.close();
        } catch (IOException ioe) {
            // A failed write only goes to standard error, and the entry is not kept.
            System.err.println("Log unable to write " + file + " " + ioe);
        }
    }

    // false: errors and warnings only, true: all
    void setMode(boolean mode) {
        this.mode = mode;
    }

    boolean getMode() {
        return mode;
    }

    synchronized void erase() {
        file.delete();
    }

    BufferedReader getReader() throws IOException {
        if (!file.exists()) return null;
        return new BufferedReader(new FileReader(file));
    }
}
