// Stand-in for jp.ac.ixteria.db.utlf.UTLFContent of the EDB platform library: the content of a UTLF
// document, its top dictionary.
package jp.ac.ixteria.db.utlf;

import jp.ac.ixteria.db.utlf.content.UDict;

public class UTLFContent {
  final UDict dict;

  public UTLFContent(UDict dict) {
    this.dict = dict;
  }
}
