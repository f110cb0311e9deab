/*
 * Builds and writes detached XAdES signatures with the Apache XML Security library. sign creates a
 * new DOM whose root is the ds:Signature and puts the qualifying properties in a ds:Object. It
 * adds two References: the external content, resolved through contentResolver, and the signed
 * properties, resolved by Id. It then signs and, for level T, time-stamps the result. updateSign
 * instead parses an existing signature document and only adds missing time stamps. Both end in
 * write, which serializes the whole DOM to the output handler; addTimeStamp needs the signature
 * value to be present already.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.xml.parser.XadesParserBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static it.sellatec.ellips.capi.util.XMLCommonUtils.XMLDSIG_NS;

/**
 * Makes detached XAdES signatures: level BES with signing time and signing certificate, level T
 * with a signature time stamp as well. Exclusive canonicalization keeps the signature valid when
 * it is moved under another root.
 */
public class XadesSignatureGenerator extends SignatureGenerator<XadesSignatureOptions> {

    /**
     * Namespace of every xades element written and searched for here; XadesParser also uses it to
     * find signing times.
     */
    public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * Type given to the signed-properties Reference; XadesParser skips content lookup for any
     * Reference that has a Type.
     */
    public static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    static {
        // The library must be initialized before any XMLSignature, Canonicalizer or Transforms is
        // created, so this runs once when the class loads.
        Init.init();
    }

    /**
     * Resolves the Reference with that URI (null: without URI) to the content.
     */
    public static ResourceResolverSpi contentResolver(String uri, InputHandler content) {
        // Each resolve opens a fresh stream, so the same content can be read for signing and again
        // for verification; the whole content is held in memory as one byte array.
        return new ResourceResolverSpi() {
            @Override
            public boolean engineCanResolveURI(ResourceResolverContext context) {
                // This is an exact match, so null matches only a Reference without a URI, and a
                // name must equal the URI text; for example, report.pdf does not resolve
                // ./report.pdf.
                return Objects.equals(context.uriToResolve, uri);
            }

            @Override
            public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
                try (InputStream in = content.getInputAsNewStream()) {
                    return new XMLSignatureInput(in.readAllBytes());
                } catch (IOException e) {
                    // Wrapped so that the signing or verifying call reports the read failure as a
                    // resolver error.
                    throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "Unable to read the content");
                }
            }
        };
    }

    /**
     * Creates a namespaced element, taking its prefix from the qualified name, and appends it as
     * the last child of parent. The order of calls therefore sets the element order in the output.
     * The element is returned so calls can be chained.
     */
    private static Element child(Element parent, String namespace, String name) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, name);
        parent.appendChild(child);
        return child;
    }

    @Override
    public void sign(XadesSignatureOptions options) throws CapiException, IOException {
        // A null mode is treated as detached; only an explicit non-detached mode is rejected.
        if (options.getSignatureMode() != null && options.getSignatureMode() != SignatureMode.DETACHED) {
            throw new CapiException("XAdES signatures are made detached only.", 1002);
        }
        try {
            PrivateKey key = CadesSignatureGenerator.signingKey(options);
            // The first certificate of the signer chain is used as the signing certificate.
            X509Certificate cert = (X509Certificate) CadesSignatureGenerator.signerChain(options)[0];
            DigestAlgorithm digest = options.getDigestAlgorithm();
            // Splits a name such as SHA256withRSA into sha256 and rsa, which build the URI
            // xmldsig-more#rsa-sha256. SHA1withRSA takes the library's RSA-SHA1 identifier
            // instead, because that algorithm is identified in the core XML Signature namespace.
            String[] algorithm = CadesSignatureGenerator.signatureAlgorithm(options, key).toLowerCase().split("with");
            String signatureMethod = algorithm[0].equals("sha1") && algorithm[1].equals("rsa") ? XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1
                    : "http://www.w3.org/2001/04/xmldsig-more#" + algorithm[1] + "-" + algorithm[0];
            Document doc = newDocument();
            // A random Id for each signature; the Target attribute and the signed-properties Id
            // are both built from it.
            String id = "xades-" + UUID.randomUUID();
            // Uses an empty base URI and exclusive canonicalization of SignedInfo, so namespace
            // declarations from a later parent do not enter the signed bytes.
            XMLSignature signature = new XMLSignature(doc, "", signatureMethod, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            signature.setId(id);
            // The signature element becomes the document root, so the output is a standalone
            // ds:Signature.
            doc.appendChild(signature.getElement());

            Element qualifying = doc.createElementNS(XADES_NS, "xades:QualifyingProperties");
            // DOM does not add namespace declaration attributes on its own, so the xades prefix is
            // declared explicitly where the subtree starts.
            qualifying.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES_NS);
            qualifying.setAttribute("Target", "#" + id);
            Element signedProperties = child(qualifying, XADES_NS, "xades:SignedProperties");
            signedProperties.setAttribute("Id", id + "-signedprops");
            // Registers Id as an ID attribute so the library can find this element through the
            // #id-signedprops reference; a DOM built in code has no schema to declare IDs.
            signedProperties.setIdAttribute("Id", true);
            Element signatureProperties = child(signedProperties, XADES_NS, "xades:SignedSignatureProperties");
            // Gives UTC text ending in Z; truncating to seconds drops the fractional part from
            // that text.
            child(signatureProperties, XADES_NS, "xades:SigningTime").setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            Element certElement = child(child(signatureProperties, XADES_NS, "xades:SigningCertificate"), XADES_NS, "xades:Cert");
            Element certDigest = child(certElement, XADES_NS, "xades:CertDigest");
            // The certificate digest always uses SHA-256, whatever digest the options choose.
            child(certDigest, XMLDSIG_NS, "ds:DigestMethod").setAttribute("Algorithm", DigestAlgorithm.SHA256.getXadesId());
            child(certDigest, XMLDSIG_NS, "ds:DigestValue").setTextContent(Base64.getEncoder().encodeToString(DigestUtils.sha256(cert.getEncoded())));
            Element issuerSerial = child(certElement, XADES_NS, "xades:IssuerSerial");
            // getName() returns the RFC 2253 string form of the issuer.
            child(issuerSerial, XMLDSIG_NS, "ds:X509IssuerName").setTextContent(cert.getIssuerX500Principal().getName());
            child(issuerSerial, XMLDSIG_NS, "ds:X509SerialNumber").setTextContent(cert.getSerialNumber().toString());
            ObjectContainer object = new ObjectContainer(doc);
            // The qualifying properties must sit inside the signature's ds:Object before sign, so
            // the signed-properties Reference can be resolved and digested.
            object.appendChild(qualifying);
            signature.appendObject(object);

            // The resolver answers only for the input's name, which the next line uses as the data
            // Reference URI; with no transforms, the raw bytes are digested.
            signature.addResourceResolver(contentResolver(options.getInput().getName(), options.getInput()));
            signature.addDocument(options.getInput().getName(), null, digest.getXadesId());
            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
            // The second Reference covers the signed properties, canonicalized with exclusive
            // canonicalization before digesting, and carries the SignedProperties Type.
            signature.addDocument("#" + id + "-signedprops", transforms, digest.getXadesId(), null, SIGNED_PROPERTIES_TYPE);
            // Puts the signer certificate in KeyInfo; XadesParser verifies with the certificate it
            // finds there.
            signature.addKeyInfo(cert);
            // Computes both Reference digests and the SignatureValue; nothing under SignedInfo or
            // SignedProperties may change after this point.
            signature.sign(key);
            if (options.getSignatureLevel() == SignatureLevel.T) {
                // The time stamp is an unsigned property, so adding it after signing leaves the
                // signature value valid.
                addTimeStamp(signature.getElement(), options);
            }
            write(doc, options);
        } catch (CapiException e) {
            // Passes the library's own errors through unchanged instead of wrapping them in the
            // next clause.
            throw e;
        } catch (GeneralSecurityException | org.apache.xml.security.exceptions.XMLSecurityException e) {
            // Library and JCA failures are wrapped with code 1003.
            throw new CapiException("XAdES signature failed.", 1003, e);
        }
    }

    @Override
    public void updateSign(XadesSignatureOptions options) throws CapiException, IOException {
        Document doc;
        // Here the input is an existing signature document, not the signed content.
        try (InputStream in = options.getInput().getInputAsNewStream()) {
            doc = XadesParserBuilder.readDocument(in);
        } catch (Exception e) {
            throw new CapiException("The input is not a XAdES signature.", 1003, e);
        }
        // For any level other than T, nothing is added and the parsed document is written back as
        // read.
        if (options.getSignatureLevel() == SignatureLevel.T) {
            // The NodeList is live, but adding time stamps creates no ds:Signature, so its length
            // stays fixed during the loop.
            NodeList signatures = doc.getElementsByTagNameNS(XMLDSIG_NS, "Signature");
            for (int i = 0; i < signatures.getLength(); i++) {
                Element signature = (Element) signatures.item(i);
                // Signatures that already hold a time stamp are skipped, so repeated calls add at
                // most one to each.
                if (signature.getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp").getLength() == 0) {
                    addTimeStamp(signature, options);
                }
            }
        }
        write(doc, options);
    }

    /**
     * Adds a SignatureTimeStamp over the canonical ds:SignatureValue to the signature's
     * unsigned properties.
     */
    private static void addTimeStamp(Element signature, SignatureOptions options) throws CapiException, IOException {
        // Checked first, so a missing client fails before any canonicalization or network work.
        if (options.getTimeStampOptions() == null || options.getTimeStampOptions().getTSAClient() == null) {
            throw new CapiException("Signature level T needs a timestamp client.", 1001);
        }
        // Uses the first QualifyingProperties found anywhere under the signature element.
        Element qualifying = (Element) signature.getElementsByTagNameNS(XADES_NS, "QualifyingProperties").item(0);
        if (qualifying == null) {
            throw new CapiException("The signature has no XAdES qualifying properties.", 1003);
        }
        ByteArrayOutputStream signatureValue = new ByteArrayOutputStream();
        try {
            // The time stamp covers the canonical bytes of the first ds:SignatureValue under the
            // signature; exclusive canonicalization keeps unused ancestor namespace declarations
            // out of them.
            Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
                    .canonicalizeSubtree(signature.getElementsByTagNameNS(XMLDSIG_NS, "SignatureValue").item(0), signatureValue);
        } catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
            throw new CapiException("Unable to canonicalize the signature value.", 1003, e);
        }
        // Under the TSAClient contract, the client digests these bytes with SHA-256 and returns
        // the encoded token.
        byte[] token = options.getTimeStampOptions().getTSAClient()
                .stamp(new ByteArrayInputStream(signatureValue.toByteArray()), options.getTimeStampOptions());
        Element unsigned = (Element) qualifying.getElementsByTagNameNS(XADES_NS, "UnsignedProperties").item(0);
        // An existing UnsignedProperties is reused; a new one is created only when none is
        // present.
        if (unsigned == null) {
            unsigned = child(qualifying, XADES_NS, "xades:UnsignedProperties");
        }
        // Each call appends a new UnsignedSignatureProperties holding the SignatureTimeStamp.
        Element timeStamp = child(child(unsigned, XADES_NS, "xades:UnsignedSignatureProperties"), XADES_NS, "xades:SignatureTimeStamp");
        // Records the canonicalization used, so a verifier can rebuild the same bytes before
        // checking the token.
        child(timeStamp, XMLDSIG_NS, "ds:CanonicalizationMethod").setAttribute("Algorithm", Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        // The token is stored as Base64 text.
        child(timeStamp, XADES_NS, "xades:EncapsulatedTimeStamp").setTextContent(Base64.getEncoder().encodeToString(token));
    }

    private static Document newDocument() throws CapiException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the namespaced elements built and searched in this
            // class.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new CapiException("Unable to create an XML document.", 1003, e);
        }
    }

    private static void write(Document doc, SignatureOptions options) throws CapiException, IOException {
        try {
            // A transformer created without a stylesheet copies the DOM unchanged to the output
            // stream.
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(options.getOutput().getAsOutputStream()));
        } catch (javax.xml.transform.TransformerException e) {
            throw new CapiException("Unable to write the XAdES signature.", 1003, e);
        }
    }
}
