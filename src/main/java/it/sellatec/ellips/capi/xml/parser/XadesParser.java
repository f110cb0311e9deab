/*
 * Turns an XML document into a parsed document with one signer entry for each ds:Signature. parse
 * first marks every Id attribute as an XML ID. For each signature it then attaches a resolver to
 * each data Reference, checks the signature with the certificate in its KeyInfo, reads the signing
 * time, and records the signer and its data references through CadesParser. Content comes from the
 * selector passed in. A failed check only marks a signer invalid, while any other failure ends the
 * whole parse with a ParsingException.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerMultiSelector;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.cms.parser.CadesParser;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.util.XMLCommonUtils;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XAdES signatures of an XML document: one signer information per ds:Signature,
 * verified with its content resolved through the selector, by URI when it can select by name.
 */
public class XadesParser extends SignatureParser {

    static {
        // The library must be initialized before any XMLSignature is built.
        Init.init();
    }

    public XadesParser(SignatureParserBuilder builder) {
        super(builder);
    }

    /**
     * @return the content of a Reference: by name from a multi-selector, else the default content
     */
    private static InputHandler select(EventHandlerSelector handlers, String uri) {
        // Without a selector, no content is found and data References get no resolver.
        if (handlers == null) {
            return null;
        }
        // Looks up by name only when the Reference has a URI and the selector supports named
        // lookup; for example, URI report.pdf asks for report.pdf first.
        InputHandler handler = uri != null && handlers instanceof EventHandlerMultiSelector
                ? ((EventHandlerMultiSelector) handlers).selectHandler(uri) : null;
        // Falls back to the default content, including when a named lookup finds nothing.
        return handler != null ? handler : handlers.selectHandler();
    }

    @Override
    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException {
        ParsedTransientDocument doc = new ParsedTransientDocument(input);
        try (InputStream in = input.getInputAsNewStream()) {
            Document xml = XadesParserBuilder.readDocument(in);
            // A parsed document has no schema, so same-document references such as #id-signedprops
            // cannot be found until each Id attribute is registered as an ID.
            NodeList ids = xml.getElementsByTagName("*");
            for (int i = 0; i < ids.getLength(); i++) {
                Element element = (Element) ids.item(i);
                if (element.hasAttribute("Id")) {
                    element.setIdAttribute("Id", true);
                }
            }
            NodeList signatures = xml.getElementsByTagNameNS(XMLCommonUtils.XMLDSIG_NS, "Signature");
            for (int i = 0; i < signatures.getLength(); i++) {
                Element element = (Element) signatures.item(i);
                // Uses an empty base URI, the same as the generator.
                XMLSignature signature = new XMLSignature(element, "");
                SignedInfo signedInfo = signature.getSignedInfo();
                InputHandler[] contents = new InputHandler[signedInfo.getLength()];
                for (int r = 0; r < contents.length; r++) {
                    // the signed properties' Reference has a Type and lies inside the signature
                    Element reference = signedInfo.item(r).getElement();
                    String uri = reference.hasAttribute("URI") ? reference.getAttribute("URI") : null;
                    // getAttribute returns an empty string when Type is absent, so only untyped
                    // References get content; typed ones resolve within the document.
                    contents[r] = reference.getAttribute("Type").isEmpty() ? select(handlers, uri) : null;
                    if (contents[r] != null) {
                        // The resolver is keyed to this URI, so each data Reference reads its own
                        // content.
                        signature.addResourceResolver(XadesSignatureGenerator.contentResolver(uri, contents[r]));
                    }
                }
                // With no KeyInfo, or no X509 certificate in it, cert stays null and the signature
                // counts as invalid.
                X509Certificate cert = signature.getKeyInfo() == null ? null : signature.getKeyInfo().getX509Certificate();
                boolean valid;
                try {
                    // checkSignatureValue verifies the References and the signature value; any
                    // exception, such as content that cannot be resolved, counts as invalid
                    // instead of failing the parse.
                    valid = cert != null && signature.checkSignatureValue(cert);
                } catch (Exception e) {
                    valid = false;
                }
                if (cert != null) {
                    // The certificate is recorded even when the check fails.
                    doc.addCert(new RefCertificate(cert));
                }
                NodeList time = element.getElementsByTagNameNS(XadesSignatureGenerator.XADES_NS, "SigningTime");
                // Reads only the first SigningTime, parsed as an xsd:dateTime; the value is null
                // when the element is absent.
                Date signingTime = time.getLength() == 0 ? null
                        : DatatypeFactory.newInstance().newXMLGregorianCalendar(time.item(0).getTextContent().trim()).toGregorianCalendar().getTime();
                SignatureInformation info = CadesParser.addSigner(doc, cert, signingTime, valid);
                for (int r = 0; r < contents.length; r++) {
                    if (contents[r] != null) {
                        CadesParser.addRefDoc(doc, contents[r].getName());
                        // A reference is valid only if the whole signature is; the short-circuit
                        // means getVerificationResult is not called when the check did not
                        // succeed.
                        info.addRefDoc(new ReferenceDoc(contents[r].getName(), valid && signedInfo.getVerificationResult(r)));
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, including a malformed SigningTime, fails the whole document.
            throw new ParsingException("Malformed XAdES signature: " + input.getName(), 1003, e);
        }
        return doc;
    }
}
