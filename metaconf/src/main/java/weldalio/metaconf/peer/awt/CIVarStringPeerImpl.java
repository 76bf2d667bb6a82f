/*
 * Edits a variable-expanding string: the field shows the raw, unexpanded text of the item's
 * VarString, and each write stores the text and a new VarString built with the same dictionary and
 * mutability flag. The tip adds to the inherited description a list of the dictionary's variables
 * and, when the dictionary is not explicit, the current string and its expansion.
 */
package weldalio.metaconf.peer.awt;

import java.awt.TextField;
import java.util.Dictionary;
import java.util.Enumeration;

import weldalio.metaconf.CIVarString;
import weldalio.tk.util.VarString;

public class CIVarStringPeerImpl extends CIStringPeerImpl {

    private TextField tf;
    private VarString vs;

    protected void addItems() {
      // vs must be set before super.addItems, because the inherited addItems reads the text
      // through getString, which uses vs.
      vs = ((CIVarString)target).getVarString();
      super.addItems();
    }

    /**
     * Get tip text (list all currently defined macros from current dictionary)
     */
    public String getTip() {
      String tip = super.getTip();
      StringBuffer sb;
      if(tip == null) sb = new StringBuffer();
      else sb = new StringBuffer(tip).append("<HR>");
      Dictionary dict = vs.getDict();
      // With a null or empty dictionary the variable section is left out.
      if(dict != null && !dict.isEmpty()) {
	if(((CIVarString)target).isExplDict()) {
	  sb.append("The following variables are recognized:<BR>");
	} else {
	  sb.append("The current string \"").append(vs.getString())
            .append("\" expands to \"").append(vs.expand())
            .append("\".").append(" The following variables are currently defined:<P>");
	}
	// Keys and values are walked in step, giving one line per variable such as "$NAME: value".
	Enumeration e1 = dict.keys(), e2 = dict.elements();
	while(e1.hasMoreElements()) {
	  sb.append('$').append(e1.nextElement()).append(": ")
            .append(e2.nextElement()).append("<BR>");
	}
      }
      return sb.toString();
    }

    /**
     * Set internal string to target.
     */
    protected void setString(String s) {
      ((CIVarString)target).setString(s);
      ((CIVarString)target).setVarString(new VarString(s, vs.getDict(), vs.mutableDict()));
    }

    /**
     * Get internal string from target.
     */
    protected String getString() {
      // Returns the unexpanded text, so the field shows the variables rather than their values.
      return vs.getString();
    }
}
