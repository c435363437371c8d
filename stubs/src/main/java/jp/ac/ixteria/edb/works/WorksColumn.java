// Stand-in for jp.ac.ixteria.edb.works.WorksColumn of the EDB platform library: a column of a
// listing table (name, group column, description, source) and the table describing columns.
package jp.ac.ixteria.edb.works;

import static jp.ac.ixteria.edb.EdbDoc.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.ac.ixteria.edb.doc.HTML.Attr;

public class WorksColumn {
  private final WorksColumn upper;
  private final String name, description, source;
  private final List<String> details = new ArrayList<>();

  public WorksColumn(WorksColumn upper, String name, String description, String source) {
    this.upper = upper;
    this.name = name;
    this.description = description;
    this.source = source;
  }

  public WorksColumn addDetail(String... lines) {
    details.addAll(Arrays.asList(lines));
    return this;
  }

  public String getName() {
    return name;
  }

  /** Name with the group names in front, e.g. "Scopus.SJR". */
  public String getFullName() {
    return upper == null ? name : upper.getFullName() + "." + name;
  }

  /** One row per column: full name, description with its detail lines, and source. */
  public static Content createDescriptionTable(String title, WorksColumn[]... columnGroups) {
    Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
    table.add(createTableTitle(title), createTableRow().bgc(WorksPage.GRAY)
        .add(createCell("項目", CellType.Header), createCell("説明", CellType.Header), createCell("出典", CellType.Header)));
    for (WorksColumn[] group : columnGroups) {
      for (WorksColumn c : group) {
        Container d = createCell(c.description);
        for (String l : c.details) {
          d.add(Text.NewLine, new Text(l));
        }
        String src = c.source;
        for (WorksColumn u = c.upper; src == null && u != null; u = u.upper) {
          src = u.source;
        }
        table.add(createTableRow().add(createCell(c.getFullName(), Attribute.NoWrap), d, createCell(src == null ? "" : src)));
      }
    }
    return table;
  }
}
