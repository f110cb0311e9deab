/*
 * Holds the time-stamping client that level T signing calls once for each signature value.
 */
package it.sellatec.ellips.capi.signature;

/**
 * How time stamps are obtained.
 */
public class TimeStampOptions {

    private TSAClient tsaClient;

    public TSAClient getTSAClient() {
        return tsaClient;
    }

    public void setTSAClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }
}
