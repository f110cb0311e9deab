package zalmeno.dts;

/**
 * An RFC 3161 time-stamp token.
 */
public class TimeStampToken {

    public TimeStampToken(byte[] token) {
        throw new UnsupportedOperationException("Delivered by the time-stamp issue.");
    }

    public byte[] toByteArray(boolean base64, boolean der) {
        throw new UnsupportedOperationException("Delivered by the time-stamp issue.");
    }

    public byte[] getHashedMessage() {
        throw new UnsupportedOperationException("Delivered by the time-stamp issue.");
    }
}
