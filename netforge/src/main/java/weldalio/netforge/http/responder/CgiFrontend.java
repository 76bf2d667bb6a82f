package weldalio.netforge.http.responder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CISelect;
import weldalio.metaconf.CIVarString;
import weldalio.metaconf.Config;
import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.tk.io.NFile;
import weldalio.tk.io.NFileException;
import weldalio.tk.io.StreamConnector;
import weldalio.tk.net.URLDecoder;
import weldalio.tk.util.CommandTokenizer;
import weldalio.tk.util.VarString;

/**
 * The Netforge CGI frontend.
 */

public final class CgiFrontend extends Frontend {
	
	private static final String desc="The CgiFrontend implements the <A HREF=\"http://hoohoo.ncsa.uiuc.edu/cgi/overview.html\" TARGET=__new>Common Gateway Interface</A> version 1.1, or short <I>CGI/1.1</I>, which is used to launch external programs from a Web Server to process a request. A CgiFrontend should be used preferrably with a FilesysBackend or another type of Backend which operates on local files. If the Backend does not operate on local files, CGI programs are automatically copied to a temporary file in the local file system for every request.";


	/**
	 * Command template expanded per request against a dictionary holding the PRG, DIR and CMD
	 * values, then split into the process arguments.
	 */
	VarString command;
	private static final String command_desc="This command is used to launch the external CGI program. The standard CGI <A HREF=\"http://hoohoo.ncsa.uiuc.edu/cgi/env.html \" TARGET=__new>environment variables</A> are passed to the new process in which the command is executed.";
	/**
	 * Maps the same keys to help texts for the configuration form; the per-request values go into
	 * a separate dictionary.
	 */
	private final Dictionary commandDict=new Hashtable();


	boolean lookup;
	private static final String lookup_desc="Select this option if you want host names to be passed to CGI programs through the REMOTE_HOST environment variable. If you do not select this option or if a DNS lookup fails, only the raw IP address is passed in REMOTE_ADDR.";
	
	
	/**
	 * Index into parseOutput_labels: 0 parses unless the program name starts with "nph-", 1 always
	 * parses, 2 never parses.
	 */
	int parseOutput;
	private static final String[] parseOutput_labels=new String[] {
		"Parse only if CGI program name doesn't start with \"nph-\"",
		"Always parse CGI program output",
		"Never parse CGI program output",
	};
	private static final String parseOutput_desc="This option controls whether or not the output of a CGI program should be <A HREF=\"http://hoohoo.ncsa.uiuc.edu/cgi/out.html \" TARGET=__new>parsed</A> by the responder. If the output is parsed, the responder recognizes \"Location\" and \"Status\" CGI headers and treats them accordingly. Otherwise the output of a CGI program is simply copied to the server's response message. In this case the CGI program must send a full HTTP response header.";
	
	
	boolean noCache;
	private static final String noCache_desc="If you select this option, a \"Pragma: no-cache\" directive is added to all parsed (see above) responses. This causes all responses not to be cacheable.";
	
	
	boolean passAuth;
	private static final String passAuth_desc="If you select this option, \"Authorization\" headers are passed on to CGI programs. This may be a security risk if your operating system allows users to read the environment of other users' processes.";
	
	
	/**
	 * Only the help texts are filled here; the field values come from resetConfig.
	 */
	public CgiFrontend() {
		commandDict.put("PRG", "The name of the CGI program.");
		commandDict.put("DIR", "The local file system path to the CGI program.");
		commandDict.put("CMD", "The <A HREF=\"http://hoohoo.ncsa.uiuc.edu/cgi/cl.html \" TARGET=__new>command line</A> in the case of a simple index query, otherwise an empty string.");
	}

    /**
      * Get the configuration of this Responder.
      */
    public synchronized Config getConfig() {
		Config c=super.getConfig();
		c.setDescription(desc);
		c.add(new CIVarString("Command", command_desc, command, true));
		c.add(new CIBoolean("DNS Lookup", lookup_desc, lookup));
		c.add(new CISelect("Parse output", parseOutput_desc, parseOutput, parseOutput_labels, CISelect.POPUP));
		c.add(new CIBoolean("Non-cacheable responses", noCache_desc, noCache));
		c.add(new CIBoolean("Pass \"Authorization\" headers to CGI programs", passAuth_desc, passAuth));
		return c;
    }

    /**
      * Set the configuration from the data submitted by the user.
      */
    public synchronized String setConfig(Config c) {
		// If the superclass rejects the data, its message is returned and no field here changes;
		// otherwise each cast expects the item type getConfig added at that position.
		String s=super.setConfig(c);
		if (s!=null) return s;
		command=((CIVarString)c.next()).getVarString();
		lookup=((CIBoolean)c.next()).isChecked();
		parseOutput=((CISelect)c.next()).getSelected();
		noCache=((CIBoolean)c.next()).isChecked();
		passAuth=((CIBoolean)c.next()).isChecked();
		return null;
    }
    
    /**
      * Set the configuration back to the default.
      */
    public synchronized void resetConfig() {
		super.resetConfig();
		// The default command runs the program through sh from /tmp, with CMD passed unquoted so
		// it splits into separate arguments.
		super.rootOffset="cgi-bin";
		command=new VarString("/bin/sh -c 'cd /tmp; exec $DIR/$PRG $CMD'", commandDict, false);
		lookup=true;
		parseOutput=0;
		noCache=false;
		passAuth=false;
    }

	public Response createResponse(Request request) {
		return new Response(this, request) {
		public void performHttpMethod(String method) throws ResponseException {
			NFile f=null;
			File cmdProg=null;
			Dictionary cmdDict=new Hashtable();
			int length=0;
			try {
				// Walks the path parts down from the root while the current node is listable; the
				// first non-listable node is the program and the remaining parts form PATH_INFO,
				// so ["tools","run.cgi","a","b"] with tools as a directory gives run.cgi and
				// "/a/b".
				NFile root=getNFile();
				f=root;
				String[] s=req.getLocalNameParts()!=null ? req.getLocalNameParts() : new String[0];
				int i=0;
				while (f.isListable() && i<s.length) f=f.getSub(s[i++]);
				if (!f.hasContent())
					throw new MessageException(CLE_NOTFOUND, getClass(), "The requested CGI program was not found.");
				String pathInfo="";
				while (i<s.length) pathInfo+='/'+s[i++];
				// A trailing slash in the request name is kept on PATH_INFO, so "/a/b" becomes
				// "/a/b/".
				if (req.name.charAt(req.name.length()-1)=='/') pathInfo=pathInfo+'/';
				// The program's path relative to the root, with its leading separator, is prefixed
				// by baseName minus a trailing slash: "/cgi-bin/" and "/run.cgi" give
				// "/cgi-bin/run.cgi".
				String scriptName=f.getCanonicalPath().substring(root.getCanonicalPath().length());
				if (req.baseName.charAt(req.baseName.length()-1)=='/')
					scriptName=req.baseName.substring(0, req.baseName.length()-1)+scriptName;
				else scriptName=req.baseName+scriptName;
				// Once this succeeds, cmdProg is non-null, which tells the outer finally that
				// releaseFile has to be called.
				cmdProg=f.obtainFile();
				cmdDict.put("PRG", cmdProg.getName());
				cmdDict.put("DIR", (new File(cmdProg.getParent())).getAbsolutePath());
				// A non-empty query without '=' counts as an index query: it is URL-decoded and
				// each listed shell metacharacter gets a backslash before it, so "a;b" becomes
				// "a\;b"; any other request gets an empty CMD.
				if (req.encodedOptions!=null && req.encodedOptions.length()>0 && req.encodedOptions.indexOf('=')==-1) {
					String cmd=URLDecoder.decode(req.encodedOptions);
					// Escape shell metacharacters in the index query
					StringBuffer sb=new StringBuffer(cmd.length()+2);
					for (int i1=0; i1<cmd.length(); i1++) {
						char c=cmd.charAt(i1);
						if ("\\`'\"&;|*?~<>^()[]{}$#!\n\r".indexOf(c)!=-1) sb.append('\\');
						sb.append(c);
					}
					cmdDict.put("CMD", sb.toString());
				} else cmdDict.put("CMD", "");
				Vector v=new Vector();
				v.addElement("SERVER_SOFTWARE=NetForge/0.40");
				v.addElement("SERVER_NAME="+cx.localHost);
				v.addElement("GATEWAY_INTERFACE=CGI/1.1");
				v.addElement("SERVER_PROTOCOL=HTTP/"+req.httpVersionMajor+'.'+req.httpVersionMinor);
				v.addElement("SERVER_PORT="+cx.localPort);
				v.addElement("REQUEST_METHOD="+req.requestMethod);
				v.addElement("REMOTE_ADDR="+cx.remoteIP.getHostAddress());
				v.addElement("SCRIPT_NAME="+scriptName);
				v.addElement("PATH_INFO="+pathInfo);
				// PATH_TRANSLATED is added only when the server's responder lookup maps the path
				// info to a real path.
				String pathTranslated=cx.server.responderLookup.getRealPath(pathInfo);
				if (pathTranslated!=null)
					v.addElement("PATH_TRANSLATED="+pathTranslated);
				if (req.encodedOptions!=null)
					v.addElement("QUERY_STRING="+req.encodedOptions);
				// REMOTE_HOST is added only when the lookup yields a name that differs from the
				// numeric address text.
				if (lookup) {
					String host=cx.remoteIP.getHostName();
					if (!host.equals(cx.remoteIP.getHostAddress()))
						v.addElement("REMOTE_HOST="+host);
				}
				if (req.authMethod!=null)
					v.addElement("AUTH_TYPE="+req.authMethod);
				if (req.authUser!=null)
					v.addElement("REMOTE_USER="+req.authUser);
				// length stays 0 when the header is missing or not an integer, so no
				// CONTENT_LENGTH is set and no body is copied.
				String contentLength=req.get(Request.ENT_CLEN);
				if (contentLength!=null) {
					try {
						length=Integer.parseInt(contentLength);
						v.addElement("CONTENT_LENGTH="+length);
					} catch(NumberFormatException e) {}
				}
				String contentType=req.get(Request.ENT_CTYPE);
				if (contentType!=null)
					v.addElement("CONTENT_TYPE="+contentType);
				// Keys and values are walked in step; each header becomes HTTP_ plus its
				// upper-cased name with dashes turned into underscores, so "User-Agent" gives
				// HTTP_USER_AGENT, and Authorization is skipped unless passAuth is set.
				Enumeration keys=req.keys();
				Enumeration values=req.elements();
				while (keys.hasMoreElements()) {
					String k=(String)keys.nextElement();
					String val=(String)values.nextElement();
					if (passAuth || !k.equals(Request.REQ_AUTH)) {
						v.addElement("HTTP_"+k.toUpperCase().replace('-', '_')+'='+val);
					}
				}
				String[] envStrings=new String[v.size()];
				for (int i1=0; i1<envStrings.length; i1++) envStrings[i1]=(String)v.elementAt(i1);
				int exit=0;
				boolean hasOutput=false;
				Process process=null;
				Runtime rt=Runtime.getRuntime();
				try {
					// envStrings is passed as the process environment, built only from the
					// variables gathered above.
					process=rt.exec(CommandTokenizer.tokenize(command.expand(cmdDict)), envStrings);
					// The error output is read and dropped, so that a program is never stopped by a full pipe
					netForge.threadPool.start(new StreamConnector(process.getErrorStream(), new OutputStream() { public void write(int b) {} }));
					// The body is copied on a pool thread so that the program's output can be read
					// here at the same time.
					if (length!=0)
						netForge.threadPool.start(new StreamConnector(in, process.getOutputStream(), length));
					InputStream pr=process.getInputStream();
					// With parseOutput 0, a program named "nph-test" has its output copied raw,
					// while "test" is parsed.
					if (parseOutput==1 || (parseOutput==0 && !f.getName().startsWith("nph-"))) {
						// Parse CGI output
						DataInputStream dis=new DataInputStream(pr);
						Vector headerLines=new Vector();
						String status=null;
						String date=null;
						String pragma=null;
						String location=null;
						String line;
						while ((line=dis.readLine())!=null && line.length()!=0) {
							hasOutput=true;
							String lowerLine=line.toLowerCase();
							if (lowerLine.startsWith("location:")) {
								location=line.substring(9).trim();
								continue;
							}
							if (lowerLine.startsWith("date:")) {
								date=line;
								continue;
							}
							if (lowerLine.startsWith("pragma:")) {
								pragma=line;
								continue;
							}
							if (lowerLine.startsWith("status:")) {
								status=line.substring(7).trim();
								continue;
							}
							headerLines.addElement(line);
						}
						// A location starting with "/" is served internally: the old query is
						// cleared, the URI is replaced and the request retried, and the return
						// skips the exit check while both finally blocks still run.
						if (location!=null && location.startsWith("/")) {
							req.encodedOptions=null; // the location's own query, if any, replaces the old one
							req.setURI(location);
							req.retry(req.name);
							return;
						} else if (hasOutput || (exit=process.waitFor())==0) { // a failed program without output gets the 403 below
							// "Status: 404 Not Found" gives "HTTP/1.0 404 Not Found"; without
							// Status, an absolute location gives 302 and anything else 200.
							if (status!=null) prOut.println("HTTP/1.0 "+status);
							else prOut.println(location!=null ? "HTTP/1.0 302 Found" : "HTTP/1.0 200 OK");
							if (location!=null) sendHeader(HD_LOC, location);
							if (date!=null) prOut.println(date);
							else sendHeader(HD_DATE, formatDate(new Date()));
							if (noCache) {
								if (pragma!=null) {
									if (pragma.toLowerCase().indexOf("no-cache")==-1)
										pragma=pragma+" no-cache";
								} else pragma="Pragma: no-cache";
							}
							if (pragma!=null) prOut.println(pragma);
							for (int i1=0; i1<headerLines.size(); i1++)
								prOut.println((String)headerLines.elementAt(i1));
							// The blank line ends the header; the rest of the program's output
							// follows in 1 KB chunks.
							prOut.println();
							byte[] buffer=new byte[1024];
							int read;
							while ((read=pr.read(buffer, 0, buffer.length))>0)
								out.write(buffer, 0, read);
						}
					} else {
						// Unparsed output must carry its own complete HTTP response header.
						byte[] buffer=new byte[1024];
						int read;
						while ((read=pr.read(buffer, 0, buffer.length))>0) {
							out.write(buffer, 0, read);
							hasOutput=true;
						}
					}
					// The exit code only decides the result when the program produced no output.
					exit=process.waitFor();
				} catch(InterruptedException e) { exit=1; } catch(IOException e) { exit=1; }
				finally { if (process!=null) process.destroy(); } // ends a program whose output is no longer read
				// I/O errors and interrupts set exit to 1, so a program that fails without output
				// yields 403.
				if (!hasOutput && exit!=0) throw new MessageException(CLE_FORBIDDEN, getClass(),
						"The requested CGI program could not be executed.");
			} catch(NFileException e) {
				// Errors from the file layer become a 500 response.
				throw new MessageException(SRV_INTERNAL, getClass(), e);
			} finally {
				if (cmdProg!=null) {
					try { f.releaseFile(); } catch(NFileException e) {}
				}
			}
			// Records that the header has been written, since the status line was printed directly
			// rather than through sendStatus.
			state=ST_SENTHEADER;
		}};
	}
}
