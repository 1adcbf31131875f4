package com.dorrarex.SDK;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain only when the platform's default trust manager trusts it and one of the
 * chain's certificates carries the public key of a pinned certificate. Pinning the key rather than
 * the certificate lets the server renew a certificate that keeps its key.
 */
class PinningTrustManager implements X509TrustManager {

    private final X509TrustManager platform;
    private final List<byte[]> pinnedKeys = new ArrayList<>();

    /**
     * Each entry is one X.509 certificate, as PEM text ("-----BEGIN CERTIFICATE-----" ...) or as
     * the bare base64 of its DER bytes. An entry that is no certificate throws, so a wrong pin is
     * found when the SDK starts, not at the first request.
     */
    PinningTrustManager(List<String> pinnedCertificates) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new GeneralSecurityException("no platform X509TrustManager");
        }
        platform = found;

        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        for (String text : pinnedCertificates) {
            // The PEM armour lines are dropped; Base64.DEFAULT skips the line breaks in between.
            String base64 = text.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "");
            byte[] der = Base64.decode(base64, Base64.DEFAULT);
            X509Certificate cert = (X509Certificate) certificates.generateCertificate(new ByteArrayInputStream(der));
            pinnedKeys.add(cert.getPublicKey().getEncoded());
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    /**
     * The platform check runs first and throws for a chain it does not trust; then one key of
     * the chain must match a pin.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
        for (X509Certificate cert : chain) {
            byte[] key = cert.getPublicKey().getEncoded();
            for (byte[] pinned : pinnedKeys) {
                if (Arrays.equals(pinned, key)) {
                    return;
                }
            }
        }
        throw new CertificateException("no certificate of the server chain has a pinned public key");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
