/*
 * Runs a small configurable component whose configuration is a greeting text and a repeat count,
 * offered as two items; setConfig checks the count, applies both values and prints the greeting
 * that many times. main prepares the configuration directory and registers the component with a
 * manager for it. It then starts a server on its own thread, so that main goes on to open a local
 * window over the same manager.
 */
package weldalio.metaconf.example;

import java.io.File;
import java.io.IOException;

import weldalio.metaconf.CIInt;
import weldalio.metaconf.CIString;
import weldalio.metaconf.Config;
import weldalio.metaconf.Configurable;
import weldalio.metaconf.DirConfigurationManager;
import weldalio.metaconf.SimpleServer;
import weldalio.metaconf.peer.awt.LocalGUI;

/**
 * How to use the Metaconf library: a Configurable registered in a
 * DirConfigurationManager, served with SimpleServer (application "Example",
 * port 1377 unless given) and shown with LocalGUI.
 * Arguments: [configuration directory [port]].
 */
public class Example implements Configurable {

    private String greeting;
    private int times;

    public Config getConfig() {
	Config c = new Config();
	c.setDescription("A greeting that is printed on <I>Apply</I>.");
	c.add(new CIString("Greeting", "The text to print", greeting));
	c.add(new CIInt("Times", "How often to print it", times));
	return c;
    }

    /**
     * Reads the items through c.next() in the order getConfig added them. A negative count returns
     * a message and leaves both fields unchanged; otherwise it applies them and returns null.
     */
    public String setConfig(Config c) {
	String s = ((CIString)c.next()).getString();
	int n = ((CIInt)c.next()).getInt();
	if(n < 0) return "Times must not be negative.";
	greeting = s;
	times = n;
	for(int i=0; i<times; i++) System.out.println(greeting);
	return null;
    }

    public void resetConfig() {
	greeting = "Hello";
	times = 1;
    }

    public static void main(String[] args) throws IOException {
	File dir = new File(args.length > 0 ? args[0] : "example-config");
	// A port argument that is not a number makes Integer.parseInt throw NumberFormatException
	// before anything is started.
	int port = args.length > 1 ? Integer.parseInt(args[1]) : 1377;
	dir.mkdirs();
	DirConfigurationManager cm = new DirConfigurationManager(dir, "Example");
	cm.putProperty("app.version", "1.0");
	cm.add("Greeting", "Greeting", new Example(), "The example configuration");
	new Thread(new SimpleServer(cm, port)).start();
	new LocalGUI(cm).setVisible(true);
    }
}
