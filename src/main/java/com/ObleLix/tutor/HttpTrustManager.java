/*
 * Builds a TLS socket factory whose trust store holds just one certificate, read from the app's
 * raw resource server, so connections using it accept peers whose chain ends at that certificate.
 */
package com.ObleLix.tutor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpTrustManager {

    public static SSLSocketFactory getSocketFactory(Context context) throws CertificateException, IOException,
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore; a keystore that was never loaded throws
        // when setCertificateEntry is called.
        keyStore.load(null, null);
        // Try-with-resources closes the resource stream even when certificate parsing throws.
        try (InputStream certificate = context.getResources().openRawResource(R.raw.server)) {
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered, and a null random source
        // selects the default SecureRandom.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
