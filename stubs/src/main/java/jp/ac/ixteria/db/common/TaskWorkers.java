// Stand-in for jp.ac.ixteria.db.common.TaskWorkers of the EDB platform library: a pool of worker
// threads running submitted tasks in submission (FIFO) order. Threads start on demand up to the
// worker count. A pool made with a parent also holds one of the parent's worker slots (and those
// of its ancestors) while a task runs, so sibling pools under one parent share its worker count.
// The trailing int of some startWorker overloads is accepted and has no effect here.
package jp.ac.ixteria.db.common;

import java.util.ArrayDeque;

public class TaskWorkers {
  public interface Task0 { void run(); }
  public interface Task1<A> { void run(A a); }
  public interface Task2<A, B> { void run(A a, B b); }
  public interface Task4<A, B, C, D> { void run(A a, B b, C c, D d); }

  private static final ThreadLocal<TaskWorkers> OWNER = new ThreadLocal<>();
  private final TaskWorkers parent;
  private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
  private int workers, threads, idle, pending, slots, queueSize = Integer.MAX_VALUE;
  private boolean daemon, keepAlive;

  public TaskWorkers(int workers) {
    this(null, workers);
  }

  public TaskWorkers(TaskWorkers parent, int workers) {
    this.parent = parent;
    this.workers = Math.max(1, workers);
  }

  public synchronized void setWorkers(int n) {
    workers = Math.max(1, n);
    notifyAll();
    spawn();
  }

  public synchronized void setWorkerAsDaemon(boolean daemon) {
    this.daemon = daemon;
  }

  // Idle threads of a keep-alive pool wait for more tasks; otherwise they end after a second.
  public synchronized void setWorkerKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
    notifyAll();
  }

  // Tasks waiting to start; startWorker blocks while the queue is full (not inside this pool's own
  // workers, which could otherwise wait for themselves).
  public synchronized void setTaskQueueSize(int n) {
    queueSize = Math.max(1, n);
  }

  public void startWorker(Task0 task) {
    submit(task::run);
  }

  public void startWorker(Task0 task, int n) {
    submit(task::run);
  }

  public <A> void startWorker(Task1<A> task, A a) {
    submit(() -> task.run(a));
  }

  public <A> void startWorker(Task1<A> task, A a, int n) {
    submit(() -> task.run(a));
  }

  public <A, B> void startWorker(Task2<A, B> task, A a, B b, int n) {
    submit(() -> task.run(a, b));
  }

  public <A, B, C, D> void startWorker(Task4<A, B, C, D> task, A a, B b, C c, D d) {
    submit(() -> task.run(a, b, c, d));
  }

  public <A, B, C, D> void startWorker(Task4<A, B, C, D> task, A a, B b, C c, D d, int n) {
    submit(() -> task.run(a, b, c, d));
  }

  // Blocks until every submitted task has finished (inside a task of this pool: all but itself).
  public synchronized void waitForWorkers() {
    int self = OWNER.get() == this ? 1 : 0;
    while (pending > self && pause(0)) {
    }
  }

  private synchronized void submit(Runnable r) {
    while (queue.size() >= queueSize && OWNER.get() != this && pause(0)) {
    }
    queue.add(r);
    pending++;
    notifyAll();
    spawn();
  }

  private void spawn() {
    if (threads < workers && queue.size() > idle) {
      threads++;
      Thread t = new Thread(this::work, "TaskWorkers-" + Integer.toHexString(hashCode()) + "-" + threads);
      t.setDaemon(daemon);
      t.start();
    }
  }

  private void work() {
    OWNER.set(this);
    Runnable r;
    while ((r = next()) != null) {
      if (parent != null) {
        parent.acquire();
      }
      try {
        r.run();
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        if (parent != null) {
          parent.release();
        }
        Thread.interrupted();
        synchronized (this) {
          pending--;
          notifyAll();
        }
      }
    }
  }

  private synchronized Runnable next() {
    long end = System.currentTimeMillis() + 1000;
    while (threads <= workers) {
      Runnable r = queue.poll();
      if (r != null) {
        notifyAll();
        return r;
      }
      long left = keepAlive ? 0 : end - System.currentTimeMillis();
      if (left <= 0 && !keepAlive) {
        break;
      }
      idle++;
      boolean ok = pause(left);
      idle--;
      if (!ok) {
        break;
      }
    }
    threads--;
    spawn();
    return null;
  }

  private void acquire() {
    synchronized (this) {
      while (slots >= workers && pause(0)) {
      }
      slots++;
    }
    if (parent != null) {
      parent.acquire();
    }
  }

  private void release() {
    if (parent != null) {
      parent.release();
    }
    synchronized (this) {
      slots--;
      notifyAll();
    }
  }

  private boolean pause(long ms) {
    try {
      wait(ms);
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
