import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts EdbReport in its own JVM, the way a user does, and keeps what it printed. */
class Run {
  static final String GRAPH_CONF = "stubs/data/graph-conf.utlf";
  final int exit;
  final String out;
  final String err;

  private Run(int exit, String out, String err) {
    this.exit = exit;
    this.out = out;
    this.err = err;
  }

  /** extrdbUrl null runs without the external RDB. */
  static Run edbReport(String extrdbUrl, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("java", "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path"), "EdbReport"));
    cmd.addAll(Arrays.asList(args));
    File o = File.createTempFile("edbreport", ".out");
    File e = File.createTempFile("edbreport", ".err");
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e);
    pb.environment().remove("EXTRDB_URL");
    if (extrdbUrl != null) {
      pb.environment().put("EXTRDB_URL", extrdbUrl);
    }
    Process p = pb.start();
    if (!p.waitFor(10, TimeUnit.MINUTES)) {
      p.destroyForcibly();
    }
    return new Run(p.exitValue(), read(o.toPath()), read(e.toPath()));
  }

  static String read(Path p) throws Exception {
    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
  }

  /** The text of an HTML page without its tags, with runs of white space made one space. */
  static String text(Path page) throws Exception {
    return read(page).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&")
            .replaceAll("\\s+", " ");
  }
}
