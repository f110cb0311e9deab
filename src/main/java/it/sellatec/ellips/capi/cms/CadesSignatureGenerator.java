/*
 * Produces CAdES signatures as CMS SignedData with Bouncy Castle. The public static helpers load
 * the private key and certificate chain from the options' key store and derive the JCA signature
 * algorithm name, and sign uses them to build one signer. Both sign and updateSign end in the same
 * two steps: raise, which at level T adds a signature time stamp to each signer, and write, which
 * encodes the result to the options' output.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes CAdES signatures (CMS SignedData): level BES with signing time and ESS
 * signing-certificate-v2, level T with a signature time stamp as well.
 */
public class CadesSignatureGenerator extends SignatureGenerator<CadesSignatureOptions> {

    /**
     * @return the private key that the options' alias names in their key store
     */
    public static PrivateKey signingKey(SignatureOptions options) throws CapiException, GeneralSecurityException {
        // A missing password becomes an empty char array rather than null, so entries stored
        // without a password can still be recovered.
        char[] password = options.getKeyStorePassword() == null ? new char[0] : options.getKeyStorePassword().toCharArray();
        // A null result and a key that is not private both fail the pattern match, so an unknown
        // alias or a certificate-only entry both give code 1001.
        if (!(options.getKeyStore().getKey(options.getAlias(), password) instanceof PrivateKey key)) {
            throw new CapiException("No private key in the key store for alias '" + options.getAlias() + "'.", 1001);
        }
        return key;
    }

    /**
     * The certificate chain of the options' key: unless signing with an expired certificate is
     * allowed, the signer's certificate must be valid now.
     *
     * @return the certificate chain, signer first
     */
    public static Certificate[] signerChain(SignatureOptions options) throws CapiException, GeneralSecurityException {
        Certificate[] chain = options.getKeyStore().getCertificateChain(options.getAlias());
        if (chain == null) {
            throw new CapiException("No certificate in the key store for alias '" + options.getAlias() + "'.", 1001);
        }
        // Only the signer's own certificate, at index 0, is checked against the current time; the
        // rest of the chain is not. Both the expired and the not-yet-valid exceptions are
        // CertificateException subclasses, so both become code 1004.
        if (!options.isSignWithExpiredCertificate()) {
            try {
                ((X509Certificate) chain[0]).checkValidity();
            } catch (CertificateException e) {
                throw new CapiException("The signing certificate is expired or not yet valid.", 1004, e);
            }
        }
        return chain;
    }

    /**
     * @return the JCA signature algorithm for the options' digest and the key's algorithm
     */
    public static String signatureAlgorithm(SignatureOptions options, PrivateKey key) {
        // JCA calls an elliptic-curve key "EC" but names its signature algorithm with "ECDSA".
        // Example: a SHA256 digest gives "SHA-256", and dropping the hyphen yields "SHA256withRSA"
        // for an RSA key and "SHA256withECDSA" for an EC key.
        String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
        return options.getDigestAlgorithm().toString().replace("-", "") + "with" + keyAlgorithm;
    }

    /**
     * Loads the key and checked chain, reads the whole input into memory, and signs it with one
     * signer whose signed attributes are the default generator's set plus an ESS
     * signing-certificate-v2. It then raises the result to level T if asked and writes it.
     * Security, operator and CMS failures become code 1003; a CapiException or IOException passes
     * through unchanged.
     */
    @Override
    public void sign(CadesSignatureOptions options) throws CapiException, IOException {
        try {
            PrivateKey key = signingKey(options);
            Certificate[] chain = signerChain(options);
            X509Certificate cert = (X509Certificate) chain[0];
            byte[] content;
            try (InputStream in = options.getInput().getInputAsNewStream()) {
                content = in.readAllBytes();
            }
            // The ESS certificate id names the signer's certificate by issuer and serial number as
            // well as by the SHA-256 hash of its encoding, binding the signature to this exact
            // certificate.
            IssuerSerial issuerSerial = new IssuerSerial(
                    new GeneralNames(new GeneralName(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))),
                    cert.getSerialNumber());
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(DigestUtils.sha256(cert.getEncoded()), issuerSerial))));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)))
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(options, key)).build(key), cert));
            // The whole chain is stored in the SignedData, so a reader such as
            // CadesParser.addCertificates recovers every certificate, not only the signer's.
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            // The content is encapsulated in every mode except DETACHED; a detached result holds
            // only the signature, and a verifier must supply the content separately.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content),
                    options.getSignatureMode() != SignatureMode.DETACHED);
            write(raise(signedData, options), options);
        } catch (GeneralSecurityException | OperatorException | CMSException e) {
            throw new CapiException("CAdES signature failed.", 1003, e);
        }
    }

    /**
     * Existing signers' signed parts are left untouched: only a level-T time stamp can be added,
     * and at any other level the input is simply re-encoded to the output. Input that is not CMS
     * SignedData gives code 1003.
     */
    @Override
    public void updateSign(CadesSignatureOptions options) throws CapiException, IOException {
        try (InputStream in = options.getInput().getInputAsNewStream()) {
            write(raise(new CMSSignedData(in.readAllBytes()), options), options);
        } catch (CMSException e) {
            throw new CapiException("The input is not a CAdES signature.", 1003, e);
        }
    }

    /**
     * Writes the encoding to the output stream but neither flushes nor closes it; the stream's
     * owner does that.
     */
    private static void write(CMSSignedData signedData, CadesSignatureOptions options) throws IOException {
        options.getOutput().getAsOutputStream()
                .write(options.isDerEncoded() ? signedData.getEncoded(ASN1Encoding.DER) : signedData.getEncoded());
    }

    /**
     * At level T, adds a signature time stamp over its signature value to each signer that has
     * none.
     */
    private static CMSSignedData raise(CMSSignedData signedData, SignatureOptions options) throws CapiException, IOException {
        // Levels other than T add nothing, so the SignedData is returned as it is.
        if (options.getSignatureLevel() != SignatureLevel.T) {
            return signedData;
        }
        // The time stamp client is checked only once level T is chosen, so BES signing works
        // without any time stamp options.
        if (options.getTimeStampOptions() == null || options.getTimeStampOptions().getTSAClient() == null) {
            throw new CapiException("Signature level T needs a timestamp client.", 1001);
        }
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos()) {
            // A signer without unsigned attributes gets an empty table, so the lookup and add
            // below work the same way for both cases.
            AttributeTable unsigned = signer.getUnsignedAttributes() == null ? new AttributeTable(new DERSet())
                    : signer.getUnsignedAttributes();
            // A signer that already has a signature time stamp keeps it, so raising a signature
            // that is already at level T adds nothing for that signer.
            if (unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) == null) {
                // The client is given the signer's signature value bytes, not the signed content.
                byte[] token = options.getTimeStampOptions().getTSAClient()
                        .stamp(new ByteArrayInputStream(signer.getSignature()), options.getTimeStampOptions());
                signer = SignerInformation.replaceUnsignedAttributes(signer,
                        unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ContentInfo.getInstance(token)));
            }
            signers.add(signer);
        }
        // Signers keep their original order, and the content, certificates and CRLs of the
        // SignedData carry over.
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }
}
