package weldalio.netforge.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import weldalio.tk.net.URLDecoder;

/**
 * Stores all information about a client request that NetForge
 * uses while processing a request.
 */

  public final class Request extends Hashtable {
    
    public static final String 
      GEN_DATE = "date", GEN_PRAGMA = "pragma", 
      REQ_AUTH = "authorization", 
      REQ_FROM = "from", REQ_IFMODS = "if-modified-since", 
      REQ_REF = "referer", REQ_UA = "user-agent", 
      ENT_ALLOW = "allow", ENT_CENC = "content-encoding", 
      ENT_CLEN = "content-length", ENT_CTYPE = "content-type", 
      ENT_EXP = "expires", ENT_LMOD = "last-modified";
    
    public int httpVersionMajor, httpVersionMinor;
    public String encodedOptions, encodedURI, requestMethod, 
      name, baseName, localName, authMethod, authUser;
    public InputStream in;
    public OutputStream out;
    
    boolean retry;
   
    
    public Request() {
      super(10);
    }
    
    
    public Request(Request rv) {
      // Copies the header table plus the version, streams and connection only; the name, URI and
      // auth fields start out null in the copy.
      Enumeration elements=rv.elements(), keys=rv.keys();
      while(keys.hasMoreElements()) put(keys.nextElement(), elements.nextElement());
      httpVersionMajor=rv.httpVersionMajor;
      httpVersionMinor=rv.httpVersionMinor;
      in=rv.in;
      out=rv.out;
      cx=rv.cx;
    }
    
    
    public void setURI(String uri) {
      encodedURI=uri;
      // Only the part before the first '?' is URL-decoded into name; the query stays encoded. A
      // trailing '?' gives an empty encodedOptions, and without '?' encodedOptions is left as it
      // was.
      int pos=encodedURI.indexOf('?');
      if(pos!=-1) {
        name=URLDecoder.decode(encodedURI.substring(0, pos));
        if(pos==encodedURI.length()-1) encodedOptions="";
        else encodedOptions=encodedURI.substring(pos+1);
      } else name=URLDecoder.decode(encodedURI);
    }
    
    
    Connection cx;
    public Connection getConnection() { return cx; }
    
    
    private long ifModifiedSince=-1L;
    private boolean ifModifiedSinceComputed;
    /**
     * Returns -1 when the header is missing or cannot be parsed. A trailing ";..." parameter is
     * cut off before parsing.
     */
    public long getIfModifiedSince() {
      if(!ifModifiedSinceComputed) {
        String s=get(Request.REQ_IFMODS);
        if(s!=null) {
          int pos;
          if((pos=s.indexOf(';'))!=-1) s=s.substring(0, pos);
          try { ifModifiedSince=Date.parse(s); }
          catch(IllegalArgumentException e) {}
        }
      }
      return ifModifiedSince;
    }
    
    
    public String get(String header) { return (String) super.get(header); }
    /**
     * Returns -1 for a missing header, so a header whose value is "-1" looks the same as no
     * header.
     */
    public int getInt(String header) throws NumberFormatException {
      String val=(String) super.get(header);
      if(val==null) return -1;
      else return Integer.parseInt(val, 10);
    }
    
    private String[] localNameParts;
    private boolean localNamePartsComputed;
    
    /**
     * Splits localName on '/', drops empty and "." parts, and lets ".." remove the previous part.
     * A ".." at the start is kept, so "/../a" gives {"..", "a"}. Returns null when no parts
     * remain.
     */
    public String[] getLocalNameParts() {
      if(!localNamePartsComputed) {
        // The flag is set before the work is done, so the result is computed once per request.
        localNamePartsComputed=true;
        Vector v=new Vector(10);
        StringTokenizer st=new StringTokenizer(localName, "/", false);
        while(st.hasMoreTokens()) {
          String p=st.nextToken();
          if(p.length()>0) {
            if(p.equals("..") && v.size()>0) {
              v.removeElementAt(v.size()-1);
            } else if(!p.equals(".")) v.addElement(p);
          }
        }
        if(v.size()>0) {
          localNameParts=new String[v.size()];
          for(int i=0; i<localNameParts.length; i++)
            localNameParts[i]=(String) v.elementAt(i);
        }
      }
      return localNameParts;
    }
    
    
    /** Call this function from inside the performGET, performPOST or
      * createResponse methods if the request cannot be handled by this
      * responder. This is only allowed before any response data has
      * been sent. The ResponderLookup will be notified of the retry and
      * will look for a different responder for this request. */
    
    public void retry(String newName) {
      // Sets the flag and forgets the old name's parts; processRequest looks the responder up again.
      retry=true;
      this.name=newName;
      localNameParts=null; localNamePartsComputed=false;
    }
    
    
  }
