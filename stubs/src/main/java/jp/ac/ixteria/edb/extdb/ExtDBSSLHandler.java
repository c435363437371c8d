// Stand-in for jp.ac.ixteria.edb.extdb.ExtDBSSLHandler of the EDB platform library: the SSL context
// for the external databases, trusting the given root certificates.
package jp.ac.ixteria.edb.extdb;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ExtDBSSLHandler {
  private final SSLContext context;

  // keyManagers: the client's keys, or null for none.
  public ExtDBSSLHandler(X509Certificate[] rootCertificates, KeyManager[] keyManagers) throws GeneralSecurityException, IOException {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, null);
    for (int i = 0; i < rootCertificates.length; i++) ks.setCertificateEntry("root" + i, rootCertificates[i]);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    context = SSLContext.getInstance("TLS");
    context.init(keyManagers, tmf.getTrustManagers(), null);
  }

  public SSLSocketFactory getSSLSocketFactory() {
    return context.getSocketFactory();
  }
}
