// Stand-in for jp.ac.ixteria.db.utlf.content.UPath of the EDB platform library: a path of keys
// through nested dictionaries, separated by "/".
package jp.ac.ixteria.db.utlf.content;

public class UPath {
  final String[] keys;

  public UPath(String path) {
    keys = path.split("/");
  }
}
