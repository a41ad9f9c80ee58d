package HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Returns the contents of files from the local storage.
 */

public class HttpFileResponse extends HttpResponse
{
	protected boolean			m_isGZable = false;
	protected File				m_rootFile = null;
	protected File				m_respFile = null;
	protected String				m_reqPath = null;
	protected NotFoundResponse	m_notFound = null;
	/**
	 * Shared by all responses and filled once by loadMime.
	 */
	protected static Properties	m_mimeTable = null;
	/**
	 * Characters allowed in a request besides identifier parts and whitespace.
	 */
	protected  String			m_validReqChars = "./~#$%^-'\"";
	public static String		s_mimeFile = "mime.txt";

/**
 * HttpFileResponse default constructor
 */

	public HttpFileResponse()
	{
	}

/**
 * HttpFileResponse constructor
 *
 * @param respFile  Specifies the file to be returned to the client.
 */

	public HttpFileResponse(File respFile)
	{
		setFile(null, respFile);
	}

/**
 * Whether the response can be compressed using the GZip algorithm.
 * @return boolean
 */
	protected boolean isGZable()
	{
		return m_isGZable;
	}


	/**
	 * HttpFileResponse constructor
	 */

	public HttpFileResponse(File respFile, String contentType)
	{
		super(contentType);
		setFile(null, respFile);
	}


	/**
	 *  Sets the requested file relative to the given root directory.
	 */

	public void setFile(File root, String virtURL, String filename)
	{
		// m_reqPath keeps the request as received, for error reports. If URL decoding fails, the
		// raw name is used. The virtual prefix and one leading separator are removed so new
		// File(root, relFile) resolves under root: virtURL '/docs' and '/docs/a%20b.txt' give 'a
		// b.txt' where the separator is '/'. The canonical root is passed so setFile can compare
		// it with the file's canonical path.
		String relFile;
		String rootPath;
		try
		{
			String saveFile = filename;
			m_reqPath = filename;
			try
			{
				filename = URLDecoder.decode(filename);
			}
			catch (Exception e)
			{
				filename = saveFile;
			}
			rootPath = root.getCanonicalPath();
			relFile = filename;

			//Throw out virtual context name
			if (filename.startsWith(virtURL))
			{
				relFile = filename.substring(virtURL.length());
			}

			/*Filter out leading slashes */
			if (relFile.startsWith(File.separator))
			{
				relFile = relFile.substring(1);
			}
			setFile(rootPath,new File(root,relFile));

		}
		catch (IOException e)
		{
			// Only IOException is caught, and the response file then stays unset.
			e.printStackTrace();
		}

	}


	/**
	 * Each character must be an identifier part, whitespace, or one of m_validReqChars. A null
	 * name passes.
	 */
	protected boolean checkRequestValid(String filename)
	{
		boolean ret = true;


		//Check to see if the request is valid
		if (filename != null)
		{
			int len = filename.length();
			for (int i=0; ((ret) && (i < len)); i++)
			{
				char thisChar = filename.charAt(i);

				//Check to see if it is a valid character
				if ((! Character.isUnicodeIdentifierPart(thisChar)) &&
				     (! Character.isWhitespace(thisChar)) &&
					 (m_validReqChars.indexOf(thisChar) < 0))
				{
					ret = false;
				}
			}
		}

		if (! ret)
		{
			System.err.println("Request '" + filename + "' failed FileResponse validation");
		}

		return ret;
	}



	/**
	 * Marks the response as not found when the file is missing, is a directory, is unreadable or
	 * fails the VMS check. With a root given, it is also not found when its canonical path lies
	 * outside the root, compared by path elements so that a sibling such as '/srv/www2' is outside
	 * '/srv/www'. If canonicalization fails the path is empty, which fails the root test.
	 */
	protected void setFile(String rootPath, File respFile)
	{
		String reqPath = null;
		boolean osCheck = true;

		m_respFile = respFile;
		if (rootPath != null)
		{
			m_rootFile = new File(rootPath);
		}

		//Set up not found error if file is not normal file
		try
		{
			reqPath = m_respFile.getCanonicalPath();
		}
		catch (Exception e)
		{
			reqPath = "";
		}

		//extra checks needed for VMS
		if (CheckJVM.isOSvms())
		{
			osCheck = checkVMSPath(respFile);
		}

		if ((! m_respFile.exists()) || (m_respFile.isDirectory()) ||
			((rootPath != null) && (! new File(reqPath).toPath().startsWith(rootPath))) ||
		    (! m_respFile.canRead()) || (osCheck == false))
		{
			System.err.println("Could not find file: " + getReportPath());
			m_notFound = new NotFoundResponse(getReportPath());
		}
	}

	/**
	 * True only when the absolute path contains none of '[', ']', '/-', '-/', '.-' and '-.'.
	 */
	private boolean checkVMSPath(File respFile)
	{
		boolean		ret = false;
		int			pos = 0;
		String		path = respFile.getAbsolutePath();

		//Go through and check to make all symbols are in a valid locations
		pos = path.indexOf("[");
		if (pos == -1)
		{
			pos = path.indexOf("]");
			if (pos == -1)
			{
				pos = path.indexOf("/-");
				if (pos == -1)
				{
					pos = path.indexOf("-/");
					if (pos == -1)
					{
						pos = path.indexOf(".-");
						if (pos == -1)
						{
							pos = path.indexOf("-.");
							if (pos == -1)
							{
								ret = true;
							}
						}
					}
				}
			}
		}
		return ret;
	}



	/**
	 * Prefers the request as received. Otherwise the root directory is cut from the path so
	 * reports do not show it: root '/srv/www' and file '/srv/www/a/b.html' give 'a/b.html', and
	 * the root itself gives '/'.
	 */
	protected String getReportPath()
	{
		String path = null;
		String rootPath = null;


		if (m_reqPath != null)
		{
			path = m_reqPath;
		}
		else
		{
			path = m_respFile.getAbsolutePath();
			if (m_rootFile != null)
			{
				rootPath = m_rootFile.getAbsolutePath();
			}

			//If the path failed because it was prohibited
			//remove the system dir from the reported path
			if ((rootPath != null) && (path.startsWith(rootPath)))
			{
				if (rootPath.length() < path.length())
				{
					path = path.substring(rootPath.length() + 1);
				}
				else
				{
					path = "/";
				}
			}
		}
		return path;
	}



	/**
	 *  Gets the status attribute of the HttpFileResponse object
	 *
	 * @return   The status value
	 */

	public String getStatus()
	{
		if (m_notFound != null)
		{
			return m_notFound.getStatus();
		}
		else
		{
			return super.getStatus();
		}
	}


	/**
	 *  Gets the contentType attribute of the HttpFileResponse object
	 *
	 * @return   The contentType value
	 */

	public String getContentType()
	{
		String ret;


		if (m_notFound != null)
		{
			ret = m_notFound.getContentType();
		}
		else
		{
			ret = getContentType(m_respFile);
		}
		return ret;
	}


	/**
	 * Loads the MIME type information.
	 */
	public static void loadMime(File rootDir)
	{
		// Loaded only once. On failure the table goes back to null, so a later call tries again
		// and lookups meanwhile return application/octet-stream.
		try
		{
			//Read in mime properties file
			if (m_mimeTable == null)
			{
				m_mimeTable = new Properties();
				try (FileInputStream in = new FileInputStream(new File(rootDir, s_mimeFile)))
				{
					m_mimeTable.load(in);
				}
			}
		}
		catch (Exception e)
		{
			m_mimeTable = null;
			e.printStackTrace();
		}
	}

	/**
	 *  Gets the contentType attribute of the File references by the HttpFileResponse object
	 *
	 * @return   The contentType value
	 */

	public static synchronized String getContentType(File inFile)
	{
		String ret = null;


		//Get the mime type by the extension of the file
		try
		{
			if (m_mimeTable != null)
			{
				String ext = inFile.getName();
				// The key is the text after the last dot, so 'index.html' gives 'html'. A name
				// without a dot is used whole.
				ext = ext.substring(ext.lastIndexOf(".") + 1);
				ret = (String)m_mimeTable.get(ext);
			}
		}
		catch (Exception e)
		{
			ret = "application/octet-stream";
		}

		//if the table was empty default to data type
		if (ret == null)
		{
			ret = "application/octet-stream";
		}
		return ret;
	}

	public static String getContentType(String filename)
	{
		return getContentType(new File(filename));
	}


	/**
	 * Returns the size of entire response body in bytes.
	 */

	public int getContentSize()
	{
		int ret = 0;

		if (m_notFound != null)
		{
			ret = m_notFound.getContentSize();
		}
		else if (m_respFile != null)
		{
			int length = (int)m_respFile.length();
			try
			{
				length = (int) m_respFile.length();
			}
			catch (Exception e)
			{
				m_procThread.logOut("Error in calculating " + m_respFile +
								    "'s size: " + length +
								    System.getProperty("line.separator") + e);
			}
			ret = length;
		}

		return ret;
	}

	/**
	 * Writes the header to the socket.
	 */
	public void writeHeader(PrintWriter out, String version)
	{
		if (m_notFound == null)
		{
		super.writeHeader(out, version);
		}
		else
		{
			m_notFound.writeHeader(out, version);
		}
	}

	/**
	 * Write the 'normal' multi-platform method to write to the socket.
	 */
	public int writeNormalContent(OutputStream out) throws Exception
	{
		// Sends getContentSize() bytes in blocks of 1536, with full blocks going out while that
		// much is available. When the file runs out before that size, zero bytes fill the rest so
		// the body still matches the size given.
		int				ret = 0;
		int				buffSize = 1536;
		FileInputStream in = new FileInputStream(m_respFile);
		int				size = getContentSize();
		byte[]			buff = new byte[buffSize];


		try
		{
			//Now send the data
			while (((size - ret) > 0))
			{
				int sendSize = 0;

				if (in.available() >= buffSize)
				{
				//send all the data by writing it out to the stream
				//keep going until all the data is read
					int read = 0;

					// read may return less than asked, so this keeps reading until the block is full.
					while ((read += in.read(buff, read, buffSize - read)) < buffSize)
					{
					}
					out.write(buff);
					ret += buff.length;
				}
				else if ((sendSize = in.available()) > 0)
				{
					//if bytes are still available send them on
					int read = 0;

					while ((read += in.read(buff, read, sendSize - read)) < sendSize)
					{
					}
					out.write(buff, 0, sendSize);
					ret += sendSize;
				}
				else
				{
					//send empty bytes to account for missing bytes
					sendSize = Math.min(size - ret, buffSize);

					for (int i=0; i < sendSize; i++)
					{
						buff[i] = 0;
					}

					out.write(buff, 0, sendSize);
					ret += sendSize;
				}
			}
		}
		finally
		{
			in.close();
		}

		return ret;
	}




	/**
	 * Writes an HTTP file located on a VMS server. This method
	 * is separate as the method to write text is different for this type of server.
	 *
	 * @param out The output stream to be used.
	 */



	public int writeVMSContent(OutputStream out) throws Exception
	{
		// len comes from available(), not from the file length. Text files go out line by line
		// through the process thread. Once the file runs out, line separators are sent until the
		// count reaches len.
		int				ret = 0;
		FileInputStream in = new FileInputStream(m_respFile);
		long			len = in.available();
		long			bytesRead = 0;
		HttpProcessThread procThd = getProcThread();


		try
		{
			//If this is a text type write it line by line
			if ((getContentType().startsWith("text")))
			{
				String	endl =  System.getProperty("line.separator");
				BufferedReader inText = new BufferedReader(new InputStreamReader(in));
				String thisLine;

				//write line out
				procThd.logOut("Sending Text File: " + m_respFile.getPath() +
							   ", " + len + " bytes available");
				while (bytesRead < len)
				{
					thisLine = inText.readLine();
					if (thisLine == null)
					{
						//if no line was read send a blank line
						thisLine = endl;
					}
					bytesRead += procThd.send(out, thisLine);
				}
				inText.close();
			}
			else
			{
				//write out as binary file
				int	xferSize = 256;
				// Binary data rotates through four 256-byte buffers.
				int buffers = 4;
				byte[][] buff = new byte[buffers][];
				int	read = 0, currBuff = 0, reads = 0;
				BufferedInputStream inBin = new BufferedInputStream(in);

				//write binary file out on VMS
				procThd.logOut("Sending Bin File: " + m_respFile.getPath() +
				", " + len + " bytes available");
				for (int i=0; i < buff.length; i++)
				{
					buff[i] = new byte[xferSize];
				}
				while (bytesRead < len)
				{
					//resize buffer if this will be short send
					if ((len - bytesRead) < buff.length)
					{
						buff[currBuff] = new byte[(int)(len - bytesRead)];
					}
					read = inBin.read(buff[currBuff]);
					bytesRead += read;

					if (read > -1)
					{
						out.write(buff[currBuff], 0, read);
					}

					//keep reading until we get all the data,
					//rotating through the buffers
					reads++;
					currBuff = reads % buffers;
				}
				inBin.close();
			}
		}
		finally
		{
			in.close();
		}
		out.flush();


		ret = (int)bytesRead;
		procThd.logOut("Finished Sending File: " + m_respFile.getPath() +
		" sent " + bytesRead + " bytes");
		return ret;
	}


	/**
	 * Writes a text file to the stream.
	 *
	 * @param out The output stream to be used.
	 */
	public void writeTextContent(OutputStream out) throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader(m_respFile));
		HttpProcessThread procThd = getProcThread();


		try
		{
			// Lines are sent only while the reader reports ready.
			while (in.ready())
			{
				String thisLine = in.readLine();

				procThd.send(out, thisLine);
			}
		}
		finally
		{
			in.close();
		}
		out.flush();
	}

	public int writeContent(OutputStream out)
	{
		int ret = 0;


		// send the not found response or the file contents
		if (m_notFound != null)
		{
			ret = m_notFound.writeContent(out);
		}
		else
		{
			// If the socket fails, no error page is written and 0 is returned, because ret is only
			// set when a write method returns.
			try
			{

				if (CheckJVM.isOSvms())
				{
					ret = writeVMSContent(out);
				}
				else
				{
					ret = writeNormalContent(out);
				}
			}
			catch (SocketException e)
			{
				//Socket was probably closed, nothing more to send
				return ret;
			}
			catch (Exception e)
			{
				//Unrecoverable error during send, write out an error response
				HttpExceptionResponse hr = new HttpExceptionResponse("Error Occurred during send of " +
																	 getReportPath(),
																	 e);
				// Other failures append an error page to the stream after any file bytes already
				// sent, and return the page's size.
				System.err.println("Error Occurred during send of " + m_respFile.getAbsolutePath());
				System.err.println("  " + e);
				System.err.flush();
				ret = hr.writeContent(out);
			}
		}
		return ret;
	}
}
