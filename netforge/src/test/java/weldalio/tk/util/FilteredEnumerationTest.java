/*
 * Tests FilteredEnumeration with a subclass that keeps even numbers from 1 to 5. Its contains
 * method accepts 2 and 4.
 */
package weldalio.tk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.junit.Test;

public class FilteredEnumerationTest {

	@Test public void testYieldsOnlyContainedElementsLookingAhead() {
		Vector v = new Vector();
		for(int i=1; i<=5; i++) v.addElement(new Integer(i));
		Enumeration en = new FilteredEnumeration(v.elements()) {
			protected boolean contains(Object o) { return ((Integer)o).intValue() % 2 == 0; }
		};
		assertTrue(en.hasMoreElements());
		// Asking twice must not skip the element already found by looking ahead.
		assertTrue(en.hasMoreElements());
		assertEquals(new Integer(2), en.nextElement());
		assertEquals(new Integer(4), en.nextElement());
		// After 4, only 5 is left, and it is rejected.
		assertFalse(en.hasMoreElements());
		// Going past the end must throw NoSuchElementException.
		try {
			en.nextElement();
			throw new AssertionError("no NoSuchElementException");
		} catch(NoSuchElementException e) {}
	}
}
