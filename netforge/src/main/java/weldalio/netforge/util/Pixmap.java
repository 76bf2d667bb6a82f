package weldalio.netforge.util;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * An image in memory with one 0xRRGGBB value per pixel.
 *
 * @see GIFWriter
 */
public class Pixmap {

	final int width, height;

	/** The pixels, row by row. */
	final int[] pixels;

	/**
	 * Creates a black image of the given size.
	 */
	public Pixmap(int width, int height) {
		this.width=width;
		this.height=height;
		// A new int array is all zeros, so the image starts black.
		pixels=new int[width*height];
	}

	/**
	 * Copies the rectangle of an image at (srcX, srcY) to (dstX, dstY).
	 */
	public void blit(Image src, int srcX, int srcY, int width, int height, int dstX, int dstY)
		throws InterruptedException
	{
		// Writes straight into pixels at row dstY, column dstX, with this.width as the row stride.
		PixelGrabber pg=new PixelGrabber(src, srcX, srcY, width, height, pixels, dstY*this.width+dstX, this.width);
		if (!pg.grabPixels())
			throw new IllegalStateException("The image could not be read.");
		// PixelGrabber delivers ARGB, so the alpha byte is cleared to keep values in 0xRRGGBB
		// form.
		for (int y=dstY; y<dstY+height; y++)
			for (int x=dstX; x<dstX+width; x++)
				pixels[y*this.width+x]&=0xffffff;
	}

	/**
	 * Converts the image to grayscale and maps black to the background
	 * and white to the foreground color, grays to the blends between.
	 */
	public void blendRemap(int bgRGB, int fgRGB) {
		for (int i=0; i<pixels.length; i++) {
			int p=pixels[i];
			// The weights add up to 100, so gray stays in 0 to 255.
			int gray=(((p>>16)&255)*30+((p>>8)&255)*59+(p&255)*11)/100;
			int rgb=0;
			for (int shift=16; shift>=0; shift-=8) {
				int bg=(bgRGB>>shift)&255, fg=(fgRGB>>shift)&255;
				// Linear blend per channel: gray 0 gives bg and 255 gives fg. For example, bg 0,
				// fg 200 and gray 128 give 100.
				rgb|=(bg+(fg-bg)*gray/255)<<shift;
			}
			pixels[i]=rgb;
		}
	}
}
