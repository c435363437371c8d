// Stand-in for jp.ac.ixteria.edb.EdbTableCondition of the EDB platform library: a query on one
// table; a tuple matches when every condition holds.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EdbTableCondition {
  final EdbTable table;
  private final List<EdbCondition> conditions = new ArrayList<>();

  public EdbTableCondition(EdbTable t, EdbCondition c) {
    table = t;
    conditions.add(c);
  }

  public void addCondition(EdbCondition c) { conditions.add(c); }

  public void addConditions(EdbCondition[] cs) { conditions.addAll(Arrays.asList(cs)); }

  boolean matches(EdbTuple t) {
    for (EdbCondition c : conditions) if (!c.matches(t)) return false;
    return true;
  }
}
