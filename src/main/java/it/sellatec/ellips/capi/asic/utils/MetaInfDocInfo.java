/*
 * Carries what is known about one data document listed in a manifest: its file name, the manifest
 * that names it, the expected digest with its algorithm, and a stream over its data.
 */
package it.sellatec.ellips.capi.asic.utils;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.io.InputStream;

public class MetaInfDocInfo
{
    private String dataFilename = null;
    private String manifestFilename = null;
    /**
     * The array is stored and handed back as the same reference, so a caller that changes it
     * changes this object's value.
     */
    private byte[] digestValue = null;
    private DigestAlgorithm digestMethod = null;
    /**
     * Held as given, so reading it through any caller consumes it for every other holder.
     */
    private InputStream data = null;
    
    public String getDataFilename()
    {
        return dataFilename;
    }

    public void setDataFilename(String dataFilename)
    {
        this.dataFilename = dataFilename;
    }

    public String getManifestFilename()
    {
        return manifestFilename;
    }

    public void setManifestFilename(String manifestFilename)
    {
        this.manifestFilename = manifestFilename;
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

    public InputStream getData() 
    {
        return this.data;
    }

    public void setData(InputStream data) 
    {
        this.data = data;
    }
}
