/*
 * Runs the server on loopback ports and checks what comes back on the wire: files, 404s, class
 * resources, gzip, handler errors, default headers, keep-alive, shutdown, logging, stream mode and
 * the VMS writers. setUp builds a temporary docroot with files placed just outside it and starts
 * two listeners that share it, one plain and one whose handler is EchoHandler. Most tests send raw
 * requests through request and cut the reply with body. Tests that change listener state build and
 * start their own listener, and changes to os.name, System.out and the logging flag are undone in
 * finally blocks.
 */
package HttpServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The server, through HttpListener and HttpProcessThread on loopback ports.
 */
public class HttpListenerTest {

    // A test whose server stops answering fails instead of hanging
    @Rule
    public Timeout m_timeout = Timeout.seconds(20);

    static File s_root;
    static HttpListener s_files;
    static HttpListener s_echo;

    /** A handler subclass: echoes the request, and fails on /fail. */
    public static class EchoHandler extends HttpProcessThread {
        /**
         * Answers with the method and path, then the body through encodeLine, plus an X-Handler
         * header. An exception thrown here is turned into a 500 page by HttpProcessThread.run.
         */
        protected HttpResponse processRequest(String method, String path, HashtableIgnoreCase headers,
                                              String body) throws Exception {
            if (path.equals("/fail")) throw new IllegalStateException("handler failed");
            HttpResponse resp = new HttpResponse("text/plain");
            resp.addLine(method + " " + path);
            resp.encodeLine(body);
            resp.addHeaderDir("X-Handler", "echo");
            return resp;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // HttpConnectionTest calls this too; one docroot and one pair of listeners serve both
        if (s_root != null) return;
        // site/secret.txt and site/www2/secret.txt lie outside the root site/www, which holds "a
        // b.txt" and the directory sub.
        File site = Files.createTempDirectory("site").toFile();
        Files.write(new File(site, "secret.txt").toPath(), "outside the root\n".getBytes());
        // A sibling whose name begins with the root's
        new File(site, "www2").mkdir();
        Files.write(new File(site, "www2/secret.txt").toPath(), "outside the root\n".getBytes());
        s_root = new File(site, "www");
        s_root.mkdir();
        Files.write(new File(s_root, "a b.txt").toPath(), "hello world\n".getBytes());
        new File(s_root, "sub").mkdir();
        HttpFileResponse.loadMime(new File("."));
        start(s_files = listener(null));
        start(s_echo = listener(EchoHandler.class.getName()));
    }

    /** A listener on a free loopback port, with "/" on s_root and "/res" on HttpListener's package. */
    static HttpListener listener(String handler) throws Exception {
        // Binding port 0 picks a free port. The socket is closed when the try ends, leaving the
        // port for the listener to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            HttpListener listener = new HttpListener(free.getLocalPort(), handler, "test");
            // findPrefix picks the longest matching prefix: "/res/HttpListener.class" matches "/"
            // and "/res", and "/res" wins with 4 characters against 1. The rest,
            // "/HttpListener.class", is then looked up beside the class.
            listener.getUrls().put("/", s_root);
            listener.getUrls().put("/res", "HttpServer.HttpListener");
            return listener;
        }
    }

    /** Runs the listener's accept loop and returns once it accepts. */
    static Thread start(HttpListener listener) throws Exception {
        Thread thread = new Thread(listener);
        // Handler threads inherit this, so none keeps the test JVM alive
        thread.setDaemon(true);
        thread.start();
        // Up to 100 probes 50 ms apart, about five seconds. The first connect that succeeds shows
        // the accept loop is listening, and the probe closes at once.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", listener.getPort())) {
                return thread;
            }
            catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("listener did not start");
    }

    /** Sends a raw request and reads the answer up to the close; bytes map one to one on chars. */
    static String request(HttpListener listener, String request) throws IOException {
        // The request carries no Connection: Keep-Alive, so the server closes the socket after one
        // answer, which is what ends readAllBytes.
        try (Socket sock = new Socket("localhost", listener.getPort())) {
            sock.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new String(sock.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static String get(HttpListener listener, String path) throws IOException {
        return request(listener, "GET " + path + " HTTP/1.1\n\n");
    }

    /** The bytes of HttpListener.class, the resource that "/res" serves in these tests. */
    static byte[] classBytes() throws IOException {
        return HttpListener.class.getResourceAsStream("HttpListener.class").readAllBytes();
    }

    static String body(String response) {
        // The body starts after the first empty line; this assumes the server's println ends lines
        // with a bare newline.
        return response.substring(response.indexOf("\n\n") + 2);
    }

    @Test
    public void servesFileWithTypeAndLength() throws Exception {
        String resp = get(s_files, "/a%20b.txt");
        assertTrue(resp, resp.startsWith("HTTP/1.1 200 Document Follows\n"));
        assertTrue(resp, resp.contains("\nContent-Type: text/plain\n"));
        assertTrue(resp, resp.contains("\nContent-Length: 12\n"));
        assertEquals("hello world\n", body(resp));
    }

    @Test
    public void missingDirectoryOutsideAndInvalidPathsAre404() throws Exception {
        String[] paths = { "/none.txt", "/sub", "/../secret.txt", "/../www2/secret.txt", "/a<b.txt" };
        for (String path : paths) {
            String resp = get(s_files, path);
            assertTrue(path + ": " + resp, resp.startsWith("HTTP/1.1 404 Not Found\n"));
            assertTrue(resp.contains("<TITLE>404 Not Found</TITLE>"));
        }
    }

    @Test
    public void failedWriteClosesTheFile() throws Exception {
        // Every write throws as a reset connection would, so each write fails on its first byte.
        OutputStream dropped = new OutputStream() {
            public void write(int b) throws IOException {
                throw new SocketException("Connection reset");
            }
        };
        File text = new File(s_root, "a b.txt");
        File binary = new File(s_root, "drop.bin");
        Files.write(binary.toPath(), new byte[300]);
        File[] files = { text, text, binary };
        for (int i = 0; i < files.length; i++) {
            HttpFileResponse resp = new HttpFileResponse(files[i]);
            resp.setProcThread(new HttpProcessThread());
            try {
                // The normal writer, then the VMS writer's text and binary paths
                if (i == 0) resp.writeNormalContent(dropped);
                else resp.writeVMSContent(dropped);
                fail("write did not fail");
            }
            catch (SocketException e) {
                assertFalse(files[i] + " is still open", isOpen(files[i]));
            }
        }
    }

    /** Whether this process holds a descriptor on the file. */
    static boolean isOpen(File file) throws IOException {
        // /proc/self/fd links point at resolved paths, so the file is canonicalised first, turning
        // a symlinked temp directory into its real path.
        Path path = file.getCanonicalFile().toPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                }
                catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    public void keepAliveServesTwoRequestsOnOneSocket() throws Exception {
        HttpConnection conn = new HttpConnection("http://localhost:" + s_files.getPort() + "/a%20b.txt");
        conn.connect();
        for (int i = 0; i < 2; i++) {
            // true asks for keep-alive. The server answers with Connection: Keep-Alive and leaves
            // the socket open for the second round.
            conn.sendHttpGet10(true);
            conn.readHttpHeader();
            assertEquals("Keep-Alive", conn.getResponseHeader("Connection"));
            assertEquals("hello world\n", new String(conn.readHttpBody(conn.getResponseLength())));
        }
        conn.disconnect();
    }

    @Test
    public void servesResourceBesideAnchorClass() throws Exception {
        String resp = get(s_files, "/res/HttpListener.class");
        assertTrue(resp, resp.startsWith("HTTP/1.1 200 Document Follows\n"));
        assertTrue(resp.contains("\nContent-Type: application/java-vm\n"));
        assertArrayEquals(classBytes(), body(resp).getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void missingResourceIs500WithMatchingLength() throws Exception {
        // A name with no resource beside the class gives a 500 page, whose declared length must
        // equal its body.
        String resp = get(s_files, "/res/none.txt");
        assertTrue(resp, resp.startsWith("HTTP/1.1 500 Internal Server Error\n"));
        assertTrue(resp, resp.contains("\nContent-Length: " + body(resp).length() + "\n"));
    }

    @Test
    public void handlerPageIsGzippedOnlyWhenAskedAndItsExceptionIs500() throws Exception {
        // Without Accept-Encoding the page goes out plain. Its body is the addLine line "GET
        // /page" plus the empty line that encodeLine writes for the empty GET body.
        String plain = get(s_echo, "/page");
        assertTrue(plain, plain.contains("\nX-Handler: echo\n"));
        assertFalse(plain.contains("Content-Encoding"));
        assertEquals("GET /page\n\n", body(plain));

        // The server lowercases Accept-Encoding and looks for gzip anywhere in it, so "gzip,
        // deflate" qualifies.
        String zipped = request(s_echo, "GET /page HTTP/1.1\nAccept-Encoding: gzip, deflate\n\n");
        assertTrue(zipped, zipped.contains("\nContent-Encoding: gzip\n"));
        byte[] gz = body(zipped).getBytes(StandardCharsets.ISO_8859_1);
        // With gzip the declared length is the compressed size, not the 11 bytes of the plain
        // page.
        assertTrue(zipped.contains("\nContent-Length: " + gz.length + "\n"));
        assertEquals("GET /page\n\n",
            new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes()));

        // The handler's exception becomes an HttpExceptionResponse, whose 500 page carries the
        // exception's message.
        String failed = get(s_echo, "/fail");
        assertTrue(failed, failed.startsWith("HTTP/1.1 500 Internal Server Error\n"));
        assertTrue(failed.contains("handler failed"));
    }

    @Test
    public void defaultHeadersYieldToOwnAndBecomePragmaForHttp10() throws Exception {
        HttpListener listener = listener(null);
        start(listener);
        // The header is added after start. writeResponse merges the listener's default headers
        // into each response it writes, so the next request already carries it.
        listener.addDefaultHeader("Cache-Control", "max-age=60");
        String resp = get(listener, "/a%20b.txt");
        assertTrue(resp, resp.contains("\nCache-Control: max-age=60\n"));
        resp = request(listener, "GET /a%20b.txt HTTP/1.0\n\n");
        assertTrue(resp, resp.startsWith("HTTP/1.0 200"));
        assertTrue(resp, resp.contains("\nPragma: max-age=60\n"));
        resp = get(listener, "/res/HttpListener.class");
        assertTrue(resp.contains("\nCache-Control: no-cache\n"));
        listener.fullShutdown();
    }

    @Test
    public void shutdownEndsAcceptLoopAndFullShutdownEndsHandlers() throws Exception {
        HttpListener listener = listener(null);
        Thread loop = start(listener);
        HttpConnection kept = new HttpConnection("http://localhost:" + listener.getPort() + "/a%20b.txt");
        kept.connect();
        // The request is kept alive, so after this answer the handler thread waits on the same
        // socket for another request.
        kept.sendHttpGet10(true);
        kept.readHttpHeader();
        kept.readHttpBody(kept.getResponseLength());

        listener.shutdown();
        loop.join(5000);
        assertFalse(loop.isAlive());

        listener.fullShutdown();
        // After fullShutdown the kept connection is closed from the server side, so the client's
        // read returns -1 for end of stream.
        assertEquals(-1, kept.getInputStream().read());
    }

    @Test
    public void loggingRequestsTurnLogLinesOffAndOn() throws Exception {
        PrintStream saved = System.out;
        try {
            // The logging flag is a static of HttpProcessThread, so this affects every listener in
            // the JVM; the finally block resets it directly.
            s_files.changeLogging(false);
            assertTrue(logsWithin(false, "GET /a%20b.txt?off"));
            s_files.changeLogging(true);
            assertTrue(logsWithin(true, "GET /a%20b.txt?on"));
        }
        finally {
            System.setOut(saved);
            HttpProcessThread.s_logging = true;
        }
    }

    /** The LOGGING request is answered on its own thread, so this tries for a while. */
    private boolean logsWithin(boolean expected, String request) throws Exception {
        for (int i = 0; i < 50; i++) {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setOut(new PrintStream(log, true));
            // Appending the attempt number keeps each request line unique, so a log line left by
            // an earlier attempt cannot match.
            request(s_files, request + i + " HTTP/1.1\n\n");
            // run logs the request line, then " -> " and the status. These paths are expected to
            // 404, and the line must be present exactly when logging is on.
            if (log.toString().contains(request + i + " HTTP/1.1 -> 404 Not Found") == expected) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void streamModeAnswersEachRequestOfTheInput() throws Exception {
        // Two requests come back to back in one reader. With no socket, the handler keeps reading
        // until the input ends.
        BufferedReader in = new BufferedReader(new StringReader(
            "GET /a%20b.txt HTTP/1.0\n\nGET /none.txt HTTP/1.0\n\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpListener listener = new HttpListener(in, out);
        listener.getUrls().put("/", s_root);
        listener.run();
        for (int i = 0; (i < 100) && (!out.toString().contains("was not found")); i++) Thread.sleep(50);
        String resp = out.toString();
        assertTrue(resp, resp.startsWith("HTTP/1.0 200 Document Follows\n"));
        assertTrue(resp, resp.contains("\n\nhello world\nHTTP/1.0 404 Not Found\n"));
    }

    @Test
    public void openVmsHostSendsTextBinaryAndResourceWhole() throws Exception {
        byte[] binary = new byte[1026];
        new Random(7).nextBytes(binary);
        Files.write(new File(s_root, "data.bin").toPath(), binary);
        Files.write(new File(s_root, "lines.txt").toPath(), "one\ntwo\n\nfour\n".getBytes());
        String os = System.getProperty("os.name");
        // CheckJVM reads os.name on every call, so the running server takes its VMS paths from
        // here on. The finally block restores the old name.
        System.setProperty("os.name", "OpenVMS");
        try {
            assertEquals("one\ntwo\n\nfour\n", body(get(s_files, "/lines.txt")));
            assertArrayEquals(binary, body(get(s_files, "/data.bin")).getBytes(StandardCharsets.ISO_8859_1));
            assertArrayEquals(classBytes(), body(get(s_files, "/res/HttpListener.class")).getBytes(StandardCharsets.ISO_8859_1));
        }
        finally {
            System.setProperty("os.name", os);
        }
    }
}
