package weldalio.tk.util;

import java.io.IOException;
import java.util.Vector;

/**
 * Splits a command line into the argument array for Runtime.exec,
 * in the manner of a shell.
 * <p>
 * Arguments are separated by white space. Outside of quotes and
 * inside double quotes a backslash quotes the next character.
 * Inside single quotes all characters are kept as they are; a
 * backslash is kept together with the character after it, so that
 * a quote escaped for a shell does not end the quoted part.
 * Quoted and unquoted parts that touch form one argument.
 */
public final class CommandTokenizer {

	private CommandTokenizer() {}

	/**
	 * Returns the arguments of a command line.
	 *
	 * @exception IOException if a quote is not closed.
	 */
	public static String[] tokenize(String commandLine) throws IOException {
		Vector v=new Vector();
		StringBuffer arg=new StringBuffer();
		// Marks a started argument, so that '' or "" yields an empty argument.
		boolean inArg=false;
		char quote=0;
		int len=commandLine.length();
		for (int i=0; i<len; i++) {
			char c=commandLine.charAt(i);
			// Checked first, so inside single quotes backslashes and double quotes are plain
			// characters.
			if (quote=='\'') {
				if (c=='\'') quote=0;
				else {
					arg.append(c);
					// e.g. 'a\'b' gives a\'b: the backslash stays and the quote after it does not
					// close.
					if (c=='\\' && i+1<len) arg.append(commandLine.charAt(++i));
				}
			} else if (c=='\\' && i+1<len) {
				arg.append(commandLine.charAt(++i));
				inArg=true;
			} else if (quote=='"') {
				if (c=='"') quote=0;
				else arg.append(c);
			} else if (c=='\'' || c=='"') {
				quote=c;
				inArg=true;
			} else if (Character.isWhitespace(c)) {
				// A run of white space yields no empty arguments.
				if (inArg) {
					v.addElement(arg.toString());
					arg.setLength(0);
					inArg=false;
				}
			} else {
				arg.append(c);
				inArg=true;
			}
		}
		if (quote!=0) throw new IOException("Unclosed quote in command line: "+commandLine);
		if (inArg) v.addElement(arg.toString());
		String[] args=new String[v.size()];
		v.copyInto(args);
		return args;
	}
}
