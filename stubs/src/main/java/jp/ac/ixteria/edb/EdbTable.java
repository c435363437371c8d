// Stand-in for jp.ac.ixteria.edb.EdbTable of the EDB platform library: a table, named by its XN
// ("article", "person", "organization", "magazine").
package jp.ac.ixteria.edb;

public class EdbTable {
  private final String xn;

  public EdbTable(String xn) { this.xn = xn; }

  public String getXN() { return xn; }
}
