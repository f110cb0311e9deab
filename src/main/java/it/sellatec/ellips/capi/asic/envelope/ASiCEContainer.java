/*
 * Extended container holding any number of signature documents of one type, plus lists of signed
 * and unsigned basenames and per-file content and hash status. The constructor keeps the builder
 * data's map for the chosen type, and its two name lists, by reference. The maps for the other
 * types stay null.
 */
package it.sellatec.ellips.capi.asic.envelope;

import zalmeno.validator.bean.ParsedTransientDocument;

import it.sellatec.ellips.capi.asic.ASiCOptions;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

public class ASiCEContainer extends ASiCContainer {

    protected Map<String, ParsedTransientDocument> cadesTransientDocuments;
    protected Map<String, ParsedTransientDocument> timestampTransientDocuments;
    protected Map<String, ParsedTransientDocument> xadesTransientDocuments;
    protected List<String> signedDocs;
    protected List<String> unsignedDocs;

    public Map<String, ParsedTransientDocument> getCadesTransientDocuments() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.CADES);
        return cadesTransientDocuments;
    }

    public Map<String, ParsedTransientDocument> getTimestampTransientDocuments() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.TIMESTAMP);
        return timestampTransientDocuments;
    }

    public Map<String, ParsedTransientDocument> getXadesTransientDocuments() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.XADES);
        return xadesTransientDocuments;
    }

    ASiCEContainer(ASiCOptions opts, ASiCContainerFactory.ContainerBuilderData builderData) throws OperationNotSupportedException {
        super(opts, builderData);

        // Only the map for the configured type is set; getters for the other types go through the
        // signature check first.
        switch(opts.getSignatureType()) {
            case CADES:
                this.cadesTransientDocuments = builderData.getCadesDocuments();
                break;
            case TIMESTAMP:
                this.timestampTransientDocuments = builderData.getTimestampDocuments();
                break;
            case XADES:
                this.xadesTransientDocuments = builderData.getXadesDocuments();
                break;
            default:
                throw new OperationNotSupportedException("XADES not supported yet.");
        }

        // These lists are the factory's own, so files added after building show up here, while the
        // data map was copied at construction. For example, after building, addSignedFile with
        // basename b.txt makes getSignedDocs include b.txt, yet getContentStream for b.txt returns
        // null.
        this.unsignedDocs = builderData.getUnsignedFiles();
        this.signedDocs = builderData.getSignedFiles();
    }

    /**
     * Returns null for a basename not among the data files; otherwise the stream comes from the
     * stored ASiCContentData.
     */
    public InputStream getContentStream(String filename) throws IOException {
        if(data.containsKey(filename)) {
            return data.get(filename).getContentData();
        }
        return null;
    }

    /**
     * Returns false both when isHashValid reports false and when the basename is unknown.
     */
    public boolean getHashVerified(String filename) throws IOException {
        if(data.containsKey(filename)) {
            return data.get(filename).isHashValid();
        }
        return false;
    }

    public List<String> getUnsignedDocs() {
        return unsignedDocs;
    }

    public List<String> getSignedDocs() {
        return signedDocs;
    }
}
