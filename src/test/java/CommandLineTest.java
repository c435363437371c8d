/*
 * Checks how EdbReport handles its command line, run through Run without a database, by its exit
 * status and its stdout and stderr. Missing arguments or a missing -graph-conf end the run with
 * exit 1. An unknown option or style is only reported: the run still exits 0 but writes no
 * index.html.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

  @Test
  void versionPrintsOnePointZero() throws Exception {
    Run r = Run.edbReport(null, "-version");
    assertEquals(0, r.exit);
    assertEquals("1.0", r.out.trim());
  }

  @Test
  void noArgumentsPrintsUsage() throws Exception {
    Run r = Run.edbReport(null);
    assertEquals(1, r.exit);
    assertTrue(r.err.contains("Usage: EdbReport [-version]"), r.err);
  }

  @Test
  void graphConfIsRequired() throws Exception {
    Run r = Run.edbReport(null, "-year-from", "2019", "-year-to", "2024", "AP");
    assertEquals(1, r.exit);
    assertTrue(r.err.contains("Option -graph-conf must be set."), r.err);
  }

  @Test
  void unknownStyleAndOptionAreReported(@TempDir Path dst) throws Exception {
    // The unknown option comes first, so its report must not stop the parsing of the options after
    // it.
    Run r = Run.edbReport(null, "-x", "-graph-conf", Run.GRAPH_CONF, "-dstdir", dst.toString(),
            "-year-from", "2019", "-year-to", "2024", "XYZ");
    assertEquals(0, r.exit, r.err);
    assertTrue(r.err.contains("no such option : -x"), r.err);
    assertTrue(r.err.contains("Unknown style : XYZ"), r.err);
    assertTrue(!Files.exists(dst.resolve("index.html")));
  }
}
