/*
 * Pairs content to be hashed with the result of its digest check; the handler is kept once, and
 * every read opens a new stream from it.
 */
package it.sellatec.ellips.capi.asic.parser.util;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASiCContentData
{
    //Content Data to hash
    private InputHandler contentData = null;
   
    /**
     * Each call opens a fresh stream, so the content can be read more than once. An IOException is
     * logged and yields null, while an unset handler is not caught.
     */
    public InputStream getContentData()
    {
        try 
        {
            return contentData.getInputAsNewStream();
        } 
        catch (IOException ex) 
        {
            Logger.getLogger(ASiCContentData.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    public InputHandler getContentDataHandler()
    {
        return contentData;
    }

    public void setContentData(InputHandler contentData) {
        this.contentData = contentData;
    }
    
    //Flag indicating if digest verification is succeeded
    private boolean hashValid = false;

    public boolean isHashValid() {
        return hashValid;
    }

    public void setHashValid(boolean hashValid) 
    {
        this.hashValid = hashValid;
    }
}
