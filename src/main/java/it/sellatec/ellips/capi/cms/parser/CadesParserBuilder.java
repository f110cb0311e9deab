/*
 * Decides whether an input goes to CadesParser. Inputs named .p7s or .p7m are claimed by name
 * alone; any other input is claimed only if it parses as CMS SignedData that is not a time-stamp
 * token.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.InputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Takes CMS SignedData that is not a time-stamp token, and any input named as a CAdES file
 * (.p7s, .p7m), whose parser reports it when it is malformed.
 */
@ParserBuilderOrder(order = 2)
public class CadesParserBuilder extends SignatureParserBuilder {

    /**
     * @return the input as CMS SignedData, or null when it is not
     */
    public static CMSSignedData readSignedData(InputHandler input) {
        // The whole input is read into memory. Any failure, whether in I/O or parsing, gives null,
        // which callers treat as "not CMS SignedData".
        try (InputStream in = input.getInputAsNewStream()) {
            return new CMSSignedData(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public SignatureParser build(InputHandler input) {
        // Names ending in .p7s or .p7m in any case are claimed without reading the content, for
        // example "CONTRACT.P7M". A null name becomes the string "null" and does not match. A
        // malformed file claimed this way is reported later by the parser.
        if (String.valueOf(input.getName()).matches("(?i).*[.]p7[sm]")) {
            return new CadesParser(this);
        }
        CMSSignedData signedData = readSignedData(input);
        // SignedData whose content type is TSTInfo is a time-stamp token rather than a signature,
        // so it is declined with null, as is input that is not SignedData at all.
        if (signedData == null || PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signedData.getSignedContentTypeOID())) {
            return null;
        }
        return new CadesParser(this);
    }
}
