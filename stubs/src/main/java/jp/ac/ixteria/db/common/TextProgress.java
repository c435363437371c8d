// Stand-in for jp.ac.ixteria.db.common.TextProgress of the EDB platform library: a console
// progress indicator printing a dot every step counts and the count every lineStep counts.
// A null stream only counts.
package jp.ac.ixteria.db.common;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TextProgress {
  private final PrintStream out;
  private final int step, lineStep, total;
  private final AtomicInteger count = new AtomicInteger();
  private long start;

  public TextProgress(PrintStream out, int step, int lineStep) {
    this(out, step, lineStep, 0);
  }

  public TextProgress(PrintStream out, int step, int lineStep, int total) {
    this.out = out;
    this.step = Math.max(1, step);
    this.lineStep = Math.max(1, lineStep);
    this.total = total;
  }

  public void begin() {
    count.set(0);
    start = System.currentTimeMillis();
  }

  public int incrementAndGet() {
    int n = count.incrementAndGet();
    if (out != null && (n % step == 0 || n % lineStep == 0)) {
      synchronized (out) {
        out.print(n % lineStep == 0 ? " " + counted(n) + "\n" : ".");
      }
    }
    return n;
  }

  public void end() {
    if (out != null) {
      out.println(" " + counted(count.get()) + " (" + (System.currentTimeMillis() - start) / 1000.0 + "s)");
    }
  }

  private String counted(int n) {
    return total > 0 ? n + "/" + total : Integer.toString(n);
  }
}
