package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * XAdES signature options.
 */
public class XadesSignatureOptions extends SignatureOptions {
}
