/*
 * Writes the ds:DigestMethod and ds:DigestValue pair through a StAX writer, for callers that
 * stream XML instead of building a DOM.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML writing helpers.
 */
public class XMLCommonUtils {

    public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * Writes ds:DigestMethod and ds:DigestValue, declaring the ds prefix on each.
     */
    public static void completeXMLDigestCouple(XMLStreamWriter writer, DigestAlgorithm algorithm, String digestValue)
            throws XMLStreamException {
        writer.writeEmptyElement("ds", "DigestMethod", XMLDSIG_NS);
        // StAX accepts namespace and attribute writes only right after a start or empty element,
        // so each declaration must come before any content or the next element.
        writer.writeNamespace("ds", XMLDSIG_NS);
        writer.writeAttribute("Algorithm", algorithm.getXadesId());
        writer.writeStartElement("ds", "DigestValue", XMLDSIG_NS);
        writer.writeNamespace("ds", XMLDSIG_NS);
        // The digest value is written exactly as given; this method applies no encoding.
        writer.writeCharacters(digestValue);
        writer.writeEndElement();
    }
}
