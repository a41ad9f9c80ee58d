package HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;

/* An HttpResponse for unexpected server exceptions
*/

public class HttpExceptionResponse extends HttpResponse
{
	Throwable m_e;
	protected boolean m_isGZable = false;

	/**
	 * The message and the exception text are escaped before going into the HTML, since the message
	 * may contain request paths. The status is always 500 and the page is not cached.
	 */
	public HttpExceptionResponse(String errMsg, Throwable e)
	{
		addLine("<HTML><HEAD><TITLE>" + escapeHtml(errMsg) + "</TITLE></HEAD>");
		addLine("<BODY><H1>" + escapeHtml(errMsg) + "</H1>");
		addHeaderDir("Cache-Control", "no-cache");
		setStatus("500 Internal Server Error");

		//put the exception information out
		//only if one was sent in
		if (e != null)
		{
			addLine(escapeHtml(e.toString()));
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			m_out.print(escapeHtml(trace.toString()));
		}
		m_e = e;
	}

	/**
	 * Escapes the five markup characters, and null stays null. 'a<b' becomes 'a&lt;b'.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

	protected boolean isGZable()
	{
		return m_isGZable;
	}

	public HttpExceptionResponse(String errMsg)
	{
		this(errMsg, null);
	}

}
