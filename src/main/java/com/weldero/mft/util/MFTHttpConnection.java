/*
 * Sends one HTTP/1.1 request at a time over a plain or TLS socket that stays open for later
 * requests, and reads the status line, headers and body of each reply. Headers set with
 * setRequestProperty wait in a table until the first write or flush, or, for a GET, until the
 * response call, sends them. After that the table is null, so any later headers are dropped. The
 * inner output stream sends a POST body either raw or as chunks of up to 1 MiB, and its close()
 * ends a chunked body. openInputStream parses the reply head once per request, and reuseConnection
 * clears this per-request state so the same socket serves the next URL.
 */
package com.weldero.mft.util;

import com.weldero.mft.sshclient.Trace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MFTHttpConnection {
	static public int POST = 0;
	static public int GET = 1;
	static public int HTTP_OK = 200;

	/**
	 * Holds the whole status line while headers are read, then only the reason text after the
	 * code; it is null after reuseConnection until a new status line arrives.
	 */
	private String m_message = "";
	private Socket m_socket = null;
	private int m_requestMethod = POST;
	/**
	 * Request headers still to be sent; writeHeaders sets this to null once they are sent, which
	 * marks the head of the current request as written.
	 */
	private Hashtable<String, String> m_outHeaders = new Hashtable<String, String>();
	private Hashtable<String, String> m_inHeaders = new Hashtable<String, String>();
	private int m_status = -1;
	/**
	 * Body size from the reply's Content-Length header, or -1 when the reply had none.
	 */
	private int m_inLength = -1;
	private String m_path = "/";
	/**
	 * True once the reply head of the current request is parsed, so later calls return the stream
	 * without reading.
	 */
	private boolean m_inputOpened = false;
	private InputStream m_input = null;
	private HttpOutputStream m_output = null;
	private URL m_url = null;
	/**
	 * Set when the request goes out chunked, either because of the caller's Transfer-Encoding
	 * header or because writeHeaders chose it.
	 */
	private boolean m_isChunked = false;
	private boolean m_connected = false;
	private SocketFactory m_factory = null;
	
	public MFTHttpConnection(String url, SocketFactory factory) throws IOException {
		m_url = new java.net.URL(url);
		m_factory = factory;
		// A URL without a port uses its protocol's default one (80, 443).
		final int port = m_url.getPort() == -1 ? m_url.getDefaultPort() : m_url.getPort();
		
		// The socket is opened inside a privileged block, which cannot throw a checked exception,
		// so any IOException is returned and then thrown after the block.
		IOException ex = AccessController.doPrivileged(new PrivilegedAction<IOException>() {
			@Override
			public IOException run() {
				try {
					if (m_url.getProtocol().equalsIgnoreCase("https")) {
						if (m_factory == null)
							m_factory = SSLSocketFactory.getDefault();
						m_socket = m_factory.createSocket(m_url.getHost(), port);
						if (m_socket instanceof SSLSocket) {
							SSLParameters params = ((SSLSocket) m_socket).getSSLParameters();
							// Makes the TLS handshake check the server certificate against the
							// host name, as HTTPS does; a custom factory that yields a non-SSL
							// socket skips this.
							params.setEndpointIdentificationAlgorithm("HTTPS");
							((SSLSocket) m_socket).setSSLParameters(params);
						}
					} else
						m_socket = new Socket(m_url.getHost(), port);
				} 
				catch (IOException ex) {
					return ex;
				}
				
				return null;
			}
		});
		
		if (ex != null)
			throw ex;
		
	    m_path = m_url.getFile().isEmpty() ? "/" : m_url.getFile();
		// Reads block for at most two minutes (120000 ms) before failing with a timeout.
		m_socket.setSoTimeout(120000);
		m_connected = true; 
	}

	public void reuseConnection(String url) throws IOException {
		// Keeps the socket and both streams and clears only per-request state; a null message lets
		// openInputStream tell when no status line came for this request.
		m_message = null;
		m_inHeaders = new Hashtable<String, String>();
		m_outHeaders = new Hashtable<String, String>();
		m_status = -1; 
		m_inLength = -1;
		m_inputOpened = false;
		m_isChunked = false;
		m_url = new java.net.URL(url);
		m_path = m_url.getFile().isEmpty() ? "/" : m_url.getFile();
		// Resets the chunk buffer and the closed flag so the stream can carry the next body.
		if (m_output != null)
			m_output.reset();
	}

	public boolean isConnected(){
		return m_connected;
	}
	
	/**
	 * A GET has no body, so its headers are only sent here by flushing the output stream. For a
	 * POST the caller must already have written or flushed the body, and closed it when it is
	 * chunked.
	 */
	private void getResponse() throws java.io.IOException {
		if (m_output == null || m_outHeaders != null) {
			if (m_outHeaders != null) {
				if (m_requestMethod == GET) {
					openOutputStream();
					m_output.flush();
				}
			}
		}
		
		openInputStream();
	}
	
	public int getResponseCode() throws java.io.IOException {
		getResponse();
		return m_status;
	}
	
	public String getResponseMessage() throws java.io.IOException {
		getResponse();
		String message = m_message;
		if (message == null)
			message = "";
		return message;
	}
	
	public void setRequestProperty(String header, String value) {
		if (header == null || value == null)
			return;
		
		// After the headers are sent the table is null, so values set now are dropped silently
		// until reuseConnection.
		if (m_outHeaders == null)
			return;
		
		m_outHeaders.put(header, value);
	}
	
	public void setRequestMethod(int method) {
		m_requestMethod = method;
	}
	
	
	public synchronized InputStream openInputStream() throws IOException {
	
		// openOutputStream may already have fetched this stream.
		if (m_input == null)
			m_input = m_socket.getInputStream();

		// The reply head is parsed once per request; later calls return the stream positioned at
		// the body.
		if (m_inputOpened)
			return m_input;
		
		int c = 0;
		int nCount = 0;
		StringBuffer sb = new StringBuffer(30);
		boolean reply = true;
		String lastHeader = null;
		// read status line and headers until an empty line (four consecutive CR/LF characters)
		while (nCount < 4) {
			// End of stream ends the loop early, leaving the head as far as it was read.
			if (c == -1)
				break;
			c = m_input.read();
			// CR and LF each add to the count and any other byte resets it, so only a run of four,
			// as in CRLF CRLF, ends the head. Each terminator also ends the current line, and an
			// empty buffer is skipped, so the LF after a CR adds nothing.
			if (c == '\n' || c == '\r') {
				nCount++;
				// The first line is the status line.
				if (reply) {
					reply = false;
					m_message = sb.toString();
					sb = new StringBuffer(30);
				}
				else if (sb.length() > 0) {
					String tok = sb.toString();
					sb = new StringBuffer(30);
					// A line starting with a space continues the previous header, whose value gets
					// the line appended as it is.
					if (tok.charAt(0) == ' ') {
						if (lastHeader != null) {
							m_inHeaders.put(lastHeader, m_inHeaders.get(lastHeader)+tok);
						}
					}
					else {
						int ndx = tok.indexOf(':');
						if (ndx > 0) {
							String key = tok.substring(0, ndx);
							String value = "";
							if (ndx < tok.length())
								value = tok.substring(ndx+1);
							String traimmedKey = key.trim();
							String traimmedValue = value.trim();
							
							m_inHeaders.put(traimmedKey, traimmedValue);
							lastHeader = traimmedKey;
							// A non-numeric Content-Length throws NumberFormatException from here.
							if (traimmedKey.equalsIgnoreCase("Content-Length"))
								m_inLength = Integer.parseInt(traimmedValue);
						}
					}
				}
			}
			else {
				nCount = 0;
				sb.append((char)c);
			}
		}


		// m_message is null only when reuseConnection cleared it and the stream ended before any
		// line terminator; on a new connection the field starts as an empty string and this check
		// does not fire.
		if (m_message == null)
			throw new IOException("Connection closed from timeout");
		
		// For "HTTP/1.1 200 OK" the space is at 8 and tmp is "200 OK", so the status becomes 200
		// and the message " OK", keeping its leading space. A line without a space leaves the
		// status at -1.
		int ndx = m_message.indexOf(' ');
		if (ndx > 0) {
			String tmp = m_message.substring(ndx+1).trim();
			if (tmp.length() >= 3) {
				m_message = tmp.substring(3);
				m_status = Integer.parseInt(tmp.substring(0, 3));
			}
		}
		
		m_inputOpened = true;

		return m_input;
	}
	
	public int getLength() {
		return m_inLength;
	}

	public String getHeaderField(String header) {
		return m_inHeaders.get(header);
	}
	
	/**
	 * Reads Content-Length bytes when the server sent one, else to end of stream, and joins lines
	 * without their terminators, using the platform charset.
	 */
	public String getResponseData() throws IOException {
		InputStream is = openInputStream();
		
		BufferedReader reader = null; 
		StringBuilder builder = new StringBuilder();
		String line;
		// With a known length exactly that many bytes are read, so the call does not wait for the
		// server to close a kept-open connection; a short read keeps only the bytes received.
		if (m_inLength > -1) {
			byte[] body = new byte[m_inLength];
			int off = 0;
			while (off < m_inLength) {
				int n = is.read(body, off, m_inLength - off);
				if (n == -1)
					break;
				off += n;
			}
			is = new ByteArrayInputStream(body, 0, off);
		}
		// The platform default charset decodes the body, and readLine drops every line terminator.
		reader = new BufferedReader(new InputStreamReader(is));
	        
		while((line = reader.readLine()) != null) {
			builder.append(line);
	    }
		
	    return builder.toString();
	}
	
	
	public OutputStream openOutputStream() throws IOException {
		if (m_output != null)
			return m_output;
		
		// Also takes the socket's input stream so the reply can be read later.
		m_input = m_socket.getInputStream();
		
		m_output = new HttpOutputStream(m_socket.getOutputStream());
		
		return m_output;

	}
	
	/**
	 * Closes the input, then the socket's output stream without sending a chunk terminator, then
	 * the socket; each step's error is ignored so the later steps still run.
	 */
	public void close() {
		m_connected = false;
		if (m_input != null) {
			try { m_input.close(); } catch (Throwable e) {}
		}
		
		if (m_output != null) {
			try { m_output.closeUnderlyingStream(); } catch (Throwable e) {}
		}
		
		if (m_socket != null) {
			try { m_socket.close(); } catch (Throwable e) {}
			m_socket = null; 
		}
	}
	
	/**
	 * Runs once per request. Nulling the table at the end makes every later call a no-op, which is
	 * why each write and flush can call it. clength is the size of a bulk write that starts the
	 * body, -1 for a single byte or a flush; it is not taken as the body's length.
	 */
	private void writeHeaders(OutputStream out, int clength) throws IOException {
		if (m_outHeaders == null)
			return;
		
		StringBuffer request = new StringBuffer(25);
		
		if (m_requestMethod == GET)
			request.append("GET ");
		else 
			request.append("POST ");
		
		request.append(m_path);
		request.append(" HTTP/1.1\r\n");
		// The Host header always carries a port, the default one when the URL has none, e.g.
		// "Host: host:443".
		request.append("Host: " + m_url.getHost() + ":" + (m_url.getPort() == -1 ? m_url.getDefaultPort() : m_url.getPort()) + "\r\n");
		
		boolean setUserAgent = false;
		boolean setLength = false;

		// Hashtable order decides the order of the caller's headers on the wire.
		Enumeration<String> en = m_outHeaders.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = m_outHeaders.get(key);
			
			request.append(key);
			request.append(": ");
			request.append(value);
			request.append("\r\n");
			
			if (key.equalsIgnoreCase("user-agent")) {
				setUserAgent = true;
			}
			else if (key.equalsIgnoreCase("Content-Length")) {
				setLength = true;
			}
			else if (key.equalsIgnoreCase("Transfer-Encoding")) {
				if ("chunked".equalsIgnoreCase(value.trim()))
					m_isChunked = true;
			}
		}
		
		// A POST body written with no length or encoding set by the caller is sent chunked, since
		// the first write is not known to be the whole body; the caller ends it with close().
		if (!setLength && !m_isChunked && clength > -1 && m_requestMethod == POST) {
			request.append("Transfer-Encoding: chunked\r\n");
			m_isChunked = true;
		}
		
		// A default User-Agent is added unless the caller set one, matched in any letter case.
		if  (!setUserAgent) {
			request.append("User-Agent: MFT");
			request.append("\r\n");		
		}
		
		request.append("\r\n");
		
		// Clearing and nulling the table marks the head as sent; setRequestProperty and
		// getResponse rely on this.
		m_outHeaders.clear();
		m_outHeaders = null;
		
		Trace.printf(1, "MFTHttpConnection: request headers\n" + request.toString());
		// The head is encoded as UTF-8 and written directly to the socket stream, bypassing the
		// chunk buffer.
		out.write(request.toString().getBytes("UTF-8"));
	}

	

	/**
	 * Wraps the socket's output stream. In chunked mode bytes collect in buf between OFFSET and
	 * OFFSET+CHUNK_SIZE, leaving room before them for the hex size line and after them for the
	 * closing CRLF.
	 */
	class HttpOutputStream extends FilterOutputStream {
		
		private static final int CHUNK_SIZE = 1024 * 1024;
		/**
		 * Twenty bytes hold up to eight hex digits plus CRLF, enough for any int count.
		 */
		private static final int OFFSET = 20;
		private int pos;
		private int count;
		private byte buf[];
		/**
		 * Set by close() in either mode; write and flush then throw until reset().
		 */
		private boolean m_closedChunkedStream = false;
		
		HttpOutputStream(OutputStream out) {
			super(out);
			pos = OFFSET;
			count = 0;
			buf = new byte[CHUNK_SIZE+2+OFFSET];
		}
		
		public void reset() {
			pos = OFFSET;
			count = 0;
			m_closedChunkedStream = false;
		}
		
		public void write(int b) throws IOException {
			if (m_closedChunkedStream)
				throw new java.io.IOException("chunked stream was already closed");
			
			writeHeaders(out, -1);
			
			if (!m_isChunked) {
				// Without chunking each byte goes straight to the socket stream.
				super.write(b);
				return;
			}
			
			buf[pos++] = (byte)b;
			count ++;
			if (count == CHUNK_SIZE) {
				writeChunk();
			}
		}
		
		public void closeUnderlyingStream() throws IOException {
			super.close();
		}
		
		public void write(byte b[], int off, int len) throws IOException {
			if (m_closedChunkedStream)
				throw new java.io.IOException("chunked stream was already closed");
			
			writeHeaders(out, len);
			
			if (!m_isChunked) {
				// FilterOutputStream writes this array one byte at a time through write(int),
				// which passes each byte on unchunked.
				super.write(b, off, len);
				return;
			}
			
			// Example: with count 1000 and len CHUNK_SIZE+500, the first CHUNK_SIZE-1000 bytes
			// fill and send the buffer, no full chunk remains, and the last 1500 bytes stay
			// buffered.
			int available = CHUNK_SIZE-count;
			if (len > available) {
				System.arraycopy(b, off, buf, pos, available);
				count = CHUNK_SIZE;
				writeChunk();
				len -= available;
				off += available;
				
				// Full chunks are copied to OFFSET, since the buffer is empty after each send.
				while (len >= CHUNK_SIZE) {
					System.arraycopy(b, off, buf, OFFSET, CHUNK_SIZE);
					len -= CHUNK_SIZE;
					off += CHUNK_SIZE;
					count = CHUNK_SIZE;
					writeChunk();
				}
			}
		
			if (len > 0) {
				System.arraycopy(b, off, buf, pos, len);
				count += len;
				pos += len;
			}
			
			if (count == CHUNK_SIZE) {
				writeChunk();
			}
		}
			
		// writes the buffered data as one chunk, with the hex size line placed right before the data
		private void writeChunk() throws IOException {
			// For a full buffer of 1048576 bytes the size is "100000" and ndx is 20-6-2=12. Bytes
			// 12..17 take the digits and 18..19 the CRLF, the data already starts at 20, and
			// 6+2+count+2 bytes are written from 12. With count 0 this writes "0\r\n\r\n", the
			// last chunk.
			char[] hl = Integer.toHexString(count).toCharArray();
			int pos = 0;
			int ndx = OFFSET-hl.length-2;
			for (pos = 0; pos < hl.length; pos++) {
				buf[ndx+pos] = (byte)hl[pos] ;
			}
			
			buf[ndx+pos++] = '\r';
			buf[ndx+pos++] = '\n';
			buf[ndx+pos+count] = '\r';
			buf[ndx+pos+count+1] = '\n';
			out.write(buf, ndx, pos+count+2);
			count = 0;
			this.pos = OFFSET;
		}
		
		/**
		 * Sends any buffered data as a chunk through flush(), then an empty chunk that ends the
		 * body; the socket stays open for the reply.
		 */
		public void close() throws IOException {
			if (m_closedChunkedStream)
				throw new java.io.IOException("chunked stream was already closed");
			
			flush();
			
			try {
				if (m_isChunked)
					writeChunk();
				out.flush();
			}
			catch (IOException ex) {
				// errors while writing the terminating chunk are not reported
			}
			finally {
				m_closedChunkedStream = true;
			}
		}
		
		public void flush() throws IOException {
			if (m_closedChunkedStream)
				throw new java.io.IOException("chunked stream was already closed");
			
			// A flush with no body sends the headers, which is how a GET request goes out.
			writeHeaders(out, -1);
			
			if (m_isChunked) {
				if (count > 0)
					writeChunk();
			}
			
			out.flush();
		}
	}
	
}
