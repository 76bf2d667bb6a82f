/*
 * Checks that MimeTypes splits a compression suffix into a content coding, types the remaining
 * name, and maps a type to an icon path.
 */
package weldalio.netforge.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimeTypesTest {

	@Test
	public void compressedSuffixGivesCodingAndInnerType() {
		MimeTypes m = new MimeTypes();
		ContentType t = m.getType("paper.PS.gz");
		assertEquals("application/postscript", t.type);
		assertEquals("x-gzip", t.coding);
		// Only the last path segment is typed, so the .html in the directory name does not apply
		// to README.
		t = m.getType("dir.html/README");
		assertEquals("text/plain", t.type);
		assertNull(t.coding);
		assertEquals("text/plain", m.getType("archive.gz").type);
		assertEquals("/icons/image.gif", m.getIcon(m.getType("a.jpeg").type));
	}
}
