// Stand-in for jp.ac.ixteria.edb.EdbPrint of the EDB platform library: prints EdbDoc content into
// the document's medium: XLSX (one sheet per table, one row per table row; Apache POI), HTML,
// or USS (CSV, one record per table row; commons-csv).
package jp.ac.ixteria.edb;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EdbPrint {
  static {
    // POI logs through log4j-api, which has no provider here: keep its start-up complaint quiet.
    System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
  }

  private final EdbDoc doc;
  private final List<List<String>> records = new ArrayList<>();
  private XSSFWorkbook book;

  private EdbPrint(EdbDoc doc) {
    this.doc = doc;
  }

  public static EdbPrint getInstance(EDB edb, String kind, EdbDoc doc) {
    return new EdbPrint(doc);
  }

  public void printStart(String title) {
    if (doc.kind.equals("XLSX")) {
      book = new XSSFWorkbook();
      book.getProperties().getCoreProperties().setTitle(title);
    }
  }

  public void print(EdbDoc.Container sheets) {
    switch (doc.kind) {
      case "XLSX":
        List<EdbDoc.Container> tables = new ArrayList<>();
        EdbDoc.tables(tables, sheets);
        for (EdbDoc.Container t : tables) {
          String name = EdbDoc.sheetName(t);
          Sheet sheet = name == null ? book.createSheet() : book.createSheet(WorkbookUtil.createSafeSheetName(name));
          List<List<String>> recs = new ArrayList<>();
          EdbDoc.records(recs, t);
          for (List<String> rec : recs) {
            Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
            for (int i = 0; i < rec.size(); i++) {
              row.createCell(i).setCellValue(rec.get(i));
            }
          }
        }
        break;
      case "HTML":
        doc.out.print(EdbDoc.html(sheets));
        break;
      default:
        EdbDoc.records(records, sheets);
    }
  }

  public void printEnd() throws IOException {
    if (book != null) {
      book.write(doc.out);
      book.close();
    } else if (!doc.kind.equals("HTML")) {
      CSVPrinter p = new CSVPrinter(new OutputStreamWriter(doc.out, StandardCharsets.UTF_8), CSVFormat.DEFAULT);
      p.printRecords(records);
      p.flush();
    }
    doc.out.flush();
  }
}
