package weldalio.netforge.http.exception;

/** 
 * The general superclass for all exceptions that are related to the response.
 */
public class ResponseException extends Exception {

    public ResponseException(String s) { 
	super(s); 
    }
    
    /**
     * Leaves the message null; HeadException relies on this constructor implicitly.
     */
    public ResponseException() {}
}
