// Stand-in for jp.ac.ixteria.db.utlf.UTLFException of the EDB platform library: a UTLF file or
// record that cannot be read or written.
package jp.ac.ixteria.db.utlf;

public class UTLFException extends Exception {
  public UTLFException(String message) {
    super(message);
  }
}
