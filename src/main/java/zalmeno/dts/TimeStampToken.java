/*
 * Wraps a parsed RFC 3161 token built from its encoded bytes, and returns its encoding and message
 * imprint.
 */
package zalmeno.dts;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;

/**
 * An RFC 3161 time-stamp token.
 */
public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    /**
     * @param token the encoded token
     * @throws IOException when the bytes are not a time-stamp token
     */
    public TimeStampToken(byte[] token) throws IOException {
        try {
            // Parsed as CMS SignedData first, so bytes that are not valid CMS, or that lack
            // time-stamp content, fail here.
            this.token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(token));
        } catch (CMSException | TSPException | IllegalArgumentException e) {
            // Every parse failure surfaces as an IOException that keeps the original cause.
            throw new IOException("Not a time-stamp token.", e);
        }
    }

    /**
     * @return the token encoded in DER, or as it was received, optionally in Base64
     */
    public byte[] toByteArray(boolean base64, boolean der) throws IOException {
        byte[] encoded = der ? token.getEncoded(ASN1Encoding.DER) : token.getEncoded();
        // Base64 output is returned as ASCII bytes, not as a String.
        return base64 ? Base64.encode(encoded) : encoded;
    }

    /**
     * @return the digest of the time-stamped data (the message imprint)
     */
    public byte[] getHashedMessage() {
        // For tokens from TSAClient.stamp, this is the SHA-256 digest of the stamped bytes, so a
        // caller can compare it with its own digest.
        return token.getTimeStampInfo().getMessageImprintDigest();
    }
}
