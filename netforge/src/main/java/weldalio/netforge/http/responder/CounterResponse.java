/*
 * Serves a hit counter over HTTP. get() takes the counter name from the request's local name, then
 * reads the counter's decimal string from the responder's shared table, increments it, stores it
 * back and asks the config manager to write the responder's config, all while holding the table's
 * lock. It then picks an output type from the request options, the responder's defaults or "text".
 * It sends either the new number as plain text or a GIF built from digit cells of a font strip
 * image, which may be recolored. Failures reach the client as MessageException statuses.
 */
package weldalio.netforge.http.responder;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.util.GIFWriter;
import weldalio.netforge.util.Pixmap;
import weldalio.tk.net.FormData;
import weldalio.tk.util.SGMLLiteral;

/**
 * Increments a named counter and returns its new value
 * as plain text or as a GIF image.
 *
 * @see CounterResponder
 * @see Responder
 * @see Request
 */
final class CounterResponse extends BasicResponse {
	
	CounterResponse(Responder r, Request req) {
		super(r,req);
	}
	
	/**
	 * Get counter value, increment it and return the value encoded
	 * in an image or a text string.
	 */
	
	public void get() throws ResponseException {
		Hashtable counters = ((CounterResponder)responder).counters;
		long initVal;
		// The first character of the local name is dropped, so a local name of "/visits" selects
		// the counter "visits"; a null or empty local name gives an empty counter name.
		String counterName = (req.localName!=null && req.localName.length()!=0)
			? req.localName.substring(1) : "";
		String strCurrVal;
		
		// Holding the table's lock makes read, increment, store and persist one step, so two
		// concurrent hits cannot both read and return the same value.
		synchronized(counters) {
			strCurrVal = (String)counters.get(counterName);
			// With auto-creation on, an unknown counter starts at "0", so its first hit returns 1.
			if(strCurrVal==null && ((CounterResponder)responder).autoCreate)
				strCurrVal = "0";
			if(strCurrVal==null)
				throw new MessageException(CLE_NOTFOUND,getClass(),"The requested counter <I>" +
										   SGMLLiteral.encode(counterName)+"</I> was not found.");
			try
			{	initVal = Long.parseLong(strCurrVal, 10); }
			catch(NumberFormatException e)
			{	throw new MessageException(SRV_INTERNAL,getClass(),
										   "The requested counter <I>" + SGMLLiteral.encode(counterName)+
										   "</I> has an illegal value.");
			}
		
			// A stored "41" becomes "42". The string form is kept both in the table and for the
			// output below.
			strCurrVal = Long.toString(initVal+1);
			counters.put(counterName,strCurrVal);
			
			// A failure to persist the counters is ignored
			try
			{	responder.netForge.confman.write(
				responder.netForge.confman.getConfig(responder.getKey())); } 
			catch(IOException x) {
			}
		}
		
		FormData opt;
		
		if(req.encodedOptions==null) opt = new FormData();
		else opt = new FormData(req.encodedOptions);
		
		// Options are looked up in the request's options first, then in the responder's defaults,
		// then fall back to "text". Any value other than exactly "text" selects the image path.
		String type = opt.get("type");
		if(type==null) type = ((CounterResponder)responder).defOptsTable.get("type");
		if(type==null) type = "text";

		try {
			if(type.equals("text")) {
				sendStatus();
				sendHeader(HD_PRAGMA,"no-cache");
				sendHeader(HD_CTYPE,"text/plain");
				endHeader();
				prOut.print(strCurrVal);
				
			} else {

				String font = opt.get("font");
				// Only names without slashes, backslashes, the platform separator, colons, NUL or
				// dot-only forms pass, because the name is substituted into a file path below. A
				// rejected name gets the same message as a missing font.
				if(font!=null && !isPlainName(font))
					throw new MessageException(CLE_FORBIDDEN,getClass(),"The requested counter font <I>" +
											   SGMLLiteral.encode(font)+"</I> was not found.");
				if(font==null) font = ((CounterResponder)responder).defOptsTable.get("font");
				if(font==null) font="0";
				
				// 0xffffffff marks a color that was not given
				int	bkg = 0xffffffff,
					txt = 0xffffffff;
				
				String htmlCol = opt.get("bg");
				if(htmlCol==null) htmlCol = ((CounterResponder)responder).defOptsTable.get("bg");
				if(htmlCol!=null) {
					// Colors are hex digits without a leading '#', as in "ff0000". A malformed
					// value is ignored and leaves the color unset.
					try{ bkg = Integer.parseInt(htmlCol,16); }
					catch(NumberFormatException x) {}
				}
				htmlCol = opt.get("fg");
				if(htmlCol==null) htmlCol = ((CounterResponder)responder).defOptsTable.get("fg");
				if(htmlCol!=null) {
					try{ txt = Integer.parseInt(htmlCol,16); }
					catch(NumberFormatException x) {}
				}
				// If only one color is given, the other gets a default: fg alone gives a
				// background of 0, and bg alone gives text 0xffffff.
				if(bkg==0xffffffff && txt!=0xffffffff) bkg = 0;
				if(txt==0xffffffff && bkg!=0xffffffff) txt = 0xffffff;
				
				Dictionary varTab = new Hashtable();
				varTab.put("FONT",font);
				// The font base pattern is expanded with the font name as FONT and then made
				// absolute against the server's base.
				String fontFile = ((CounterResponder)responder).fontBase.expand(varTab);
				fontFile = responder.netForge.makeAbsName(fontFile);
				
				if(!new File(fontFile).exists())
					throw new MessageException(CLE_FORBIDDEN,getClass(),"The requested counter font <I>" +
											   SGMLLiteral.encode(font)+"</I> was not found.");
				
				Image fontImg = Toolkit.getDefaultToolkit().getImage(fontFile);
				Canvas can = new Canvas();
				MediaTracker tracker = new MediaTracker(can);
				tracker.addImage(fontImg,0);
				// The wait blocks until the image is loaded, because getWidth and getHeight return
				// -1 until the size is known.
				tracker.waitForAll();
				if(tracker.isErrorAny())
					throw new MessageException(SRV_INTERNAL,getClass(),"The requested counter font <I>" +
											   SGMLLiteral.encode(font)+"</I> could not be loaded.");
				
				// The strip is split into ten equal-width cells; a 200-pixel-wide strip gives
				// 20-pixel digits.
				int fw = fontImg.getWidth(null)/10;
				int fh = fontImg.getHeight(null);
				int cl = strCurrVal.length();
				
				Pixmap pm = new Pixmap(cl*fw,fh);
				for(int i=0; i<cl; i++)
					pm.blit(fontImg,((strCurrVal.charAt(i)-'1'+10)%10)*fw,0,fw,fh,i*fw,0);
				// Recoloring happens only when a background was resolved, and the text color is
				// then always set as well. With neither color given, the font's own colors remain.
				if(bkg!=0xffffffff)
					pm.blendRemap(bkg,txt);
				
				// The GIF is built in memory first so that its byte count can be sent as the
				// content length before the body.
				ByteArrayOutputStream gif = new ByteArrayOutputStream();
				GIFWriter.write(pm,gif);
				sendStatus();
				sendHeader(HD_PRAGMA,"no-cache");
				sendHeader(HD_CTYPE,"image/gif");
				sendHeader(HD_CLEN,Integer.toString(gif.size()));
				endHeader();
				
				gif.writeTo(out);
			}
		}
		catch(IOException x)
		{}
		catch(Exception x)
		{	if(x instanceof MessageException)
				throw (MessageException)x;
			// Any other failure, such as an interrupted image wait, is wrapped as an internal
			// server error, while MessageExceptions are passed on unchanged.
			throw new MessageException(SRV_INTERNAL,getClass(),x);
		}
	}
	
	/**
	 * Returns true if the given font name is a single name without
	 * any directory components.
	 */
	
	private static boolean isPlainName(String name) {
		// Both '/' and '\\' are rejected on every platform, along with the platform separator and
		// ':', which would allow a drive prefix.
		return !name.equals(".") && !name.equals("..")
			&& name.indexOf('/')<0 && name.indexOf('\\')<0
			&& name.indexOf(File.separatorChar)<0 && name.indexOf(':')<0
			&& name.indexOf('\0')<0;
	}
}
