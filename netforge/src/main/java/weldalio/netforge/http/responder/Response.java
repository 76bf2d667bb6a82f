package weldalio.netforge.http.responder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import weldalio.netforge.NetForge;
import weldalio.netforge.http.Connection;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.HeadException;
import weldalio.netforge.http.exception.RedirectionException;
import weldalio.netforge.http.exception.ResponseException;

/**
   Abstract Response class that needs to be subclassed by all
   templates.

   @see weldalio.netforge.http.responder.Responder
 */

public abstract class Response {
    /**
       The <code>Connection</code> associated with this
	   <code>Response</code>.
     */
	public Connection cx;

    /**
       The <code>Request</code> associated with this
	   <code>Response</code>.
     */
	public Request req;
	
	/**
	   Creates a new <code>Response</code>.
	 */
	public Response(Responder responder, Request req) {
		// The connection is taken before the streams so that redirect() can build URLs from the
		// local host and port.
		cx = req.getConnection();
		this.responder = responder;
		in = req.in; out = req.out;
		this.req = req;
		// prOut and out share one stream, so text printed through prOut and raw bytes written to
		// out can be interleaved in the same response.
		prOut = new PrintStream(out);
	}
	
    /**
       Adds content to a response depending on the URI and the method
       used in the <code>Request</code> and using the information
       stored in the <code>Responder</code> and <code>Request</code>
       objects.  This method is invoked by the server for all requests
       processed by the corresponding <code>Responder</code>.
       
       @exception ResponseException if the request can't be processed
       for some reason and the program wants the server to send an
       error response to the client.
     */
	public abstract
		void performHttpMethod(String method)
		  throws ResponseException;

    /**
	   The <code>Responder</code> associated with this
	   <code>Response</code>.
     */
	public Responder responder;
	
	/**
	   The <code>InputStream</code> from which the data of the POST
	   request can be read
     */
	public InputStream in;

    /**
	   The data to be sent should be written to this
	   <code>OutputStream</code>.
     */
	public OutputStream out;
	
    /**
       A <code>PrintStream</code> that wraps <code>out</code>.
     */
	public PrintStream prOut;
	
    /*
      HTTP Responder API
    */

	/**
	   The HTTP status code that has been sent with the response.  A
	   code of <code>0</code> means that no status has been sent yet.
	 */
	public int code;

	/**
	   Sets the value that will be sent with the <code>HD_CLEN</code>
	   HTTP header or <code>-1</code> to omit the <code>HD_CLEN</code>
	   header.
	   <p>
	   When using <code>PrintStream</code> to output data and you
	   know in advance the length of the output data, it is faster to
	   set this value to the correct size.
	 */
	public long contentLength = -1;

	/**
	   Can be set to <code>true</code> to indicate to the response
	   object that the dynamic creation of the response content can
	   be stopped after all HTTP header fields have been sent in
	   response to an HTTP HEAD retrieval.
	 */
	public boolean easyHead = false;

	/**
	   The current sending state (one of the <code>ST_</code>
	   constants).
	 */
	public int state = ST_BEGINNING;

	/**
	   The status line is not yet sent.
	 */
	public static final int ST_BEGINNING = 0;

	/**
	   Status line has been sent (HTTP version > 0.9), header fields
	   can be sent.
	 */
	public static final int ST_SENTSTLINE = 1;

	/**
	   Header has already been sent, data can be sent.
	 */
	public static final int ST_SENTHEADER = 2;

	// "HTTP/1.0 "
	private static final byte[] bytes_http10 = {72,84,84,80,47,49,46,48,32};

	// CR LF
	private static final byte[] bytes_crlf = {13,10};


	//
	// Request methods
	//
	
	/**
	   Sends the status line with a status code of 200 (OK) and a
	   <code>null</code> reason.
	 */
	public final void sendStatus() throws ResponseException, IOException {
		sendStatus(SUX_OK, null);
	}

	/**
	   Sends the status line with a specific status code and a
	   <code>null</code> reason.
	 */
	public final void sendStatus(int code)
		throws ResponseException, IOException
	{
		sendStatus(code, null);
	}

	/**
	   Sends the status line with a specific status code and reason.
	   If a <code>null</code> reason is given, the standard reason for
	   the given code is used.
	   <p>
	   If the HTTP version of the request was 0, all subsequently
	   added header fields are silently ignored.
	 */
	public final void sendStatus(int code, String reason)
		throws ResponseException, IOException
	{
		this.code = code;
		// HTTP/0.9 requests get no status line or headers; jumping straight to ST_SENTHEADER lets
		// the body be written at once.
		if(req.httpVersionMajor == 0) {
			state = ST_SENTHEADER; return;
		}

		try {
			// "HTTP/1.0"
			out.write(bytes_http10);
			prOut.print(code); out.write(' ');
			// Codes without their own reason text fall back to the "Internal Server Error" text
			// from getReason(), so pass a reason for any code that has no entry there.
			if(reason == null) out.write(getReason(code));
			else prOut.print(reason);
			out.write(bytes_crlf);

			// The "Server" field
			if(responder.server.identify()) {
				// NETFORGE.SERVERNAME holds the header name and the fixed product prefix; the
				// responder's name is appended to it on the same line.
				out.write(NetForge.SERVERNAME);
				prOut.print(responder.getServerName());
				out.write(bytes_crlf);
			}

			// The "Date" field
			sendHeader(HD_DATE, formatDate(new Date()));
			
			// The state only moves forward once the status line, Server and Date fields are all
			// written.
			state = ST_SENTSTLINE;

		}catch(NumberFormatException e) {}
	}

	/**
	   Sends a single header field.  Ignored for HTTP/0.9 requests.
	 */
	public final void sendHeader(byte[] name, String value)
		throws ResponseException, IOException
	{
		// The same version check as sendStatus keeps headers out of HTTP/0.9 responses, which have
		// no header block.
		if(req.httpVersionMajor == 0) return;
		if(name == HD_CLEN) contentLength = Long.parseLong(value); // for the access log
		out.write(name);
		prOut.print(value);
		out.write(bytes_crlf);
	}

	/**
	   Terminates the header.  If <code>easyHead</code> is set, a
	   <code>HeadException</code> is thrown afterwards.
	 */
	public final void endHeader()
		throws ResponseException, IOException
	{
		if(req.httpVersionMajor == 0) return;
		// The blank line ends the header block; anything written after it is body.
		out.write(bytes_crlf);
		state = ST_SENTHEADER;
		// Thrown after the header is finished, so a HEAD response is complete before the content
		// generation is cut short.
		if(easyHead) throw new HeadException();
	}
		
	//
	// Table of reasons
	// (QUESTION: Do we really need them?)
	//

	/*
	  HTTP header names.
	*/
	public static final byte[] HD_DATE      = {68, 97,116,101,58,32};
	public static final byte[] HD_PRAGMA    = {80,114,97,103,109,97,58,32};
	public static final byte[] HD_AUTH      = {87,87,87,45,65,117,116,104,101,110,116,105,99,97,116,101,58,32};
    public static final byte[] HD_LOC       = {76,111,99,97,116,105,111,110,58,32};
    public static final byte[] HD_ALLOW     = {65,108,108,111,119,58,32};
    public static final byte[] HD_CENC      = {67,111,110,116,101,110,116,45,69,110,99,111,100,105,110,103,58,32};
    public static final byte[] HD_CLEN      = {67,111,110,116,101,110,116,45,76,101,110,103,116,104,58,32};
    public static final byte[] HD_CTYPE     = {67,111,110,116,101,110,116,45,84,121,112,101,58,32};
    public static final byte[] HD_EXP       = {69,120,112,105,114,101,115,58,32};
	public static final byte[] HD_LMOD      = {76,97,115,116,45,77,111,100,105,102,105,101,100,58,32};
	
	/**
	   HTTP Status code constants
	*/
	
	public static final int SUX_OK        = 200;
	public static final int SUX_CREATED   = 201;
	public static final int SUX_ACCEPTED  = 202;
	public static final int SUX_NOCONTENT = 204;

	/**
	   Redirection
	*/
	
	public static final int RED_MULTIPLE  = 300;
	public static final int RED_PERMMOVED = 301; // (forever)
	public static final int RED_TEMPMOVED = 302; // (for now)
	public static final int RED_NOTMOD    = 304; // Not Modified


	/**
	   Client errors
	*/
	
	public static final int CLE_BADREQ    = 400;
	public static final int CLE_UNAUTH    = 401;
	public static final int CLE_FORBIDDEN = 403;
	public static final int CLE_NOTFOUND  = 404;
	
	/**
	   Server errors
	*/
	
	public static final int SRV_INTERNAL = 500;
	public static final int SRV_NOTIMPL  = 501;
	public static final int SRV_BADGATE  = 502;
	public static final int SRV_UNAVAIL  = 503;
	
	/*
	  HTTP Status code texts.
	*/
	
    private static final byte[]
		NAME_SUX_OK        = {79,75},
		NAME_SUX_CREATED   = {67,114,101,97,116,101,100},
		NAME_SUX_ACCEPTED  = {65,99,99,101,112,116,101,100},
		NAME_SUX_NOCONTENT = {78,111,32,67,111,110,116,101,110,116},
		
		NAME_RED_MULTIPLE  = {77,117,108,116,105,112,108,101,32,67,104,111,105,99,101,115},
		NAME_RED_PERMMOVED = {77,111,118,101,100,32,80,101,114,109,97,110,101,110,116,108,121},
		NAME_RED_TEMPMOVED = {77,111,118,101,100,32,84,101,109,112,111,114,97,114,105,108,121},
		NAME_RED_NOTMOD    = {78,111,116,32,77,111,100,105,102,105,101,100},
		
		NAME_CLE_BADREQ    = {66,97,100,32,82,101,113,117,101,115,116},
		NAME_CLE_UNAUTH    = {85,110,97,117,116,104,111,114,105,122,101,100},
		NAME_CLE_FORBIDDEN = {70,111,114,98,105,100,100,101,110},
		NAME_CLE_NOTFOUND  = {78,111,116,32,70,111,117,110,100},
		
		NAME_SRV_INTERNAL  = {73,110,116,101,114,110,97,108,32,83,101,114,118,101,114,32,69,114,114,111,114},
		NAME_SRV_NOTIMPL   = {78,111,116,32,73,109,112,108,101,109,101,110,116,101,100},
		NAME_SRV_BADGATE   = {66,97,100,32,71,97,116,101,119,97,121},
		NAME_SRV_UNAVAIL   = {83,101,114,118,105,99,101,32,85,110,97,118,97,105,108,97,98,108,101};

	/**
	   Gets the default HTTP 1.0 reason texts for the most common
	   codes.
	*/
	public static final byte[] getReason(int code) {
		// Every code not listed here, including 500 itself, yields the internal server error text.
		switch(code) {
		case SUX_OK:        return NAME_SUX_OK;
		case SUX_CREATED:   return NAME_SUX_CREATED;
		case SUX_ACCEPTED:  return NAME_SUX_ACCEPTED;
		case SUX_NOCONTENT: return NAME_SUX_NOCONTENT;
		case RED_MULTIPLE:  return NAME_RED_MULTIPLE;
		case RED_PERMMOVED: return NAME_RED_PERMMOVED;
		case RED_TEMPMOVED: return NAME_RED_TEMPMOVED;
		case RED_NOTMOD:    return NAME_RED_NOTMOD;
		case CLE_BADREQ:    return NAME_CLE_BADREQ;
		case CLE_UNAUTH:    return NAME_CLE_UNAUTH;
		case CLE_FORBIDDEN: return NAME_CLE_FORBIDDEN;
		case CLE_NOTFOUND:  return NAME_CLE_NOTFOUND;
		case SRV_NOTIMPL:   return NAME_SRV_NOTIMPL;
		case SRV_BADGATE:   return NAME_SRV_BADGATE;
		case SRV_UNAVAIL:   return NAME_SRV_UNAVAIL;
		default:            return NAME_SRV_INTERNAL;
		}
	}

	
	/**
	   Redirects to an absolute URL (including a method and
	   hostname) or to a URL starting from the hostname, if it does
	   not include a colon (which would force a method). This method
	   cancels the execution of performHttpMethod() by throwing an
	   RedirectionException.
	*/
	public final void redirect(String url)
		throws RedirectionException
	{
		// Redirect
		if(url.indexOf(':') == -1) {
			// A URL with no colon has no scheme, so an absolute http URL on this connection's host
			// is built from it.
			StringBuffer redir = new StringBuffer("http://");
			redir.append(cx.localHost);
			if(cx.localPort != 80)
				redir.append(':').append(cx.localPort);
			// Fails with an exception on an empty url, since charAt(0) needs at least one
			// character.
			if(url.charAt(0) != '/')
				redir.append('/');
			redir.append(url);
			
			throw new RedirectionException(RED_TEMPMOVED,
										   redir.toString());
		}
		
		// Both branches end in an exception, so this method never returns normally.
		throw new RedirectionException(RED_TEMPMOVED, url);
	}
	
	//
	// HTTP date format
	//

	private static final SimpleDateFormat httpDateFormat =
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	private static final SimpleTimeZone gmtTimeZone =
		new SimpleTimeZone(0/*Universal*/, "GMT");

	/**
	   Formats a given <code>java.util.Date</code> value according to
	   the HTTP/1.0 specification (for use in HTTP header fields).
	 */
	public final String formatDate(Date date) {
		// SimpleDateFormat is not thread-safe and this instance is shared by all responses, so
		// each call holds its lock; the time zone is set on every call before formatting.
		synchronized(httpDateFormat) {
			httpDateFormat.setTimeZone(gmtTimeZone);
			return httpDateFormat.format(date);
		}
	}
}
