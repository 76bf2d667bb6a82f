package weldalio.netforge.http;

import java.util.Enumeration;
import java.util.Vector;

import weldalio.metaconf.CIContainer;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.Container;
import weldalio.netforge.NetForge;
import weldalio.netforge.http.auth.Realm;
import weldalio.netforge.http.exception.MessageException;
import weldalio.netforge.http.exception.ResponseException;
import weldalio.netforge.http.responder.Frontend;
import weldalio.netforge.http.responder.Responder;
import weldalio.netforge.http.responder.Response;
import weldalio.netforge.http.responder.SendableExceptionResponder;
import weldalio.tk.io.NFile;
import weldalio.tk.util.Base16;

/**
 * Maintains a list of Responder objects which are used to create
 * the Response object for a request. Supports look-up by request
 * URI (areas later in sort order are tried first) and by area name.
 */

public final class ResponderLookup implements Container {
  
  private String key;
  private HTTPServer server;
  private NetForge nf;
  /**
   * Kept in parallel and sorted ascending, so index i in patterns always matches index i in
   * responders.
   */
  private Vector patterns=new Vector(), responders=new Vector();
  
  public Enumeration cartridges() { return patterns.elements(); }
  
  /** Adds a new responder. Returns true upon success but false if
      the area already exists or the responder cannot be created. */
  
  public synchronized boolean put(String pattern, String className) {
    // place stays -1 when the new pattern sorts after every existing one, and the pattern is then
    // appended.
    int place=-1, comp;
    for(int i=0; i<patterns.size(); i++) {
      if((comp=pattern.compareTo((String) patterns.elementAt(i)))==0) return false;
      if(comp<0) { 
        place=i;
        break; 
      }
    }
    Responder rs;
    try { rs=(Responder) Class.forName(className).newInstance(); }
    catch(Exception e) { return false; }
    rs.server=server;
    rs.netForge=nf;
    // The pattern is Base16-encoded so that slashes and dots in it cannot break up the
    // configuration key.
    rs.setKey(key+'.'+Base16.encode(pattern));
    if(place==-1) {
      patterns.addElement(pattern);
      responders.addElement(rs);
    } else {
      try {
        patterns.insertElementAt(pattern, place);
        responders.insertElementAt(rs, place);
      } catch (ArrayIndexOutOfBoundsException e) {}
    }
    nf.confman.add(rs.getKey(), "Area "+pattern, rs, null);
    return true;
  }
  
  /** Removes a responder by name and destroys it. It is no problem
      if the responder is not found. */
  
  public synchronized boolean remove(String pattern) {
    // A missing pattern still counts as success, so remove never returns false.
    int place=patterns.indexOf(pattern);
    if(place==-1) return true;
    try {
      patterns.removeElementAt(place);
      Responder rs=(Responder) responders.elementAt(place);
      nf.confman.remove(rs.getKey());
      rs.destroy();
      responders.removeElementAt(place);
    } catch (ArrayIndexOutOfBoundsException e) {}
    return true;
  }
  
  /** Removes all responders. */
  
  public synchronized void removeAll() {
    // Clears both lists without calling destroy on the responders or removing their configuration
    // entries.
    patterns.setSize(0);
    responders.setSize(0);
  }
   
  /**
   * Exact match on the pattern string, not prefix matching as in responderFor.
   */
  public synchronized Configurable cartridgeForName(String name) {
    for(int i=patterns.size()-1; i>=0; i--)
      if(patterns.elementAt(i).equals(name)) return (Configurable) responders.elementAt(i);
    return null;
  }
  
  public String keyForName(String name) {
    Configurable c=cartridgeForName(name);
    if(c==null) return null;
    return nf.confman.getKey(c);
  }
  
  public String cartridgeBaseClassName() { return "weldalio.netforge.http.responder.Responder"; }
  
  public synchronized void addDefaultClassNames(Vector v) {
    v.addElement("weldalio.netforge.http.responder.DirectFrontend");
    v.addElement("weldalio.netforge.http.responder.CgiFrontend"); 
    v.addElement("weldalio.netforge.http.responder.TestResponder");
    v.addElement("weldalio.netforge.http.responder.CounterResponder");
    v.addElement("weldalio.netforge.http.responder.FormUploadResponder");
    v.addElement("weldalio.netforge.http.responder.HostMultiplexResponder");
    v.addElement("weldalio.netforge.http.responder.RedirectionResponder");
    v.addElement("weldalio.netforge.http.responder.WebconfigResponder");
    v.addElement("weldalio.netforge.http.servlet.ServletFrontend");
    v.addElement("weldalio.netforge.http.proxy.ProxyResponder");
  }
  
  
  // Special responder to return feedback from thrown MessageExceptions.
    
  public SendableExceptionResponder sendableExceptionResponder;
  

  public ResponderLookup(NetForge netforge, HTTPServer hts, String confkey) {
    
    server=hts;
    key=confkey;
    nf=netforge;
    nf.confman.add(confkey, "Areas", this, "The default HTTP server's areas");
    
    sendableExceptionResponder=new SendableExceptionResponder();
    sendableExceptionResponder.server=hts;
  }
  
  /**
   * Returns the Responder object that should handle the requested URI.
   * responderFor also setups some of the instance variables
   * of the request object like <tt>localName</tt>.
   *
   * @param request the request being processed. Some data is not
   *                available yet because it will be read later.
   *
   * @exception MessageException thrown if no responder is found. The
   *          status code is <tt>403</tt> (Forbidden).
   */
  
  public Responder responderFor(Request request) throws MessageException {
    Responder rs=null;
    String name, reqname;
    int len;
    try {
      // Searched from the end, so when patterns overlap the one that sorts later wins; "/foo/bar"
      // is tried before "/foo".
      for(int i=patterns.size()-1; i>=0; i--) {
        name=(String) patterns.elementAt(i);
        len=name.length()-1;
        // With a trailing slash the slash is optional, so for "/foo/" (len 4) "/foo" gives
        // localName "" and "/foo/x" gives "/x", while "/foobar" does not match.
        if(name.charAt(len)=='/') {
          String rname=name.substring(0, len);
          if(request.name.startsWith(rname))
            if(request.name.length()==len || request.name.charAt(len)=='/') {
              request.localName=request.name.substring(len);
              request.baseName=rname;
              rs=(Responder) responders.elementAt(i);
              break;
            }
        } else {
          // Without a trailing slash this is a plain prefix match, so "/foo" also matches
          // "/foobar" with localName "bar".
          if(request.name.startsWith(name)) {
            request.localName=request.name.substring(len+1);
            request.baseName=name;
            rs=(Responder) responders.elementAt(i);
            break;
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {}
    if(rs==null) 
      throw new MessageException(Response.CLE_FORBIDDEN, this.getClass(), "No responder was found for the requested URI.");
    return rs;
  }


  /**
   * Looks up the responder for a plain URI name. Returns null if
   * no responder is found.
   */  
  
  public Responder responderFor(String name) {
    // A bare request has no headers or streams, so this only suits name matching.
    Request rq=new Request();
    rq.name=name;
    try { return responderFor(rq); } 
    catch (Exception e) {}
    return null;
  }
  
  
  /**
   * Shuts down all responders in this lookup.
   */
  
  public synchronized void destroy() {
    for(int i=0; i<responders.size(); i++) 
      ((Responder) responders.elementAt(i)).destroy();
    nf.confman.remove(key);
  }
  
  
  public synchronized Config getConfig() {
    Config cf=new Config();
    cf.setDescription(desc);
    cf.add(new CIContainer("Areas", null, "Local areas (which are always requested when NetForge is used as a server and not as a proxy) start with a slash ('/').", this , "area", "areas"));
    return cf;
  }
  
  
  public synchronized String setConfig(Config cf) { return null; }
  public synchronized void resetConfig() { removeAll(); }
  
  
  private static final String desc="Areas are parts of the server's name space which are mapped to responder classes. Area names are always relative to the root of the document hierarchy. When a URI is requested, the server matches the entries of the area list against the beginning of the URI. If the area ends with a slash (\"/\") it is matched also if the URI does not have this slash but is of the same length as the area name.<P>\r\n<I>Example: </I>An area <I>/foo/</I> matches requests for <I>/foo</I> and <I>/foo/bar</I>, but not for <I>/foobar</I>.";
  
  
  /** Returns the real path on the local file system of a given
      name space URI. If no such path exists, null is returned. */
  
  public String getRealPath(String name) {
    Request rq=new Request();
    rq.name=name;
    try {
      Responder r=responderFor(rq);
      if(r instanceof Frontend) {
        // The file is released again right after its path is read.
        NFile f=((Frontend) r).getNFile(rq.localName);
        if(f.isLocalFile()) {
          try { return f.obtainFile().getAbsolutePath(); }
          finally { f.releaseFile(); }
        }
      }
    } catch (Exception e) {}
    return null;
  }
  
  
  
  // Main method to process an HTTP Request and return the response.
  
  public final Response processRequest(Request request) throws ResponseException {
    Responder responder;
    Response response;
    // The loop repeats only while the responder asked for a retry and the response is still in
    // state ST_BEGINNING. Each pass resets the flag and looks the responder up again from the
    // possibly changed name.
    do {
      request.retry=false;
      responder=responderFor(request);
      // Use the authentication data if the responder has a realm:
      if(responder.realmName!=null) {
        Realm realm=nf.realmlookup.get(responder.realmName);
        if(realm!=null) {
          request.authMethod=realm.getAuthMethodName();
          request.authUser=realm.getUser(request, responder.realmName);
        }
      }
      response=responder.createResponse(request);
      response.performHttpMethod(request.requestMethod);
    } while(request.retry && response.state==Response.ST_BEGINNING);
    // Any final state other than ST_SENTHEADER is reported as 403, even when no retry was asked for.
    if(response.state==Response.ST_SENTHEADER)
      return response;
    else throw new MessageException(Response.CLE_FORBIDDEN, this.getClass(), "The requested method is not "+
                                    "implemented in responder \""+responder.getClass().getName()+"\".");
  }

  public String getKey() { return key; }
  public HTTPServer getHTTPServer() { return server; }
}
