package weldalio.netforge.http.responder;

import weldalio.netforge.http.Request;
import weldalio.netforge.http.exception.HeadException;
import weldalio.netforge.http.exception.ResponseException;

/**
  * An implementation of the Response class for
  * HTTP methods. Usually this class is subclassed but this is not strictly
  * necessary.
  */

public class BasicResponse extends Response {

    /**
     * The default methods send nothing, so state stays ST_BEGINNING and
     * ResponderLookup.processRequest reports 403.
     */
    public BasicResponse(Responder r, Request h) { super(r, h); }

    /** Perform the specified HTTP method. */
    public void performHttpMethod(String method) throws ResponseException {
        
        // Method names are matched case-sensitively; any other name goes to extensionMethod.
        if (method.equals("GET")) get();
        else if (method.equals("HEAD")) {
            head();
            // Nothing sent by head(): answer with the GET response without a body
            if (state==ST_BEGINNING) {
                // get() runs only if head() sent nothing, with easyHead set so that no body is
                // sent.
                easyHead=true;
                // A HeadException from get() only ends the easy HEAD and is not passed on.
                try { get(); } catch(HeadException e) {}
            }
        } else if (method.equals("POST")) post();
          else if (method.equals("PUT")) put();
          else if (method.equals("OPTIONS")) options();
          else if (method.equals("DELETE")) delete();
          else if (method.equals("TRACE")) trace();
          else extensionMethod(method);
    }

    // --- Methods ---

    /** The GET method. Override to add an action for GET. */
    public void get() throws ResponseException {}

    /** The HEAD method. Override to add an action for HEAD. If you use
          the easy implementation of HEAD, this method probably is redundant. */
    public void head() throws ResponseException {}
    
    /** The POST method. Override to add an action for POST.*/
    public void post() throws ResponseException {}

    /** The PUT method. Override to add an action for PUT. */
    public void put() throws ResponseException {}
    
    /** The OPTIONS method. Override to add an action for OPTIONS. */
    public void options() throws ResponseException {}
    
    /** The DELETE method. Override to add an action for DELETE. */
    public void delete() throws ResponseException {}
    
    /** The TRACE method. Override to add an action for TRACE. */
    public void trace() throws ResponseException {}

    /** You can override this method if you wish to handle
         extension methods.*/
    public void extensionMethod(String method) throws ResponseException {}
}
