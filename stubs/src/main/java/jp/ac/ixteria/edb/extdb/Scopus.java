// Stand-in for jp.ac.ixteria.edb.extdb.Scopus of the EDB platform library: imports the Scopus
// details records of $EDB_DATA/repository as EDB-like articles.
package jp.ac.ixteria.edb.extdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import org.json.JSONArray;
import org.json.JSONObject;

public class Scopus {
  static final String MY_AFID = "60000001";
  private static final Logistics.IdHandler AFID = new Logistics.IdHandler("Scopus.AFID", "https://www.scopus.com/affil/profile.uri?afid=") {};
  // Scopus document type -> EDB article kind (学術論文 (審査論文), 学術レター, 総説・解説, 国際会議).
  private static final Map<String, Integer> KINDS = Map.of("ar", 10443, "le", 10444, "re", 10445, "cp", 10446);
  private final EDB edb;

  // Without an EDB (null) the articles get an unconnected one.
  public Scopus(EDB edb) { this.edb = edb != null ? edb : new EDB(); }

  public static UTLFId createId_DetailsEID(String scopusid) { return new UTLFId("Scopus.Details:" + scopusid); }

  public jp.ac.ixteria.db.logistics.Scopus.ArticleIdHandler getIdHandler() { return eid.idHandler; }

  // With base (an EDB article) the imported article carries its EID.
  public Article importArticleFromDetails(UTLF details, EdbArticle base) throws UTLFException {
    UDict d = details.getContentDict();
    if (d == null) throw new UTLFException("empty Scopus details record");
    return new Article(edb, base == null ? 0 : base.eid().get(), d);
  }

  public static class AuInfo {
    public final String auId, name;
    private final List<String> afids;

    AuInfo(UDict d) {
      auId = d.getText("auid", null);
      name = d.getText("name", "");
      afids = Arrays.asList(d.getText("afids", "").split(" "));
    }

    // null for an author without an AUID.
    public UTLFId getId() { return auId == null ? null : Author.idHandler.createId(auId); }

    public boolean belongToMyOrganization() { return afids.contains(MY_AFID); }
  }

  public static class AffInfo {
    public final String afId, name, country;

    AffInfo(UDict d) {
      afId = d.getText("afid", "");
      name = d.getText("name", "");
      country = d.getText("country", "");
    }
  }

  // Datums: "@.title", "@.author" (names), "@.magazine" (source title), "@.date", "@.issn",
  // "@.doi", "@.scopus" and "@.kind" (pseudo EDB kind of the document type).
  public static class Article extends EdbArticle {
    private final int citation;
    private final boolean retracted;
    private final List<AuInfo> auInfos = new ArrayList<>();
    private final Map<String, AffInfo> affInfos = new LinkedHashMap<>();

    Article(EDB edb, int eid, UDict d) {
      super(edb, eid, record(d));
      citation = (int) d.getInteger("citedby", -1);
      retracted = d.getInteger("retracted", 0) == 1;
      for (UDict a : d.getObjectList(UDict.class, "authors")) auInfos.add(new AuInfo(a));
      for (UDict a : d.getObjectList(UDict.class, "affiliations")) affInfos.put(a.getText("afid", ""), new AffInfo(a));
    }

    private static JSONObject record(UDict d) {
      JSONObject r = new JSONObject();
      r.putOpt("title", d.getText("title", null));
      r.putOpt("magazine", d.getText("journal", null));
      r.putOpt("date", d.getText("date", null));
      r.putOpt("issn", d.getText("issn", null));
      r.putOpt("doi", d.getText("doi", null));
      r.putOpt("scopus", d.getText("eid", null));
      JSONArray au = new JSONArray();
      for (UDict a : d.getObjectList(UDict.class, "authors")) au.put(a.getText("name", ""));
      r.put("author", au);
      r.putOpt("kind", KINDS.get(d.getText("type", "")));
      return r;
    }

    @Override
    public int getCitation() { return citation; }

    public boolean hasBeenRetracted() { return retracted; }

    public EdbEID getKind() { return EdbTC.getFirstValidEID(seek("@.kind")); }

    public List<AuInfo> getAuInfos() { return auInfos; }

    public List<AuInfo> getAuInfosBelongToAffiliation(Logistics.Id afid) {
      List<AuInfo> l = new ArrayList<>();
      for (AuInfo a : auInfos) if (a.afids.contains(afid.getLocalId(1))) l.add(a);
      return l;
    }

    public AffInfo getAffInfo(Logistics.Id afid) { return affInfos.get(afid.getLocalId(1)); }

    public boolean affiliatedToMyOrganization() { return affInfos.containsKey(MY_AFID); }

    // AFIDs of the affiliations in a country other than Japan (the country known).
    public Set<Logistics.Id> getForeignAffiliationIds() {
      Set<Logistics.Id> s = new HashSet<>();
      for (AffInfo a : affInfos.values()) if (!a.country.isEmpty() && !a.country.equals("Japan")) s.add(AFID.createId(a.afId));
      return s;
    }

    // 国際共著 (309493) when a foreign affiliation takes part.
    @Override
    public EdbEID getCollaboration() { return getForeignAffiliationIds().isEmpty() ? EdbEID.NULL : new EdbEID(309493); }
  }
}
