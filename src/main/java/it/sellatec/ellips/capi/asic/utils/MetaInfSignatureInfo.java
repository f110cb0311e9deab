/*
 * Gathers the data of one signature found in a container: its position, the signature and data
 * file names, the signed and manifest bytes, an expected digest with its algorithm, and
 * per-document MetaInfDocInfo entries held in a map. Like MetaInfDocInfo, it only stores
 * references, so the byte arrays and the map are shared with whoever set them.
 */
package it.sellatec.ellips.capi.asic.utils;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.util.HashMap;

public class MetaInfSignatureInfo
{
    /**
     * Starts at -1 until setIndex assigns a position, so -1 marks an index that was never set.
     */
    private int index = -1;
    private String dataFilename = null;
    private byte[] signedContent =null;
    private byte[] manifestContent = null;
    private String signatureFilename = null;
    private byte[] digestValue = null;
    private DigestAlgorithm digestMethod = null;
    /**
     * Null until setDocsInfo is called; the getter returns the same map instance, so entries added
     * through it change this object.
     */
    private HashMap<String, MetaInfDocInfo> docsInfo = null;
    
    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }
    
    public String getDataFilename()
    {
        return dataFilename;
    }

    public void setDataFilename(String dataFilename)
    {
        this.dataFilename = dataFilename;
    }
    
    public String getSignatureFilename()
    {
        return signatureFilename;
    }

    public void setSignatureFilename(String signatureFilename)
    {
        this.signatureFilename = signatureFilename;
    }
    
    public byte[] getDigestValue()
    {
        return digestValue;
    }

    public void setDigestValue(byte[] digestValue)
    {
        this.digestValue = digestValue;
    }

    public DigestAlgorithm getDigestMethod()
    {
        return digestMethod;
    }

    public void setDigestMethod(DigestAlgorithm digestMethod)
    {
        this.digestMethod = digestMethod;
    }

    public HashMap<String, MetaInfDocInfo> getDocsInfo() 
    {
        return docsInfo;
    }

    public void setDocsInfo(HashMap<String, MetaInfDocInfo> aDocsInfo) 
    {
        this.docsInfo = aDocsInfo;
    }

    public byte[] getSignedContent()
    {
        return signedContent;
    }

    public void setSignedContent(byte[] signedContent)
    {
        this.signedContent = signedContent;
    }

    public byte[] getManifestContent()
    {
        return manifestContent;
    }

    public void setManifestContent(byte[] manifestContent)
    {
        this.manifestContent = manifestContent;
    }
}
