/*
 * X509 trust manager that passes every server and client certificate check to the platform's
 * default trust manager, which it builds anew on each call. defaultTrustManager initialises the
 * default TrustManagerFactory and returns the first X509TrustManager it offers. Factory errors,
 * and the case where the factory offers no X509TrustManager, both surface as CertificateException.
 * The owning client is only stored.
 */
package app.linkage;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
   final JsonHttpClient owner;

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // A rejection from the default manager propagates unchanged to the caller.
      defaultTrustManager().checkServerTrusted(chain, authType);
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      defaultTrustManager().checkClientTrusted(chain, authType);
   }

   TrustAllManager(JsonHttpClient client) {
      this.owner = client;
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return null;
   }

   // Platform trust manager backed by the system trust store.
   private static X509TrustManager defaultTrustManager() throws CertificateException {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore) null);
         // The first X509TrustManager in the factory's order is used; any later ones are ignored.
         for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
               return (X509TrustManager) manager;
            }
         }
      } catch (GeneralSecurityException e) {
         throw new CertificateException(e);
      }

      throw new CertificateException("no default X509TrustManager");
   }
}
