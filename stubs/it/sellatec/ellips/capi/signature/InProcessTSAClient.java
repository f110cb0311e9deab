/*
 * STAND-IN: a time-stamping authority run in process, for tests and the example. No real
 * authority can be reached here; this one does the authority's work itself, with its own RSA key
 * and self-signed certificate (extended key usage timeStamping, critical), and answers each call
 * with a real RFC 3161 token over the SHA-256 digest of the data it reads.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers each stamp call itself instead of reaching a time-stamping authority: the constructor
 * makes an RSA key and a self-signed certificate whose critical extended key usage allows only
 * time-stamping, and stamp hashes the data with SHA-256 and signs the token with that key. Tokens
 * are numbered 1, 2, 3 and so on, under a lock. The options argument is never read.
 */
public class InProcessTSAClient implements TSAClient {

    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private BigInteger serial = BigInteger.ZERO;

    public InProcessTSAClient() throws GeneralSecurityException, IOException, OperatorException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=In-process TSA");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3600_000L), new Date(now + 365 * 86400_000L), name, keyPair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Override
    public synchronized byte[] stamp(InputStream data, TimeStampOptions options) throws CapiException, IOException {
        byte[] digest = DigestUtils.sha256(data);
        try {
            TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                    new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                    new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                    new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
            generator.addCertificates(new JcaCertStore(List.of(certificate)));
            TimeStampRequestGenerator request = new TimeStampRequestGenerator();
            request.setCertReq(true);
            serial = serial.add(BigInteger.ONE);
            return generator.generate(request.generate(TSPAlgorithms.SHA256, digest), serial, new Date()).getEncoded();
        } catch (GeneralSecurityException | OperatorException | TSPException e) {
            throw new CapiException("Time stamp failed.", 1003, e);
        }
    }
}
