/*
 * Creates a uniquely named empty temp file; the prefix needs at least three characters, and a null
 * suffix gives .tmp.
 */
package it.sellatec.ellips.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary file helpers.
 */
public class TmpFileUtils {

    /**
     * Creates an empty file in the default temporary directory.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }
}
