/*
 * Parses an RFC 3161 time-stamp token into a document whose single signer is the time-stamp
 * authority. It reads the input as CMS, collects the token's certificates, checks the token's
 * signature, then digests the content the selector supplies and compares it with the token's
 * message imprint. Both checks must pass for the signer to be marked valid, and any other failure
 * ends in a ParsingException.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.cms.parser.CadesParser;
import it.sellatec.ellips.capi.cms.parser.CadesParserBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Reads an RFC 3161 time-stamp token: its authority is the signer, verified when the token's
 * signature holds and its imprint is the digest of the content the selector gives.
 */
public class TSRParser extends SignatureParser {

    public TSRParser(SignatureParserBuilder builder) {
        super(builder);
    }

    @Override
    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException {
        // A null result means the bytes are not CMS at all, which can happen because the builder
        // accepts any input named .tst without reading it.
        CMSSignedData signedData = CadesParserBuilder.readSignedData(input);
        if (signedData == null) {
            throw new ParsingException("Malformed time-stamp token: " + input.getName(), 1003);
        }
        ParsedTransientDocument doc = new ParsedTransientDocument(input);
        try {
            // The Bouncy Castle constructor refuses CMS whose content is not a TSTInfo, so a
            // .tst-named file holding another kind of CMS fails here and reaches the outer catch.
            TimeStampToken token = new TimeStampToken(signedData);
            CadesParser.addCertificates(doc, token.getCertificates());
            X509CertificateHolder cert = CadesParser.findCertificate(token.getCertificates(), token.getSID());
            boolean valid;
            // Any exception from building the verifier or from validating only marks the token
            // invalid; it does not fail the parse.
            try {
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
                valid = true;
            } catch (Exception e) {
                valid = false;
            }
            InputHandler content = CadesParser.addContent(doc, handlers);
            // Without content the imprint can't be checked, so the token is reported invalid
            // rather than rejected.
            if (content != null) {
                // The digest uses the hash algorithm named inside the token, so the comparison is
                // made with the same algorithm that produced the imprint.
                DigestCalculator digest = new JcaDigestCalculatorProviderBuilder().build()
                        .get(token.getTimeStampInfo().getHashAlgorithm());
                try (InputStream in = content.getInputAsNewStream(); OutputStream out = digest.getOutputStream()) {
                    in.transferTo(out);
                }
                // The earlier signature result is kept, so a bad signature stays invalid even when
                // the imprint matches.
                valid = valid && Arrays.equals(digest.getDigest(), token.getTimeStampInfo().getMessageImprintDigest());
            } else {
                valid = false;
            }
            // The signing time recorded is the token's generation time.
            CadesParser.addSigner(doc, cert, token.getTimeStampInfo().getGenTime(), valid, content);
        } catch (Exception e) {
            // I/O errors while digesting also land here and become the same parse error as a
            // malformed token.
            throw new ParsingException("Malformed time-stamp token: " + input.getName(), 1003, e);
        }
        return doc;
    }
}
