package HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

/**
 * An HTTPResponse object collects the body lines (raw or encoded) and the
 * header directives of a response, and writes them out to an OutputStream,
 * optionally gzip-compressed.
 *
 * After the body of the response is closed, no more lines are accepted.
 *
 */
public class HttpResponse {

    // The parent process thread.
    protected HttpProcessThread m_procThread = null;

    // Content type
    protected String m_ContentType = "text/html";

    /** Whether the body is closed to further writes */
    protected boolean m_bodyClosed = false;

    /** The html body */
    protected byte[] m_body = null;

    // Body buffer and the writer on it
    protected ByteArrayOutputStream m_bodyOut = new ByteArrayOutputStream();
    /**
     * All body text goes through this writer into m_bodyOut until closeBody() takes the bytes into
     * m_body.
     */
    protected PrintWriter m_out = new PrintWriter(m_bodyOut);

    // Header lines
    protected Hashtable m_headerLines = new Hashtable<>();

    // Mod date in Date format
    protected Date m_mod = new Date();

    // Status - default to 200
    protected String m_status = "200 Document Follows";

    // This is set during a gzip-attempt
    protected byte[] m_linesGZipped = null;

    // This is normally true, but in the case of a file it could become false
    protected boolean m_isGZable = true;

    // GZipped flag for use by possible subclasses
    protected boolean m_isGZipped = false;

    // Used to cease failing gzip attempts
    protected boolean m_GZipFailed = false;
    /**
     * Counts failures across all gzipLines calls. Three of them set m_GZipFailed.
     */
    protected int m_GZfailures = 0;

    // Termination string size
    private static final int TERMSIZE = System.getProperty("line.separator").getBytes().length;


    /**
     * Default constructor
     */
    public HttpResponse() {
        super();
    }

    /**
     * Constructor that takes a content type
     */
    public HttpResponse(String contentType) {
        super();
        m_ContentType = contentType;
    }

    /**
     * HttpResponse parent preferred for control and reporting.
     *
     * @param HttpProcessThread proc - the parent
     */
    public void setProcThread(HttpProcessThread proc) {
        m_procThread = proc;
    }

    /**
     * Returns this response's parent process thread.
     *
     * @return HttpProcessThread - who this response belongs to
     */
    public HttpProcessThread getProcThread() {
        return m_procThread;
    }

    /**
     * Adds or replaces a header directive
     *
     * @param dir - the directive (hash key)
     * @param value - the value for that directive
     */
    public void addHeaderDir(String dir, String value) {
        m_headerLines.put(dir, value);
    }

    /**
     * Merge method to grab all headers it can from an incoming Hashtable
     *
     * @param Hashtable inHeaders    a hashTable of headers
     */
    public void mergeHeaders(Hashtable inHeaders) {
        if (inHeaders != null) {
            // Grab a list of headers
            Enumeration inHeads = inHeaders.keys();
            while (inHeads.hasMoreElements()) {
                String inKey = (String) inHeads.nextElement();
                // If there isn't already an existing one, add it
                if (!m_headerLines.containsKey(inKey)) {
                    m_headerLines.put(inKey, inHeaders.get(inKey));
                }
            }
        }
    }


    /**
     * Basic addLine method using a PrintWriter
     * No default encoding of the line is performed
     *
     * @param String line - the line to add
     *
     */
    public void addLine(String line) {
        // Once the body is closed, and for null lines, nothing is added and no error is raised.
        if ((!m_bodyClosed) && (line != null)) m_out.println(line);
    }


    /**
     * Encoded addLine method using encode method
     *
     * @param String line - the line to add
     *
     */
    public void encodeLine(String line) {
        if (line != null) {
            // Encoded lines go through addLine, so a closed body drops them too.
            addLine(encode(line));
        }
    }


    /**
     * Returns the content type, "text/html" unless set otherwise.
     *
     * @return String
     */
    public String getContentType() {
        return m_ContentType;
    }

    /**
     * Closes the body, during the first call to get size
     * or content.
     *
     */
    private void closeBody() {
        try {
            // Only the first call takes the bytes. After that, size, content and gzip all work on
            // the same m_body.
            if (!m_bodyClosed) {
                // Closing the PrintWriter flushes its pending text into m_bodyOut, so it must come
                // before toByteArray or buffered text would be lost.
                m_out.close();
                m_bodyOut.close();
                m_body = m_bodyOut.toByteArray();
                m_bodyClosed = true;
            }
        }
        catch (IOException e) {
            System.err.println("Error closing HttpResponse Body.");
            e.printStackTrace();
        }
    }


    /**
     * Returns the size that will be sent back as the Content-Length, closing
     * the body first.
     *
     * @return int
     */
    public int getContentSize() {
        closeBody();
        // Asking for the size closes the body, and later lines are ignored.
        return m_body.length;
    }

    /**
     * Returns the status of the request.
     *
     * @return String  Standard HTTP status msg as per RFC2616
     */
    public String getStatus() {
        return m_status;
    }

    /**
     * Sets the status of the request - see HttpHeader.java for appropriate constants
     *
     * @param String   Standard HTTP status msg as per RFC2616
     */
    public void setStatus(String status) {
        m_status = status;
    }

    /**
     * Writes out the body to an OutputStream.
     * The stream is NOT closed from here.
     *
     * The encoding of the lines is assumed to have been done at the responding
     * object level.
     *
     * @param java.io.OutputStream out - the stream to write to, usually the SocketOutputStream
     */
    public int writeContent(OutputStream outStream) {
        int ret = 0;
        try {
            closeBody();
            // A SocketException here is swallowed and ret stays 0.
            outStream.write(m_body);
            ret = m_body.length;
            outStream.flush();
        }
        catch (SocketException e) {
            // Ignore at this level
        }
        catch (IOException e) {
            System.err.println("Error during writeContent of HTTPResponse: "+ e);
            e.printStackTrace();
        }
        return ret;
    }




    /**
     * Forms a full string representation.  For GZipping or debugging intents.
     *
     * @return String
     */
    public String contentToString() {
        closeBody();
        // Uses the platform default charset.
        return new String(m_body);
    }


    // -------------------------------------------------------------------------------
    // Header stuff
    // -------------------------------------------------------------------------------


    /**
     * Returns the send-able version of the header as currently existing.
     *
     * @return String header - if all prperly constructed
     */
    public String headerToString() {
        StringBuffer sb = new StringBuffer();

        Enumeration headers = m_headerLines.keys();
        String thisHeader = null;
        String value = null;
        while (headers.hasMoreElements()) {
            thisHeader = (String)headers.nextElement();
            value = (String)m_headerLines.get(thisHeader);
            // Header order follows Hashtable enumeration, not insertion order.
            sb.append(thisHeader + ": " + value);
            sb.append(System.getProperty("line.separator"));
        }
        return sb.toString();
    }


    /**
     * Writes out the header to a PrintWriter, singly terminated.
     * The terminating blank line is expected to be written by the main
     * thread as a separate act.
     *
     */
    public void writeHeader(PrintWriter out, String version) {
        Enumeration headers = m_headerLines.keys();
        while (headers.hasMoreElements()) {
            String thisHeader = (String)headers.nextElement();
            String value = (String)m_headerLines.get(thisHeader);
            // HTTP/1.0 clients get Cache-Control as Pragma
            if ( (version.equals("HTTP/1.0")) &&
                (thisHeader.startsWith("Cache-Control")) ) thisHeader = "Pragma";
            out.println(thisHeader + ": " + value);
        }
    }

    /**
     * Compressed content write method that compresses the body first if that
     * has not been done yet.
     *
     * @return    Size of array sent.
     */
    public int writeGZipContent(OutputStream outStream) {
        int ret = 0;
        // A proc thread must have been set with setProcThread, since the branches log through it.
        HttpProcessThread procThd = getProcThread();
        // Compression gave up, send uncompressed
        if (m_GZipFailed) {
            procThd.logOut("GZip Compression failed for this page.  Sending as normal output.");
            ret = writeContent(outStream);
        }
        // Already compressed
        else if (m_isGZipped) {
            try {
                outStream.write(m_linesGZipped);
                outStream.flush();
                ret = m_linesGZipped.length;
                procThd.logOut("Sent GZipped page. Size: "+m_linesGZipped.length);
            }
            catch (SocketException e) {
                // closed already, ignore
            }
            catch (IOException e) {
                System.err.println("Error during writeGZipContent of HTTPResponse: "+ e);
                e.printStackTrace();
            }
        }
        else {
            gzipLines();
            // Each gzipLines call either compresses or, after three failed tries, sets
            // m_GZipFailed, so this recursion stops at the next call.
            ret = writeGZipContent(outStream);
        }

        return ret;
    }



    /**
     * This response's ability to be compressed at all
     *
     * @return boolean
     */
    protected boolean isGZable() {
        return m_isGZable;
    }

    /**
     * Allows us to force 'No GZip' for a particular page.
     */
    public void setGZable(boolean newsetting) {
        m_isGZable = newsetting;
    }

    /**
     * Has the gzip attempted failed it's full number of tries.
     *
     * @return boolean
     */
    protected boolean hasGZipFailed() {
        return m_GZipFailed;
    }

    /**
     * Returns the size of the GZipped body, compressing it first if needed.
     *
     * @return int
     */
    public int getGZContentSize() {
        int tmp = 0;
        if (m_isGZipped) tmp = m_linesGZipped.length;
        else {
            gzipLines();
            tmp = m_linesGZipped.length;
        }
        return tmp;
    }


    /**
     * Gzips the body stored in this response object.
     *
     */
    protected void gzipLines() {
        HttpProcessThread procThd = getProcThread();

        // Try three times and get out
        for (int t=0; t<3; ++t) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(baos);
                // The body is frozen on the first attempt, so retries compress the same bytes and
                // later addLine calls are ignored.
                closeBody();
                zos.write(m_body);

                // finish writes the gzip trailer, which must be in baos before its bytes are
                // taken.
                zos.finish();
                zos.close();
                baos.close();
                m_linesGZipped = baos.toByteArray();
                m_isGZipped = true;
                procThd.logOut("GZCompression complete.");
                break;
            }
            catch (Exception e) {
                m_GZfailures++;
                // The failure count is kept across calls, so the third failure overall stops all
                // further attempts.
                if (m_GZfailures >= 3) m_GZipFailed = true;
                procThd.logOut("GZFailure logged ["+m_GZfailures+"]: "+e);
            }
        }
    }

    /**
     * Sets the mod date if such a thing exists.
     *
     * @param inDate java.util.Date
     */
    public void setModDate(Date inDate) {
        m_mod = inDate;
    }


    /**
     * Gets the mod date if such a thing exists.
     *
     * @return the mod date if any was set or could be found out.
     */
    public Date getModDate() {
        return m_mod;
    }

    //-----------------------------------------------
    // Utility methods
    //-----------------------------------------------

   /**
    * Transforms ", &, <, > and space into their equivalent
    * entities. All other remain unchanged.
    *
    * @param String inStr
    *
    * @return a new string of character entities
    */
    private static final String transChars = "\"&<> ";
    /**
     * trans is indexed by a character's position in transChars, so both must keep the same order
     * and length. For example, '<' is at index 2 and becomes "&lt;".
     */
    private static final String[] trans =
    { "&quot;", "&amp;", "&lt;", "&gt;", "&nbsp;"};
    public static String encode(String inStr) {
        // A null inStr throws here. encodeLine checks for null first.
        int len = inStr.length();
        // The extra 100 only presizes the buffer, which grows as entities are appended.
        StringBuffer ret = new StringBuffer(len +100);

        for (int i=0; i<len; i++) {
            char thisChar = inStr.charAt(i);
            int pos = transChars.indexOf(thisChar);
            if ( pos >= 0 ) {
                ret.append(trans[pos]);
            }
            else {
                ret.append(thisChar);
            }
        }
        return ret.toString();
    }




}
