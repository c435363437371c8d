// Stand-in for jp.ac.ixteria.db.common.PgRDB of the EDB platform library: builder objects for
// PostgreSQL queries. They render to SQL with '?' placeholders and collect the values to bind.
package jp.ac.ixteria.db.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PgRDB {
  private interface Sql {
    void render(StringBuilder sb, List<Object> params);
  }

  // SELECT <fields> (count(*) when f is null) FROM <from> WHERE <where>; params receives the values
  // for the placeholders in order.
  public static String toSQL(Fields f, From from, Where where, List<Object> params) {
    StringBuilder sb = new StringBuilder("SELECT ");
    if (f == null) {
      sb.append("count(*)");
    } else {
      for (int i = 0; i < f.columns.length; i++) {
        sb.append(i > 0 ? ", " : "").append(f.columns[i]);
      }
    }
    sb.append(" FROM ").append(from.table).append(" WHERE ");
    where.render(sb, params);
    return sb.toString();
  }

  public static class TableSpec {
    private final String name;

    public TableSpec(String name) {
      this.name = name;
    }

    public Table getTable() {
      return new Table(name, null);
    }
  }

  public static class Table {
    private final String name, alias;

    private Table(String name, String alias) {
      this.name = name;
      this.alias = alias;
    }

    public Table as(String alias) {
      return new Table(name, alias);
    }

    @Override
    public String toString() {
      return alias == null ? name : name + " " + alias;
    }
  }

  public static class Column {
    private final String name;
    private final Table table;

    public Column(String name) {
      this(name, null);
    }

    private Column(String name, Table table) {
      this.name = name;
      this.table = table;
    }

    public Column of(Table aliasedTable) {
      return new Column(name, aliasedTable);
    }

    public Condition eq(int value) {
      return op("=", value);
    }

    public Condition eq(String value) {
      return op("=", value);
    }

    public Condition eq(Column other) {
      return new Condition((sb, ps) -> sb.append(this).append(" = ").append(other));
    }

    public Condition neq(String value) {
      return op("<>", value);
    }

    // regular-expression match
    public Condition matches(String regex) {
      return op("~", regex);
    }

    public Condition isTrue() {
      return new Condition((sb, ps) -> sb.append(this).append(" IS TRUE"));
    }

    // An empty set matches nothing.
    public Condition in(Set<String> values) {
      List<String> l = new ArrayList<>(values);
      return new Condition((sb, ps) -> {
        if (l.isEmpty()) {
          sb.append("FALSE");
          return;
        }
        sb.append(this).append(" IN (");
        for (int i = 0; i < l.size(); i++) {
          sb.append(i > 0 ? ", ?" : "?");
        }
        sb.append(")");
        ps.addAll(l);
      });
    }

    private Condition op(String op, Object value) {
      return new Condition((sb, ps) -> {
        sb.append(this).append(' ').append(op).append(" ?");
        ps.add(value);
      });
    }

    @Override
    public String toString() {
      return table == null || table.alias == null ? name : table.alias + "." + name;
    }
  }

  // A condition of a WHERE clause; made by the Column methods, or from EXISTS terms (AND-ed).
  public static class Condition {
    private final Sql sql;

    private Condition(Sql sql) {
      this.sql = sql;
    }

    public Condition(Exists... terms) {
      List<Exists> l = Arrays.asList(terms.clone());
      sql = (sb, ps) -> {
        sb.append("(");
        for (int i = 0; i < l.size(); i++) {
          sb.append(i > 0 ? " AND " : "");
          l.get(i).render(sb, ps);
        }
        sb.append(l.isEmpty() ? "TRUE)" : ")");
      };
    }

    public Condition negate() {
      return new Condition((sb, ps) -> {
        sb.append("NOT (");
        sql.render(sb, ps);
        sb.append(")");
      });
    }
  }

  // EXISTS (SELECT 1 FROM from WHERE where); keeps its own copy of where.
  public static class Exists {
    private final From from;
    private final Where where;

    public Exists(From from, Where where) {
      this.from = from;
      this.where = where.duplicate();
    }

    private void render(StringBuilder sb, List<Object> ps) {
      sb.append("EXISTS (SELECT 1 FROM ").append(from.table).append(" WHERE ");
      where.render(sb, ps);
      sb.append(")");
    }
  }

  public static class Fields {
    private final Column[] columns;

    public Fields(Column... columns) {
      this.columns = columns.clone();
    }
  }

  public static class From {
    private final Table table;

    public From(Table table) {
      this.table = table;
    }
  }

  // Conditions AND-ed together.
  public static class Where {
    private final List<Condition> conditions = new ArrayList<>();

    public Where(Condition... conditions) {
      this.conditions.addAll(Arrays.asList(conditions));
    }

    public Where append(Condition condition) {
      conditions.add(condition);
      return this;
    }

    public Where duplicate() {
      return new Where(conditions.toArray(new Condition[0]));
    }

    private void render(StringBuilder sb, List<Object> ps) {
      for (int i = 0; i < conditions.size(); i++) {
        sb.append(i > 0 ? " AND " : "");
        conditions.get(i).sql.render(sb, ps);
      }
      if (conditions.isEmpty()) {
        sb.append("TRUE");
      }
    }
  }
}
