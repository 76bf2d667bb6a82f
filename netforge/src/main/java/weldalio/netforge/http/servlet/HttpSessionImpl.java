/*
 * An in-memory servlet session that adds itself to its session context under its id when created
 * and removes itself when invalidated. Values are kept in a Hashtable. putValue and removeValue
 * notify values that are HttpSessionBindingListeners when they are bound or unbound, and the
 * attribute methods delegate to these value methods. Once the session is invalidated, the methods
 * that call checkInvalidated throw IllegalStateException. getCookie builds the tracking cookie
 * from the prefix and the encoded path, and touch clears the new flag and records the access time.
 */
package weldalio.netforge.http.servlet;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

final class HttpSessionImpl implements HttpSession {

	static final String COOKIE_PREFIX = "__NETFORGE_SESSION_KEY_";

	/**
	 * A sequence number added to every id after the creation time.
	 */
	private static volatile int unique;

	private static final SecureRandom RANDOM = new SecureRandom();

	private String id;
	private Hashtable values;
	private String path, encodedPath;
	private HttpSessionContextImpl sessionContext;
	private long creationTime, lastAccessedTime;
	private boolean isValid, isNew;
	/** Stored only: sessions do not time out */
	private int maxInactiveInterval = -1;

	HttpSessionImpl( HttpSessionContextImpl sessionContext, String path, String encodedPath) {
		values = new Hashtable();
		isValid = true;
		isNew = true;
		this.sessionContext = sessionContext;
		creationTime = System.currentTimeMillis();
		this.path = path;
		this.encodedPath = encodedPath;
		// the random part keeps session ids from being guessed
		this.id = String.valueOf(System.currentTimeMillis())+'_'+(++unique)+'_'
			+Long.toHexString(RANDOM.nextLong());
		// Registering the session lets the context's getSession find it by this id.
		sessionContext.sessions.put(id, this);
	}

	Cookie getCookie() {
		Cookie c = new Cookie(COOKIE_PREFIX+encodedPath, id);
		c.setPath(path);
		c.setComment("NetForge Session Tracking");
		// A max age of 0 on the cookie of an invalidated session asks the client to delete it.
		if(!isValid) c.setMaxAge(0);
		return c;
	}

	public String getId() {
		checkInvalidated();
		return id;
	}
	public HttpSessionContext getSessionContext() {
		checkInvalidated();
		return sessionContext;
	}
	public long getCreationTime() {
		checkInvalidated();
		return creationTime;
	}
	public long getLastAccessedTime() {
		checkInvalidated();
		return lastAccessedTime;
	}
	public void invalidate() {
		checkInvalidated();
		// The values are removed first, so that their listeners hear of the end of the session.
		String[] names = getValueNames();
		for(int i=0; i<names.length; i++) removeValue(names[i]);
		isValid = false;
		sessionContext.remove(id);
	}
	public void putValue( String name, Object object) {
		checkInvalidated();
		synchronized(this) {
			// Removing the old value first sends valueUnbound to any value already stored under
			// the name before the new value receives valueBound.
			removeValue(name);
			values.put(name, object);
			if(object instanceof HttpSessionBindingListener)
				((HttpSessionBindingListener)object).valueBound(new HttpSessionBindingEvent(
					this, name) );
		}
	}
	public Object getValue( String name) {
		checkInvalidated();
		synchronized(this) {
			return values.get(name);
		}
	}
	public void removeValue( String name) {
		checkInvalidated();
		Object v;
		synchronized(this) {
			// Only the removal is done under the lock; the listener is called after the lock is
			// released.
			v = values.remove(name);
		}
		if(v instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener)v).valueUnbound(new HttpSessionBindingEvent(
				this, name) );
	}
	public String[] getValueNames() {
		checkInvalidated();
		synchronized(this) {
			String r[] = new String[values.size()];
			// i starts at -1 and is incremented before each use, so the array is filled from index
			// 0.
			int i=-1;
			Enumeration en = values.keys();
			while(en.hasMoreElements())
				r[++i] = (String)en.nextElement();
			return r;
		}
	}
	public Object getAttribute(String name) {
		return getValue(name);
	}
	public Enumeration getAttributeNames() {
		checkInvalidated();
		return values.keys();
	}
	public void setAttribute(String name, Object object) {
		putValue(name, object);
	}
	public void removeAttribute(String name) {
		removeValue(name);
	}
	public int getMaxInactiveInterval() {
		// Unlike most accessors, this one works after invalidation too.
		return maxInactiveInterval;
	}
	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}
	public boolean isNew() {
		checkInvalidated();
		return isNew;
	}

	private void checkInvalidated() {
		if(!isValid)
			throw new IllegalStateException("You may not access an invalidated session.");
	}

	/**
	 *	Marks this session as non-new and records the access time
	 */
	void touch() {
		isNew = false;
		lastAccessedTime = System.currentTimeMillis();
	}
}
