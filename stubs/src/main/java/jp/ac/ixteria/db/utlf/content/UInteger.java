// Stand-in for jp.ac.ixteria.db.utlf.content.UInteger of the EDB platform library: an integer value.
package jp.ac.ixteria.db.utlf.content;

public class UInteger extends UObject {
  final long value;

  public UInteger(long value) {
    this.value = value;
  }

  Object json() {
    return value;
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }
}
