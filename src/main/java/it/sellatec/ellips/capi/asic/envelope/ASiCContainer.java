/*
 * Common state of a built ASiC container: a fixed copy of the options, the mimetype text and root
 * comment, and the data files keyed by basename. Subclasses add the signature documents. They
 * guard the getters for other signature types with throwExceptionIfUnsupportedGetSignature.
 */
package it.sellatec.ellips.capi.asic.envelope;

import it.sellatec.ellips.capi.asic.ASiCOptions;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.ImmutableASiCOptions;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;

import java.util.HashMap;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

public abstract class ASiCContainer {

    /* Filled from the factory's builder data when the container is built. */
    protected final Map<String, ASiCContentData> data = new HashMap<String, ASiCContentData>();

    protected final String mimetypeContent;

    protected final String mimetypeRootComment;

    protected final ImmutableASiCOptions opts;

    /**
     * Returns a fresh copy on each call, so callers never share the stored instance.
     */
    public ImmutableASiCOptions getOpts() {
        return new ImmutableASiCOptions(opts);
    }

    public String getMimetypeContent() {
        return mimetypeContent;
    }

    public String getMimetypeRootComment() {
        return mimetypeRootComment;
    }
    
    protected void throwExceptionIfUnsupportedGetSignature(ASiCSignatureType signatureType) throws OperationNotSupportedException {
        ASiCCommonUtils.throwExceptionIfUnsupportedGetSignature(opts.getSignatureType(), signatureType);
    }

    /**
     * Copies the options, the two mimetype strings and the entries of the data map. Later factory
     * changes to these therefore do not reach this container, though the ASiCContentData values
     * themselves are shared.
     */
    ASiCContainer(ASiCOptions opts, ASiCContainerFactory.ContainerBuilderData builderData) {
        this.opts = new ImmutableASiCOptions(opts);
        this.mimetypeContent = builderData.getMimetypeContent();
        this.mimetypeRootComment = builderData.getMimetypeRootComment();
        this.data.putAll(builderData.getDataContents());
    }

    /**
     * Only null counts as absent; an empty string still reports true.
     */
    public boolean isMimetypePresent() {
        if(mimetypeContent != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isMimetypeRootCommentPresent() {
        if(mimetypeRootComment != null) {
            return true;
        }
        else {
            return false;
        }
    }
}
