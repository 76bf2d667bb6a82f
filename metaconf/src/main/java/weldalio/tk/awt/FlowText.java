package weldalio.tk.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A component that shows a text word-wrapped to its width. Subclasses turn
 * their text into words and breaks with addWord and addBreak.
 */
public abstract class FlowText extends Canvas {

    /** Style bits of a word */
    protected static final int BOLD = Font.BOLD, ITALIC = Font.ITALIC, CODE = 4, LINK = 8;
    /** Kinds of breaks */
    protected static final int BR = 0, P = 1, HR = 2;

    private static final int INSET = 3;

    /**
     * A break is a piece with null text; its style then holds BR, P or HR.
     */
    private static final class Piece {
	String text;	// null for a break
	int style;	// style bits, or the kind of break
	boolean space;	// a blank comes before the word
    }

    private Vector pieces = new Vector();
    private int wrapWidth;
    private boolean forceSize, optimizeWidth;
    private Dimension prefSize;
    private int lineWidth;	// widest line of the last layout

    protected FlowText(int wrapWidth) {
	this.wrapWidth = wrapWidth;
    }

    /**
     * If true, the component insists on its preferred size: its minimum size
     * is its preferred size.
     */
    public void setForceSize(boolean b) {
	forceSize = b;
    }

    /**
     * If true, the preferred width is the smallest width that needs no more
     * lines than the wrap width does, so the lines come out balanced.
     */
    public void setOptimizeWidth(boolean b) {
	optimizeWidth = b;
	textChanged();
    }

    protected void clearText() {
	pieces = new Vector();
    }

    protected void addWord(String word, int style, boolean space) {
	Piece p = new Piece();
	p.text = word;
	p.style = style;
	p.space = space;
	pieces.addElement(p);
    }

    protected void addBreak(int kind) {
	Piece p = new Piece();
	p.style = kind;
	pieces.addElement(p);
    }

    /**
     * To be called when the words have changed.
     */
    protected void textChanged() {
	// Only the cache reset needs the lock; getPreferredSize rebuilds the size on its next call.
	synchronized(this) { prefSize = null; }
	invalidate();
	repaint();
    }

    public synchronized Dimension getPreferredSize() {
	if(prefSize == null) {
	    int w = wrapWidth;
	    int h = layout(null, w);
	    if(optimizeWidth) {
		// Greedy wrapping never needs fewer lines at a smaller width.
		int lo = 1, hi = w;
		while(lo < hi) {
		    int m = (lo+hi)/2;
		    // This finds the smallest width that needs no more height than wrapWidth does. If 350
		    // gives three lines and three lines still fit down to 220, w becomes 220.
		    if(layout(null, m) > h) lo = m+1; else hi = m;
		}
		w = lo;
		// Laid out again because lineWidth holds the result of the last call, which may have used
		// another width.
		h = layout(null, w);
	    }
	    // The widest laid-out line, not w, sets the width, plus the inset on both sides.
	    prefSize = new Dimension(lineWidth + 2*INSET, h + 2*INSET);
	}
	// Returns a copy, so callers cannot change the cached size.
	return new Dimension(prefSize.width, prefSize.height);
    }

    public Dimension getMinimumSize() {
	if(forceSize) return getPreferredSize();
	return new Dimension(2*INSET, 2*INSET);
    }

    public synchronized void paint(Graphics g) {
	layout(g, getSize().width - 2*INSET);
    }

    private Font baseFont() {
	Font f = getFont();
	if(f == null) f = new Font("Dialog", Font.PLAIN, 12);
	return f;
    }

    /**
     * Wraps the text to the width w and draws it if g is not null.
     * Returns the height of the text and sets lineWidth.
     */
    private int layout(Graphics g, int w) {
	Font base = baseFont();
	// Fonts are cached by style & 7 (bold 1, italic 2, code 4). LINK changes only the colour.
	Font[] fonts = new Font[8];
	FontMetrics bfm = getFontMetrics(base);
	int lh = bfm.getHeight(), asc = bfm.getAscent();
	Color fg = getForeground();
	if(fg == null) fg = Color.black;
	int x = 0, y = 0;
	boolean blank = true;	// nothing but space above the current position
	Vector ps = pieces;
	lineWidth = 0;
	for(int i=0; i<ps.size(); i++) {
	    Piece p = (Piece)ps.elementAt(i);
	    if(p.text == null) {
		// A break ends a line that holds text; a BR on an empty line adds an empty line.
		if(x > 0) { y += lh; x = 0; }
		else if(p.style == BR) y += lh;
		// P adds half a line unless only space is above, so a P after a P or BR does not add more.
		// HR draws a rule and takes 7 pixels.
		if(p.style == P && !blank) y += lh/2;
		else if(p.style == HR) {
		    if(g != null) {
			g.setColor(Color.gray);
			g.drawLine(INSET, INSET+y+3, INSET+w, INSET+y+3);
		    }
		    y += 7;
		}
		blank = (p.style != HR);
		continue;
	    }
	    int st = p.style & 7;
	    if(fonts[st] == null)
		fonts[st] = new Font((st & CODE) != 0 ? "Monospaced" : base.getName(),
				     st & (BOLD|ITALIC), base.getSize());
	    FontMetrics fm = getFontMetrics(fonts[st]);
	    int sw = fm.stringWidth(p.text);
	    int space = (p.space && x > 0) ? fm.charWidth(' ') : 0;
	    // A word wraps only when the line already holds something, so a word wider than w stays
	    // alone on its line and overflows.
	    if(x > 0 && x+space+sw > w) {
		y += lh;
		// The blank before a wrapped word is dropped.
		x = space = 0;
	    }
	    if(g != null) {
		g.setFont(fonts[st]);
		g.setColor((p.style & LINK) != 0 ? Color.blue : fg);
		// All fonts share the base font's line height and ascent.
		g.drawString(p.text, INSET+x+space, INSET+y+asc);
	    }
	    x += space+sw;
	    if(x > lineWidth) lineWidth = x;
	    blank = false;
	}
	// An unfinished last line counts toward the height.
	if(x > 0) y += lh;
	return y;
    }
}
