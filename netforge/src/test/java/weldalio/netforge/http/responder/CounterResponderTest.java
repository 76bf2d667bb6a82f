/*
 * Drives a CounterResponder area that counts hits per name and returns the count as text or as a
 * GIF drawn from a digit font image. The setup writes a 30x5 grayscale font in which each
 * 3-pixel-wide cell has its own gray, so pixel colours in the returned image show which digit was
 * drawn where.
 */
package weldalio.netforge.http.responder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import weldalio.netforge.LiveServer;

/** A CounterResponder area /count/ with a font of ten 3x5 cells, cell k in gray k*25. */
public class CounterResponderTest {

	@Rule public LiveServer s = new LiveServer();
	private String area;

	@Before public void start() throws Exception {
		area = s.area("/count/", "weldalio.netforge.http.responder.CounterResponder");
		BufferedImage font = new BufferedImage(30, 5, BufferedImage.TYPE_BYTE_GRAY);
		// Column x lies in cell x/3, so cell k, columns 3k to 3k+2, is filled with gray k*25; for
		// example x=10 is in cell 3, gray 75.
		for (int x = 0; x < 30; x++) for (int y = 0; y < 5; y++) font.getRaster().setSample(x, y, 0, x/3*25);
		File f = new File(s.home, "icons/counter/counter-0.gif");
		f.getParentFile().mkdirs();
		ImageIO.write(font, "gif", f);
	}

	@Test public void textCounterCountsAndIsSaved() throws Exception {
		String a = s.get("/count/page.html?type=text", "");
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.contains("\r\nPragma: no-cache\r\n")
			&& a.contains("\r\nContent-Type: text/plain\r\n") && a.endsWith("\r\n\r\n1"));
		assertTrue(s.get("/count/page.html?type=text", "").endsWith("\r\n\r\n2"));
		// A restart still continues at 3, so counts outlive a server stop.
		s.stop();
		s.start();
		assertTrue(s.get("/count/page.html?type=text", "").endsWith("\r\n\r\n3"));
	}

	private BufferedImage gif(String path) throws IOException {
		String a = s.get(path, "");
		// Body offset just past the blank line; ISO-8859-1 keeps one char per byte, so the body's
		// string length must equal Content-Length.
		int body = a.indexOf("\r\n\r\n")+4;
		assertTrue(a, a.startsWith("HTTP/1.0 200 ") && a.contains("\r\nContent-Type: image/gif\r\n"));
		assertTrue(a, a.contains("\r\nContent-Length: "+(a.length()-body)+"\r\n"));
		return ImageIO.read(new ByteArrayInputStream(a.substring(body).getBytes("ISO-8859-1")));
	}

	@Test public void gifCounterDrawsTheDigits() throws Exception {
		// 41 is the stored value; the request draws 42. Pixel (0,0) has 0x4b = 75 = 3*25, cell 3,
		// digit 4, and (3,4) has 0x19 = 25, cell 1, digit 2, in the red of fg.
		s.set(area, "Counters", new String[] { "page.html", "41" });
		// The font's cells hold 1..9 and then 0.
		BufferedImage img = gif("/count/page.html?type=gif&bg=000000&fg=ff0000");
		assertEquals(6, img.getWidth());
		assertEquals(5, img.getHeight());
		assertEquals(0x4b0000, img.getRGB(0, 0)&0xffffff);
		assertEquals(0x190000, img.getRGB(3, 4)&0xffffff);
		// The next hit shows 43 in plain gray: (2,2) is 75, digit 4, and (5,0) is 0x32 = 50, cell
		// 2, digit 3.
		img = gif("/count/page.html");
		assertEquals(6, img.getWidth());
		assertEquals(0x4b4b4b, img.getRGB(2, 2)&0xffffff);
		assertEquals(0x323232, img.getRGB(5, 0)&0xffffff);
	}

	@Test public void errors() throws Exception {
		// With automatic creation off, an unknown name gives 404, and the stored value "x", not a
		// number, gives 500.
		s.set(area, "Automatically create counters", Boolean.FALSE,
			"Counters", new String[] { "bad", "x" });
		assertTrue(s.get("/count/none?type=text", "").startsWith("HTTP/1.0 404 "));
		assertTrue(s.get("/count/bad?type=text", "").startsWith("HTTP/1.0 500 "));
		s.set(area, "Counters", new String[] { "ok", "1" });
		// A font name holding a path, or naming no font file, is refused with 403; font 0 is the
		// one written in the setup.
		assertTrue(s.get("/count/ok?type=gif&font=../counter/counter-0", "").startsWith("HTTP/1.0 403 "));
		assertTrue(s.get("/count/ok?type=gif&font=7", "").startsWith("HTTP/1.0 403 "));
		assertTrue(s.get("/count/ok?type=gif&font=0", "").startsWith("HTTP/1.0 200 "));
		// Names from the request are shown as text
		assertTrue(s.get("/count/%3Cb%3E?type=text", "").contains("counter <I>&lt;b&gt;</I> was not found"));
		assertTrue(s.get("/count/ok?type=gif&font=%3C/b%3E", "").contains("font <I>&lt;/b&gt;</I> was not found"));
	}
}
