// Stand-in for jp.ac.ixteria.db.utlf.content.UString of the EDB platform library: a text value.
package jp.ac.ixteria.db.utlf.content;

public class UString extends UObject {
  private final String text;

  public UString(String text) {
    this.text = text;
  }

  Object json() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
