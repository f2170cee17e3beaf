/*
 * X509ExtendedTrustManager that hands every client and server certificate check to the platform's
 * default X509TrustManager. That manager is looked up once per instance. If none can be obtained,
 * each check throws CertificateException and getAcceptedIssuers returns an empty array. The Socket
 * and SSLEngine overloads pass their extra argument on only when the default is itself an
 * X509ExtendedTrustManager; otherwise they fall back to the two-argument check without that
 * connection context.
 */
package freevideo.video.downloader.videodownloaderforinstagram.util;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager extends X509ExtendedTrustManager {
    /**
     * Filled during construction; null means the lookup failed or found no X509TrustManager.
     */
    private final X509TrustManager defaultManager = findDefaultManager();

    /**
     * Returns the first X509TrustManager in the factory's array, or null if there is none or the
     * factory throws a GeneralSecurityException (NoSuchAlgorithmException and KeyStoreException
     * both qualify).
     */
    private static X509TrustManager findDefaultManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // no platform trust manager: every certificate is rejected
        }
        return null;
    }

    /**
     * Turns a missing default into a CertificateException, so callers see a rejected chain rather
     * than a NullPointerException.
     */
    private X509TrustManager requireDefaultManager() throws CertificateException {
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager");
        }
        return defaultManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        requireDefaultManager().checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
        X509TrustManager manager = requireDefaultManager();
        // The extended overload lets the delegate use the connection's SSL parameters, such as an
        // endpoint identification algorithm; the plain call cannot see them.
        if (manager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) manager).checkClientTrusted(x509Certificates, s, socket);
        } else {
            manager.checkClientTrusted(x509Certificates, s);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
        X509TrustManager manager = requireDefaultManager();
        if (manager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) manager).checkClientTrusted(x509Certificates, s, sslEngine);
        } else {
            manager.checkClientTrusted(x509Certificates, s);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // The server checks mirror the client ones: same delegate, same exception when it is
        // missing.
        requireDefaultManager().checkServerTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) throws CertificateException {
        X509TrustManager manager = requireDefaultManager();
        if (manager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) manager).checkServerTrusted(x509Certificates, s, socket);
        } else {
            manager.checkServerTrusted(x509Certificates, s);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) throws CertificateException {
        X509TrustManager manager = requireDefaultManager();
        if (manager instanceof X509ExtendedTrustManager) {
            ((X509ExtendedTrustManager) manager).checkServerTrusted(x509Certificates, s, sslEngine);
        } else {
            manager.checkServerTrusted(x509Certificates, s);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Needs no exception here; with no default manager, no issuers are advertised.
        if (defaultManager != null) {
            return defaultManager.getAcceptedIssuers();
        }
        return new X509Certificate[0];
    }
}
