package weldalio.netforge;

import java.util.Vector;

/**
 * Runs tasks on pooled threads. A thread that has finished its task
 * waits for the next one; a new thread is made when none is idle.
 */

public final class ThreadPool {

  private Vector idle = new Vector();

  /** Runs the task on a pooled thread and returns at once. */

  public void start(Runnable task) {
    Worker w = null;
    synchronized(idle) {
      int n = idle.size();
      if(n > 0) {
        // Takes the worker that became idle most recently.
        w = (Worker) idle.elementAt(n-1);
        idle.removeElementAt(n-1);
      }
    }
    // A new worker gets its task at construction, so it never waits before its first run.
    if(w == null) new Worker(task);
    else w.hand(task);
  }

  private final class Worker extends Thread {
    private Runnable task;

    Worker(Runnable task) {
      super("NetForge pool thread");
      this.task = task;
      // Pool threads do not keep the JVM alive.
      setDaemon(true);
      start();
    }

    synchronized void hand(Runnable task) {
      this.task = task;
      // The worker may not be waiting yet. It tests task under the same lock before wait(), so
      // this notify is never lost.
      notify();
    }

    public void run() {
      while(true) {
        Runnable r;
        synchronized(this) {
          while(task == null) {
            try { wait(); }
            catch(InterruptedException e) { return; }
          }
          r = task;
        }
        // An exception from the task ends this worker, and it never rejoins the idle list.
        r.run();
        // Cleared before rejoining the idle list, so a task handed over after that is not wiped
        // out.
        synchronized(this) { task = null; }
        synchronized(idle) { idle.addElement(this); }
      }
    }
  }
}
