// Stand-in for jp.ac.ixteria.edb.EDB of the EDB platform library: the EDB client. connect() loads
// every UTLF (JSON) file of $EDB_DATA/edb (default stubs/data/edb), each {"xn": table, "tuples":
// [records with "eid" and "@.x" keys]}; lookups and EdbGate queries are answered in memory.
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import org.json.JSONObject;

public class EDB extends TaskWorkers {
  public static final EdbEID EID_MyOrganizationTop = new EdbEID(100000);
  private final Map<EdbEID, EdbTuple> tuples = new ConcurrentHashMap<>();
  private final Map<String, List<EdbEID>> tables = new ConcurrentHashMap<>();
  private final Object lock = new Object();
  private LRUCache<EdbTuple, Map<String, List<EdbDatum>>> mapped = new LRUCache<>(0x10000);
  private final AtomicInteger looks = new AtomicInteger();
  private volatile boolean verbose;
  volatile EdbDate present;
  private UTLFResolver resolver;

  public EDB() {
    super(4);
    LocalDate d = LocalDate.now();
    present = new EdbDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
  }

  public void connect() throws IOException {
    File dir = new File(Objects.requireNonNullElse(System.getenv("EDB_DATA"), "stubs/data"), "edb");
    File[] files = dir.listFiles((d, n) -> n.endsWith(".utlf"));
    if (files == null) throw new IOException("no EDB data in " + dir);
    for (File f : files) {
      JSONObject o = new JSONObject(Files.readString(f.toPath()));
      String xn = o.getString("xn");
      for (Object x : o.getJSONArray("tuples")) {
        JSONObject r = (JSONObject) x;
        int eid = r.getInt("eid");
        EdbTuple t = switch (xn) {
          case "article" -> new EdbArticle(this, eid, r);
          case "person" -> new EdbPerson(this, eid, r);
          case "organization" -> new EdbOrganization(this, eid, r);
          case "magazine" -> new EdbMagazine(this, eid, r);
          default -> new EdbTuple(this, eid, xn, r);
        };
        tuples.put(t.eid(), t);
        tables.computeIfAbsent(xn, k -> new ArrayList<>()).add(t.eid());
      }
    }
    for (List<EdbEID> l : tables.values()) l.sort(Comparator.comparingInt(EdbEID::get));
  }

  // The datums of a tuple, mapped on first use and kept in an LRU cache of mapped tuples.
  Map<String, List<EdbDatum>> datums(EdbTuple t) {
    synchronized (lock) {
      Map<String, List<EdbDatum>> m = mapped.get(t);
      if (m == null) mapped.put(t, m = t.parse());
      return m;
    }
  }

  public void setCacheCapacity(int n) {
    synchronized (lock) {
      LRUCache<EdbTuple, Map<String, List<EdbDatum>>> c = new LRUCache<>(n);
      c.putAll(mapped);
      mapped = c;
    }
  }

  public void setTextOperationVerbose(boolean b) { verbose = b; }

  public void setUTLFResolver(UTLFResolver r) { resolver = r; }

  // Reference date of EdbDatum.atPresent, as yyyymmdd.
  public void setPresent(int yyyymmdd) { present = new EdbDate(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100); }

  public List<EdbEID> getTupleEIDs(String xn) { return tables.getOrDefault(xn, List.of()); }

  public EdbTuple getTuple(EdbEID eid) { return tuples.get(eid); }

  public <T extends EdbTuple> T getTuple(Class<T> type, EdbEID eid) {
    EdbTuple t = tuples.get(eid);
    return type.isInstance(t) ? type.cast(t) : null;
  }

  public EdbArticle getArticle(EdbEID eid) { return getTuple(EdbArticle.class, eid); }

  public EdbPerson getPerson(EdbEIDHolder h) { return getTuple(EdbPerson.class, h.eid()); }

  public EdbOrganization getOrganization(EdbEID eid) { return getTuple(EdbOrganization.class, eid); }

  public EdbCaption getCaption(EdbEID eid, int level) {
    EdbTuple t = tuples.get(eid);
    return t == null ? null : t.getCaption(level);
  }

  // Link to the article in the EDB web browser (not fetched).
  public static String createWebBrowserURL(EdbArticle article) {
    return "https://web.example/edb/browse?EID=" + article.eid();
  }

  public void egBegin() { looks.set(0); }

  public EdbGate.Request egLook(EdbTableCondition c) {
    List<EdbEID> r = new ArrayList<>();
    for (EdbEID e : getTupleEIDs(c.table.getXN())) if (c.matches(tuples.get(e))) r.add(e);
    looks.incrementAndGet();
    if (verbose) System.err.println("EdbGate: " + c.table.getXN() + " -> " + r.size() + " tuples");
    return new EdbGate.Request(r);
  }

  public EdbCatalogue egLook_scan(EdbGate.Request req) {
    EdbCatalogue ca = new EdbCatalogue();
    for (EdbEID e : req.getResultEIDs()) ca.add(e, tuples.get(e));
    return ca;
  }

  public void egEnd() { System.err.println("EdbGate: " + looks.get() + " requests in this session"); }

  // Closes the connection: the loaded tuples are dropped.
  public void egClose() {
    tuples.clear();
    tables.clear();
    synchronized (lock) { mapped.clear(); }
  }
}
