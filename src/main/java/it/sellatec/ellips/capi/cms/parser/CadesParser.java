/*
 * Turns CMS SignedData into a ParsedTransientDocument. It first copies every certificate, CRL and
 * OCSP response found in the SignedData into the document. For a detached signature, it then asks
 * the event handler selector for the signed content and rebuilds the SignedData around it. Finally
 * it verifies each signer with the certificate taken from the embedded store and records the
 * result. The public static helpers hold no state; they only add certificates, references and
 * signers to the document they are given.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

/**
 * Reads a CAdES signature: one signer information per CMS signer, verified against the
 * encapsulated content or, when detached, the content the selector gives.
 */
public class CadesParser extends SignatureParser {

    public CadesParser(SignatureParserBuilder builder) {
        super(builder);
    }

    @Override
    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException {
        // readSignedData returns null instead of throwing, so unreadable input is turned into a
        // ParsingException with code 1003 here.
        CMSSignedData signedData = CadesParserBuilder.readSignedData(input);
        if (signedData == null) {
            throw new ParsingException("Malformed CAdES signature: " + input.getName(), 1003);
        }
        ParsedTransientDocument doc = new ParsedTransientDocument(input);
        try {
            addCertificates(doc, signedData.getCertificates());
            JcaX509CRLConverter crlConverter = new JcaX509CRLConverter();
            // A null selector matches every item in the store.
            for (X509CRLHolder crl : signedData.getCRLs().getMatches(null)) {
                doc.addCrl(new RefCRL(crlConverter.getCRL(crl)));
            }
            // OCSP responses are stored as other revocation info in the OCSP format; each is kept
            // as its encoded bytes.
            for (Object ocsp : signedData.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
                doc.addOcspresp(new RefOcsp(((ASN1Encodable) ocsp).toASN1Primitive().getEncoded()));
            }
            InputHandler content = null;
            // Detached signatures carry no content. With no selector, or one that selects nothing,
            // content stays null, getSignedContent stays null, and every signer below is reported
            // as not valid.
            if (signedData.isDetachedSignature()) {
                content = addContent(doc, handlers);
                if (content != null) {
                    try (InputStream in = content.getInputAsNewStream()) {
                        // The SignedData is rebuilt from its own encoding plus the selected bytes
                        // so that verification can see the content; the whole content is read into
                        // memory.
                        signedData = new CMSSignedData(new CMSProcessableByteArray(in.readAllBytes()), signedData.getEncoded());
                    }
                }
            }
            for (SignerInformation signer : signedData.getSignerInfos()) {
                // When the store lacks the signer's certificate, cert is null, building the
                // verifier fails inside the try below, and the signer is recorded with no
                // certificate and as not valid.
                X509CertificateHolder cert = findCertificate(signedData.getCertificates(), signer.getSID());
                boolean valid;
                // A failing check is caught per signer, so one bad signer does not stop the
                // others. Only errors outside this check abort the whole parse with code 1003.
                try {
                    valid = signedData.getSignedContent() != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
                } catch (Exception e) {
                    valid = false;
                }
                addSigner(doc, cert, signingTime(signer), valid, content);
            }
        } catch (Exception e) {
            throw new ParsingException("Malformed CAdES signature: " + input.getName(), 1003, e);
        }
        return doc;
    }

    /**
     * Reads the signing-time signed attribute and uses only its first value. Returns null when the
     * signer has no signed attributes or lacks that attribute.
     */
    private static Date signingTime(SignerInformation signer) {
        if (signer.getSignedAttributes() == null) {
            return null;
        }
        Attribute attribute = signer.getSignedAttributes().get(CMSAttributes.signingTime);
        return attribute == null ? null : Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
    }

    /**
     * Adds the certificates of the store to the document.
     */
    public static void addCertificates(ParsedTransientDocument doc, Store<X509CertificateHolder> store) throws CertificateException {
        // Each holder is converted to a JCA X509Certificate; an encoding that cannot be converted
        // throws CertificateException and aborts the caller.
        for (X509CertificateHolder cert : store.getMatches(null)) {
            doc.addCert(new RefCertificate(new JcaX509CertificateConverter().getCertificate(cert)));
        }
    }

    /**
     * @return the certificate of the signer, or null when the store lacks it
     */
    public static X509CertificateHolder findCertificate(Store<X509CertificateHolder> store, SignerId signerId) {
        // The SignerId acts as a selector, matching a certificate by issuer and serial number or
        // by subject key id; when there are several matches, the first one the store yields is
        // used.
        Collection<X509CertificateHolder> matches = store.getMatches(signerId);
        return matches.isEmpty() ? null : matches.iterator().next();
    }

    /**
     * Adds the document the selector gives, if any, to the document's references.
     *
     * @return the selected content, or null
     */
    public static InputHandler addContent(ParsedTransientDocument doc, EventHandlerSelector handlers) {
        // A null selector is treated the same as one that selects nothing.
        InputHandler content = handlers == null ? null : handlers.selectHandler();
        if (content != null) {
            addRefDoc(doc, content.getName());
        }
        return content;
    }

    /**
     * Adds a document of that name to the document's references, unless one is there already.
     */
    public static void addRefDoc(ParsedTransientDocument doc, String name) {
        // Ids are compared with equals, so adding the same name twice yields one reference; the
        // name serves as both id and short name.
        if (doc.getRefsDocs().stream().noneMatch(ref -> name.equals(ref.getId()))) {
            TransientDocument ref = new TransientDocument();
            ref.setId(name);
            ref.setShortName(name);
            doc.addRefDoc(ref);
        }
    }

    /**
     * Adds a signer to the document, which is then signed; the signer refers to the content, if
     * any, as verified when the signature is.
     */
    public static void addSigner(ParsedTransientDocument doc, X509CertificateHolder cert, Date time, boolean valid,
            InputHandler content) throws CertificateException {
        // The certificate holder, if present, is converted to a JCA certificate for the
        // lower-level overload.
        SignatureInformation info = addSigner(doc, cert == null ? null : new JcaX509CertificateConverter().getCertificate(cert),
                time, valid);
        if (content != null) {
            // The content's digest is reported valid exactly when the signature is, because
            // verifying a CMS signer also checks the content against it. For encapsulated content,
            // content is null and no reference is added.
            info.addRefDoc(new ReferenceDoc(content.getName(), valid));
        }
    }

    /**
     * Adds a signer to the document, which is then signed.
     *
     * @return the signer's information, to add its signed documents to
     */
    public static SignatureInformation addSigner(ParsedTransientDocument doc, X509Certificate cert, Date time, boolean valid) {
        SignatureInformation info = new SignatureInformation();
        // A missing certificate leaves the signer unset instead of failing, so getSigner() on the
        // result may return null.
        if (cert != null) {
            info.setSigner(new RefCertificate(cert));
        }
        info.setSigningTime(time);
        info.setSignatureValid(valid);
        doc.addSignerInfo(info);
        // Every added signer marks the document as signed, so a document with at least one signer
        // is always flagged signed.
        doc.setSigned(true);
        return info;
    }
}
