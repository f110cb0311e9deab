/*
 * Two ASiC container layouts; the factory builds one container class per value.
 */
package it.sellatec.ellips.capi.asic;

public enum ASiCFormat {
    SIMPLE,
    EXTENDED
}
