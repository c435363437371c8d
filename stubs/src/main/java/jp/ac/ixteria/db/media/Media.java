// Stand-in for jp.ac.ixteria.db.media.Media of the EDB platform library. The media grid itself is
// not rebuilt here; only the name of the default grid is kept.
package jp.ac.ixteria.db.media;

public class Media {
  private static String defaultGrid;

  public static void setupDefaultGrid(String gridName) {
    defaultGrid = gridName;
    System.err.println("Media grid: " + defaultGrid);
  }
}
