/*
 * Defines a worker thread that runs loops rounds over the URL list. Each request opens a new
 * socket and sends an HTTP/1.0 GET. It requires the status line to carry code 200 and reads the
 * response body into a reused buffer, discarding it. When every round is done, the worker calls
 * bench.clientFinished. An exception outside the body read prints its stack trace and ends the
 * thread.
 */
package weldalio.webbench;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import weldalio.tk.io.ByteStringInputStream;
import weldalio.tk.util.ByteString;

final class WebBenchThread extends Thread
{
  private InetAddress host;
  private int loops, port;
  private WebBench bench;
  private String[] urls;

  public WebBenchThread(InetAddress host, int port, int loops, String[] urls, WebBench bench)
  {
    this.host = host;
    this.port = port;
    this.loops = loops;
    this.urls = urls;
    this.bench = bench;
  }

  public void run()
  {
    try
      {
	// Both buffers are reused for every request in this thread.
	ByteString req = new ByteString();
	ByteString line = new ByteString();

	byte[] buf = new byte[10240];

	for(int i = 0; i < loops; i++)
	  {
	    for(int j = 0; j < urls.length; j++)
	      {
		// Yielding lets the other client threads take turns between requests.
		yield();
		req.copyOf("GET "+urls[j]+" HTTP/1.0\r\n\r\n");
		Socket s = new Socket(host, port);
		try // the socket is closed after each request, however it ends
		  {
		req.printTo(s.getOutputStream());
		ByteStringInputStream in = new ByteStringInputStream(s.getInputStream(), 100);

		in.viewLine(line);
		// ptr starts at the first space, and the three pre-increments test the next three bytes.
		// In "HTTP/1.0 200 OK" the space is at 8, so bytes 9 to 11 must read "200".
		int ptr = line.indexOf((byte)' ');

		// Status code must be 200
		if(line.data[++ptr] != '2' || line.data[++ptr] != '0' || line.data[++ptr] != '0')
		  throw new Exception("HTTP error: "+line);

		try
		  {
		    while(in.read(buf) > 0)
		      {
			yield();
		      }
		  }
		catch(IOException e)
		  {
		    // A read failure skips to the next URL, and finally still closes the socket.
		    continue;
		  }
		  }
		finally
		  {
		    s.close();
		  }
	      }
	  }

	bench.clientFinished();
      }
    catch(Exception e) { e.printStackTrace(); }
  }
}
