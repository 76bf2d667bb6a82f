package weldalio.netforge.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.http.exception.SendableException;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.share.Log;

/**
 * One client connection of the HTTP server. Reads one request, lets
 * the server's areas answer it, logs it and closes the connection.
 */

public class Connection implements Runnable {

  /** The host name the client asked for (the "Host:" header), else the local address's name. */
  public String localHost;
  /** The local port the client connected to. */
  public int localPort;
  public InetAddress remoteIP;
  public HTTPServer server;

  private Socket socket;
  private long sent;
  private byte[] head = new byte[12]; // the answer's first bytes, "HTTP/1.0 200"

  public Connection(HTTPServer server, Socket socket) {
    this.server = server;
    this.socket = socket;
    remoteIP = socket.getInetAddress();
    localPort = socket.getLocalPort();
  }

  public void run() {
    try {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      OutputStream out = new FilterOutputStream(new BufferedOutputStream(socket.getOutputStream())) {
        // Keeps the first 12 bytes written. handle() reads a status line back from them when the
        // response wrote its own, e.g. "HTTP/1.0 200" gives code 200 from chars 9 to 11.
        public void write(int b) throws IOException { if(sent < 12) head[(int)sent] = (byte)b; sent++; super.out.write(b); }
        public void write(byte[] b, int off, int len) throws IOException {
          // Copies only what still fits: with sent 10 and len 5, two bytes go into head.
          if(sent < 12) System.arraycopy(b, off, head, (int)sent, (int)Math.min(len, 12-sent));
          sent += len; super.out.write(b, off, len);
        }
      };
      handle(in, out);
      out.flush();
      if(socket.isClosed()) return; // the response has closed the connection itself
      // Read what the client still sends until it closes, so that closing does not reset the
      // connection before the client has read the response.
      socket.shutdownOutput();
      // A read that waits longer than 5 s throws, which ends the drain through the catch below.
      socket.setSoTimeout(5000);
      byte[] buf = new byte[4096];
      while(in.read(buf) != -1);
    } catch(IOException e) {
      // Errors before any byte was sent are not logged, e.g. a client that drops the connection
      // early.
      if(sent > 0) server.logIOException(e);
    } finally {
      try { socket.close(); } catch(IOException e) {}
    }
  }

  private void handle(InputStream in, OutputStream out) throws IOException {
    Request req = new Request();
    req.cx = this;
    req.in = in;
    req.out = out;
    String line = readLine(in);
    // A connection closed before sending a line gets no answer and no log entry.
    if(line == null) return;
    Response res = null;
    // Stays SRV_INTERNAL when a ResponseException ends processing before a response exists.
    int code = Response.SRV_INTERNAL;
    try {
      try {
        parse(req, line, in);
        String host = req.get("host");
        if(host != null && host.length() > 0) {
          int colon = host.indexOf(':');
          // The port is dropped: "example.org:8080" gives "example.org".
          localHost = colon == -1 ? host : host.substring(0, colon);
        } else localHost = socket.getLocalAddress().getHostName();
        res = server.responderLookup.processRequest(req);
        code = res.code;
      } catch(RuntimeException e) {
        // A runtime error becomes a 500 message, so the client still gets an answer when nothing
        // was sent yet.
        server.netForge.log.log(Log.ERROR, "Request \""+line+"\" failed: "+e);
        throw new MessageException(Response.SRV_INTERNAL, getClass(), e);
      }
    } catch(SendableException e) {
      if(localHost == null) localHost = socket.getLocalAddress().getHostName();
      // An answer that has already begun cannot be replaced by an error message.
      if(sent == 0) {
        res = server.responderLookup.sendableExceptionResponder.createResponse(req, e);
        // A failure while sending the error page is dropped. The code is still taken from that
        // response.
        try { res.performHttpMethod(req.requestMethod); }
        catch(ResponseException e2) {}
        code = res.code;
      } else if(e instanceof MessageException) code = ((MessageException)e).code;
    } catch(ResponseException e) {}
    // A response that copies an answer through (proxy, CGI) sends its status line itself
    if(code == 0 && sent >= 12 && new String(head, 0, 5, "ISO-8859-1").equals("HTTP/"))
      try { code = Integer.parseInt(new String(head, 9, 3, "ISO-8859-1")); } catch(NumberFormatException e) {}
    // res is null when no response was made, and -1 is then logged as the length.
    server.netForge.log.logAccess(remoteIP, null, req.authUser, line, code, res == null ? -1 : res.contentLength);
  }

  /**
   * Reads the request line and the header into the request. A request
   * line without a version is HTTP/0.9 and has no header. Header names
   * are lower-cased; continuation lines are joined to their field.
   */
  static void parse(Request req, String line, InputStream in) throws IOException, MessageException {
    StringTokenizer st = new StringTokenizer(line, " \t");
    int n = st.countTokens();
    // The method and an empty URI are set before validation, so an error response for a bad line
    // still finds them.
    req.requestMethod = n > 0 ? st.nextToken() : "";
    req.encodedURI = "";
    if(n < 2 || n > 3) throw new MessageException(Response.CLE_BADREQ, Connection.class, "Malformed request line.");
    req.setURI(st.nextToken());
    if(n == 2) req.httpVersionMinor = 9;
    else {
      String v = st.nextToken();
      int dot = v.indexOf('.');
      try {
        if(!v.startsWith("HTTP/") || dot == -1) throw new NumberFormatException();
        // "HTTP/1.1" has its dot at 6, so major is substring(5,6) "1" and minor is "1". A missing
        // dot or prefix is a 400.
        req.httpVersionMajor = Integer.parseInt(v.substring(5, dot));
        req.httpVersionMinor = Integer.parseInt(v.substring(dot+1));
      } catch(NumberFormatException e) {
        throw new MessageException(Response.CLE_BADREQ, Connection.class, "Malformed HTTP version.");
      }
      String name = null;
      while((line = readLine(in)) != null && line.length() > 0) {
        // A continuation line before any field is parsed as a field of its own.
        if((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null) {
          req.put(name, req.get(name)+' '+line.trim());
          continue;
        }
        int colon = line.indexOf(':');
        // colon < 1 also rejects an empty name such as ":x".
        if(colon < 1) throw new MessageException(Response.CLE_BADREQ, Connection.class, "Malformed header field.");
        name = line.substring(0, colon).trim().toLowerCase();
        String value = line.substring(colon+1).trim();
        String old = req.get(name);
        // Repeated fields are joined with ", " into one value.
        req.put(name, old == null ? value : old+", "+value);
      }
    }
  }

  /** Reads one line ending with LF (a CR before it is dropped); null at the end of the stream. */
  static String readLine(InputStream in) throws IOException {
    // Each byte becomes one char, as in ISO-8859-1.
    StringBuffer sb = new StringBuffer(80);
    int c;
    while((c = in.read()) != -1 && c != '\n') sb.append((char)c);
    // A last line without LF is still returned. An empty line gives "", which is distinct from the
    // null at end of stream.
    if(c == -1 && sb.length() == 0) return null;
    int len = sb.length();
    if(len > 0 && sb.charAt(len-1) == '\r') sb.setLength(len-1);
    return sb.toString();
  }
}
