/*
 * Serves an HTML upload form on GET and handles the POST that form submits. A multipart/form-data
 * body is walked part by part: a part named dir sets the target directory, and each part named
 * files, or each part nested inside it, becomes a synthetic PUT request for dirName/filename that
 * is fed back through the server's responder lookup. Each attempt yields an UploadReport, and the
 * collected reports are rendered as an HTML table once every part has been read. A url-encoded
 * POST is either answered with an instruction to resend the files or rejected, depending on the
 * responder's pleaseSendFiles flag.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Vector;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.io.StreamConnector;
import weldalio.tk.mime.Body;
import weldalio.tk.mime.BoundaryInputStream;
import weldalio.tk.mime.EncodedWord;
import weldalio.tk.mime.Entity;
import weldalio.tk.mime.MultipartBody;
import weldalio.tk.util.SGMLLiteral;

final class FormUploadResponse extends BasicResponse {
    FormUploadResponse(Responder r, Request req) { super(r, req); }

    private static final String desc = "This is a file upload form for <a href=\"ftp://ftp.internic.net/rfc/rfc1867.txt.gz\" target=__new>RFC 1867</a>-style form-based file upload. Please select the file(s) to upload and then press the <i>Upload</i> button at the bottom of the page.<p><b>Note:</b> You can also upload files directly via the HTTP method <i>PUT</i>.";

    /**
     * All HTML output goes through this wrapper around prOut; the 2 passed here is the style that
     * get() tests to decide whether a horizontal rule precedes the buttons.
     */
    private HTMLStyleWriter writer = new HTMLStyleWriter(prOut, 2);

    public void post() throws ResponseException {
     try {
      // String.valueOf turns a missing header into the text "null", so an absent type falls
      // through to the final rejection instead of throwing.
      String t = String.valueOf(req.get(Request.ENT_CTYPE)).toLowerCase(); // no type is another type
      // Parameters are cut off before comparing, so "multipart/form-data; boundary=xyz" compares
      // as "multipart/form-data".
      int k = t.indexOf(';');
      if(k != -1) t = t.substring(0, k).trim();
      if(t.equals("multipart/form-data")) {
        String dirName = null;

	int cl = -1;
        // A missing or non-numeric length leaves cl at -1 and is rejected together with zero; a
        // positive length is handed to the BoundaryInputStream with the raw input.
        try { cl = req.getInt(Request.ENT_CLEN); } catch(NumberFormatException _ne) {}
        if(cl <= 0)
          throw new MessageException(CLE_BADREQ, getClass(), "Zero or negative content length for <i>POST</i> request.");

	Vector v = new Vector();
        BoundaryInputStream is = new BoundaryInputStream(in, cl);
	// The cast relies on the multipart type checked above; if the parsed body is some other kind,
	// the ClassCastException is turned into an internal error by the catch at the end.
	MultipartBody bo = (MultipartBody)(new Entity(is, req).getBody());
        Entity e;
        // nextEntity returns null after the last part.
        while((e = bo.nextEntity()) != null) {
          String dispo = e.get("content-disposition");
          // The field name is the text after name=, cut at the next quote when quoted, so
          // form-data; name="dir" gives dir.
          k = dispo.indexOf("name=");
          if(k != -1) {
            dispo = dispo.substring(k+5).trim();
            if(dispo.charAt(0) == '"') dispo = dispo.substring(1, dispo.indexOf('"', 1));
            if(dispo.equals("dir")) {
              // The directory value is read in one call, sized by what the stream reports as
              // available, and decoded with the hibyte constructor, so each byte becomes one char
              // from 0 to 255.
              byte[] ba = new byte[is.available()];
              is.read(ba);
              dirName = new String(ba, 0);
            } else if(dispo.equals("files")) {
              // A files field holding several files arrives as a nested multipart body whose inner
              // parts are uploaded one by one; a single file is uploaded from this part directly.
              // Each upload uses the dirName known at that moment, so the dir part has to precede
              // the files parts.
              Body b = e.getBody();
              if(b instanceof MultipartBody) {
                MultipartBody mb = (MultipartBody)b;
                while((e = mb.nextEntity()) != null) v.addElement(putUpload(e, e.getBody(), dirName));
              } else v.addElement(putUpload(e, b, dirName));
            }
          }
        }

        // The report is sent only after every part has been consumed, so the status and headers go
        // out after all uploads were attempted.
        sendReport(v, dirName);
      } else if(t.equals("application/x-www-form-urlencoded")) {
        if(((FormUploadResponder)responder).pleaseSendFiles) {
          sendStatus();
          sendHeader(Response.HD_CTYPE, "application/x-please-send-files");
          sendHeader(Response.HD_PRAGMA, "no-cache");
          endHeader();

          StringBuffer sb = new StringBuffer().append("http://").append(cx.localHost).append(":").append(cx.localPort).append(req.name);
          writer.print(sb.toString());
          writer.print("\r\n");
          writer.print("files\r\n");
          // Flushing before the raw copy keeps the text lines ahead of the copied request body.
          writer.flush();

          (new StreamConnector(in, out, req.getInt(Request.ENT_CLEN))).copy();
        } else {
          StringBuffer sb = new StringBuffer().append("Sorry, your browser ");
          t = req.get(Request.REQ_UA);
          // The user agent is SGML-encoded before being embedded in the HTML message.
          if(t != null) sb.append("(<i>").append(SGMLLiteral.encode(t)).append("</i>) ");
          sb.append("does not support form-based file uploads.");
          throw new MessageException(CLE_BADREQ, getClass(), sb.toString());
        }
      } else
          throw new MessageException(CLE_BADREQ, getClass(), "You may only post data of type <i>multipart/form-data</i> to this resource.");
     } catch(Throwable ex) {
       // ResponseExceptions pass through unchanged; any other failure, such as a parse or I/O
       // error, becomes an internal server error carrying the exception.
       if(ex instanceof ResponseException) throw (ResponseException)ex;
       throw new MessageException(SRV_INTERNAL, getClass(), ex);
     }
    }

    /**
     * Size comes from the body stream's available() and type from the part header. A quoted file
     * name is stripped of its quotes and run through encoded-word decoding. Only a non-empty name
     * with a positive size leads to an upload; otherwise failure is set to "No file name" or
     * "Empty file" and nothing is written. The upload copies the original request, turns it into a
     * PUT of dirName/name with the part's length, type and stream as body, and sends it through
     * the server's responder lookup.
     */
    private UploadReport putUpload(Entity e, Body b, String dirName) throws Exception {
      UploadReport r = new UploadReport();
      String dispo = e.get("content-disposition");
      InputStream is = b.getInputStream();
      r.size = is.available();
      r.type = e.getContentType();

      int k = dispo.indexOf("filename=");
      if(k != -1) {
        dispo = dispo.substring(k+9).trim();
        if(dispo.charAt(0) == '"') dispo = EncodedWord.decodeWord(dispo.substring(1, dispo.indexOf('"', 1)));
        r.name = dispo;
        if(r.name.length() > 0) {
          if(r.size > 0) {
            Request req2 = new Request(req);
            // The whole path is URL-encoded as ISO-8859-1, slashes included: dir /up/ and name a
            // b.txt give %2Fup%2F%2Fa+b.txt.
            req2.setURI(URLEncoder.encode(dirName+'/'+r.name, "ISO-8859-1"));
            req2.requestMethod = "PUT";
            req2.put(Request.ENT_CLEN, String.valueOf(r.size));
            req2.put(Request.ENT_CTYPE, r.type);
            req2.in = is;
            try {
              // The returned Response is ignored; only an exception marks the upload as failed.
              req.getConnection().server.responderLookup.processRequest(req2);
            } catch(MessageException me) {
              if(me.code >= 300) throw me; // Otherwise, consider the upload ok
            }
          } else r.failure = "Empty file";
        } else r.failure = "No file name";
      } else r.failure = "No file name";
      return r;
    }

    private void sendReport(Vector v, String dirName) throws ResponseException, IOException {
      PrintWriter pw = writer;
      // The configured ok200 flag picks 200 OK over 201 Created for the report.
      sendStatus(((FormUploadResponder)responder).ok200 ? SUX_OK : SUX_CREATED);
      sendHeader(Response.HD_CTYPE, "text/html");
      sendHeader(Response.HD_PRAGMA, "no-cache");
      endHeader();

      writer.sendPageHeader("File Upload Report", null, null, null, null, true);
      writer.sendPageDescription("You requested to upload the following files:");

      writer.sendItemName("Directory");
      // A null directory prints as the text null.
      pw.print(dirName == null ? null : SGMLLiteral.encode(dirName));
      writer.sendItemName("Files");
      pw.print("<table border=2 cellpadding=4 width=\"100%\">\r\n<TR><TH>Name</TH><TH>Type</TH><TH>Result</TH></TR>\r\n");

      StringBuffer sb = new StringBuffer();
      // Each report appends its own markup to one buffer, which is printed in a single call.
      for(int i=0; i<v.size(); i++)
        ((UploadReport)v.elementAt(i)).appendTo(sb);
      pw.print(sb);

      pw.print("</table><p>\r\n");

      writer.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);
      pw.flush();
    }

    /**
     * The form's field names dir and files are exactly the names post() looks for, and its
     * multipart/form-data encoding makes the browser send the body post() parses. I/O errors while
     * writing are ignored, and the writer is still flushed.
     */
    public void get() throws ResponseException {
      try {
        sendStatus();

	sendHeader(Response.HD_CTYPE, "text/html");
	endHeader();

        writer.sendPageHeader("File Upload Form", null, null, null, null, true);
        writer.sendFormHeader(null, "multipart/form-data");
        writer.sendPageDescription("This is a file upload form for <a href=\"ftp://ftp.internic.net/rfc/rfc1867.txt.gz\" target=__new>RFC 1867</a>-style form-based file upload. Please select the file(s) to upload and then press the <i>Upload</i> button at the bottom of the page.<p><b>Note:</b> You can also upload files directly via the HTTP method <i>PUT</i>.");

        writer.sendItemName("Directory");
        writer.sendItemDescription("The directory of this server into which the uploaded files are written.");
        writer.print("<INPUT TYPE=TEXT NAME=\"dir\" VALUE=\"");
	// The prefill is the base name up to and including its last slash, e.g. /pub/upload gives
	// /pub/; with no slash lastIndexOf is -1 and the prefix is empty.
	writer.print(SGMLLiteral.encode(req.baseName.substring(0, req.baseName.lastIndexOf('/')+1)));
	writer.print("\" SIZE=75>\r\n");

        writer.sendItemName("Files");
        writer.sendItemDescription("The local file(s) that you want to upload.");
        writer.print("<INPUT TYPE=FILE NAME=\"files\" SIZE=63,10>\r\n");

        // Style 2 gets a horizontal rule above the buttons; any other style gets only a paragraph
        // break.
        if(writer.style == 2) writer.print("<P><HR NOSHADE>");
        else writer.print("<P>");
        writer.startButtonArea();
        writer.sendPageButton("Upload");
        writer.separateButtonArea();
        writer.sendResetButton();
        writer.endButtonArea();

        writer.sendFormFooter();
        writer.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);
      } catch(IOException _ioe) {}
      writer.flush();
    }
}
