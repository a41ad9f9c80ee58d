package HttpServer;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Accepts connections on m_port and hands each one to a new handler thread, either
 * HttpProcessThread or the class named by m_reqHandler. With port 0 it processes a single given
 * pair of streams instead.
 */
public class HttpListener implements Runnable {
    public final int DEFAULT_HTTP_PORT = 80;

    protected int m_port = 0;

    protected BufferedReader m_in = null;
    protected OutputStream m_out = null;

    // Default headers
    private Hashtable m_defaultHeaders = null;

    // The URLs served by this listener
    protected URLTable m_urls = new URLTable();

    // Block, wait for commands, process, release
    protected ServerSocket m_serverSock = null;
    /**
     * Cleared by shutdown() so that the accept loop exits after its next accepted connection.
     * Volatile, as the loop reads it without the lock.
     */
    volatile boolean m_running = true;

    // Class name of the request handler used by this listener
    private String m_reqHandler;

    // Description of this listener
    private String m_description;

    /**
     * Blank constructor, listens on the default HTTP port.
     */
    public HttpListener() {
        m_port = DEFAULT_HTTP_PORT;
    }

    public HttpListener(int port) {
        m_port = port;
    }


    /**
     * Listener working on the given streams instead of a server socket.
     */
    public HttpListener(BufferedReader in, OutputStream out) {
        m_in = in;
        m_out = out;
        // Port 0 makes run() skip the server socket and process m_in and m_out directly.
        m_port = 0;
    }


    public HttpListener(int port, String reqHandler, String description) {
        this(port);
        m_reqHandler = reqHandler;
        m_description = description;
    }


    public String getHandler() {
        return m_reqHandler;
    }

    public String getDescription() {
        return m_description;
    }


    public int getPort() {
        return m_port;
    }

    /**
     * Thread operation. Listens for connections and handles them, otherwise
     * blocks.
     *
     */
    public void run() {
        try {
            if (m_port > 0) {
                // Set together under the listener's lock, the same lock shutdown() takes before
                // clearing the flag.
                synchronized(this) {
                    m_running = true;
                    m_serverSock = new ServerSocket(m_port);
                }
                Perl5Compiler perlComp = new Perl5Compiler();
                // Compiled once outside the loop and matched case-insensitively, so any
                // "connection ... reset ... peer" message counts as recoverable.
                Pattern p =
                    perlComp.compile("connection.*reset.*peer", Perl5Compiler.CASE_INSENSITIVE_MASK);
                while (m_running) {
                    try {
                        Socket connection = m_serverSock.accept();
                        // A fresh handler for every connection, and init must come before start.
                        HttpProcessThread procThread = getRequestHandler();
                        procThread.init(connection, this);
                        procThread.start();
                    }
                    catch (SocketException e) {
                        // Recoverable socket errors are logged and accepting continues. Anything
                        // else is rethrown and ends run() through the outer catch.
                        if ("exceeded byte count quota".equals(e.getMessage())) {
                            System.err.println("Recovered from "+e);
                        }
                        else if (e.toString().indexOf("socket closed") > -1) {
                            System.err.println("Closing HttpListener socket.");
                            e.printStackTrace();
                        }
                        else {
                            Perl5Matcher m = new Perl5Matcher();
                            if (m.contains(e.toString(), p)) {
                                System.err.println("recovered from "+e);
                            }
                            else throw e;
                        }
                    }
                }
            }
            else {
                // No port: process the given streams directly
                HttpProcessThread procThread = new HttpProcessThread(m_in, m_out, this);
                procThread.start();
            }
        }
        catch (Exception e) {
            System.err.println("Error Occured during HttpListener Run: \n"+e.getClass().getName()+" "+e);
            e.printStackTrace();
        }
    }


    /**
     * Stops the accept loop and wakes it by sending a SHUTDOWN request to itself.
     */
    public void shutdown() {
        try {
            synchronized(this) {
                if (m_running) {
                    // Cleared before connecting, so the accept loop wakes on this connection,
                    // hands the SHUTDOWN request to a handler, then sees false and leaves.
                    m_running = false;
                    Socket outSock = new Socket("localhost", m_port);
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(outSock.getOutputStream()));
                    out.println("SHUTDOWN / HTTP/1.1");
                    // The blank line ends the request headers.
                    out.println("");
                    out.flush(); outSock.close();
                }
            }
        }
        catch (Exception e) {
            System.err.println("Error during shutdown: "+e);
            e.printStackTrace();
        }
    }

    public void fullShutdown() {
        // Fully close server socket and kill the active process threads
        try {
            // If run() never created the socket, the exception is logged and the active threads
            // are still killed.
            m_serverSock.close();
        } catch(Exception e) {
            System.err.println("Error during HttpListener server socket shutdown: "+e);
            e.printStackTrace();
        }
        m_serverSock = null;
        HttpProcessThread.killActiveThreads();
    }


    /**
     * Sends a LOGGING request to itself to switch logging on or off.
     */
    public void changeLogging(boolean value) {
        try {
            // Goes through the normal accept path, so it takes effect only while the listener is
            // accepting on m_port.
            Socket outSock = new Socket("localhost", m_port);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(outSock.getOutputStream()));
            out.println("LOGGING "+value+" HTTP/1.1");
            out.println("");
            out.flush(); outSock.close();
        }
        catch (Exception e) {
            System.err.println("Error during changeLogging: "+e);
            e.printStackTrace();
        }
    }

    private HttpProcessThread getRequestHandler() throws Exception {
        HttpProcessThread requestHandler = null;
        // A null or empty name falls back to HttpProcessThread. A named class needs a public
        // no-arg constructor and must extend HttpProcessThread, or the cast throws.
        if ( (m_reqHandler != null) && (!m_reqHandler.equals("")) ) {
            Class handlerClass = Class.forName(m_reqHandler);
            requestHandler = (HttpProcessThread)handlerClass.newInstance();
        }
        else {
            requestHandler = new HttpProcessThread();
        }
        return requestHandler;
    }

    /**
     * @return URLTable
     */
    public URLTable getUrls() {
        return m_urls;
    }

    /**
     * @param urls URLTable
     */
    public void setUrls(URLTable urls) {
        m_urls = urls;
    }

    /**
     * @return defaultHeaders
     */
    public Hashtable getDefaultHeaders() {
        return m_defaultHeaders;
    }

    /**
     * @param defaultHeaders
     */
    public void setDefaultHeaders(Hashtable defaultHeaders) {
        m_defaultHeaders = defaultHeaders;
    }

    public void addDefaultHeader(String key, String value) {
        // Created lazily, so getDefaultHeaders returns null until a header is added or a table is
        // set.
        if (m_defaultHeaders == null) m_defaultHeaders = new Hashtable<>();
        m_defaultHeaders.put(key, value);
    }


    // Main
    /**
     * Serves the directory DOCROOT under "/" on PORT, with the types of mime.txt in the working
     * directory.
     */
    public static void main(String[] argv) {
        if (argv.length < 2) {
            System.err.println("Usage: HttpListener PORT DOCROOT");
            return;
        }
        HttpFileResponse.loadMime(new File("."));
        HttpListener listener = new HttpListener(Integer.parseInt(argv[0]));
        listener.getUrls().put("/", new File(argv[1]));
        listener.run();
    }

}
