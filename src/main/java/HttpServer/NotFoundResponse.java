package HttpServer;

/**
 * The 404 page for a path that this server does not serve.
 */
public class NotFoundResponse extends HttpResponse {

    public NotFoundResponse(String path) {
        setStatus("404 Not Found");
        addLine("<HTML><HEAD><TITLE>404 Not Found</TITLE></HEAD>");
        addLine("<BODY><H1>Not Found</H1>");
        addLine("The requested URL " + encode(path) + " was not found on this server.");
        addLine("</BODY></HTML>");
    }
}
