/*
 * Builds the HTML table rows that list published archives on the publish page. getArchives reaches
 * the one instance through RepoArchs.ra.pubBean and returns null while that is not set. getArchs
 * walks the name-keyed archives map and keeps only the caller's own archives, unless the caller
 * has the pagebox-admin role. Without a "date" parameter the rows come out in name order. With it,
 * they are re-sorted through DateArch keys, and a hidden "order" field flips the direction on the
 * next submit. escapeHtml and escapeJs encode the values placed into markup and script.
 */
package Repository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class PublishBean
{
    /**
     * Maps an archive name (String) to its Archive. As a TreeMap it iterates in name order. While
     * it is null, getArchs returns "".
     */
    TreeMap archives;

    public static String getArchives( HttpServletRequest req )
    {
        if( RepoArchs.ra == null || RepoArchs.ra.pubBean == null ) { 
            return null;
        }

        // Any value of "date", even an empty one, selects the date-sorted view.
        int listWithDate = 0;
        final String param = req.getParameter("date");
        if( param != null ) {
            listWithDate = 1;
        }

        return RepoArchs.ra.pubBean.getArchs( listWithDate, req );
    }

    private String getArchs( int date, HttpServletRequest request )
    {
        if( archives == null ) {
            return "";
        }

        boolean isAdmin = false;
        String remoteUser = "";
        // Admins see every archive and remoteUser stays "". Everyone else sees only archives whose
        // owner equals their principal name exactly.
        if( request.isUserInRole( "pagebox-admin" ) ) {
            isAdmin = true;
        } else {
            remoteUser = request.getUserPrincipal().getName();
        }

        StringBuffer sb = new StringBuffer();
        if( date == 0 ) {

            for( Iterator<?> it=archives.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                Archive arch = (Archive)entry.getValue();

                if( !isAdmin && !arch.owner.equals(remoteUser) ) {
                    continue;
                }
                // The key is placed inside a single-quoted JavaScript string within a
                // double-quoted onClick attribute, so it needs both JavaScript and HTML escaping.
                sb.append("<tr><td><input type='button' name='delete' value='Delete' onClick=\"del('");
                sb.append( escapeJs( key ) );
                sb.append("')\" /></td>\r\n");
                sb.append("<td><input type='button' name='force' value='Force' onClick=\"forceDel('");
                sb.append( escapeJs( key ) );
                sb.append("')\" /></td>\r\n");
                // The name is URL-encoded as UTF-8 for the query string and HTML-escaped for the
                // visible link text.
                sb.append("<td><a href=\"pageboxlist?arch=" ).append( URLEncoder.encode( key, StandardCharsets.UTF_8 ) ).append( "\" target=\"_blank\">" );
                sb.append( escapeHtml( key ) );
                sb.append("</a></td>\r\n<td>");
                sb.append( arch.date );
                sb.append("</td>\r\n<td>");
                sb.append( arch.owner );
                sb.append("</td>\r\n<td><a href='");
                sb.append( escapeHtml( arch.docUrl ) );
                sb.append("'>");
                sb.append( escapeHtml( arch.docUrl ) );
                sb.append("</a></td>\r\n<td>");
                sb.append( arch.size );
                sb.append("</td></tr>\r\n");
            }
            // Only rows and the closing tag are produced here, so the caller must write the
            // opening table and header.
            sb.append("</table>\r\n");

        } else {

            boolean descending = false;
            String order = request.getParameter("order");
            // Only the exact value "true" gives descending order. Any other value, or none, gives
            // ascending.
            if( order != null && order.equals("true") ) {
                descending = true;
            }

            DateArch dateArch;
            // Rows are re-keyed by DateArch, which carries the date, the name and the descending
            // flag, so the order follows how DateArch compares.
            TreeMap<DateArch,Archive> dateArchs = new TreeMap<DateArch,Archive>();
            for( Iterator<?> it=archives.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                Archive arch = (Archive)entry.getValue();

                if( !isAdmin && !arch.owner.equals(remoteUser) ) {
                    continue;
                }

                dateArch = new DateArch( arch.date , key, descending );
                dateArchs.put( dateArch, arch );
            }

            for( Iterator<?> it=dateArchs.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry)it.next();
                dateArch = (DateArch)entry.getKey();
                Archive arch = (Archive)entry.getValue();

                sb.append("<tr><td><input type='button' name='delete' value='Delete' onClick=\"del('");
                sb.append( escapeJs( dateArch.arch ) );
                sb.append("')\" /></td>\r\n");
                sb.append("<td><input type='button' name='force' value='Force' onClick=\"forceDel('");
                sb.append( escapeJs( dateArch.arch ) );
                sb.append("')\" /></td>\r\n");
                // Unlike the name view, the date view shows the name as plain text rather than as
                // a link.
                sb.append("<td>");
                sb.append( escapeHtml( dateArch.arch ) );
                sb.append("</td>\r\n<td>");
                sb.append( dateArch.date );
                sb.append("</td>\r\n<td>");
                sb.append( arch.owner );
                sb.append("</td>\r\n<td><a href='");
                sb.append( escapeHtml( arch.docUrl ) );
                sb.append("'>");
                sb.append( escapeHtml( arch.docUrl ) );
                sb.append("</a></td>\r\n<td>");
                sb.append( arch.size );
                sb.append("</td></tr>\r\n");
            }
            sb.append("</table>\r\n");
            sb.append("<input type=\"hidden\" name=\"order\" value=\"");
            // The hidden field holds the opposite of the current order: a descending listing
            // writes "false", so the next submit lists ascending.
            sb.append( descending ? "false" : "true" );
            sb.append("\" />\r\n");
        }

        return sb.toString();
    }

    // the text of a JavaScript string between single quotes, in an HTML attribute
    static String escapeJs( String s )
    {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. The HTML escape comes last because the browser decodes entities
        // before running the script. For example, O'Neil becomes O\'Neil and then O\&#39;Neil.
        return escapeHtml( s.replace( "\\", "\\\\" ).replace( "'", "\\'" ) );
    }

    public static String escapeHtml( Object value )
    {
        // A null value is written as the text "null", the same as appending null to a buffer would
        // give.
        if( value == null ) {
            return "null";
        }
        String s = value.toString();
        // Starts at the input's length and grows as entities add characters.
        StringBuilder out = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '&':  out.append( "&amp;" );  break;
                case '<':  out.append( "&lt;" );   break;
                case '>':  out.append( "&gt;" );   break;
                case '"':  out.append( "&quot;" ); break;
                case '\'': out.append( "&#39;" );  break;
                default:   out.append( c );
            }
        }
        return out.toString();
    }
}
