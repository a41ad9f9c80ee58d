package HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Answers the requests of one connection, or of one pair of streams in stream mode, with
 * HttpResponse objects. A handler subclass overrides processRequest to answer in its own way.
 */
public class HttpProcessThread extends Thread {

    // Handler threads still running, for killActiveThreads
    protected static Vector<HttpProcessThread> s_activeThreads = new Vector<>();

    // Log lines go to standard output only while this is on; LOGGING requests switch it
    protected static volatile boolean s_logging = true;

    protected Socket m_socket = null;
    protected BufferedReader m_in = null;
    protected OutputStream m_out = null;
    protected HttpListener m_listener = null;

    /**
     * Blank constructor; init must be called before start.
     */
    public HttpProcessThread() {
        super();
    }

    /**
     * Stream mode: answers the requests read from in on out until in ends.
     */
    public HttpProcessThread(BufferedReader in, OutputStream out, HttpListener listener) {
        m_in = in;
        m_out = out;
        m_listener = listener;
    }

    /**
     * Hands this thread its connection and the listener that accepted it.
     */
    public void init(Socket socket, HttpListener listener) throws IOException {
        m_socket = socket;
        m_listener = listener;
        // ISO-8859-1 keeps one char for each byte, so a Content-Length counts chars as well
        m_in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        m_out = socket.getOutputStream();
    }

    public void run() {
        s_activeThreads.addElement(this);
        try {
            boolean open = true;
            while (open) {
                String reqLine = m_in.readLine();
                if (reqLine == null) break;
                if (reqLine.trim().equals("")) continue;

                // Request line: METHOD PATH VERSION
                StringTokenizer tok = new StringTokenizer(reqLine);
                String method = tok.nextToken();
                String path = tok.hasMoreTokens() ? tok.nextToken() : "/";
                String version = tok.hasMoreTokens() ? tok.nextToken() : "HTTP/1.0";

                // Header lines up to the blank line
                HashtableIgnoreCase headers = new HashtableIgnoreCase();
                String line;
                while (((line = m_in.readLine()) != null) && (!line.equals(""))) {
                    int pos = line.indexOf(":");
                    if (pos > 0) headers.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
                }

                // Body, when a Content-Length says there is one
                String body = "";
                String contentLength = (String)headers.get("Content-Length");
                if (contentLength != null) {
                    char[] buff = new char[Integer.parseInt(contentLength)];
                    int read = 0, got = 0;
                    while ((read < buff.length) && ((got = m_in.read(buff, read, buff.length - read)) > -1)) {
                        read += got;
                    }
                    body = new String(buff, 0, read);
                }

                boolean keepAlive = "Keep-Alive".equalsIgnoreCase((String)headers.get("Connection"));
                // Without a socket the requests go on until the input ends
                open = keepAlive || (m_socket == null);

                if (method.equals("SHUTDOWN")) break;
                if (method.equals("LOGGING")) {
                    s_logging = Boolean.parseBoolean(path);
                    continue;
                }

                logOut(reqLine);
                HttpResponse resp;
                try {
                    resp = processRequest(method, path, headers, body);
                }
                catch (Exception e) {
                    resp = new HttpExceptionResponse("Error answering " + path, e);
                }
                writeResponse(resp, version, headers, keepAlive);
                logOut(reqLine + " -> " + resp.getStatus());
            }
        }
        catch (Exception e) {
            // A socket closed by killActiveThreads ends up here too
            logOut("HttpProcessThread ended: " + e);
        }
        finally {
            close();
            s_activeThreads.removeElement(this);
        }
    }

    /**
     * Builds the answer from the listener's URLTable: a File entry serves files under that
     * directory, a String entry serves the resources beside the class it names.
     */
    protected HttpResponse processRequest(String method, String path, HashtableIgnoreCase headers,
                                          String body) throws Exception {
        URLTable urls = m_listener.getUrls();
        String prefix = urls.findPrefix(path);
        if (prefix == null) return new NotFoundResponse(path);

        Object target = urls.get(prefix);
        if (target instanceof File) {
            HttpFileResponse fileResp = new HttpFileResponse();
            if (!fileResp.checkRequestValid(path)) return new NotFoundResponse(path);
            fileResp.setFile((File)target, prefix, path);
            return fileResp;
        }
        return new HttpJarResponse((String)target, path.substring(prefix.length()));
    }

    /**
     * Writes the status line, the headers, the blank line and the body, gzipped when the request
     * accepts gzip and the response allows it.
     */
    protected void writeResponse(HttpResponse resp, String version, HashtableIgnoreCase headers,
                                 boolean keepAlive) throws IOException {
        resp.setProcThread(this);
        resp.mergeHeaders(m_listener.getDefaultHeaders());
        String accept = (String)headers.get("Accept-Encoding");
        boolean gzip = (accept != null) && (accept.toLowerCase().indexOf("gzip") > -1) && resp.isGZable();

        PrintWriter out = new PrintWriter(new OutputStreamWriter(m_out, StandardCharsets.ISO_8859_1));
        out.println(version + " " + resp.getStatus());
        out.println("Content-Type: " + resp.getContentType());
        if (gzip) {
            out.println("Content-Encoding: gzip");
            out.println("Content-Length: " + resp.getGZContentSize());
        }
        else {
            out.println("Content-Length: " + resp.getContentSize());
        }
        if (keepAlive) out.println("Connection: Keep-Alive");
        resp.writeHeader(out, version);
        out.println("");
        out.flush();

        if (gzip) resp.writeGZipContent(m_out);
        else resp.writeContent(m_out);
        m_out.flush();
    }

    /**
     * Writes the line and a line separator, and returns the number of bytes written.
     */
    public int send(OutputStream out, String line) throws IOException {
        byte[] bytes = (line + System.getProperty("line.separator")).getBytes();
        out.write(bytes);
        return bytes.length;
    }

    /**
     * Prints the line to standard output while logging is on.
     */
    public void logOut(String line) {
        if (s_logging) System.out.println(line);
    }

    private void close() {
        try {
            if (m_socket != null) m_socket.close();
        }
        catch (IOException e) {
            // Already closed
        }
    }

    /**
     * Closes the sockets of the handler threads still running, which ends them.
     */
    public static void killActiveThreads() {
        HttpProcessThread[] threads = s_activeThreads.toArray(new HttpProcessThread[0]);
        for (int i = 0; i < threads.length; i++) {
            threads[i].close();
        }
    }
}
