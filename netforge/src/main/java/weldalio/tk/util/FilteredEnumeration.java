package weldalio.tk.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration that yields only those elements of another Enumeration
 * for which contains() returns true.
 */
public abstract class FilteredEnumeration implements Enumeration {

	private Enumeration source;
	private Object next;
	/**
	 * Tells a held null element apart from none held.
	 */
	private boolean hasNext;

	public FilteredEnumeration(Enumeration source) {
		this.source = source;
	}

	/**
	 * Tells whether an element of the source is to be yielded.
	 */
	protected abstract boolean contains(Object o);

	public boolean hasMoreElements() {
		// Looks ahead to the next accepted element and keeps it for nextElement().
		while(!hasNext && source.hasMoreElements()) {
			Object o = source.nextElement();
			if(contains(o)) {
				next = o;
				hasNext = true;
			}
		}
		return hasNext;
	}

	public Object nextElement() {
		if(!hasMoreElements()) throw new NoSuchElementException();
		// Cleared so that the next hasMoreElements looks ahead again.
		hasNext = false;
		Object o = next;
		// The reference is dropped once the element has been handed out.
		next = null;
		return o;
	}
}
