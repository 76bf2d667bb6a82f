package weldalio.netforge.http.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
  *	The session context for a servlet application (ServletContext).
  *
  *
  *		@see		javax.servlet.http.HttpSessionContext
  */

final class HttpSessionContextImpl implements HttpSessionContext {

		/**
		 * Maps session id to HttpSessionImpl. Sessions add themselves when constructed and remove
		 * themselves in invalidate().
		 */
		final Hashtable sessions;
		
		HttpSessionContextImpl() {
			sessions = new Hashtable();
		}
		
		void remove( String id) {
			sessions.remove(id);
		}

		public HttpSession getSession( String sessionId) {
			return (HttpSession)sessions.get(sessionId);
		}
	
		/**
		 * Enumerates no ids, as the servlet API asks since 2.1: the ids of the other clients'
		 * sessions would let anyone who sees them take over those sessions.
		 */
		public Enumeration getIds() {
			return new Hashtable().keys();
		}
}
