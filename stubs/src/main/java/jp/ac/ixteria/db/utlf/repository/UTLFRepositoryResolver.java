// Stand-in for jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver of the EDB platform library:
// resolves ids to records of a repository client, keeping the most recent ones (found or not).
package jp.ac.ixteria.db.utlf.repository;

import java.util.LinkedHashMap;
import java.util.Map;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;

public class UTLFRepositoryResolver implements UTLFResolver {
  private final UTLFRepositoryClient client;
  private int capacity = 1024;
  private final Map<UTLFId, UTLF> cache = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<UTLFId, UTLF> e) {
      return size() > capacity;
    }
  };

  // n (connections to the repository server) has no use for a local folder.
  public UTLFRepositoryResolver(UTLFRepositoryClient client, int n) {
    this.client = client;
  }

  public synchronized UTLF resolve(UTLFId id) {
    if (cache.containsKey(id)) return cache.get(id);
    UTLF u = client.retrieve(id.toString());
    cache.put(id, u);
    return u;
  }

  public synchronized void setCacheCapacity(int n) {
    capacity = n;
  }
}
