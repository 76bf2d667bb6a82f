/*
 * Encodes a Pixmap as GIF87a. It counts colors, builds a palette and an array of per-pixel
 * indexes, writes the header and a power-of-two color table, then LZW-codes the indexes into
 * sub-blocks of up to 255 bytes.
 */
package weldalio.netforge.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Writes a Pixmap as a GIF image (GIF87a, LZW compressed).
 * An image with more than 256 colors is reduced to 3-3-2 bit RGB.
 */
public final class GIFWriter {

	private OutputStream out;
	private byte[] block=new byte[255];
	private int blockLen, bitBuf, bitCount;

	private GIFWriter(OutputStream out) {
		this.out=out;
	}

	/**
	 * Writes the image to the stream.
	 */
	public static void write(Pixmap pm, OutputStream out) throws IOException {
		int[] pixels=pm.pixels;
		Hashtable colors=new Hashtable();
		// Counting stops at 257 colors, enough to decide on reduction.
		for (int i=0; i<pixels.length && colors.size()<=256; i++)
			colors.put(new Integer(pixels[i]), Boolean.TRUE);
		boolean reduce=colors.size()>256;
		int[] palette=new int[256];
		int nColors=0;
		byte[] index=new byte[pixels.length];
		colors.clear();
		for (int i=0; i<pixels.length; i++) {
			int p=pixels[i];
			// Keeps the top 3 bits of red and green and 2 of blue, so at most 256 colors remain.
			if (reduce) p=(p>>16&0xe0)<<16 | (p>>8&0xe0)<<8 | (p&0xc0);
			Integer key=new Integer(p);
			Integer idx=(Integer)colors.get(key);
			if (idx==null) {
				idx=new Integer(nColors);
				palette[nColors++]=p;
				colors.put(key, idx);
			}
			index[i]=(byte)idx.intValue();
		}
		// The smallest width with 2^bits ≥ nColors, at least 1. For 5 colors, bits is 3 and the
		// table has 8 entries; unused entries are zero.
		int bits=1;
		while ((1<<bits)<nColors) bits++;

		// Header, logical screen descriptor and global color table
		out.write(new byte[] {'G', 'I', 'F', '8', '7', 'a'});
		writeShort(out, pm.width);
		writeShort(out, pm.height);
		// 0x80 marks a global color table; the color resolution and table size fields both hold
		// bits-1.
		out.write(0x80|(bits-1)<<4|(bits-1));
		out.write(0);
		out.write(0);
		for (int i=0; i<(1<<bits); i++) {
			out.write(palette[i]>>16&255);
			out.write(palette[i]>>8&255);
			out.write(palette[i]&255);
		}
		// Image descriptor
		out.write(',');
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, pm.width);
		writeShort(out, pm.height);
		out.write(0);
		// GIF needs an LZW minimum code size of at least 2.
		int minSize=Math.max(2, bits);
		out.write(minSize);
		new GIFWriter(out).compress(index, minSize);
		// A zero-length sub-block ends the image data.
		out.write(0);
		out.write(';');
		out.flush();
	}

	private static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v&255);
		out.write(v>>8&255);
	}

	/**
	 * LZW-compresses the color indexes into data sub-blocks.
	 */
	private void compress(byte[] index, int minSize) throws IOException {
		// For minSize 2: clear is 4, end is 5, and the first free code is 6; codes start 3 bits
		// wide.
		int clear=1<<minSize, end=clear+1;
		int codeSize=minSize+1, next=clear+2;
		Hashtable table=new Hashtable();
		codeSize=emit(clear, codeSize, next);
		if (index.length>0) {
			int prefix=index[0]&255;
			for (int i=1; i<index.length; i++) {
				int c=index[i]&255;
				// Codes stay below 4096, so the prefix shifted by 8 plus the byte gives each pair
				// a distinct key.
				Integer key=new Integer(prefix<<8|c);
				Integer code=(Integer)table.get(key);
				if (code!=null) {
					prefix=code.intValue();
					continue;
				}
				codeSize=emit(prefix, codeSize, next);
				// At 4096 codes the table is full, so a clear code resets both the table and the
				// code width.
				if (next<4096) table.put(key, new Integer(next++));
				else {
					emit(clear, codeSize, next);
					table.clear();
					codeSize=minSize+1;
					next=clear+2;
				}
				prefix=c;
			}
			codeSize=emit(prefix, codeSize, next);
		}
		emit(end, codeSize, next);
		// Leftover bits are written as a final byte with zero padding.
		if (bitCount>0) byteOut(bitBuf);
		if (blockLen>0) flushBlock();
	}

	/**
	 * Writes a code and returns the code size for the next one: it grows
	 * when the next free code no longer fits.
	 */
	private int emit(int code, int codeSize, int next) throws IOException {
		bitBuf|=code<<bitCount;
		bitCount+=codeSize;
		while (bitCount>=8) {
			byteOut(bitBuf);
			bitBuf>>>=8;
			bitCount-=8;
		}
		// The width grows when the next free code reaches 2^codeSize, up to 12 bits.
		return (next==1<<codeSize && codeSize<12) ? codeSize+1 : codeSize;
	}

	private void byteOut(int b) throws IOException {
		block[blockLen++]=(byte)b;
		// Each sub-block holds at most 255 bytes after its length byte.
		if (blockLen==255) flushBlock();
	}

	private void flushBlock() throws IOException {
		out.write(blockLen);
		out.write(block, 0, blockLen);
		blockLen=0;
	}
}
