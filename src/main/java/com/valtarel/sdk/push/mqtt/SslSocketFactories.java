package com.valtarel.sdk.push.mqtt;

import com.valtarel.sdk.core.ApmsLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds TLS socket factories for the MQTT connection.
 */
public class SslSocketFactories {
    /**
     * Returns a factory that trusts only the given certificate. A certificate that cannot be
     * parsed throws CertificateException.
     */
    public static SSLSocketFactory createFromCertificate(ByteArrayInputStream certificatePem, String certificatePassword)
            throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException {
        // Generate the certificate we have to verify against, we only use our own (not the OS's)...
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificatePem);
        // The subject name serves as the alias; the store holds just this entry.
        String alias = certificate.getSubjectX500Principal().getName();
        // ...and its alias so we can find it later on
        // Create a store to hold it..
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store; setCertificateEntry throws on an unloaded
        // store.
        trustStore.load(null, null);
        // ...and register our certificate in it
        trustStore.setCertificateEntry(alias, certificate);
        // Create a TrustManager which will just use our store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // The platform's CA roots are not included, so only this certificate validates the server.
        tmf.init(trustStore);
        // And wrap everything in an SSLContext which we can then use to create a suitable SocketFactory
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers send no client certificate; null randomness uses the default source.
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public static SSLSocketFactory createForProtocol(String protocol) {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance(protocol);
            // Null trust managers use the platform defaults.
            context.init(null, null, null);
        } catch (NoSuchAlgorithmException ex) {
            ApmsLog.error(ex.getMessage());
        } catch (KeyManagementException ex) {
            ApmsLog.error(ex.getMessage());
        }
        return context.getSocketFactory();
    }
}
