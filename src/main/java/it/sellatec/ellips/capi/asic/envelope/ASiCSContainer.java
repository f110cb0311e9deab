/*
 * Simple container holding one signature document of the configured type and the basename it was
 * registered under. That basename also keys the signed content in the data map. The constructor
 * reads the first entry of the builder data's map for that type, and getContentStream then uses
 * the stored basename to find the content.
 */
package it.sellatec.ellips.capi.asic.envelope;

import zalmeno.validator.bean.ParsedTransientDocument;

import it.sellatec.ellips.capi.asic.ASiCOptions;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

public class ASiCSContainer extends ASiCContainer {

    protected ParsedTransientDocument cadesTransientDocument;
    protected ParsedTransientDocument xadesTransientDocument;
    protected ParsedTransientDocument timestampTransientDocument;
    protected String filename;

    public String getFilename() {
        return filename;
    }

    /**
     * For a container of another signature type this field is never set.
     */
    public ParsedTransientDocument getCadesTransientDocument() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.CADES);
        return cadesTransientDocument;
    }

    public ParsedTransientDocument getTimestampTransientDocument() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.TIMESTAMP);
        return timestampTransientDocument;
    }

    public ParsedTransientDocument getXadesTransientDocument() throws OperationNotSupportedException {
        throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.XADES);
        return xadesTransientDocument;
    }

    ASiCSContainer(ASiCOptions opts, ASiCContainerFactory.ContainerBuilderData builderData) throws OperationNotSupportedException {
        super(opts, builderData);
        switch(opts.getSignatureType()) {
            case CADES:
                // HashMap order is unspecified, so with several documents any one of them may be
                // taken; an empty map makes next() throw NoSuchElementException.
                Map.Entry<String, ParsedTransientDocument> cadesEntry = builderData.getCadesDocuments()
                        .entrySet().iterator().next();
                this.filename = cadesEntry.getKey();
                this.cadesTransientDocument = cadesEntry.getValue();
                break;
            case TIMESTAMP:
                Map.Entry<String, ParsedTransientDocument> timestampEntry = builderData.getTimestampDocuments()
                        .entrySet().iterator().next();
                this.filename = timestampEntry.getKey();
                this.timestampTransientDocument = timestampEntry.getValue();
                break;
            case XADES:
                Map.Entry<String, ParsedTransientDocument> xadesEntry = builderData.getXadesDocuments()
                        .entrySet().iterator().next();
                this.filename = xadesEntry.getKey();
                this.xadesTransientDocument = xadesEntry.getValue();
                break;
            default:
                break;
        }
    }

    /**
     * Works only when the signature document and its content were added under the same basename.
     * For example, addCadesTransientDocument and addObjectData both with doc.pdf return that
     * content's stream here; any other basename gives null.
     */
    public InputStream getContentStream() throws IOException {
        if(data.containsKey(filename)) {
            return data.get(filename).getContentData();
        }
        return null;
    }
}
