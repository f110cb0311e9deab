/*
 * Accepts an input for time-stamp parsing either by its file name or by its CMS content type, and
 * returns null otherwise so the chain moves on.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.cms.parser.CadesParserBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Takes RFC 3161 time-stamp tokens, and any input named as one (.tst), whose parser reports it
 * when it is malformed; asked before the CAdES builder, which takes other CMS.
 */
@ParserBuilderOrder(order = 1)
public class TSRParserBuilder extends SignatureParserBuilder {

    @Override
    public SignatureParser build(InputHandler input) {
        // String.valueOf turns a null name into the text null, which doesn't match. The test
        // ignores case, so Stamp.TST matches but stamp.tst.bak does not.
        if (String.valueOf(input.getName()).matches("(?i).*[.]tst")) {
            return new TSRParser(this);
        }
        CMSSignedData signedData = CadesParserBuilder.readSignedData(input);
        // Only CMS whose signed content type is id-ct-TSTInfo is taken; other CMS, such as a plain
        // CAdES signature, is left to later builders.
        if (signedData == null || !PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signedData.getSignedContentTypeOID())) {
            return null;
        }
        return new TSRParser(this);
    }
}
