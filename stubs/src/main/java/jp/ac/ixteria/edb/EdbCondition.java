// Stand-in for jp.ac.ixteria.edb.EdbCondition of the EDB platform library: a condition on tuples.
package jp.ac.ixteria.edb;

public abstract class EdbCondition {
  abstract boolean matches(EdbTuple t);
}
