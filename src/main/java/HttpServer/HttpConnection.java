package HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/*
 * HTTP protocol implementation.
 */


public class HttpConnection
{
	/**
	 * Passed to Socket.setSoTimeout in connect. A value of 0 means reads wait without limit.
	 */
	protected int				m_timeout = 0;
	protected URL				m_address = null;
	protected Socket			m_socket  = null;
	protected DataInputStream	m_in      = null;
	protected PrintWriter		m_out     = null;
	protected PrintWriter		m_logging = null;
	/**
	 * Header lines queued by addHeader and sent by sendHeaders after the fixed headers. Entries
	 * stay queued across requests on this object.
	 */
	protected Vector			m_headerLines = new Vector(10, 10);
	protected StringBuffer		m_body = null;
	protected int				m_responseCode = 0;
	protected String			m_responseStr  = null;
	protected String			m_responseVer  = null;
	protected HashtableIgnoreCase m_responseHeaders = null;


//Constructors
	public HttpConnection()
	{
		m_address = null;
	}

	public HttpConnection(URL address)
	{
		setAddress(address);
	}

	public HttpConnection(String address)
	{
		setAddress(address);
	}


//Utility functions
	public void setAddress(URL address)
	{
		m_address = address;
	}

	/**
	 * A malformed address is only reported. The previous m_address stays in place.
	 */
	public void setAddress(String address)
	{
		try
		{
			m_address = new URL(address);
		}
		catch (Exception e)
		{
			System.err.println("Error in HttpConnection setAddress");
			e.printStackTrace();
		}
	}


	public void setLogging(boolean logging)
	{
		if (logging)
		{
			m_logging = new PrintWriter(System.out, true);
		}
		else
		{
			m_logging = null;
		}
	}

	public void setLogging(PrintWriter logger)
	{
		m_logging = logger;
	}

	public boolean getLogging()
	{
		return (m_logging != null);
	}


	/**
	 * Throws if no address was set. The timeout is set before the streams are wrapped, so every
	 * read through m_in uses it.
	 */
	public void connect() throws Exception
	{
		if (m_address == null)
		{
			throw(new Exception("Attempt to connect HTTPConnection without setting address first."));
		}
		m_socket = new Socket(m_address.getHost(), getPort());
		m_socket.setSoTimeout(getTimeout());
		m_in  = new DataInputStream(m_socket.getInputStream());
		m_out = new PrintWriter(m_socket.getOutputStream());
	}

	/**
	 * A malformed address counts as not reusable.
	 */
	public boolean canReuse(String address)
	{
		boolean ret = false;
		try
		{
			ret = canReuse(new URL(address));
		}
		catch (Exception e)
		{
			System.err.println("Error in HttpConnection canReuse");
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Reuse needs an open socket to the same host and effective port. The path may differ, so one
	 * socket can serve several pages from one server.
	 */
	public boolean canReuse(URL address)
	{
		return ((m_address != null) && (address != null) &&
		        (m_socket != null) &&
		        (m_address.getHost().equals(address.getHost())) &&
		        (getPort(m_address) == getPort(address)));
	}

	public int getPort()
	{
		return getPort(m_address);
	}

	public static int getPort(URL address)
	{
		int ret = address.getPort();
		if ((ret < 0) && (address.getProtocol().equals("http")))
		{
			ret = 80;
		}
		return ret;
	}


	/**
	 * Each field is set to null after closing, so a second call does nothing. canReuse then
	 * reports false until connect runs again.
	 */
	public void disconnect() throws Exception
	{
		if (m_out != null)
		{
			m_out.close();
			m_out = null;
		}
		if (m_in != null)
		{
			m_in.close();
			m_in = null;
		}
		if (m_socket != null)
		{
			m_socket.close();
			m_socket = null;
		}
	}

	public DataInputStream getInputStream()
	{
		return m_in;
	}

	public PrintWriter getOutputStream()
	{
		return m_out;
	}

	public void print(String line)
	{
		if (m_logging != null)
		{
			m_logging.print(" --> " + line);
		}
		m_out.print(line);
	}

	public void println(String line)
	{
		if (m_logging != null)
		{
			m_logging.println(" --> " + line);
		}
		m_out.println(line);
	}


	public void flush()
	{
		m_out.flush();
	}

	/**
	 * Returns null at end of stream, and the null is logged as well.
	 */
	public String readLine() throws IOException
	{
		String ret = m_in.readLine();
		if (m_logging != null)
		{
			m_logging.println(" <-- " + ret);
		}
		return ret;
	}


//Http functions
	public void sendHttpGet10(boolean keepAlive) throws IOException
	{
		println("GET " + m_address.getFile() + " HTTP/1.0");
		if (keepAlive)
		{
			println("Connection: Keep-Alive");
		}
		println("User-Agent: HttpConnection/1.0");
		// The port is always written, as in 'Host: host:80'.
		println("Host: " + m_address.getHost() + ":" + getPort());
		println("Accept: image/gif, image/jpeg, */*");
		println("");
		// Nothing reaches the server until this flush.
		flush();
	}


	public void readHttpHeader() throws IOException
	{
		readHttpHeader(null, null);
	}

	public void readHttpHeader(HashtableIgnoreCase vars) throws IOException
	{
		readHttpHeader(vars, null);
	}


	/**
	 * Reads the status line and the headers up to the blank line. Lines before the first one
	 * starting with 'HTTP' are skipped, which drops body bytes a previous response on a reused
	 * socket left unread. If the stream ends first, the header table stays empty and code, version
	 * and message keep their earlier values.
	 */
	public void readHttpHeader(HashtableIgnoreCase vars, OutputStream out) throws IOException
	{
		String line = null;

		// make sure we are starting at the right place
		m_responseHeaders = new HashtableIgnoreCase();

		do
		{
			line = readLine();
		}
		while ((line != null) && (line.startsWith("HTTP") == false));
		if (line == null)
		{
			return;
		}

		m_responseHeaders.put("status", line);

		//read in the response version
		int pos = line.indexOf(" ");
		// For 'HTTP/1.1 200 OK', pos is 8 and the version is 'HTTP/1.1'. Then pos1 is 12 and the
		// code is 200.
		m_responseVer = line.substring(0, pos);

		//read in the response code
		int pos1 = line.indexOf(" ", pos+1);
		// Without a reason phrase the code runs to the end of the line and the message is empty.
		if (pos1 < 0) pos1 = line.length();
		m_responseCode = Integer.parseInt(line.substring(pos+1, pos1));

		//read in the response string
		pos = line.indexOf(" ", pos1);
		// The search starts at pos1 itself, so pos equals pos1 and the message is 'OK'.
		m_responseStr = (pos < 0) ? "" : line.substring(pos+1);

		//read in response headers, starting with the status line
		for (;
			 (line != null) && (!line.equals(""));
			 line = readLine())
		{

			//write the line to the output stream if it is not null
			if (out != null)
			{
				// The status line is copied to out too, because the loop starts with it.
				out.write(line.getBytes());
				out.write(System.getProperty("line.separator").getBytes());
			}

			//parse out the header
			int offset = line.indexOf(":");
			// Lines without a colon, such as the status line, and lines starting with one are not
			// stored.
			if (offset <= 0)
			{
				continue;
			}

			String key = line.substring(0, offset);
			// The value is what follows the colon, trimmed, so 'Content-Length: 42' gives '42'.
			// A repeated header keeps its last value.
			String val = line.substring(offset + 1).trim();
			m_responseHeaders.put(key, val);
		}

		//if a table is specified copy the values to it
		if (vars != null)
		{
			// vars is emptied first, so it ends up holding only this response's headers plus the
			// 'status' entry.
			Enumeration keys = vars.keys();
			while (keys.hasMoreElements())
			{
				vars.remove(keys.nextElement());
			}

			keys = m_responseHeaders.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				vars.put(key, m_responseHeaders.get(key));
			}
		}
	}

	public String getResponseHeader(String name)
	{
		return ((m_responseHeaders != null) ? (String)m_responseHeaders.get(name) : null);
	}

	public int getResponseCode()
	{
		return m_responseCode;
	}

	public String getResponseMessage()
	{
		return m_responseStr;
	}

	public String getResponseVersion()
	{
		return m_responseVer;
	}

	public String getResponseType()
	{
		return getResponseHeader("Content-Type");
	}

	/**
	 * Returns 0 when there is no Content-Length header. A non-numeric value throws
	 * NumberFormatException.
	 */
	public int getResponseLength()
	{
		int ret = 0;
		String contentLen = getResponseHeader("Content-Length");
		if (contentLen != null)
		{
			ret = Integer.parseInt(contentLen);
		}
		return ret;
	}


	/**
	 * Sends an HTTP/1.1 GET; the answer may come back gzipped, see decodeHttpBody.
	 */
	public void sendHttpGet()
	{
		println("GET " + m_address.getFile() + " HTTP/1.1");
		sendHeaders(false);
		println("");
		flush();
	}


	public void processHttpPost(boolean keepAlive, String contentType)
	throws IOException
	{
		sendHttpPost(keepAlive, contentType);
		readHttpHeader();
	}


	public void sendHttpPost(boolean keepAlive, String contentType)
	{
		// Content-Length is the byte count of the buffer in the charset m_out writes. The body
		// follows the headers and blank line, then is flushed.
		if (m_body != null)
		{
			sendHttpPost(keepAlive, contentType, m_body.toString().getBytes().length);
			print(m_body.toString());
			m_out.flush();
		}
		else
		{
			sendHttpPost(keepAlive, contentType, 0);
		}
	}


	/**
	 * Writes the request line, the headers and the closing blank line, but does not flush.
	 */
	public void sendHttpPost(boolean keepAlive, String contentType, int contentLength)
	{
		// POST the html
		println("POST " + m_address.getFile() + " HTTP/1.1");

		sendHeaders(keepAlive);

		// Sent after the queued headers but not queued, so a later post does not repeat them
		println("Content-Type: " + contentType);
		println("Content-Length: " + contentLength);

		//end of the headers
		println("");
		
	}

	public void appendBody(String body)
	{
		if (m_body == null)
		{
			m_body = new StringBuffer(body);
		}
		else
		{
			m_body.append(body);
		}
	}

	public void addHeader(String headerName, String value)
	{
		m_headerLines.addElement(headerName + ": " + value); 
	}

	/**
	 * Accept-Encoding: gzip is offered here, so replies may come back compressed. decodeHttpBody
	 * handles that case.
	 */
	public void sendHeaders(boolean keepAlive)
	{
		if (keepAlive)
		{
			println("Connection: Keep-Alive");
		}
		println("User-Agent: HttpConnection/1.0");
		println("Host: " + m_address.getHost() + ":" + getPort());
		println("Accept: image/gif, image/jpeg, */*");
		println("Accept-Encoding: gzip");
		for (int i=0; i < m_headerLines.size(); i++)
		{
			println((String)m_headerLines.elementAt(i));
		}
	}

	/**
	 * Reads exactly Content-Length bytes, so a missing header yields an empty reader. Bytes are
	 * decoded with the platform default charset.
	 */
	public BufferedReader decodeHttpBody() throws IOException
	{
		BufferedReader ret = null;
		byte[] buff = readHttpBody(getResponseLength());
		String encode = getResponseHeader("Content-Encoding");
		if ((encode != null) && (encode.equalsIgnoreCase("gzip")))
		{
			GZIPInputStream inzip = new GZIPInputStream(new ByteArrayInputStream(buff));
			ret = new BufferedReader(new InputStreamReader(inzip));
		}
		else
		{
			ret = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buff)));
		}

		return ret;
	}

	/**
	 * read may return fewer bytes than asked, so this loops until len bytes arrive or the stream
	 * ends. A short stream gives a trimmed array: asking for 100 bytes when the peer closes after
	 * 60 returns 60 bytes. A negative len throws NegativeArraySizeException.
	 */
	public byte[] readHttpBody(int len) throws IOException
	{
		int totalBytes = 0, bytes;
		byte[] tmp, data;

		data = new byte[len];
		while (totalBytes < len)
		{
			bytes = m_in.read(data, totalBytes, len - totalBytes);

			//stop at end of stream
			if (bytes < 0)
			{
				break;
			}

			totalBytes += bytes;
		}

		if (m_logging != null)
		{
			m_logging.println("Read " + totalBytes + " bytes of data");
		}

		//check to see if we read enough bytes
		if (totalBytes != len)
		{
			//we haven't resize array to correct size
			tmp = new byte[totalBytes];
			System.arraycopy(data, 0, tmp, 0, totalBytes);
			data = tmp;
		}

		return data;
	}

	public URL getURL()
	{
		return m_address;
	}


//Main
	public static void main(String[] argv)
	{
		boolean			keepAlive = true;
		boolean			retry;
		String			address = "";
		HttpConnection	conn;
		BufferedReader	in;

		try
		{
			conn = new HttpConnection();
			in = new BufferedReader(new InputStreamReader(System.in));

			if (argv.length > 0)
			{
				address = argv[0];
			}

			retry = false;
			// Console loop. 'quit' ends it, 'keep' toggles keep-alive, and 'hold' opens a socket
			// to a prompted address and waits. Anything else is fetched.
			while ((address != null) && (! address.equalsIgnoreCase("quit")))
			{
				retry = false;
				while ((address != null) && (address.equals("")))
				{
					System.out.print("Address: ");
					System.out.flush();
					address = in.readLine();
				}

				// End of input ends the loop as quit does
				if ((address == null) || (address.equalsIgnoreCase("quit")))
				{
					break;
				}

				if (address.equalsIgnoreCase("keep"))
				{
					keepAlive = !keepAlive;
					System.out.println("Keep Alive Toggled to: " + keepAlive);
				}
				else if (address.equalsIgnoreCase("hold"))
				{
					System.out.print("Hold Address: ");
					System.out.flush();
					address = in.readLine();
					System.out.println("*** Connecting Socket");
					conn.disconnect();
					conn.setAddress(address);
					conn.connect();
					System.out.print("Press enter to continue:");
					in.readLine();
				}
				else
				{
					//ensure the address starts with a protocol
					if (address.indexOf("://") < 0)
					{
						address = "http://" + address;
					}

					//check to see if we are connected properly
					if (! conn.canReuse(address))
					{
						System.out.println("*** Connecting Socket");
						conn.disconnect();
						conn.setAddress(address);
						conn.connect();
					}
					else
					{
						// Same server, so the socket is kept and only the path in the request line
						// changes.
						conn.setAddress(address);
					}

					HashtableIgnoreCase vars = new HashtableIgnoreCase();
					try
					{
						conn.sendHttpGet10(keepAlive);
						conn.readHttpHeader(vars);


						// gobble up the server response
						String contentLength = (String)vars.get("Content-Length");
						int len = 0;
	
						if (contentLength != null)
						{
							// Reading the body keeps it from being taken as part of the next
							// response on a kept-alive socket.
							len = Integer.parseInt(contentLength);
						}
						//if we have a body
						if (len > 0)
						{
							byte[] data = conn.readHttpBody(len);

							//if the body is supposed to be text write it out
							String contentType = (String)vars.get("Content-Type");
							if ((contentType != null) &&
								(contentType.toLowerCase().startsWith("text")))
							{
								System.out.print(" <-- " + new String(data));
								System.out.flush();
							}
						}

						// Without Keep-Alive in the answer the server closes the socket, so the
						// next fetch has to connect anew.
						if (! "Keep-Alive".equalsIgnoreCase((String)vars.get("Connection")))
						{
							conn.disconnect();
						}
					}
					catch (SocketException e)
					{
						// retry keeps the address, and after disconnect canReuse is false. The
						// same request therefore goes out again on a new socket.
						System.out.println("Socket Error Occured retrying.");
						conn.disconnect();
						retry = true;
					}
				}
				if (! retry)
				{
					address = "";
				}
			}

			conn.disconnect();
		}
		catch (Exception e)
		{
			System.err.println("Error in main.");
			e.printStackTrace();
		}
	}


	public int getTimeout()
	{
		return m_timeout;
	}


	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}

}
