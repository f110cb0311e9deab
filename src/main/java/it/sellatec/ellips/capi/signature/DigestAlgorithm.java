/*
 * Supported digest algorithms, each pairing the JCA name that toString returns with its XML DSig
 * URI.
 */
package it.sellatec.ellips.capi.signature;

/**
 * Digest algorithms: the string form is the JCA name, the XAdES id the XML DSig URI.
 */
public enum DigestAlgorithm {
    SHA1("SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1"),
    SHA256("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256"),
    SHA384("SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
    SHA512("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512");

    private final String jcaName;
    private final String xadesId;

    DigestAlgorithm(String jcaName, String xadesId) {
        this.jcaName = jcaName;
        this.xadesId = xadesId;
    }

    public String getXadesId() {
        return xadesId;
    }

    /**
     * @return the algorithm of the given XML DSig URI, or null when unknown
     */
    public static DigestAlgorithm valueFromXadesId(String uri) {
        // A linear search over the constants by exact string match; an unknown or null URI gives
        // null.
        for (DigestAlgorithm algorithm : values()) {
            if (algorithm.xadesId.equals(uri)) {
                return algorithm;
            }
        }
        return null;
    }

    /**
     * toString returns the JCA name, from which CadesSignatureGenerator.signatureAlgorithm builds
     * names; for example, "SHA-512" becomes "SHA512withRSA".
     */
    @Override
    public String toString() {
        return jcaName;
    }
}
