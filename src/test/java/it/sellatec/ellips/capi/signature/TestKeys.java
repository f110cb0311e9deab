/*
 * Builds keys and signing options for tests. keyStore makes a fresh 2048-bit RSA key pair with a
 * self-signed SHA256withRSA certificate and stores it in an in-memory PKCS#12 store. entry fills
 * SignatureOptions that sign given content with that key at BES level. Every call to keyStore
 * makes a new key, so stores from separate calls never share a certificate.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Signing keys made for tests: a PKCS#12 key store holding one RSA key under the alias "signer",
 * password "secret", with a self-signed certificate.
 */
public final class TestKeys {

    /**
     * keyStore stores the key under these values, and entry uses them to find and unlock it.
     */
    public static final String ALIAS = "signer";
    public static final String PASSWORD = "secret";

    private TestKeys() {
    }

    /**
     * @param notBefore start of the certificate's validity, in days from now
     * @param notAfter end of the certificate's validity, in days from now
     */
    public static KeyStore keyStore(int notBefore, int notAfter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=Test Signer");
        // The current time in milliseconds serves both as the certificate's serial number and as
        // the base of its validity dates.
        long now = System.currentTimeMillis();
        // Day offsets become milliseconds through 86400_000L; the long literal makes the product
        // long, so large offsets cannot overflow int. For example, keyStore(-1, 365) gives
        // validity from one day before now to 365 days after. Subject and issuer are the same
        // name, and the certificate is signed with its own private key.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now + notBefore * 86400_000L), new Date(now + notAfter * 86400_000L),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store; a KeyStore rejects setKeyEntry until it
        // has been loaded.
        keyStore.load(null, null);
        // The key entry is protected by PASSWORD and carries a chain holding only the self-signed
        // certificate.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { cert });
        return keyStore;
    }

    /**
     * @return options that sign the named content with the key store's key
     */
    public static SignatureOptions entry(KeyStore keyStore, String name, String content) {
        SignatureOptions options = new SignatureOptions();
        // getBytes uses the JVM's default charset, so non-ASCII content can encode differently on
        // different platforms.
        options.setInput(new ByteInputHandler(content.getBytes(), name));
        options.setKeyStore(keyStore);
        options.setKeyStorePassword(PASSWORD);
        options.setAlias(ALIAS);
        // Options built here always ask for the BES level.
        options.setSignatureLevel(SignatureLevel.BES);
        return options;
    }
}
