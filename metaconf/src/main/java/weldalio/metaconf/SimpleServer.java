/*
 * Listens on a TCP port and serves the given ConfigurationManager, starting one SimpleConnection
 * thread per accepted socket; all connections share one login and password.
 */
package weldalio.metaconf;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implementiert einen einfachen Server, der einen lokalen
 * ConfigurationManager über Socket-Verbindungen bereitstellt.
 *
 */
public class SimpleServer implements Runnable, SimpleConnection.ExceptionHandler {
        
	private static final String SERVERINFO = "Metaconf SimpleServer 0.9.3\nWritten and copyrighted © by Alex Example";

	private ServerSocket ssock;
	private ConfigurationManager confman;
	private int port;
	private String login, password;

	/**
	 * The two-argument constructor leaves the credentials null, which lets any client select the
	 * app.
	 */
	public SimpleServer(ConfigurationManager confman, int port, String login, String password) throws IOException {
		this(confman, port);
		this.login = login;
		this.password = password;
	}

	public SimpleServer(ConfigurationManager confman, int port) throws IOException {
		this.confman = confman;
		this.port = port;
	}

	/**
	 * An EOFException means the client left mid-protocol and gets a one-line warning; other
	 * exceptions print a stack trace.
	 */
	public void handleException(Exception e) {
		if(e instanceof EOFException)
			System.err.println("SimpleServer Warning: Client closed connection without proper shutdown.");
		else {
			System.err.print("SimpleServer Error: ");
			e.printStackTrace(System.err);
		}
	}

	public void run() {
		try {
			ssock = new ServerSocket(port);
			Socket s;
			// Runs until an IOException ends it; each connection thread closes its own socket.
			while((s = ssock.accept()) != null)
				(new Thread(new SimpleConnection(confman, s, this, login, password, SERVERINFO))).start();
		} catch(IOException e) {
			handleException(e);
		}
	}
}
