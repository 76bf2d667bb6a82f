/*
 * Turns a string of simple HTML into the words, styles and breaks of FlowText. setText scans the
 * characters once and ends a word at each whitespace character or tag. It keeps a set of style
 * bits that start and end tags switch on and off, and decodes a few named and numeric character
 * entities into the current word.
 */
package weldalio.tk.awt;

/**
 * FlowText for a small part of HTML: P, BR and HR break the text, B, STRONG,
 * I, EM, CODE and TT set the font, A marks a link. Other tags are left out.
 */
public class HTMLFlowText extends FlowText {

    private static final int DEFAULT_WIDTH = 400;

    public HTMLFlowText() {
	this(null, DEFAULT_WIDTH);
    }

    public HTMLFlowText(int wrapWidth) {
	this(null, wrapWidth);
    }

    public HTMLFlowText(String html) {
	this(html, DEFAULT_WIDTH);
    }

    public HTMLFlowText(String html, int wrapWidth) {
	super(wrapWidth);
	if(html != null) setText(html);
    }

    public void setText(String html) {
	clearText();
	StringBuffer word = new StringBuffer();
	boolean space = false;
	int style = 0;
	int i = 0, len = html.length();
	// One step beyond the end reads a made-up blank, which flushes the last word.
	while(i <= len) {
	    char c = (i < len) ? html.charAt(i) : ' ';
	    i++;
	    if(c == '<' || Character.isWhitespace(c)) {
		if(word.length() > 0) {
		    addWord(word.toString(), style, space);
		    space = false;
		}
		word.setLength(0);
		if(c != '<') { space = true; continue; }
		// A tag runs to the next '>' or to the end of the text; anything after its first blank is
		// dropped, so "<a href=x>" becomes "A".
		int e = html.indexOf('>', i);
		if(e == -1) e = len;
		String tag = html.substring(i, e).trim().toUpperCase();
		i = e+1;
		boolean end = tag.startsWith("/");
		if(end) tag = tag.substring(1);
		int sp = tag.indexOf(' ');
		if(sp != -1) tag = tag.substring(0, sp);
		int bit = 0;
		if(tag.equals("B") || tag.equals("STRONG")) bit = BOLD;
		else if(tag.equals("I") || tag.equals("EM")) bit = ITALIC;
		else if(tag.equals("CODE") || tag.equals("TT")) bit = CODE;
		else if(tag.equals("A")) bit = LINK;
		else if(tag.equals("P") && !end) addBreak(P);
		else if(tag.equals("BR")) addBreak(BR);
		else if(tag.equals("HR")) addBreak(HR);
		// Bits are not counted, so in "<b><b>x</b>y", y is already plain.
		if(bit != 0) style = end ? (style & ~bit) : (style | bit);
		// Break and unknown tags put a blank before the next word; style tags do not, so "wo<b>rd"
		// gives two words drawn without a gap.
		if(bit == 0 && !tag.equals("")) space = true;
	    } else if(c == '&') {
		int e = html.indexOf(';', i);
		// An entity name must end with ';' within 6 characters of the '&'; otherwise the '&' is
		// kept as a plain character.
		String ent = (e == -1 || e-i > 6) ? "" : html.substring(i, e);
		if(ent.equals("lt")) c = '<';
		else if(ent.equals("gt")) c = '>';
		else if(ent.equals("amp")) c = '&';
		else if(ent.equals("quot")) c = '"';
		else if(ent.equals("nbsp")) c = '\u00a0';
		else if(ent.startsWith("#")) {
		    try { c = (char)Integer.parseInt(ent.substring(1)); }
		    catch(NumberFormatException ex) { ent = ""; }
		} else ent = "";
		// Only a recognised entity skips past its ';'. With "&foo;" the '&' is added and "foo;" is
		// read as normal text.
		if(ent.length() > 0) i = e+1;
		word.append(c);
	    } else word.append(c);
	}
	textChanged();
    }
}
