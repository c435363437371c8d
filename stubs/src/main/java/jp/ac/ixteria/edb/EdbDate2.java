// Stand-in for jp.ac.ixteria.edb.EdbDate2 of the EDB platform library: the period [from, to].
package jp.ac.ixteria.edb;

public class EdbDate2 {
  private final EdbDate from, to;

  public EdbDate2(EdbDate from, EdbDate to) { this.from = from; this.to = to; }

  public EdbDate getDateFrom() { return from; }

  public EdbDate getDateTo() { return to; }

  public EdbDate2 intersection(EdbDate2 o) {
    return new EdbDate2(from.compareTo(o.from) >= 0 ? from : o.from, to.compareTo(o.to) <= 0 ? to : o.to);
  }

  public boolean isInner(EdbDate d) { return from.compareTo(d) <= 0 && d.compareTo(to) <= 0; }

  public boolean isOverlap(EdbDate2 o) { return EdbDate.isOverlap(from, to, o.from, o.to); }

  @Override
  public boolean equals(Object o) {
    return o instanceof EdbDate2 && ((EdbDate2) o).from.intValue() == from.intValue() && ((EdbDate2) o).to.intValue() == to.intValue();
  }

  @Override
  public int hashCode() { return from.intValue() * 31 + to.intValue(); }

  @Override
  public String toString() { return from + ".." + to; }
}
