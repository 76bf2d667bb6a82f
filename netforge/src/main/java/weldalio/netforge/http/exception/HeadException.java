/*
 * Subclass with no added state, created through ResponseException's no-argument constructor.
 */
package weldalio.netforge.http.exception;

public class HeadException extends ResponseException {
}
