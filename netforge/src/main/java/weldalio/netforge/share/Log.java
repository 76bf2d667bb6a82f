/*
 * Formats server messages and access records into single lines and routes each to its log file, to
 * standard error, or both, according to per-type flags. resetConfig and setConfig set the file
 * names, the flags and the date format in use. Because dateFormat starts unset, one of them must
 * run before log or logAccess. Both logging methods build a bracketed timestamp from one of two
 * shared static formats and pass the line to writeLog. writeLog falls back to standard error when
 * a file write fails.
 */
package weldalio.netforge.share;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import weldalio.metaconf.CIBitfield;
import weldalio.metaconf.CIBoolean;
import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.netforge.NetForge;
import weldalio.tk.io.LogFile;

/**
 * This class provides configurable logging to files and streams
 * for different kinds of messages.
 * <p>
 * A server access log and a server log can each be configured
 * with a different name and each message can be sent to one or more
 * of those files or to System.err.<p>
 * Access log entries are written in Common Logfile Format
 * so external programs can be used to generate statistics
 * from the log file contents.
 */
public final class Log implements Configurable {

	/** Can be used as the <em>type</em> argument to
	 * {@link Log#log(int, String) log(int type, String)} */
	public static final int NOTE = 0;
	
	/** Can be used as the <em>type</em> argument to
	 * {@link Log#log(int, String) log(int type, String)} */
	public static final int WARNING = 1;
	
	/** Can be used as the <em>type</em> argument to
	 * {@link Log#log(int, String) log(int type, String)} */
	public static final int ERROR = 2;
	
	/** Can be used as the <em>type</em> argument to
	 * {@link Log#log(int, String) log(int type, String)} */
	public static final int FATAL = 3;
	
	/**
	 * Indexed by log's type argument, so type must be NOTE through FATAL (0 to 3).
	 */
	private static final String[] typeNames = { "note", "warning", "error", "fatal" };


	private static final String desc = "This configuration controls what to do with logging information.";

	private String accessLog;
	private static final String accessLog_desc = 
		"All requests to the server are logged in this file. The entries are written in "+
		"<A HREF=\"http://www.w3.org/pub/WWW/Daemon/User/Config/Logging.html#common-logfile-format\" TARGET=__new>Common Logfile Format</A> "+
		"(restrictions: remote user names are not logged; content length is only logged if a Content-length header field was sent in the "+
		"HTTP response message) so you can use standardized external programs to extract information from the log file.";
		
	private boolean useAccessLog;
	
	private String serverLog;
	private static final String serverLog_desc = 
		"Important messages from the server are logged to this file. This includes warning and error "+
		"messages which might prove useful for diagnosis and debugging purposes.";

	/**
	 * One flag per message type, indexed like typeNames.
	 */
	private boolean[] logToServer;
	private static final String logToServer_desc = 
		"You can select the kinds of messages that should be logged to the server log file.";
	private static final String[] logToServer_fields = { "Notes", "Warnings", "Errors", "Fatal Errors" };
	
	/**
	 * Indexes 0 to 3 follow the message types. Index 4 controls the report when a log file write
	 * fails, and index 5 controls echoing access log lines.
	 */
	private boolean[] logToStderr;
	private static final String logToStderr_desc =
		"It is often useful to log important information not only to a file but also to the "+ 
		"standard error stream of the server process, which is usually connected to a console.";
	private static final String[] logToStderr_fields = { "Server Notes", "Server Warnings", "Server Errors", "Fatal Server Errors", "Logfile Access Errors", "Requests" };

	
	private boolean localTime;
	private static final String localTime_desc =
		"Select this option if you want times to be written to log files with your local time zone. "+
		"Otherwise all times are written in GMT / Universal Time.";

	private boolean lookup;
	private static final String lookup_desc = 
		"Select this option if you want host names in your access log. NetForge then tries to do a DNS lookup "+
		"on all remote hosts. If you do not select this option or if a DNS lookup fails, raw IP addresses are "+
		"logged.";
	

	/**
	 * Both formats are static and shared by every Log instance. SimpleDateFormat is not thread
	 * safe, so log and logAccess format only while holding the lock on gmtDateFormat.
	 */
	private static final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("d MMM yyyy H:mm:ss 'GMT'");
	private static final SimpleDateFormat localDateFormat = new SimpleDateFormat("d MMM yyyy H:mm:ss zzz");
	/**
	 * Points at one of the two shared formats, chosen by the local time option.
	 */
	private SimpleDateFormat dateFormat;


	private LogFile accessLogFile;
	private LogFile serverLogFile;
	private NetForge nf;

	public Log(NetForge nf) {
		// The time zones are set on the shared static formats, so each new Log sets them again for
		// all instances.
		gmtDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		localDateFormat.setTimeZone(TimeZone.getDefault());
		accessLogFile = new LogFile();
		serverLogFile = new LogFile();
		this.nf = nf;
		nf.confman.add("Log", "Logging", this, desc);
	}

	public synchronized Config getConfig() {
		Config config = new Config();
		config.setDescription("This configuration controls what to do with logging information. NetForge supports "+
			"several log files for different kinds of messages. You can use either absolute file names or "+
			"names relative to the server's home directory (which is currently set to <I>"+
			nf.getAbsHome()+"</I>) as log file names.");

		config.add(new CIString("Access log",
			accessLog_desc,
			accessLog).setLocalFile(true));

		config.add(new CIBoolean("Use access log", "", useAccessLog).showName(false).showDescription(false));

		config.add(new CIString("Server log",
			serverLog_desc,
			serverLog).setLocalFile(true));
			
		config.add(new CIBitfield("Log to server log",
			logToServer_desc,
			logToServer,
			logToServer_fields, CIBitfield.CHECKBOX));

		config.add(new CIBitfield("Log to standard error stream",
			logToStderr_desc,
			logToStderr,
			logToStderr_fields,
			CIBitfield.CHECKBOX));

		config.add(new CIBoolean("Log with local time", localTime_desc, localTime));
		config.add(new CIBoolean("DNS Lookup", lookup_desc, lookup));
		return config;
	}


	public synchronized String setConfig(Config config) {
		// Items are read in exactly the order getConfig adds them, so a change to one list needs
		// the same change in the other.
		accessLog = ((CIString)config.next()).getString();
		useAccessLog = ((CIBoolean)config.next()).isChecked();
		serverLog = ((CIString)config.next()).getString();
		logToServer = ((CIBitfield)config.next()).getBitfield();
		logToStderr = ((CIBitfield)config.next()).getBitfield();
		localTime = ((CIBoolean)config.next()).isChecked();
		lookup = ((CIBoolean)config.next()).isChecked();

		// The configured names go through makeAbsName before the log files receive them, so
		// relative names take the server home into account.
		accessLogFile.setName(nf.makeAbsName(accessLog));
		serverLogFile.setName(nf.makeAbsName(serverLog));
		dateFormat = localTime ? localDateFormat : gmtDateFormat;

		return null;
	}


	public synchronized void resetConfig() {
		accessLog = "logs"+File.separatorChar+"access_log";
		useAccessLog = false;

		serverLog = "logs"+File.separatorChar+"server_log";

		// Six flags: the four message types and the log file error report are on, and echoing
		// requests (index 5) stays off.
		logToStderr = new boolean[6];
		for(int i=0; i<=4; i++) logToStderr[i] = true;
		logToServer = new boolean[4];
		for(int i=0; i<=3; i++) logToServer[i] = true;

		localTime = false;
		lookup = false;

		accessLogFile.setName(nf.makeAbsName(accessLog));
		serverLogFile.setName(nf.makeAbsName(serverLog));
		dateFormat = gmtDateFormat;
	}


	/**
	 * If the file write throws and index 4 of logToStderr is set, the line is printed to standard
	 * error under a header naming the file. writtenToStderr then keeps the line from being printed
	 * a second time when toStderr is also true. If index 4 is off, the failed line can still reach
	 * standard error through toStderr.
	 */
	private void writeLog(String logString, LogFile logFile, boolean toFile, boolean toStderr) {
		boolean writtenToStderr = false;
		if( toFile ) {
			try {
				logFile.println(logString);
			} catch(IOException e) {
				if( logToStderr[4] ) {
					System.err.println("Error writing to log file \""+logFile.getName()+"\":");
					System.err.println(logString);
					writtenToStderr = true;
				}
			}
		}
		if( toStderr && !writtenToStderr ) System.err.println(logString);
	}


	/** Writes a message into the server log file */
	public void log(int type, String message) {
		StringBuffer buf = new StringBuffer(160);
		buf.append('[');
		// Locking gmtDateFormat covers whichever format dateFormat points to, because both log
		// methods take this same lock.
		synchronized(gmtDateFormat) { buf.append(dateFormat.format(new Date())); } // one lock for both shared formats
		buf.append("] <");			
		buf.append(typeNames[type]);
		buf.append("> ");
		buf.append(message);
		// Produces a line such as [time] <warning> message, which goes to the server log and
		// standard error according to the flags for its type.
		writeLog(buf.toString(), serverLogFile, logToServer[type], logToStderr[type]);
	}
	

	/** Writes a log entry to the access log */
	public void logAccess(InetAddress remoteAddress, String remoteIdent, String remoteUser, String requestText, int status, long bytes) {
		// Skips building the entry when neither the access log file nor the request echo would
		// receive it.
		if(!useAccessLog && !logToStderr[5]) return;

		StringBuffer buf = new StringBuffer(160);

		// getHostName may do a DNS lookup for each request; with lookup off, the numeric address
		// is written instead.
		if(lookup)
			buf.append(remoteAddress.getHostName());
		else
			buf.append(remoteAddress.getHostAddress());

		buf.append(' ');
		if(remoteIdent != null && remoteIdent.length() != 0)
			buf.append(remoteIdent);
		else
			buf.append('-');
		buf.append(' ');
		if(remoteUser != null && remoteUser.length() != 0)
			buf.append(remoteUser);
		else
			buf.append('-');
		buf.append(' ');

		buf.append('[');
		synchronized(gmtDateFormat) { buf.append(dateFormat.format(new Date())); } // one lock for both shared formats
		buf.append("] \"");

		buf.append(requestText);
		buf.append("\" ");

		buf.append(status);
		buf.append(' ');

		if(bytes == -1)
			buf.append('-');
		else
			buf.append(bytes);

		writeLog(buf.toString(), accessLogFile, useAccessLog, logToStderr[5]);
	}

}
