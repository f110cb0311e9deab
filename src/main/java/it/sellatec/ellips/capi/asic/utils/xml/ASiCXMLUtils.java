/*
 * Validates ASiC manifests and XAdES signature documents against a bundled XML schema, writes ASiC
 * manifest elements through a StAX writer, and wraps a single XAdES signature in an
 * XAdESSignatures root. The schema is loaded lazily into a static field shared by every
 * validation, with a resolver that serves referenced schema and DTD files from classpath
 * resources. When the whole document fails the schema, validation falls back to checking only the
 * first XML signature element. The writer helpers must be called in nesting order: startManifest,
 * then reference elements opened and closed in pairs, then endManifest.
 */
package it.sellatec.ellips.capi.asic.utils.xml;

import com.sun.org.apache.xerces.internal.dom.DOMInputImpl;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.XMLCommonUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public class ASiCXMLUtils
{
    /**
     * Filled by the first successful loadSchema; it stays null after a failed load, so the next
     * validation tries again.
     */
    private static Schema schema=null;
    
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * Returns the cached schema when present. Otherwise it compiles the bundled manifest schema,
     * resolving its references through the resolver below, and returns null if compilation fails.
     */
    private static Schema loadSchema()
    {
        if (schema!=null)
            return schema;
        
        final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        InputStream schemaFile;
        schemaFile=ASiCXMLUtils.class.getResourceAsStream(ASiCConst.ASIC_MANIFEST_SCHEMA_PATH);
        
        try
        {
            factory.setResourceResolver(new LSResourceResolver()
            {
                @Override
                public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI)
                {
                    logger.debug("type " + type);
                    logger.debug("namespaceURI " + namespaceURI);
                    logger.debug("publicId " + publicId);
                    logger.debug("systemId " + systemId);
                    logger.debug("baseURI " + baseURI);

                    InputStream res=null;
                    // Two known system identifiers are served from bundled resources. Any other
                    // identifier gets null, which leaves resolution to the factory's default
                    // behaviour.
                    if (systemId.equals("http://www.w3.org/TR/2002/REC-xmldsig-core-20020212/xmldsig-core-schema.xsd"))
                            res=ASiCXMLUtils.class.getResourceAsStream(ASiCConst.SIG_MANIFEST_SCHEMA_PATH);
                    else if (systemId.equals("https://www.w3.org/2001/XMLSchema.dtd"))
                    {
                        logger.info("XMLSchema.dtd loaded from local resource instead of https");
                        try
                        {
                            res=ASiCXMLUtils.class.getResourceAsStream(ASiCConst.SIG_XMLDTD_SCHEMA_PATH);
                        }
                        catch(Exception ex)
                        {
                            logger.debug(ex.getMessage(),ex);
                            res=null;
                        }
                    }
                    
                    // A found resource is returned as an LSInput carrying the requested
                    // identifiers; when getResourceAsStream finds nothing, the result is null as
                    // well.
                    if (res!=null)
                    {
                        DOMInputImpl input = new DOMInputImpl();
                        input.setPublicId(publicId);
                        input.setSystemId(systemId);
                        input.setBaseURI(baseURI);
                        input.setCharacterStream(new InputStreamReader(res));
                        return input;
                    }
                    else
                        return null;
                }
            });
            // A SAXException here is only logged; schema stays null, so validateStream returns
            // false.
            schema = factory.newSchema(new StreamSource(schemaFile));
        } 
        catch (SAXException ex)
        {
            logger.error(ex.getMessage());
        }
        
        return schema;
    }
    
    /**
     * Returns true if the whole stream is schema-valid or, failing that, if the first XML
     * signature element inside it is valid on its own. Every other outcome, including a missing
     * schema or an unreadable stream, is logged and gives false.
     */
    private static boolean validateStream(InputStream dati)
    {
        Schema schemaFile;
        Validator validator;
        
        schemaFile=loadSchema();
        if (schemaFile==null)
            return false;
        validator=schemaFile.newValidator();
        try
        {
            // The validator must accept both access properties; if it rejects either one, the
            // method returns false without validating.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        }
        catch (SAXException ex)
        {
            logger.error(ex.getMessage(),ex);
            return false;
        }

        try
        {
            validator.validate(new StreamSource(dati));
            return true;
        }
        catch (SAXException ex) /*Schema Invalid*/
        {
            logger.error(ex.getMessage(),ex);
            try
            {
                //Verifica se errore in segnatura xades
                DocumentBuilderFactory dbf = null;
                DocumentBuilder db = null;
                Document dom = null;
                NodeList nl;
                dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                //No external entities or DTDs from untrusted input
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                db = dbf.newDocumentBuilder();
                // The fallback re-reads the input from its start through reset(), so it works only
                // for streams that support reset, such as ByteArrayInputStream. Other streams fail
                // here, and the method returns false.
                dati.reset();
                dom = db.parse(dati);
                // Looks first for the literal qualified name ds:Signature and then by namespace,
                // so documents that bind the XML signature namespace to another prefix are still
                // found.
                nl=dom.getElementsByTagName("ds:Signature");
                if (nl.getLength()==0)
                    nl=dom.getElementsByTagNameNS(XMLCommonUtils.XMLDSIG_NS,"Signature");
                
                if (nl.getLength()<=0)
                    return false;
                
                //Only the first signature node is validated
                Node node=nl.item(0);
                // The node is serialized to a string, and that text alone is run through the same
                // validator.
                DOMSource domSource = new DOMSource(node);
                StringWriter stringWriter = new StringWriter();
                StreamResult result = new StreamResult(stringWriter);
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.transform(domSource, result);
                validator.validate(new StreamSource(new StringReader(stringWriter.getBuffer().toString())));
                return true;
            }
            catch(Exception ex2) /*Schema Invalid*/
            {
                logger.error(ex2.getMessage(),ex2);
                return false;
            }
        }
        catch (IOException ex) /*Unable to read InputStream*/
        {
            logger.error(ex.getMessage(),ex);
            return false;
        }
    }
    
    /**
     * Both public validators delegate to validateStream, so a manifest and a XAdES signature are
     * checked by the same schema and the same fallback.
     */
    public static boolean isValidManifest(InputStream manifest)
    {
        return validateStream(manifest);
    }
    
    public static boolean isValidASiCXADESSignature(InputStream signature)
    {
        return validateStream(signature);
    }
    
    /**
     * Writes the XML declaration and opens the manifest root with its prefix and namespace
     * declared. endManifest closes this element, and reference elements are written between the
     * two calls.
     */
    public static void startManifest (XMLStreamWriter xmlStreamWriter) throws XMLStreamException
    {
        xmlStreamWriter.writeStartDocument("UTF-8","1.0");
        xmlStreamWriter.writeStartElement(ASiCConst.XML_ASIC_PREFIX, ASiCConst.XML_ASIC_MANIFEST_ELEM, ASiCConst.XML_ASIC_NS);
        xmlStreamWriter.writeNamespace(ASiCConst.XML_ASIC_PREFIX, ASiCConst.XML_ASIC_NS);
    }
    
    /**
     * Closes only the most recently opened element, so every reference opened since startManifest
     * must be closed first, or the wrong element ends here.
     */
    public static void endManifest (XMLStreamWriter xmlStreamWriter) throws XMLStreamException
    {
        xmlStreamWriter.writeEndElement();
    }
    
    /**
     * Maps the signature type to the MimeType attribute value: CAdES and timestamp get their media
     * types, while XAdES and any other type get an empty value. The element is left open for
     * children until endSigRef.
     */
    public static void startSigRef (XMLStreamWriter xmlStreamWriter, String uri, ASiCSignatureType format) throws XMLStreamException
    {
        String mimeType = "";
        switch(format)
        {
            case CADES:
                mimeType="application/pkcs7-signature";
                break;
            case XADES:
                mimeType="";
                break;
            case TIMESTAMP:
                mimeType="application/vnd.etsi.timestamp-token";
                break;
            default:
                break;
        }
        
        // The element is written with a namespace URI rather than a prefix, so the writer must
        // already have the ASiC prefix bound, as startManifest does.
        xmlStreamWriter.writeStartElement(ASiCConst.XML_ASIC_NS, ASiCConst.XML_ASIC_SIGREFERENCE_ELEM);
        xmlStreamWriter.writeAttribute(ASiCConst.XML_ASIC_SIGREFERENCE_MIMETYPE_ATTR, mimeType);
        xmlStreamWriter.writeAttribute(ASiCConst.XML_ASIC_URI_ATTR,uri);
    }
    
    public static void endSigRef (XMLStreamWriter xmlStreamWriter) throws XMLStreamException
    {
        xmlStreamWriter.writeEndElement();
    }
    
    /**
     * Writes a signature reference with no child elements.
     */
    public static void completeSigRef (XMLStreamWriter xmlStreamWriter, String uri, ASiCSignatureType format) throws XMLStreamException
    {
        startSigRef(xmlStreamWriter,uri,format);
        endSigRef(xmlStreamWriter);
    }
    
    public static void startDataObjRef (XMLStreamWriter xmlStreamWriter, String uri) throws XMLStreamException
    {
        xmlStreamWriter.writeStartElement(ASiCConst.XML_ASIC_NS, ASiCConst.XML_ASIC_DATAOBJREFERENCE_ELEM);
        xmlStreamWriter.writeAttribute(ASiCConst.XML_ASIC_URI_ATTR,uri);
    }
    
    public static void endDataObjRef (XMLStreamWriter xmlStreamWriter) throws XMLStreamException
    {
        xmlStreamWriter.writeEndElement();
    }
    
    /**
     * Writes a data object reference for uri with the digest algorithm and value inside it, then
     * closes it, so the element is complete after one call.
     */
    public static void completeDataObjRef (XMLStreamWriter xmlStreamWriter, String uri, DigestAlgorithm algorithm, String digestValue) throws XMLStreamException
    {
        startDataObjRef(xmlStreamWriter,uri);
        XMLCommonUtils.completeXMLDigestCouple(xmlStreamWriter, algorithm, digestValue);
        endDataObjRef(xmlStreamWriter);
    }
    
    /**
     * Returns a new stream and leaves the input untouched. The input's root element becomes the
     * single child of a new XAdESSignatures root in the ASiC namespace, written out as UTF-8.
     */
    public static ByteArrayOutputStream augmentXadesSignature(ByteArrayOutputStream xadesSignature) throws XMLStreamException, CapiException, IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException
    {
        byte[] singleXadesSignature = xadesSignature.toByteArray();
        
        //create a DocumentBuilder
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External general and parameter entities and external DTD loading are turned off before
        // the supplied bytes are parsed.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        //parse the XML-File
        Document doc = db.parse(new ByteArrayInputStream(singleXadesSignature));
        Element signatureElement = doc.getDocumentElement();
        
        //Inserisce la firma in un nuovo documento sotto asic:XAdESSignatures
        Document manipulateDocument = db.newDocument();
        Element xadesSignaturesParent = manipulateDocument.createElementNS(ASiCConst.XML_ASIC_NS, ASiCConst.XML_ASIC_PREFIX + ":" + ASiCConst.XML_ASIC_XADES_SIGNATURES_ELEM);
        manipulateDocument.appendChild(xadesSignaturesParent);
        // importNode with deep set to true copies the whole signature subtree into the new
        // document, because a node cannot be appended to a document that does not own it.
        xadesSignaturesParent.appendChild(manipulateDocument.importNode(signatureElement, true));
        
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
        DOMSource source = new DOMSource(manipulateDocument);
        Writer writer = new OutputStreamWriter(baoStream, StandardCharsets.UTF_8);
        StreamResult result = new StreamResult(writer);
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        transformer.transform(source, result);
        // The OutputStreamWriter buffers encoded bytes, so without this flush the returned stream
        // could be empty or truncated.
        writer.flush();
        
        return baoStream;
    }
}
