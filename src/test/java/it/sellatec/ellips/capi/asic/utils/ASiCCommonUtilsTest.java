/*
 * Tests the format helpers of ASiCCommonUtils, which give the extension, the short extension, the
 * mimetype and the output path for each format. It also checks format detection from a zip's
 * mimetype entry, which works even when the name ends in .zip.
 */
package it.sellatec.ellips.capi.asic.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.TestZips;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;

import java.io.File;

import org.junit.jupiter.api.Test;

class ASiCCommonUtilsTest {

    @Test
    void formatHelpers() throws Exception {
        assertEquals(".asics", ASiCCommonUtils.getExtensionForFormat(ASiCFormat.SIMPLE));
        assertEquals(".sce", ASiCCommonUtils.getExtensionShortForFormat(ASiCFormat.EXTENDED));
        assertEquals(ASiCConst.ASIC_E_MIMETYPE, ASiCCommonUtils.getMimeTypeForFormat(ASiCFormat.EXTENDED));
        // The expected path is built with File.separator and getAbsolutePath, so the assertion
        // holds on any platform: directory, separator, then the name plus the long extension, for
        // example /tmp and doc giving /tmp/doc.asice.
        assertEquals(new File("/tmp" + File.separator + "doc.asice").getAbsolutePath(),
                ASiCCommonUtils.getFilePath(ASiCFormat.EXTENDED, "/tmp", "doc"));

        byte[] asicE = TestZips.zip("mimetype", ASiCConst.ASIC_E_MIMETYPE, "a.txt", "a");
        assertEquals(ASiCFormat.EXTENDED, ASiCCommonUtils.getFormatFromMime(new ByteInputHandler(asicE, "c.zip")));

        byte[] noMime = TestZips.zip("a.txt", "a");
        // A zip with no mimetype entry cannot be classified and fails with code 50023.
        CapiException e = assertThrows(CapiException.class,
                () -> ASiCCommonUtils.getFormatFromMime(new ByteInputHandler(noMime, "c.zip")));
        assertEquals(50023, e.getCode());
    }
}
