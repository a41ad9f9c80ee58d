/*
 * Drives the HTTP client against the two listeners that HttpListenerTest starts. It covers the
 * console main fed a scripted stdin, HTTP/1.0 and 1.1 GETs with their response getters, gzip
 * decoding, POST bodies, the conversation log and a read timeout. The direct tests call connect,
 * send, readHttpHeader, read the body and disconnect, in that order.
 */
package HttpServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The client, through HttpConnection against the project's own HttpListener.
 */
public class HttpConnectionTest {

    // A test whose server stops answering fails instead of hanging
    @Rule
    public Timeout m_timeout = Timeout.seconds(20);

    static String s_files;
    static String s_echo;

    @BeforeClass
    public static void setUp() throws Exception {
        // Starts the shared listeners, or reuses them when HttpListenerTest has already set them
        // up in this JVM.
        HttpListenerTest.setUp();
        s_files = "http://localhost:" + HttpListenerTest.s_files.getPort();
        s_echo = "http://localhost:" + HttpListenerTest.s_echo.getPort();
    }

    @Test
    public void consoleFetchesPagesOverOneSocketUntilQuit() throws Exception {
        InputStream savedIn = System.in;
        PrintStream savedOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script that follows the page given as argument: an empty line, a missing page, the
        // keep command, the text file, the missing page again, then quit.
        System.setIn(new ByteArrayInputStream(("\n" + s_files + "/none.txt\nkeep\n" + s_files
            + "/a%20b.txt\n" + s_files + "/none.txt\nquit\n").getBytes()));
        System.setOut(new PrintStream(out, true));
        try {
            HttpConnection.main(new String[] { s_files.substring(7) + "/a%20b.txt" });
        }
        finally {
            System.setIn(savedIn);
            System.setOut(savedOut);
        }
        String console = out.toString();
        // There are two hello-world bodies, from the argument page and the later a%20b.txt line,
        // and two 404 pages, from the two none.txt lines.
        assertEquals(console, 2, count(console, " <-- hello world\n"));
        assertEquals(console, 2, count(console, " <-- <HTML><HEAD><TITLE>404 Not Found"));
        // One socket until keep-alive is off; then the server closes it and the next page connects anew
        assertEquals(console, 2, count(console, "*** Connecting Socket"));
        assertFalse(console, console.contains("retrying"));
        // Asked after each page and command, and again after the empty line
        assertEquals(console, 6, count(console, "Address: "));
    }

    /**
     * The limit -1 keeps trailing empty pieces, so "xAyA" split on "A" gives x, y and an empty
     * piece: three pieces for two hits. Pattern.quote keeps the asterisks in "*** Connecting
     * Socket" literal.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void http10GetReadsHeaderGettersAndBody() throws Exception {
        HttpConnection conn = new HttpConnection(s_files + "/a%20b.txt");
        conn.connect();
        conn.sendHttpGet10(false);
        HashtableIgnoreCase vars = new HashtableIgnoreCase();
        conn.readHttpHeader(vars);
        // The mixed-case key finds the header because HashtableIgnoreCase folds String keys to
        // lower case. 12 is the length of "hello world" plus its newline.
        assertEquals("12", vars.get("CONTENT-length"));
        assertEquals(200, conn.getResponseCode());
        assertEquals("Document Follows", conn.getResponseMessage());
        assertEquals("HTTP/1.0", conn.getResponseVersion());
        assertEquals("text/plain", conn.getResponseType());
        assertEquals(12, conn.getResponseLength());
        assertEquals("hello world\n", new String(conn.readHttpBody(conn.getResponseLength())));
        conn.disconnect();
    }

    @Test
    public void http11GetDecodesGzippedBody() throws Exception {
        HttpConnection conn = new HttpConnection(s_echo + "/page");
        conn.connect();
        // The server gzips only when Accept-Encoding mentions gzip and the response allows it, so
        // the gzip Content-Encoding asserted below shows that this request asks for gzip.
        conn.sendHttpGet();
        conn.readHttpHeader();
        assertEquals("gzip", conn.getResponseHeader("Content-Encoding"));
        // decodeHttpBody reads through the gzip encoding, and the echo handler's first line is the
        // method and path.
        assertEquals("GET /page", conn.decodeHttpBody().readLine());
        conn.disconnect();
    }

    @Test
    public void postSendsBodyAndHeaders() throws Exception {
        HttpConnection conn = new HttpConnection(s_echo + "/form");
        conn.connect();
        conn.appendBody("a=1");
        // Both pieces go out as one body. The echo handler passes it through encodeLine, which is
        // why &, < and > come back as entities.
        conn.appendBody("&b=<2>&\u00e9=3");
        for (int i = 0; i < 2; i++) {
            // The second post on this socket sends its Content-Type and Content-Length once each
            StringWriter log = new StringWriter();
            conn.setLogging(new PrintWriter(log, true));
            conn.processHttpPost(true, "application/x-www-form-urlencoded");
            assertEquals(log.toString(), 1, count(log.toString(), " --> Content-Length: "));
            assertEquals(200, conn.getResponseCode());
            BufferedReader body = conn.decodeHttpBody();
            assertEquals("POST /form", body.readLine());
            // Content-Length counts bytes, so the server reads the body to its end
            String echoed = body.readLine();
            // Only the start and the end are pinned; the encoded form of the accented character
            // between them is not checked.
            assertTrue(echoed, echoed.startsWith("a=1&amp;b=&lt;2&gt;&amp;") && echoed.endsWith("=3"));
        }
        conn.disconnect();
    }

    @Test
    public void loggingShowsTheConversationAndTimeoutEndsASilentRead() throws Exception {
        StringWriter log = new StringWriter();
        HttpConnection conn = new HttpConnection(s_files + "/a%20b.txt");
        conn.setLogging(new PrintWriter(log, true));
        conn.connect();
        conn.sendHttpGet10(false);
        conn.readHttpHeader();
        assertTrue(log.toString(), log.toString().contains(" --> GET /a%20b.txt HTTP/1.0"));
        assertTrue(log.toString(), log.toString().contains(" <-- HTTP/1.0 200 Document Follows"));
        conn.disconnect();

        // Port 0 takes a free port. The socket is never accepted, so the connection completes but
        // no byte ever comes back.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpConnection quiet = new HttpConnection("http://localhost:" + silent.getLocalPort() + "/");
            // The 200 ms read timeout makes readHttpHeader end with SocketTimeoutException well
            // before the 20-second rule would end the test.
            quiet.setTimeout(200);
            quiet.connect();
            quiet.sendHttpGet10(false);
            try {
                quiet.readHttpHeader();
                fail("read did not time out");
            }
            catch (SocketTimeoutException e) {
                quiet.disconnect();
            }
        }
    }
}
