// Stand-in for jp.ac.ixteria.db.logistics.doi.ID of the EDB platform library: DOIs, kind "DOI".
package jp.ac.ixteria.db.logistics.doi;

import jp.ac.ixteria.db.logistics.Logistics;

public class ID {
  public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("DOI", "https://doi.org/") {};
}
