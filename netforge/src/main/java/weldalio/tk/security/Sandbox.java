package weldalio.tk.security;

import java.io.FileDescriptor;
import java.net.InetAddress;

/**
 * The security policy of one code source. A security manager finds the
 * Sandbox responsible for the calling code and asks it; each check throws a
 * SecurityException when the action is not allowed.
 */
public interface Sandbox {
	void checkCreateClassLoader();
	void checkAccess(Thread t);
	void checkAccess(ThreadGroup g);
	void checkExit(int status);
	void checkExec(String cmd);
	void checkLink(String lib);
	void checkRead(FileDescriptor fd);
	void checkRead(String file);
	/**
	 * context is an object as given by SecurityManager.getSecurityContext.
	 */
	void checkRead(String file, Object context);
	void checkWrite(FileDescriptor fd);
	void checkWrite(String file);
	void checkDelete(String file);
	void checkConnect(String host, int port);
	void checkConnect(String host, int port, Object context);
	void checkListen(int port);
	void checkAccept(String host, int port);
	void checkMulticast(InetAddress addr);
	void checkMulticast(InetAddress addr, byte ttl);
	void checkPropertiesAccess();
	void checkPropertyAccess(String key);
	/**
	 * The one check that answers with a boolean instead of throwing.
	 */
	boolean checkTopLevelWindow(Object window);
	void checkPrintJobAccess();
	void checkSystemClipboardAccess();
	void checkAwtEventQueueAccess();
	void checkPackageAccess(String pkg);
	void checkPackageDefinition(String pkg);
	void checkSetFactory();
	/**
	 * which is a java.lang.reflect.Member constant, PUBLIC or DECLARED.
	 */
	void checkMemberAccess(Class c, int which);
	void checkSecurityAccess(String action);
	/**
	 * Not a check: gives the thread group into which new threads of the calling code are put.
	 */
	ThreadGroup getThreadGroup();
	void setSecurityManager(SecurityManager m);
}
