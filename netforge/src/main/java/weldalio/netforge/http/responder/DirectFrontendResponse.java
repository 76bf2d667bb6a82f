/*
 * Serves an area's files over HTTP and stores uploaded files into it, for a DirectFrontend
 * responder. get resolves the request to an NFile and checks whether it exists. It redirects a
 * directory URI that lacks its trailing slash, and serves either the directory's index file or a
 * generated listing. A plain file is streamed, optionally gzipped. put writes the request body to
 * the target file and checks the stored length. Outcomes such as 201, 304, 403 and 404 are
 * reported by throwing MessageException or NotModifiedException rather than by returning.
 */
package weldalio.netforge.http.responder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPOutputStream;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.NotModifiedException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.share.ContentType;
import weldalio.netforge.share.MimeTypes;
import weldalio.tk.io.HTMLStyleWriter;
import weldalio.tk.io.NFile;
import weldalio.tk.io.NFileException;
import weldalio.tk.io.NFileNotFoundException;
import weldalio.tk.io.StreamConnector;
import weldalio.tk.util.StringArraySort;

/**
*	<h3>HTTP Responses for DirectFrontend</h3>
*
*	Serves files and directory indexes from
*	the area's file system and accepts uploads
*	via PUT.
*/
final class DirectFrontendResponse extends BasicResponse {

	/**
	 * Each response object has its own formatter; the constructor sets it to GMT, so listing dates
	 * do not depend on the server's time zone.
	 */
	private final SimpleDateFormat shortGmtDateFormat =
		new SimpleDateFormat ("dd-MMM-yy HH:mm");

	/**
	 * Passed to HTMLStyleWriter for the page header and footer; the listing layout itself switches
	 * on the responder's indexStyle.
	 */
	private int indexStyle;
	private MimeTypes mimetypes;

	/**
	 * Copies the MIME table reference from the responder's NetForge instance once, so every type
	 * lookup in the listing uses the same table.
	 */
	DirectFrontendResponse (Responder resp, Request req, int indexStyle) {
		super (resp, req);
		shortGmtDateFormat.
			setTimeZone(new SimpleTimeZone (0, "GMT"));
		this.indexStyle = indexStyle;
		this.mimetypes = resp.netForge.mimetypes;
	}

    public void put () throws ResponseException {

		// Get uploading permissions
		if ( ! ((DirectFrontend)responder).upload[DirectFrontend.UPLOAD_ALLOW]) {
			// upload[UPLOAD_ALLOW] switches uploads on for the area; without it every PUT gets 403 before the
			// target file is even looked up.
			throw new MessageException
				( CLE_FORBIDDEN
				, getClass()
				, "Uploads are not allowed in area <i>"
				+ req.baseName + "</i>."
				);
		}

		try {
			NFile nFile
				= ((Frontend)responder)
					.getNFile(req.localName);

			// The declared Content-Length is the only byte count used: exactly this many bytes are
			// copied from the request, and the stored file is later checked against it.
			int length = req.getInt(Request.ENT_CLEN);

			// A missing or zero Content-Length is rejected with 400 before any file is opened, so
			// an empty upload never replaces an existing file.
			if (length<=0)
				throw new MessageException
				( CLE_BADREQ
				, getClass()
				, "Supplied resource is empty."
				);

			// A missing parent directory is created only when upload[UPLOAD_MKDIR] is set; otherwise the
			// parent is left as it is.
			NFile parent = nFile.getParent();
			if (    parent != null 
				 && ! parent.exists()
				 && ((DirectFrontend)responder).upload[DirectFrontend.UPLOAD_MKDIR]
				)
				parent.createListable();

			// The file is opened only after the permission, length and parent-directory steps, so
			// a rejected request leaves nothing behind.
			OutputStream os = nFile.getOutputStream ();

			// Copy errors are ignored here; a short copy shows up below as a length mismatch,
			// which removes the file and reports 500.
			try {
				new StreamConnector(in, os, length)
				    .copy();
			} catch (IOException ce) {
			}

			os.close();

			// For example, Content-Length 1000 with only 600 bytes received gives a 600-byte file,
			// so it is deleted and the IOException becomes a 500 message naming the resource.
			if (   ! nFile.exists()
				|| nFile.length()!= length
				) {

				nFile.delete ();
				throw new IOException();
			}

			// Stores the client's Content-Type and Content-Encoding headers so that get can later
			// serve the file with them instead of guessing from the name; metadata failures do not
			// undo the upload.
			if (nFile.hasMetaStore()) try {
				nFile.setMeta("content-type"
							 , req.get (Request.ENT_CTYPE));
				nFile.setMeta("content-encoding"
						  , req.get (Request.ENT_CENC));
			} catch (NFileException e) {
			}

			// Success is signalled by throwing a 201 message, so the method never returns
			// normally.
			throw new MessageException (SUX_CREATED, getClass()
				, "Resource <i>" + escapeHTML(req.name)
				+ "</i> has been created.");

		} catch (IOException ioe) {
			throw new MessageException
				( SRV_INTERNAL
				, getClass()
				, "Couldn't write resource <i>"
				  + escapeHTML(req.name) + "</i> to disk: "
				  + ioe
				);
		}
	}

	public void get () throws ResponseException {

		boolean generateIndex = false;

		try {

			NFile nFile =
				((Frontend)responder).getNFile
					(req.localName);

			// notFound and forbidden always throw, so control never continues past them with a
			// missing or denied file.
			if ( ! nFile.exists())
				notFound ();

			boolean trailingSlash =
				req.name.endsWith("/");

			if (nFile.isListable()) {

				// A directory requested without its trailing slash is sent to the slash form so
				// that relative links in the listing resolve inside it, e.g. /docs?x=1 becomes
				// /docs/?x=1 with the query string kept after the slash.
				if ( ! trailingSlash) {

					// redirect to U/
					// but preserve query string

					int qmpos =
						req.encodedURI
						   .indexOf ('?');
				
					if (qmpos == -1) {

						redirect (req.encodedURI
								   + "/");

					} else {

						redirect(
						  req.encodedURI.substring
								(0, qmpos)
										+ "/"
								   + req.encodedURI
									   .substring
								 (qmpos));
					}
				}

				// Look for a subfile with
				// name INDEX_FILE in U
				NFile indexFile
					= nFile.getSub
						( ((DirectFrontend)
							 responder).indexFileName );

				// A directory's index file takes precedence. Without one, a listing is built only
				// when listCont is set, and otherwise the request gets 403.
				if (indexFile.exists())
					nFile = indexFile;

				else if ( ((DirectFrontend)
							responder).listCont)
					generateIndex = true;
				else
					forbidden();

			} else if (trailingSlash)
					notFound ();

			// Done with denied and notFounds
			// Check if-modified-since
			// before wasting bandwidth

			if (nFile.lastModified()
				<= req.getIfModifiedSince())
				throw new NotModifiedException();

			// Resource is accessible
			// and modified, generate response

			if (generateIndex) {

				String[] list = nFile.list ();

				String indexTitle;

				// The title drops the trailing slash, e.g. /docs/ gives /docs, while the root /
				// stays /.
				if (req.name.length() == 1)
					indexTitle = "/";
				else {
					indexTitle = req.name
					  .substring(
						0, req.name.length() -1);
				}

				// Entries are sorted before output, so the listing order does not depend on the
				// order list returns.
				StringArraySort.inPlace (list);

				sendStatus();
				sendHeader (HD_CTYPE, "text/html");
				endHeader ();

				HTMLStyleWriter w =
					new HTMLStyleWriter
						(out, indexStyle);

				w.sendPageHeader
					(indexTitle, null, null
				, "Index of "
				, "Index"
				, false);

				// Style 0 is plain preformatted text, style 2 is a table with alternating row
				// colours, and any other value is preformatted text with icons. The same three-way
				// split is repeated for each row and for the footer.
				switch (((DirectFrontend)responder).indexStyle) {

				 case 0:
					w.print(
	"<PRE> Name                     Last Modified    Size  MIME Type\r\n" +
	"<HR>\r\n" +
	" <A HREF=\"../\">Parent Directory</A>\r\n"
					);
					break;

				 case 2:
					w.print(
	"<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2 WIDTH=\"100%\">" +
	"<TR BGCOLOR=\"#000000\"><TH BGCOLOR=\"#B2B2B2\">&nbsp;</TH>" +
	"<TH><FONT FACE=HELVETICA COLOR=\"#FFFFFF\">Name</FONT></TD>" +
	"<TH><FONT FACE=HELVETICA COLOR=\"#FFFFFF\">Last Modified</FONT></TD>" +
	"<TH><FONT FACE=HELVETICA COLOR=\"#FFFFFF\">Size</FONT></TD>" +
	"<TH><FONT FACE=HELVETICA COLOR=\"#FFFFFF\">MIME Type</FONT></TD>" +
	"</TR>\r\n" +
	"<TR BGCOLOR=\"#C3C3EC\"><TD ALIGN=CENTER><IMG ALT=\"[DIR]\" SRC=\""
					);
					w.print(mimetypes.getBackIcon());

					w.print(
	"\"></TD><TD><A HREF=\"../\">Parent Directory</A></TD><TD>&nbsp;</TD>" +
	"<TD>&nbsp;</TD><TD>&nbsp;</TD></TR>\r\n"
					);

					break;

				 default:
					w.print("<PRE><IMG ALT=\"     \" SRC=\"");
					w.print(mimetypes.getBlankIcon());
					w.print(
	"\"> Name                     Last Modified    Size  MIME Type\r\n" +
	"<HR>\r\n" +
	"<IMG ALT=\"[DIR]\" SRC=\""
					);
					w.print(mimetypes.getBackIcon());
					w.print(
	"\"> <A HREF=\"../\">Parent Directory</A>\r\n"
					);
					break;
				}

				// row only matters for the table style, where it alternates 0 and 1 to pick the
				// row background colour.
				for (int f=0, row=0; f<list.length; f++) {

					// a file is either a container
					// or it is not.

					String name = list[f];

					// The link target is URL-encoded while the visible text is HTML-escaped,
					// because the two contexts need different escaping.
					String encName =
						URLEncoder.encode(name);

					NFile sub =
						nFile.getSub(name);

					Date lmod =
						new Date(sub.lastModified());

					boolean isCont;

					// Directories get a trailing slash in both the text and the link, and they
					// skip the metadata lookup, so their type always comes from mimetypes by name.
					if (isCont=sub.isListable()) {
						name =
							name + "/";
						encName =
							encName + "/";
					}

					int nameLen = name.length();

					ContentType ctype = null;

					if ( ! isCont &&  sub.hasMetaStore()) {
						String type = sub.getMeta("content-type");
						if (type != null) {
							ctype = new ContentType ();
							ctype.type = type;
							ctype.coding = sub.getMeta("content-encoding");
						}
					}

					if (ctype == null)
						ctype = mimetypes.getType (name);


					switch (((DirectFrontend)responder).indexStyle) {

				 	  case 0:
						w.print(" <A HREF=\"" + encName + "\">" + escapeHTML(name) + "</A>");

						// Pads names to a 24-character column, e.g. a.txt of length 5 gets 19
						// spaces plus the separator. Names of 24 or more characters get only the
						// single separator space.
						for (int i=0; i<24-nameLen; i++)
							w.print(' ');

						w.print(' ');
						w.print
							(shortGmtDateFormat.format
								(lmod));

						if (isCont)
							w.print("     -"
							   + "  -\r\n");
						else {
							w.print(formatLength
							   (sub.length()));
							w.print("  ");
							w.print(escapeHTML(ctype.type));
							w.print("\r\n");
						}
						break;


				 	  case 2:
						if (row==0)
							w.print("<TR BGCOLOR=\"#FFFFBF\"><TD ALIGN=CENTER><IMG ALT=\"[");
						else
							w.print("<TR BGCOLOR=\"#C3C3EC\"><TD ALIGN=CENTER><IMG ALT=\"[");
						row = (row+1)%2;

						if (isCont) {
							w.print("DIR]\" SRC=\"");
							w.print(mimetypes.getDirectoryIcon());

						} else {
							// The icon's ALT label is up to three characters after the first dash,
							// or after the slash if there is no dash. For example, text/html gives
							// HTM and application/x-gzip gives GZI.
							int slash = ctype.type.indexOf('/');
							int dash = ctype.type.indexOf('-');
							String ext;
							if (dash == -1)
								ext = ctype.type.substring(slash+1, Math.min(slash+4, ctype.type.length()));
							else {
								if (ctype.type.length() < dash+4)
									ext = ctype.type.substring(dash+1);
								else
									ext = ctype.type.substring(dash+1, dash+4);
							}
							w.print(escapeHTML(ext.toUpperCase()));
							w.print("]\" SRC=\"");
							w.print(mimetypes.getIcon
							   (ctype.type));
						}

						w.print("\"></TD><TD><A HREF=\"" + encName + "\">" + escapeHTML(name) + "</A>");

						w.print("</TD><TD ALIGN=CENTER>");
						w.print
							(shortGmtDateFormat.format
								(lmod));

						w.print("</TD><TD ALIGN=RIGHT>");

						if (isCont)
							w.print("&nbsp;</TD><TD>&nbsp;");
						else {
							w.print(formatLength
							   (sub.length()));
							w.print("</TD><TD ALIGN=CENTER>");
							w.print(escapeHTML(ctype.type));
						}

						w.print("</TD></TR>\r\n");
						break;

				 	  default:
						if (isCont) {

							w.print(
					"<IMG ALT=\"[DIR]\" SRC=\"");
							w.print(mimetypes.
								getDirectoryIcon());

						} else {
							w.print("<IMG ALT=\"[");

							int slash = ctype.type.indexOf('/');
							int dash = ctype.type.indexOf('-');
							String ext;
							if (dash == -1)
								ext = ctype.type.substring(slash+1, Math.min(slash+4, ctype.type.length()));
							else {
								if (ctype.type.length() < dash+4)
									ext = ctype.type.substring(dash+1);
								else
									ext = ctype.type.substring(dash+1, dash+4);
							}
							w.print(escapeHTML(ext.toUpperCase()));
							w.print("]\" SRC=\"");
							w.print(mimetypes.getIcon
							   (ctype.type));
						}

						w.print("\"> <A HREF=\"" + encName + "\">" + escapeHTML(name) + "</A>");

						for (int i=0; i<24-nameLen; i++)
							w.print(' ');

						w.print(' ');
						w.print
							(shortGmtDateFormat.format
								(lmod));

						if (isCont)
							w.print("     -"
							   + "  -\r\n");
						else {
							w.print(formatLength
							   (sub.length()));
							w.print("  ");
							w.print(escapeHTML(ctype.type));
							w.print("\r\n");
						}
					}
				}

				switch (((DirectFrontend)responder).indexStyle) {

				 case 2:
					w.print("</TABLE><P>\r\n");

					NFile readme = null;

					InputStream is = null;

					// The readme is copied as raw bytes straight to out after flushing the writer,
					// so it lands after the table markup already buffered. A missing or unreadable
					// readme is silently skipped.
					try {
						readme = nFile
								.getSub(((DirectFrontend)responder)
								   .readmeFileName);

						is = readme .getInputStream();

						w.print("<PRE>\r\n");
						w.flush();

						int read;
						byte[] buf = new byte[1024];
						while ((read = is.read(buf, 0, buf.length)) > 0)
							out.write(buf, 0, read);
						w.print("</PRE>\r\n");
						// Leaves the switch from inside try; the finally block still closes the
						// stream.
						break;

					} catch (NFileNotFoundException notipe) {
					} catch (SecurityException secse) {
					} finally {
						try {
							if (is != null) is.close();
						} catch (IOException noioe) {}
					}

					break;

				 default:
					is = null;
					try {
						readme =
							nFile.getSub
								(((DirectFrontend)responder)
								   .readmeFileName);

						is = readme.getInputStream();

						w.print("\r\n<HR>\r\n");
						w.flush();

						int read;
						byte[] buf = new byte[1024];
						while ((read = is.read(buf, 0, buf.length)) > 0)
							out.write(buf, 0, read);

					} catch (NFileNotFoundException notipe) {
					} catch (SecurityException secse) {
					} finally {
						try {
							if (is != null) is.close();
						} catch (IOException noioe) {}
					}
					// Printed whether or not a readme was found, because it closes the <PRE> block
					// opened in the listing header.
					w.println("</PRE>");
				}

				w.sendPageFooter("0.40", getClass(), cx.localHost, cx.localPort);

				w.flush ();

			} else {

				ContentType ctype = null;

				// Metadata stored by put takes priority; the name-based MIME guess is used only
				// when no content-type was recorded.
				if (nFile.hasMetaStore()) try {
					String type = nFile.getMeta("content-type");
					if (type != null) {
						ctype = new ContentType ();
						ctype.type = type;
						ctype.coding = nFile.getMeta("content-encoding");
					}
				} catch (NFileException e) {
				}

				if (ctype == null)
					ctype = mimetypes.getType (nFile.getName ());

				// Try to open the file for read for
				// several good reasons
				// it must be readable, and
				// if it isn't, we better discover this
				// now, while we still can put up a real
				// error message. Once they paid attention
				// to the headers, we only have the option
				// of prematurely killing the connection

				InputStream is = null;

				try {

					is = nFile.getInputStream();

				} catch (SecurityException e) {

					forbidden();
				}

				// We're through discovering errors
				// The rest should only fire as exceptions
				// during I/O, which can't be taken back
				// once the headers are sent.
				//

				sendStatus();
				sendHeader (HD_CTYPE, ctype.type);
				sendHeader (HD_LMOD,
					formatDate (new Date (nFile.lastModified())));

				// A stored encoding means the bytes are sent as they are, with their real length.
				if (ctype.coding != null) {

					long length = nFile.length();

					if (length>=0)
						sendHeader (HD_CLEN, Long.toString (length));

					sendHeader (HD_CENC, ctype.coding);
					endHeader ();

				} else if (((DirectFrontend)responder).autoCompress) {

					// With no stored coding and autoCompress set, the body is gzipped on the fly,
					// so no Content-Length is sent because the compressed size is unknown. out is
					// flushed before it is wrapped so that the headers go out uncompressed.
					sendHeader (HD_CENC, "x-gzip");
					endHeader ();
					out.flush ();
					out = new GZIPOutputStream(out);

				} else {

					long length = nFile.length();

					if (length>=0)
						sendHeader (HD_CLEN, Long.toString (length));

					endHeader ();
				}

				try {
					int read;
					// Copies in 20 KB chunks and yields the thread between chunks.
					byte[] buf = new byte[20*1024];
					while ((read = is.read(buf, 0, buf.length)) > 0) {

						// Makes the file transfer interruptible
						Thread.yield();
						out.write (buf, 0, read);
					}
					// Closing out also finishes the gzip stream when compression was switched on.
					out.close ();

				} finally {
					try {
						if (is != null) is.close();
					} catch (IOException noioe) {}
				}
			}
		} catch (IOException ioe) {
			// By this point the headers may already have been sent, so an I/O error is only logged
			// and no error page is attempted.
			ioe.printStackTrace(System.err);

			// I/O errors are only logged;
			// the response is abandoned
			
			return;
		}
	}

	/**
	*	Format a file length in a 6-char
	*	rounded kilobyte or larger notation.
	*/
	public static String formatLength(long len) {

		StringBuffer sb = new StringBuffer (6);

		int km=0;
		// Rounds to the nearest kilobyte and then divides by 1024 while the value exceeds 999. For
		// example, 1536 gives 2 and prints "    2k", and 5,000,000 gives 4883, then 5 with km=1,
		// printing "    5M". The leading spaces pad the result to six characters; above T no
		// suffix is added.
		long l=(len+512)/1024;

		while (l>999L) {

			l=(l+512)/1024;
			km++;
		}

		if (l<10L)
			sb.append("    ");
		else if (l<100L)
			sb.append("   ");
		else
			sb.append("  ");

		sb.append(l);

		switch (km) {
			case 0:
				sb.append("k");
				break;
			case 1:
				sb.append("M");
				break;
			case 2:
				sb.append("G");
				break;
			case 3:
				sb.append("T");
				break;
			default:
		}

		return sb.toString();
	}

	/**
	*	Escape characters that are special in HTML.
	*/
	private static String escapeHTML(String s) {

		// A null argument becomes the text "null", so callers never get an exception for a missing
		// header or type.
		s = String.valueOf(s);
		StringBuffer sb = new StringBuffer (s.length());

		for (int k=0; k<s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}

		return sb.toString();
	}

	protected void notFound()
	throws ResponseException {

		throw new MessageException
			( CLE_NOTFOUND
			, getClass()
			, "The requested resource was not found."
			);
	}

	protected void forbidden()
	throws ResponseException {

		throw new MessageException
			( CLE_FORBIDDEN
			, getClass()
			, "You have no permission to get the requested resource."
			);
	}

}
