/*
 * Holds what a signature parser found in one input: the signed flag, the signer entries, the
 * certificates, CRLs and OCSP responses carried, and the documents referred to. Parsers fill it
 * through the add methods as they read, and callers read back the very lists the getters return.
 */
package zalmeno.validator.bean;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed document: whether it is signed, its signers, the certificates and revocation data it
 * carries, and the documents it refers to.
 */
public class ParsedTransientDocument extends TransientDocument {

    /**
     * False until a parser sets it, so a document built only from its input, as the chain does
     * when no builder takes an input, reads as unsigned.
     */
    private boolean signed;
    private final List<SignatureInformation> signerInfo = new ArrayList<>();
    private final List<RefCertificate> certs = new ArrayList<>();
    private final List<RefCRL> crls = new ArrayList<>();
    private final List<RefOcsp> ocspresps = new ArrayList<>();
    private final List<TransientDocument> refsDocs = new ArrayList<>();

    /**
     * Named after the input handler.
     */
    public ParsedTransientDocument(InputHandler input) {
        // Id and short name both take the input's name, so they stay equal unless changed later.
        setId(input.getName());
        setShortName(input.getName());
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds or removes changes this
     * document.
     */
    public List<SignatureInformation> getSignerInfo() {
        return signerInfo;
    }

    public void addSignerInfo(SignatureInformation info) {
        signerInfo.add(info);
    }

    public List<RefCertificate> getCerts() {
        return certs;
    }

    public void addCert(RefCertificate cert) {
        certs.add(cert);
    }

    public List<RefCRL> getCrls() {
        return crls;
    }

    public void addCrl(RefCRL crl) {
        crls.add(crl);
    }

    public List<RefOcsp> getOcspresps() {
        return ocspresps;
    }

    public void addOcspresp(RefOcsp ocsp) {
        ocspresps.add(ocsp);
    }

    public List<TransientDocument> getRefsDocs() {
        return refsDocs;
    }

    public void addRefDoc(TransientDocument doc) {
        refsDocs.add(doc);
    }
}
