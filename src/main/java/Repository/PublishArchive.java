/*
 * Takes multipart form posts to the publish page, saves any uploaded archive files into the
 * "uploaddir" directory and registers each one with RepoArchs.add, giving it an optional doc URL
 * and a runInstall flag. The form's intent comes from its flags: "upload" registers files,
 * "refresh" only shows the page again, and any other post is answered with a message that lists
 * its parameter names. Every result or failure becomes the "msg" attribute forwarded to
 * publish.jsp, except an AccessControlException, which is written out directly as its own HTML
 * page. Init sets up the same shared Subscribe.retry as the other publish servlet.
 */
package Repository;

import com.oreilly.servlet.MultipartRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessControlException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublishArchive extends HttpServlet
{
    String uploadDir;
    ServletContext ctx = null;

    public void init( ServletConfig config )
        throws ServletException
    {
        super.init( config );

        ctx = config.getServletContext();

        synchronized( Subscribe.class ) {

            /* Subscribe.retry does computeURL() */
            if( Subscribe.retry == null ) { 
                Subscribe.retry = new Retry();
                Subscribe.retry.init( ctx );
            }
        }

        // This is null if the context parameter is missing. It is used both as the save directory
        // for MultipartRequest and as the directory passed to RepoArchs.add.
        uploadDir = ctx.getInitParameter("uploaddir");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if( !EventHandler.isRequestListener ) {
            Subscribe.retry.computeURL( request );
        }

        request.setAttribute("msg", "");

        ctx.getRequestDispatcher("/publish.jsp").forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        if( !EventHandler.isRequestListener ) {
            Subscribe.retry.computeURL( request );
        }

        String msg = "";
        // Cleared by the first uploaded file. The invalid-parameter branch reuses it as a
        // first-item flag.
        boolean noUpload = true;

        String userName = request.getUserPrincipal().getName();
        String clientAddr = request.getRemoteHost();

        try {

            // The constructor parses the whole body and writes the files into uploadDir. The size
            // cap is 10*1024*1024 = 10,485,760 bytes, and a larger post makes the constructor
            // throw, which lands in the catch below.
            MultipartRequest mpr = new MultipartRequest(request, uploadDir, 10*1024*1024);

            String refreshFlag = mpr.getParameter("refresh");
            String uploadFlag = mpr.getParameter("upload");
            if( uploadFlag != null ) {
                String docUrl = mpr.getParameter("docURL");
                if( docUrl != null ) {
                    docUrl = docUrl.trim();
                    // The trimmed doc URL is sent back as "olddoc" so the form can show it again.
                    request.setAttribute("olddoc", docUrl);
                }

                boolean runInstall = false;
                // A checkbox-style flag: only its presence counts, not its value.
                if( mpr.getParameter("runInstall") != null ) {
                    runInstall = true;
                }

                // Each file is added and logged on its own, but msg is overwritten every time, so
                // the page shows only the last file's result.
                for( Enumeration<?> files=mpr.getFileNames(); files.hasMoreElements(); ) {
                    String name = (String)files.nextElement();
                    if( name == null ) {
                        break;
                    }

                    String fileName = mpr.getFilesystemName(name);
                    // A file field sent with no file gives a null name here. The loop then ends at
                    // that field, so fields after it are not looked at.
                    if( fileName == null ) {
                        break;
                    }
                    noUpload = false;
                    fileName = fileName.trim();

                    msg = RepoArchs.add(uploadDir, userName, clientAddr, fileName, docUrl, runInstall);

                    Subscribe.retry.log.info(userName, clientAddr,
                            "PublishArchive.doPost RepoArchs.add(" +fileName+ ", " +docUrl+ ") returned " +msg);
                }

                // Covers both "upload set but no file fields" and "the first file field was
                // empty".
                if( noUpload ) {
                    msg = "No uploaded file";
                    Subscribe.retry.log.error(userName, clientAddr,
                            "PublishArchive.doPost " +msg);
                }

            } else if( refreshFlag != null ) { 

                // refresh only shows the page again

            } else {
                // For example, parameters "a" and "b" give the message "Invalid parameter in a,
                // b".
                msg = "Invalid parameter in ";
                for( Enumeration<?> params=mpr.getParameterNames(); params.hasMoreElements(); ) {
                    // noUpload is still true at this point and acts as a first-element flag: it is
                    // cleared on the first name, so the separator goes before every name except
                    // the first.
                    if( noUpload ) noUpload = false;
                    else msg += ", ";
                    msg += params.nextElement();
                }     
                Subscribe.retry.log.error(userName, clientAddr,
                        "PublishArchive.doPost " +msg);
            }

        } catch(Throwable e) {
            // Any failure, including a parse error or an oversized body, becomes the message shown
            // on the page.
            msg = e.toString();
            Subscribe.retry.log.error(userName, clientAddr,
                "PublishArchive.doPost " +msg);

            // This case writes its own response and returns before the forward, so publish.jsp is
            // not shown.
            if( e instanceof AccessControlException ) {
                PrintWriter out = response.getWriter();
                out.println("<html><body>");
                out.println("<h2>"+msg+"</h2><pre>");
                e.printStackTrace( out );
                out.println("</pre></body></html>");
                out.flush();
                return;
            }
        }

        request.setAttribute("msg", msg);

        ctx.getRequestDispatcher("/publish.jsp").forward(request, response);
    }
}
