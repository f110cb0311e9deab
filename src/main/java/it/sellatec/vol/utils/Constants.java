/*
 * Holds the library's logger name and its default time zone, the Europe/Rome region.
 */
package it.sellatec.vol.utils;

import java.util.TimeZone;

/**
 * Shared constants.
 */
public class Constants {

    public static final String CAPI_LOGGER_NAME = "it.sellatec.ellips.capi";

    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Rome");
}
