package it.sellatec.ellips.capi.http.arubautils;

/**
 * Network settings handed along to the parsers; no online revocation check is made.
 */
public class NetworkConfig {
}
