/*
 * Maps ASiC formats to their file extension, MIME type and short extension, and builds container
 * output paths. It checks zip entry names against the manifest and signature naming rules, and
 * detects a container's format by reading its mimetype entry. Every member is static and keeps no
 * state apart from the shared logger. The format lookups log and return null when a format has no
 * mapping, and getFilePath builds on getExtensionForFormat.
 */
package it.sellatec.ellips.capi.asic.utils;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;

public class ASiCCommonUtils
{
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Only SIMPLE and EXTENDED have an extension; any other constant is logged and gives null. A
     * null format throws NullPointerException from the switch.
     */
    public static final String getExtensionForFormat(ASiCFormat aFormat)
    {
        switch (aFormat) 
        { 
            case SIMPLE: 
                return ASiCConst.ASIC_S_FILE_EXT;
            case EXTENDED:
                return ASiCConst.ASIC_E_FILE_EXT;
            default: 
                logger.error("Unable to find file extension for format '" + aFormat.toString() + "'.");
                return null;
        } 
    }

    public static final String getMimeTypeForFormat(ASiCFormat aFormat)
    {
        switch (aFormat) 
        { 
            case SIMPLE: 
                return ASiCConst.ASIC_S_MIMETYPE;
            case EXTENDED:
                return ASiCConst.ASIC_E_MIMETYPE;
            default: 
                logger.error("Unable to find MIME type for format '" + aFormat.toString() + "'.");
                return null;
        } 
    }
    
    /**
     * Same mapping as getExtensionForFormat, but with the short extension constants.
     */
    public static final String getExtensionShortForFormat(ASiCFormat aFormat)
    {
        switch (aFormat) 
        { 
            case SIMPLE: 
                return ASiCConst.ASIC_S_FILE_EXT_SHORT;
            case EXTENDED:
                return ASiCConst.ASIC_E_FILE_EXT_SHORT;
            default: 
                logger.error("Unable to find file extension for format '" + aFormat.toString() + "'.");
                return null;
        } 
    }
    
    /**
     * A separator is appended only when missing. For example, path "/tmp" or "/tmp/" with baseName
     * "doc" and SIMPLE both give the absolute form of "/tmp/doc" followed by the ASiC-S extension
     * constant, on a system whose separator is "/".
     */
    public static final String getFilePath(ASiCFormat aFormat, String path, String baseName)
    {
        String pathWithSlash = (path.endsWith(File.separator) ? path : path + File.separator );
        File destFile = new File( pathWithSlash + baseName + getExtensionForFormat(aFormat) );
        
        return destFile.getAbsolutePath();
    }
    
    /**
     * Enum constants are compared by identity. A match returns silently, and any mismatch throws
     * with both types named in the message.
     */
    public static void throwExceptionIfUnsupportedGetSignature(ASiCSignatureType containerType, ASiCSignatureType requestedType) throws OperationNotSupportedException
    {
        if (containerType == requestedType)
            return;
        throw new OperationNotSupportedException("Unable to get " + requestedType + " signature on a " + containerType + " ASiC container!");
    }
    
    /**
     * CAdES manifests are recognised by a regular expression that must match the whole name, the
     * XAdES manifest only by an exact name.
     */
    public static boolean isValidManifestFilename(String currZipName)
    {
        if (currZipName.matches(ASiCConst.PARSER_ASIC_E_CADES_MANIFEST_FILENAME_REGEX) || currZipName.equals(ASiCConst.PARSER_ASIC_E_XADES_MANIFEST_FILENAME))
        {
            return true;
        }
        return false;
    }
    
    /**
     * SIMPLE accepts only the three exact signature names, and EXTENDED only names matching the
     * three patterns; a null or any other format returns false.
     */
    public static boolean isValidSignatureFilename( String currZipName, ASiCFormat format )
    {
        if ( (ASiCFormat.SIMPLE.equals(format) && ( currZipName.equals(ASiCConst.PARSER_ASIC_S_CADES_SIGNATURE_FILENAME) || currZipName.equals(ASiCConst.PARSER_ASIC_S_XADES_SIGNATURE_FILENAME) || currZipName.equals(ASiCConst.PARSER_ASIC_S_TIMESTAMP_SIGNATURE_FILENAME))) ||
                (ASiCFormat.EXTENDED.equals(format) && ( currZipName.matches(ASiCConst.PARSER_ASIC_E_CADES_SIGNATURE_FILENAME_REGEX) || currZipName.matches(ASiCConst.PARSER_ASIC_E_XADES_SIGNATURE_FILENAME_REGEX) || currZipName.matches(ASiCConst.PARSER_ASIC_E_TIMESTAMP_SIGNATURE_FILENAME_REGEX)))
        )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Opens its own stream from the handler, so the caller's data is not consumed. An unreadable
     * zip, a missing mimetype entry and an unknown mimetype value all end in the same
     * CapiException with code 50023.
     */
    public static ASiCFormat getFormatFromMime(InputHandler zipData) throws IOException, CapiException
    {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(zipData.getInputAsNewStream())))
        {
            ZipEntry entry = null;
            boolean fileTrovato = false;
            String mimeType = "";
            
            //Verifica dell'esistenza del file mimetype
            while ((entry = in.getNextEntry()) != null && !fileTrovato)
            {
                if (entry.getName().equals(ASiCConst.MIMETYPE_FILENAME)) 
                {
                    fileTrovato = true;
                    
                    //Lettura del MIMETYPE file
                    try(ByteArrayOutputStream os = new ByteArrayOutputStream();)
                    {
                        int size = 0;
                        byte[] buffer = new byte[4096];
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this collects only the mimetype entry's bytes.
                        while ((size = in.read(buffer)) > 0) 
                        {
                            os.write(buffer, 0, size);
                        }
                        mimeType = new String(os.toByteArray());
                    }

                }
            }
            
            //MIMETYPE per ASiCS
            if ( ASiCConst.ASIC_S_MIMETYPE.equals(mimeType) )
            {
                return ASiCFormat.SIMPLE;
            }
            //MIMETYPE per ASiCE
            else if ( ASiCConst.ASIC_E_MIMETYPE.equals(mimeType) )
            {
                return ASiCFormat.EXTENDED;
            }
        }
        catch(Throwable ex)
        {
            logger.error("ASIC/Zip decoding error",ex);
            throw new CapiException("ASiC format should be specified in mimetype or file extension.", 50023);
        } 
       
        // Reached when no mimetype entry exists, which leaves mimeType empty, or when its value
        // matches neither constant.
        throw new CapiException("ASiC format should be specified in mimetype or file extension.", 50023);
    }
}
