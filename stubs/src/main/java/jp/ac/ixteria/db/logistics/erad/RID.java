// Stand-in for jp.ac.ixteria.db.logistics.erad.RID of the EDB platform library: e-Rad researcher
// ids, kind "ERAD.RID".
package jp.ac.ixteria.db.logistics.erad;

import jp.ac.ixteria.db.logistics.Logistics;

public class RID {
  public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("ERAD.RID", "https://nrid.nii.ac.jp/nrid/") {};
}
