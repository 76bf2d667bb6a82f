/*
 * Splits plain text into unstyled words at blanks, tabs, carriage returns and newlines, adding a
 * line break for each newline.
 */
package weldalio.tk.awt;

/**
 * FlowText for plain text. Line breaks in the text are kept.
 */
public class PlainFlowText extends FlowText {

    public PlainFlowText(String text, int wrapWidth) {
	super(wrapWidth);
	StringBuffer word = new StringBuffer();
	boolean space = false;
	for(int i=0; i<=text.length(); i++) {
	    // The made-up newline past the end flushes the last word; the check at the break excludes
	    // it.
	    char c = (i < text.length()) ? text.charAt(i) : '\n';
	    if(c == ' ' || c == '\t' || c == '\r' || c == '\n') {
		if(word.length() > 0) addWord(word.toString(), 0, space);
		word.setLength(0);
		space = true;
		if(c == '\n' && i < text.length()) addBreak(BR);
	    } else word.append(c);
	}
    }
}
