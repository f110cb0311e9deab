/*
 * Fields start null or false and are filled by setters as a parser reads a signature. The
 * referenced-document list is final, and its getter returns the live list, so additions through
 * either path land in the same place.
 */
package zalmeno.validator.bean;

import zalmeno.validator.constants.ContainerFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One signer of a document: its certificate, the signing time, whether the signature verified,
 * and the documents it signs.
 */
public class SignatureInformation {

    private RefCertificate signer;
    private Date signingTime;
    private boolean signatureValid;
    /**
     * One entry per signed document, each with its own digest result, so a valid signature can
     * still list a document whose digest failed.
     */
    private final List<ReferenceDoc> refDocs = new ArrayList<>();
    /**
     * Null unless set; the tests expect ASIC on signatures read from a container.
     */
    private ContainerFormat containerFormat;

    public RefCertificate getSigner() {
        return signer;
    }

    public void setSigner(RefCertificate signer) {
        this.signer = signer;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public void setSignatureValid(boolean signatureValid) {
        this.signatureValid = signatureValid;
    }

    public List<ReferenceDoc> getRefDocs() {
        return refDocs;
    }

    public void addRefDoc(ReferenceDoc refDoc) {
        refDocs.add(refDoc);
    }

    public ContainerFormat getContainerFormat() {
        return containerFormat;
    }

    public void setContainerFormat(ContainerFormat containerFormat) {
        this.containerFormat = containerFormat;
    }
}
