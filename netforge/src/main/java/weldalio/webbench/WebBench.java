/*
 * Runs a simple HTTP load benchmark. main takes the loop and client counts from its arguments, or
 * 10 each when they are absent, and benchmarks the path "/". The constructor resolves the target
 * host and port from system properties. start records the clock and launches one worker thread per
 * client. Each worker reports back through clientFinished, and once the count of finished workers
 * equals clients, the elapsed time is printed.
 */
package weldalio.webbench;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class WebBench
{
  private long startTime;
  private int numFinished, loops, clients;
  private String[] urls;
  private int port;
  private InetAddress host;

  public WebBench(int loops, int clients, String[] u) throws UnknownHostException
  {
    this.loops = loops;
    this.clients = clients;
    this.urls = u;

    String s = System.getProperty("bench.server");

    // With no bench.server property, the local machine's address is used.
    if(s == null) host = InetAddress.getLocalHost();
    else host = InetAddress.getByName(s);

    s = System.getProperty("bench.port");

    // The port defaults to 80. A non-numeric value makes parseInt throw out of the constructor.
    if(s == null) port = 80;
    else port = Integer.parseInt(s, 10);
  }

  public void start()
  {
    startTime = System.currentTimeMillis();
    for(int i = 0; i < clients; i++)
      (new WebBenchThread(host, port, loops, urls, this)).start();
  }


  /**
   * Workers call this from their own threads, so the lock keeps concurrent increments from being
   * lost.
   */
  public synchronized void clientFinished()
  {
    numFinished++;
    if(numFinished == clients)
      printStats(System.currentTimeMillis()-startTime);
  }

  private void printStats(long time)
  {
    // The milliseconds are shown as seconds; for example, 2500 prints 2.5.
    System.out.println("Benchmark took "+(time/1000.0d)+" seconds.");
  }

  public static void main(String[] p) throws Exception
  {
    int loops = 10;
    int clients = 10;

    if(p.length > 0) loops = Integer.parseInt(p[0], 10);
    if(p.length > 1) clients = Integer.parseInt(p[1], 10);

    String[] urls = {"/"};

    System.out.println("Starting benchmark with "+loops+" loops and "+clients+" clients.");

    (new WebBench(loops, clients, urls)).start();
  }
}
