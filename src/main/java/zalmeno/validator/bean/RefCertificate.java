/*
 * Wraps one X.509 certificate read from a signature; both signer entries and a document's
 * certificate list hold this wrapper.
 */
package zalmeno.validator.bean;

import java.security.cert.X509Certificate;

/**
 * A certificate found in a signature.
 */
public class RefCertificate {

    private final X509Certificate certificate;

    public RefCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
