/*
 * Supplies an input handler built from a manifest file on request. The file is set through the
 * constructor or the setter before selectHandler is called, and each call builds a new handler
 * from the file current at that moment.
 */
package it.sellatec.ellips.capi.asic.utils;

import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;

import org.slf4j.Logger;

public class AsicEventFileSelector implements EventHandlerSelector
{
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Stays null with the no-argument constructor until setManifestFile is called; the setter can
     * replace it between selections.
     */
    private File manifestFile = null;
    
    public AsicEventFileSelector() 
    {
    }
    
    public AsicEventFileSelector(File newManifestFile) 
    {
        manifestFile = newManifestFile;
    }
    
    public void setManifestFile(File newManifestFile)
    {
        manifestFile = newManifestFile;
    }
    
    /**
     * Any exception while building the handler is logged and null is returned, so callers must
     * treat null as no input.
     */
    @Override
    public InputHandler selectHandler() 
    {
        InputHandler ihFile = null;
        
        try 
        {
            ihFile = DataHandlerBuilder.get().setFile(manifestFile).buildInput();
        } 
        catch (Exception ioEx) 
        {
            logger.error("Unable to read manifest file " + manifestFile + ".", ioEx);
        }
            
        return ihFile;
    }
}
