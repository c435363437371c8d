// Stand-in for jp.ac.ixteria.edb.EdbEIDHolder of the EDB platform library: anything that names an EDB object.
package jp.ac.ixteria.edb;

public interface EdbEIDHolder {
  EdbEID eid();
}
