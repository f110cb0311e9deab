/*
 * Hands out loggers by name, delegating directly to SLF4J's LoggerFactory.
 */
package it.sellatec.ellips.capi.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the library's SLF4J loggers.
 */
public class EllipsLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
