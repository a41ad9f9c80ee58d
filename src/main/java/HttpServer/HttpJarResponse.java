package HttpServer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * HttpResponse object that sends a resource found relative to an anchor
 * class back to the browser.
 *
 * @see HttpFileResponse
 */
public class HttpJarResponse extends HttpResponse  {

    HttpFileResponse m_jarFileResponce = null;
    Class m_anchorClass = null;
    String m_resourceName = null;
    InputStream m_jarInStream = null;
    int m_size = 0;
    protected boolean m_isGZable = false;
    protected HttpExceptionResponse m_notFound = null;
    protected static Properties m_mimeTable = null;
    public static String s_mimeFile = "mime.txt";

    /**
     * Constructor that loads the anchor class and opens the resource stream
     * relative to it.  Any failure is kept as an exception response.
     */
    public HttpJarResponse(String classAnchor, String resourceFile) throws Exception {
        super();
        try {
            m_anchorClass = Class.forName(classAnchor);
            m_resourceName = resourceFile;
            // The leading slash is stripped, so "/img/a.gif" becomes "img/a.gif" and is looked up
            // relative to the anchor class's package rather than the classpath root.
            if (m_resourceName.startsWith("/")) m_resourceName = m_resourceName.substring(1);
            m_jarInStream = m_anchorClass.getResourceAsStream(m_resourceName);
            // getContentSize later reports this available() count, taken when the stream was
            // opened.
            m_size = m_jarInStream.available();

            this.addHeaderDir("Cache-Control", "no-cache");

            if (m_anchorClass == null) {
                m_notFound = new HttpExceptionResponse("Could not find anchor class: "+classAnchor);
            }
        }
        catch (Exception e) {
            // A missing resource gives a null stream, so available() throws and ends up here. The
            // constructor then returns normally, and the status, content type, size and content
            // come from m_notFound.
            m_notFound =
                new HttpExceptionResponse("Problem encountered in HttpJarResponse class: "+
                    classAnchor+"\n"+e);
        }
    }

    protected boolean isGZable() {
        return m_isGZable;
    }

    /**
     * Method to return the content type of a jar-based request.
     */
    public String getContentType() {
        String ret = null;
        // When loading failed, the content type follows the error response. Otherwise it follows
        // the resource name's extension.
        if (m_notFound != null) ret = m_notFound.getContentType();
        else ret = getContentType(m_resourceName);
        return ret;
    }

    /**
     * Method to return the content type based on the filename extension
     * Delegates to HttpFileResponse.
     */
    public static String getContentType(String ext) {
        return HttpFileResponse.getContentType(ext);
    }

    /**
     * Method to write the resource contents to the OutputStream that was passed in,
     * in blocks of 1024 bytes.
     * @param out
     * @return int - number of bytes written
     */
    public int writeNormalContent(OutputStream out) throws Exception {
        int ret = 0;

        int xferSize = 1024;
        BufferedInputStream in = new BufferedInputStream(m_jarInStream);
        byte buff[] = new byte[xferSize];
        int read = 0;

        try {
            while (read != -1) {
                read = in.read(buff);
                // A full block is written whole. A shorter read copies only the bytes read, so a
                // final partial block carries no stale bytes from the previous read.
                if (read == xferSize) {
                    out.write(buff);
                    ret += buff.length;
                    out.flush();
                }
                else if (read < 0) {
                    // -1 is end of stream.
                    break;
                }
                else {
                    byte[] tmp = new byte[read];
                    System.arraycopy(buff, 0, tmp, 0, read);
                    out.write(tmp);
                    ret += tmp.length;
                    out.flush();
                }
            }
        }
        finally {
            // Closing the buffered wrapper also closes m_jarInStream, so the content of this
            // response can be sent only once, and a failed write releases it too.
            in.close();
        }
        out.flush();
        return ret;
    }

    /**
     * Writes out in a VMS friendly way, one byte at a time.
     * @param out
     * @return int - number of bytes written
     * @throws java.lang.Exception
     */
    public int writeVMSContent(OutputStream out) throws Exception {
        int ret = 0;

        BufferedInputStream in = new BufferedInputStream(m_jarInStream);

        int thisByte = 0;
        try {
            while ((thisByte = in.read()) != -1) {
                out.write(thisByte);
                ret++;
            }
        }
        finally {
            in.close();
        }
        out.flush();
        return ret;
    }


    /**
     * Method to write the actual resource contents to the OutputStream that was passed in.
     * If the resource could not be loaded, the exception response is written instead.
     * @param out
     * @return int - number of bytes written
     */
    public int writeContent(OutputStream out) {
        int ret = 0;

        if (m_notFound != null) {
            ret = m_notFound.writeContent(out);
        }
        else {
            try {
                // VMS hosts get the byte-at-a-time writer.
                if (CheckJVM.isOSvms()) {
                    ret = writeVMSContent(out);
                }
                else {
                    ret = writeNormalContent(out);
                }
            }
            catch (Exception e) {
                // The exception response follows whatever bytes were already sent, and ret stays
                // 0.
                HttpExceptionResponse hr =
                    new HttpExceptionResponse("Error Occurred during JarResponse send of "+
                        m_resourceName, e);
                hr.writeContent(out);
            }
        }
        return ret;
    }

    /**
     * Returns the size of the resource as reported when it was opened, or the error page's size.
     * @return int
     */
    public int getContentSize() {
        if (m_notFound != null) return m_notFound.getContentSize();
        return m_size;
    }

    public String getStatus() {
        if (m_notFound != null) return m_notFound.getStatus();
        return super.getStatus();
    }

}
