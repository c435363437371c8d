// Stand-in for jp.ac.ixteria.edb.EdbCaption of the EDB platform library: a caption in Japanese
// and English with a Japanese sub-caption (a person's affiliation).
package jp.ac.ixteria.edb;

public class EdbCaption {
  private final String ja, en, subJa;

  public EdbCaption(String ja, String en, String subJa) { this.ja = ja; this.en = en; this.subJa = subJa; }

  // The Japanese caption, or the English one when there is none.
  public String getMain() { return ja != null && !ja.isEmpty() ? ja : en; }

  public String getMainEnglish() { return en; }

  public String getMainJapanese() { return ja; }

  public String getSubJapanese() { return subJa; }

  @Override
  public String toString() { return getMain(); }
}
