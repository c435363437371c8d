// Stand-in for jp.ac.ixteria.db.utlf.content.UReal of the EDB platform library: a real value.
package jp.ac.ixteria.db.utlf.content;

import org.json.JSONString;

public class UReal extends UObject {
  private final double value;

  public UReal(double value) {
    this.value = value;
  }

  // Written with its fraction ("22.0"), so that it reads back as a UReal.
  Object json() {
    return (JSONString) () -> Double.toString(value);
  }

  @Override
  public String toString() {
    return Double.toString(value);
  }
}
