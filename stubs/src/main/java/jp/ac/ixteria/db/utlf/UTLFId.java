// Stand-in for jp.ac.ixteria.db.utlf.UTLFId of the EDB platform library: the id of a UTLF object,
// the text "<kind>:<local id>"; equal, hashed and ordered by that text.
package jp.ac.ixteria.db.utlf;

import jp.ac.ixteria.db.utlf.content.UReference;

public class UTLFId implements Comparable<UTLFId> {
  private final String text;

  public UTLFId(String text) {
    this.text = text;
  }

  public UTLFId(UReference ref) {
    this(ref.getId());
  }

  public int compareTo(UTLFId other) {
    return text.compareTo(other.text);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UTLFId && text.equals(((UTLFId) o).text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
