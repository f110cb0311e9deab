/*
 * Selects the XAdES parser for an input that parses as XML and holds at least one ds:Signature;
 * readDocument is shared with the generator and the parser.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.util.XMLCommonUtils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Takes XML documents holding a ds:Signature.
 */
@ParserBuilderOrder(order = 3)
public class XadesParserBuilder extends SignatureParserBuilder {

    /**
     * @return the input as a namespace-aware DOM, external entities and DTDs left unread
     */
    public static Document readDocument(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail, so DTDs and the entities they would declare are never
        // read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler ignores warnings and errors and throws on fatal ones, replacing the
        // parser's default error reporting.
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(in);
    }

    @Override
    public SignatureParser build(InputHandler input) {
        try (InputStream in = input.getInputAsNewStream()) {
            // The whole input is parsed here, and it is parsed again by the parser if that parser
            // is chosen.
            if (readDocument(in).getElementsByTagNameNS(XMLCommonUtils.XMLDSIG_NS, "Signature").getLength() > 0) {
                return new XadesParser(this);
            }
        } catch (Exception e) {
            // not XML
        }
        // Null means this builder does not take the input, which includes input that is not XML.
        return null;
    }
}
