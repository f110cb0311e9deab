/*
 * Collects the parts of an ASiC container step by step and builds an ASiCSContainer or
 * ASiCEContainer from them. Callers set the format and signature type, add signature documents and
 * data files by basename, then call buildASiCContainer. reset starts a new, empty collection. Each
 * signature-document getter of the builder data checks the requested type against the factory's
 * current signature type through ASiCCommonUtils, so the type must be set before building.
 */
package it.sellatec.ellips.capi.asic.envelope;

import zalmeno.validator.bean.ParsedTransientDocument;

import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.MutableASiCOptions;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

public class ASiCContainerFactory {

    /**
     * Holds everything a container is built from. ASiCEContainer keeps direct references to these
     * maps and lists, so files added through the factory later also appear in containers already
     * built, until reset() replaces this object. Its signature getters check against the
     * factory's options at call time, including options replaced by reset().
     */
    final class ContainerBuilderData {

        private String mimetypeContent;
        private Map<String, ParsedTransientDocument> cadesDocuments;
        private Map<String, ParsedTransientDocument> xadesDocuments;
        private Map<String, ParsedTransientDocument> timestampDocuments;
        private List<String> unsignedFiles;
        private List<String> signedFiles;
        private String mimetypeRootComment;
        private Map<String, ASiCContentData> dataContents;

        ContainerBuilderData() {
            cadesDocuments = new HashMap<String, ParsedTransientDocument>();
            xadesDocuments = new HashMap<String, ParsedTransientDocument>();
            timestampDocuments = new HashMap<String, ParsedTransientDocument>();
            unsignedFiles = new LinkedList<String>();
            signedFiles = new LinkedList<String>();
            dataContents = new HashMap<String, ASiCContentData>();
        }
        
        public final String getMimetypeContent() {
            return mimetypeContent;
        }

        public final Map<String, ParsedTransientDocument> getCadesDocuments() throws OperationNotSupportedException {
            throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.CADES);
            return cadesDocuments;
        }

        public final Map<String, ParsedTransientDocument> getXadesDocuments() throws OperationNotSupportedException {
            throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.XADES);
            return xadesDocuments;
        }

        public final Map<String, ParsedTransientDocument> getTimestampDocuments() throws OperationNotSupportedException {
            throwExceptionIfUnsupportedGetSignature(ASiCSignatureType.TIMESTAMP);
            return timestampDocuments;
        }

        public final Map<String, ASiCContentData> getDataContents() {
            return dataContents;
        }

        public final String getMimetypeRootComment() {
            return mimetypeRootComment;
        }

        public final List<String> getUnsignedFiles() { 
            return unsignedFiles;
        }
        
        public final List<String> getSignedFiles() {
            return signedFiles;
        }
    }
    
    /**
     * Passes the factory's current signature type and the requested one to ASiCCommonUtils, which
     * decides whether to throw.
     */
    protected void throwExceptionIfUnsupportedGetSignature(ASiCSignatureType signatureType) throws OperationNotSupportedException {
        ASiCCommonUtils.throwExceptionIfUnsupportedGetSignature(getSignatureType(), signatureType);
    }

    private ContainerBuilderData builderData;
    private MutableASiCOptions options;

    public ASiCContainerFactory() {
        builderData = new ContainerBuilderData();
        options = new MutableASiCOptions();
    }

    /**
     * Picks the container class from the format. The signature type must also be set, because both
     * subclass constructors switch on it and a null value makes that switch throw
     * NullPointerException.
     */
    public ASiCContainer buildASiCContainer() throws OperationNotSupportedException {
        ASiCContainer container;
        if (this.options.getFormat() == null)
            throw new OperationNotSupportedException("Unable to build ASiC container object since ASiC format is not specified.");
        switch(this.options.getFormat()) {
            case SIMPLE:
                // Both branches pass the live options and builder data; the container copies the
                // options but may keep references into the builder data.
                container = new ASiCSContainer(options, builderData);
                break;
            case EXTENDED:
                container = new ASiCEContainer(options, builderData);
                break;
            default:
                throw new OperationNotSupportedException("Unable to build ASiC container object since ASiC format is not specified.");
        }

        return container;
    }
    
    /**
     * Replaces both objects rather than clearing them, so containers built earlier keep the lists
     * and maps they took.
     */
    public void reset() {
        this.options = new MutableASiCOptions();
        this.builderData = new ContainerBuilderData();
    }

    /**
     * Read only by the next build; a container copies the string when it is constructed.
     */
    public void setMimetypeContent(String mimetypeContent) {
        builderData.mimetypeContent = mimetypeContent;
    }

    public void setMimetypeRootComment(String mimetypeRootComment) {
        builderData.mimetypeRootComment = mimetypeRootComment;
    }

    /**
     * Keyed by basename, so a second document with the same basename replaces the first. For
     * ASiC-S the basename should also be the key of the matching data file, since that container
     * looks up its content by it.
     */
    public void addCadesTransientDocument(String basename, ParsedTransientDocument ptd) {
        builderData.cadesDocuments.put(basename, ptd);
    }

    public void addXadesTransientDocument(String basename, ParsedTransientDocument ptd) {
        builderData.xadesDocuments.put(basename, ptd);
    }

    public void addTimestampTransientDocument(String basename, ParsedTransientDocument ptd) {
        builderData.timestampDocuments.put(basename, ptd);
    }

    /**
     * Stores the content without marking it as signed or unsigned.
     */
    public void addObjectData(String basename, ASiCContentData ptd) {
        builderData.dataContents.put(basename, ptd);
    }

    /**
     * Add an unsigned file to the archive.
     * @param basename The file basename
     * @param ptd The file itself
     */
    public void addUnsignedFile(String basename, ASiCContentData ptd) {
        // A basename used earlier has its content replaced, but the name is appended again, so the
        // list may hold duplicates.
        builderData.dataContents.put(basename, ptd);
        builderData.unsignedFiles.add(basename);
    }

    /**
     * Add a signed file to the archive.
     * @param basename The file basename
     * @param ptd The file itself
     */
    public void addSignedFile(String basename, ASiCContentData ptd) {
        // The name lists keep insertion order; adding the same basename as both signed and
        // unsigned leaves it in both lists, with the last content stored.
        builderData.dataContents.put(basename, ptd);
        builderData.signedFiles.add(basename);
    }

    /**
     * Affects later builds only; containers already built hold their own copy of the options.
     */
    public void setFormat(ASiCFormat format) {
        options.setFormat(format);
    }

    /**
     * Also changes which signature getters of the current builder data pass the check.
     */
    public void setSignatureType(ASiCSignatureType signatureType) {
        options.setSignatureType(signatureType);
    }

    public ASiCFormat getFormat() {
        return options.getFormat();
    }

    public ASiCSignatureType getSignatureType() {
        return options.getSignatureType();
    }
}
