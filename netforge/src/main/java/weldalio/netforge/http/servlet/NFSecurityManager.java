package weldalio.netforge.http.servlet;

import java.awt.AWTPermission;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Permission;
import java.security.SecurityPermission;

import weldalio.tk.security.Sandbox;

/**
 * NetForge's security manager. It allows everything unless a class loaded
 * by an NFServletLoader is on the call stack; then the Sandbox of that
 * loader (its ServletFrontend) decides.
 */
public final class NFSecurityManager extends SecurityManager {

	// Loaded before the manager is installed, so that no check has to load them.
	static {
		// Each assignment only references a class so that it is loaded here; c is never read.
		Class c = NFServletLoader.class;
		c = ServletFrontend.class;
		c = AWTPermission.class;
		c = AccessController.class;
	}

	/**
	 * Returns the Sandbox of the most recent servlet class on the call stack,
	 * or null. The work of an NFServletLoader (reading class files, making a
	 * new loader) is done for the server, not for the servlet on the stack
	 * below it; so is the work that the JVM's own classes mark as privileged,
	 * unless a servlet class asked for it.
	 */
	private Sandbox sandbox() {
		// getClassContext lists the callers innermost first, with this class at index 0, so the
		// first match below is the most recent frame.
		Class[] c = getClassContext();
		for(int i=0; i<c.length; i++) {
			// A loader frame found before any servlet frame means the loader is at work for the
			// server, so no sandbox applies, even to servlet frames further out.
			if(c[i] == NFServletLoader.class) return null;
			// Privileged frames end the search: only the class that called into AccessController
			// decides, and frames further out are not looked at. A run of AccessController frames
			// counts as one.
			if(c[i] == AccessController.class) {
				while(i+1 < c.length && c[i+1] == AccessController.class) i++;
				return (i+1 < c.length) ? sandbox(c[i+1]) : null;
			}
			Sandbox s = sandbox(c[i]);
			if(s != null) return s;
		}
		return null;
	}

	private static Sandbox sandbox(Class c) {
		ClassLoader l = c.getClassLoader();
		return (l instanceof NFServletLoader) ? ((NFServletLoader)l).frontend : null;
	}

	/**
	 * The checks of this JVM that the methods below do not cover. Replacing
	 * the security manager is never allowed to servlets.
	 */
	public void checkPermission(Permission p) {
		String n = p.getName();
		if(p instanceof RuntimePermission) {
			// Other runtime permissions pass here without a check.
			if(!n.equals("setSecurityManager") && !n.equals("createSecurityManager")) return;
			Sandbox s = sandbox();
			if(s != null) s.checkSecurityAccess(n);
		} else if(p instanceof SecurityPermission) {
			Sandbox s = sandbox();
			// Every security permission requested by a servlet class is refused, because
			// ServletFrontend.checkSecurityAccess always throws.
			if(s != null) s.checkSecurityAccess(n);
		} else if(p instanceof AWTPermission) {
			Sandbox s = sandbox();
			if(s == null) return;
			// Other AWT permission names are allowed. The boolean from checkTopLevelWindow is
			// ignored; only its exception denies.
			if(n.equals("showWindowWithoutWarningBanner")) s.checkTopLevelWindow(null);
			else if(n.equals("accessClipboard")) s.checkSystemClipboardAccess();
			else if(n.equals("accessEventQueue")) s.checkAwtEventQueueAccess();
		}
	}

	public void checkPermission(Permission p, Object context) {
		// The context is ignored; the decision uses the calling thread's stack.
		checkPermission(p);
	}

	public void checkCreateClassLoader() {
		// Every check below follows the same rule: with no servlet on the stack it returns,
		// otherwise the Sandbox's SecurityException denies the action.
		Sandbox s = sandbox();
		if(s != null) s.checkCreateClassLoader();
	}

	public void checkAccess(Thread t) {
		Sandbox s = sandbox();
		if(s != null) s.checkAccess(t);
	}

	public void checkAccess(ThreadGroup g) {
		Sandbox s = sandbox();
		if(s != null) s.checkAccess(g);
	}

	public void checkExit(int status) {
		Sandbox s = sandbox();
		if(s != null) s.checkExit(status);
	}

	public void checkExec(String cmd) {
		Sandbox s = sandbox();
		if(s != null) s.checkExec(cmd);
	}

	public void checkLink(String lib) {
		Sandbox s = sandbox();
		if(s != null) s.checkLink(lib);
	}

	public void checkRead(FileDescriptor fd) {
		Sandbox s = sandbox();
		if(s != null) s.checkRead(fd);
	}

	public void checkRead(String file) {
		Sandbox s = sandbox();
		if(s != null) s.checkRead(file);
	}

	public void checkRead(String file, Object context) {
		Sandbox s = sandbox();
		if(s != null) s.checkRead(file, context);
	}

	public void checkWrite(FileDescriptor fd) {
		Sandbox s = sandbox();
		if(s != null) s.checkWrite(fd);
	}

	public void checkWrite(String file) {
		Sandbox s = sandbox();
		if(s != null) s.checkWrite(file);
	}

	public void checkDelete(String file) {
		Sandbox s = sandbox();
		if(s != null) s.checkDelete(file);
	}

	public void checkConnect(String host, int port) {
		Sandbox s = sandbox();
		if(s != null) s.checkConnect(host, port);
	}

	public void checkConnect(String host, int port, Object context) {
		Sandbox s = sandbox();
		if(s != null) s.checkConnect(host, port, context);
	}

	public void checkListen(int port) {
		Sandbox s = sandbox();
		if(s != null) s.checkListen(port);
	}

	public void checkAccept(String host, int port) {
		Sandbox s = sandbox();
		if(s != null) s.checkAccept(host, port);
	}

	public void checkMulticast(InetAddress addr) {
		Sandbox s = sandbox();
		if(s != null) s.checkMulticast(addr);
	}

	public void checkMulticast(InetAddress addr, byte ttl) {
		Sandbox s = sandbox();
		if(s != null) s.checkMulticast(addr, ttl);
	}

	public void checkPropertiesAccess() {
		Sandbox s = sandbox();
		if(s != null) s.checkPropertiesAccess();
	}

	public void checkPropertyAccess(String key) {
		Sandbox s = sandbox();
		if(s != null) s.checkPropertyAccess(key);
	}

	public void checkPrintJobAccess() {
		Sandbox s = sandbox();
		if(s != null) s.checkPrintJobAccess();
	}

	public void checkPackageAccess(String pkg) {
		Sandbox s = sandbox();
		if(s != null) s.checkPackageAccess(pkg);
	}

	public void checkPackageDefinition(String pkg) {
		Sandbox s = sandbox();
		if(s != null) s.checkPackageDefinition(pkg);
	}

	public void checkSetFactory() {
		Sandbox s = sandbox();
		if(s != null) s.checkSetFactory();
	}

	public void checkSecurityAccess(String action) {
		Sandbox s = sandbox();
		if(s != null) s.checkSecurityAccess(action);
	}

	public ThreadGroup getThreadGroup() {
		Sandbox s = sandbox();
		// New threads go into the Sandbox's group when a servlet creates them, otherwise into the
		// caller's group.
		return (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
	}
}
