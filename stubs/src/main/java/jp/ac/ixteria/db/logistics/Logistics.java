// Stand-in for jp.ac.ixteria.db.logistics.Logistics of the EDB platform library: ids of the
// external services and the access to their records (repository, external RDB cluster).
package jp.ac.ixteria.db.logistics;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;

public class Logistics {
  public static ExtRDBCluster extrdbCluster;
  private static UTLFResolver utlfResolver;

  // The repository is the folder $EDB_DATA/repository (EDB_DATA defaults to stubs/data).
  public static UTLFRepositoryClient createRepositoryClient(boolean a, boolean b) throws IOException, UTLFException {
    String data = System.getenv("EDB_DATA");
    return new UTLFRepositoryClient(new File(data == null ? "stubs/data" : data, "repository"));
  }

  // The trust anchors of the JDK.
  public static X509Certificate[] getRootCertificates() throws GeneralSecurityException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null);
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) return ((X509TrustManager) tm).getAcceptedIssuers();
    }
    return new X509Certificate[0];
  }

  public static void setUTLFResolver(UTLFResolver r) {
    utlfResolver = r;
  }

  public static UTLFResolver getUTLFResolver() {
    return utlfResolver;
  }

  // The cluster is the database that EXTRDB_URL names; the servers configuration is not fetched.
  public static void setupExtRDBCluster(URL serversConfig, int n, long timeoutMillis) {
    extrdbCluster = ExtRDBCluster.open();
  }

  // Id text "<kind>:<local id>"; equal to any UTLFId of the same text.
  public static class Id<H> extends UTLFId {
    private final IdHandler handler;

    Id(IdHandler handler, String localId) {
      super(handler.kind + ":" + localId);
      this.handler = handler;
    }

    // Link to the id's page; null when the kind has none.
    public URL createURL() {
      return handler.createURL(getLocalId(1));
    }

    // The text after the n-th colon.
    public String getLocalId(int n) {
      String s = toString();
      for (int i = 0; i < n; i++) s = s.substring(s.indexOf(':') + 1);
      return s;
    }
  }

  // Handler of one id kind; link = URL prefix of the id's page, to which the local id is appended.
  public static class IdHandler {
    final String kind;
    private final String link;

    protected IdHandler(String kind, String link) {
      this.kind = kind;
      this.link = link;
    }

    public Logistics.Id createId(String localId) {
      return new Id<IdHandler>(this, localId);
    }

    public boolean isHandlerOf(Logistics.Id id) {
      return id != null && id.toString().startsWith(kind + ":");
    }

    public String getLocalId(Logistics.Id id, int n) {
      return isHandlerOf(id) ? id.getLocalId(n) : null;
    }

    URL createURL(String localId) {
      try {
        return link == null ? null : new URL(link + localId);
      } catch (MalformedURLException ex) {
        return null;
      }
    }
  }

  // Equivalent ids of one researcher (EDB person, Scopus AUIDs, e-Rad RID) from the repository
  // record "Logistics.EqIds:all": {"groups": [{"ids": [{"ref": id}, ...]}, ...]}.
  public static class EqIdRetriever {
    private final UTLFResolver resolver;
    private Map<UTLFId, List<UTLFId>> groups;

    public EqIdRetriever(UTLFResolver r, boolean b) {
      resolver = r;
    }

    public Iterable<? extends Logistics.Id> retrieveEqIds(UTLFId id, IdHandler targetKind) {
      List<Logistics.Id> list = new ArrayList<>();
      for (UTLFId e : groups().getOrDefault(id, List.of())) {
        String text = e.toString();
        if (text.startsWith(targetKind.kind + ":")) list.add(targetKind.createId(text.substring(targetKind.kind.length() + 1)));
      }
      return list;
    }

    private synchronized Map<UTLFId, List<UTLFId>> groups() {
      if (groups != null) return groups;
      groups = new HashMap<>();
      try {
        UTLF u = resolver.resolve(new UTLFId("Logistics.EqIds:all"));
        if (u == null) return groups;
        for (UDict g : u.getContentDict().getObjectList(UDict.class, "groups")) {
          List<UTLFId> ids = new ArrayList<>();
          for (UReference r : g.getObjectList(UReference.class, "ids")) ids.add(new UTLFId(r));
          for (UTLFId i : ids) groups.put(i, ids);
        }
      } catch (IOException | UTLFException ex) {
        System.err.println(ex);
      }
      return groups;
    }
  }
}
