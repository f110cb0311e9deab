/*
 * Carries every setting of one signing request as a plain mutable bean. Callers set the fields
 * they need, then hand the object to a generator, which reads them through the getters during sign
 * or updateSign. No setter validates or copies its argument, so handlers and the key store are
 * shared by reference, and later changes by the caller are seen by the generator. Only the digest
 * algorithm has a default; every other field starts as null or false.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.security.KeyStore;

/**
 * What to sign, with which key, and how.
 */
public class SignatureOptions {

    /**
     * In sign, this is the content to be signed, and its name becomes the data Reference URI; in
     * updateSign, it is the existing signature document to be read.
     */
    private InputHandler input;
    /**
     * Receives the serialized XML; the XAdES generator writes the whole document to the stream
     * this handler returns.
     */
    private OutputHandler output;
    private InputHandler detachedContent;
    private KeyStore keyStore;
    private String keyStorePassword;
    private String alias;
    /**
     * The XAdES generator treats null like DETACHED and refuses ATTACHED with a CapiException.
     */
    private SignatureMode signatureMode;
    /**
     * Only T adds time stamps; BES and null both give a signature without one.
     */
    private SignatureLevel signatureLevel;
    /**
     * Must hold a TSA client when the level is T, or time-stamping fails with a CapiException
     * before any canonicalization.
     */
    private TimeStampOptions timeStampOptions;
    private File certdb;
    /**
     * Defaults to SHA-256. The XAdES generator uses it for both Reference digests, while the
     * signing-certificate digest stays SHA-256 whatever is set here.
     */
    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
    private boolean signWithExpiredCertificate;
    private NetworkConfig networkConfig;
    private String signaturePath;
    private String signatureProfile;
    private String signatureType;

    public InputHandler getInput() {
        return input;
    }

    public void setInput(InputHandler input) {
        this.input = input;
    }

    public OutputHandler getOutput() {
        return output;
    }

    public void setOutput(OutputHandler output) {
        this.output = output;
    }

    public InputHandler getDetachedContent() {
        return detachedContent;
    }

    public void setDetachedContent(InputHandler detachedContent) {
        this.detachedContent = detachedContent;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public SignatureMode getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }

    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(SignatureLevel signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    public TimeStampOptions getTimeStampOptions() {
        return timeStampOptions;
    }

    public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
        this.timeStampOptions = timeStampOptions;
    }

    public File getCertdb() {
        return certdb;
    }

    public void setCertdb(File certdb) {
        this.certdb = certdb;
    }

    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public boolean isSignWithExpiredCertificate() {
        return signWithExpiredCertificate;
    }

    public void setSignWithExpiredCertificate(boolean signWithExpiredCertificate) {
        this.signWithExpiredCertificate = signWithExpiredCertificate;
    }

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public void setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getSignatureProfile() {
        return signatureProfile;
    }

    public void setSignatureProfile(String signatureProfile) {
        this.signatureProfile = signatureProfile;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }
}
