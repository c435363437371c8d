// Stand-in for jp.ac.ixteria.db.utlf.content.UReal of the EDB platform library: a real value.
package jp.ac.ixteria.db.utlf.content;

public class UReal extends UObject {
  private final double value;

  public UReal(double value) {
    this.value = value;
  }

  Object json() {
    return value;
  }

  @Override
  public String toString() {
    return Double.toString(value);
  }
}
