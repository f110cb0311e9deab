/*
 * Wraps one X.509 CRL read from a signature so it can sit in a document's CRL list.
 */
package zalmeno.validator.bean;

import java.security.cert.X509CRL;

/**
 * A CRL found in a signature.
 */
public class RefCRL {

    private final X509CRL crl;

    public RefCRL(X509CRL crl) {
        this.crl = crl;
    }

    public X509CRL getCrl() {
        return crl;
    }
}
