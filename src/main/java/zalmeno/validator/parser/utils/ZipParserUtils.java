/*
 * Compares the first four bytes of an input with the ZIP local file header signature.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * ZIP detection.
 */
public class ZipParserUtils {

    private static final byte[] LOCAL_FILE_HEADER = { 'P', 'K', 3, 4 };

    /**
     * @return whether the input starts with a ZIP local file header
     */
    public static boolean isZip(InputHandler input) {
        try (InputStream in = input.getInputAsNewStream()) {
            // readNBytes returns fewer bytes on a short or empty input, so the comparison fails
            // instead of throwing; a read error also yields false.
            return Arrays.equals(in.readNBytes(LOCAL_FILE_HEADER.length), LOCAL_FILE_HEADER);
        } catch (IOException e) {
            return false;
        }
    }
}
