// Stand-in for jp.ac.ixteria.db.common.IOUtility of the EDB platform library: file helpers.
package jp.ac.ixteria.db.common;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtility {
  public static Reader openReader(File f) throws IOException {
    return Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
  }
}
