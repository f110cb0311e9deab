/*
 * Signs the files named on the command line into one extended ASiC container with CAdES
 * signatures, then reads the container back and reports what verified. The key store is loaded
 * once. Each file becomes its own BES sign entry, and every entry shares the same key store,
 * password and alias. The container is written to a stream and parsed again from the written file.
 * For each signer, the program prints the subject name, whether the signature verified, and
 * whether each referenced document's digest verified.
 */
package it.sellatec.ellips.capi.asic.example;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.asic.ASiCFormat;
import it.sellatec.ellips.capi.asic.ASiCSignatureType;
import it.sellatec.ellips.capi.asic.generator.ASiCGenerator;
import it.sellatec.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.TimeZone;

/**
 * Example: signs files into an ASiC-E container with CAdES, then reads it back.
 * Arguments: key store (PKCS#12), its password, alias, output container, files...
 */
public class SignFiles {

    public static void main(String[] args) throws Exception {
        // Four fixed arguments and at least one file to sign are required, so fewer than five
        // arguments is a usage error, reported with exit status 2.
        if (args.length < 5) {
            System.err.println("usage: SignFiles keystore.p12 password alias out.asice file...");
            System.exit(2);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            // The same password opens the PKCS#12 store here and is later handed to every entry,
            // where it recovers the private key.
            keyStore.load(in, args[1].toCharArray());
        }

        ASiCGeneratorOptions options = new ASiCGeneratorOptions();
        options.getAsicOpts().setFormat(ASiCFormat.EXTENDED);
        options.getAsicOpts().setSignatureType(ASiCSignatureType.CADES);
        // Arguments from index 4 on are the files to sign. For example, "ks.p12 pw me out.asice
        // a.pdf b.xml" gives two entries packed into one container.
        for (int i = 4; i < args.length; i++) {
            SignatureOptions entry = new SignatureOptions();
            entry.setInput(DataHandlerBuilder.get().setFile(new File(args[i])).buildInput());
            entry.setKeyStore(keyStore);
            entry.setKeyStorePassword(args[1]);
            entry.setAlias(args[2]);
            entry.setSignatureLevel(SignatureLevel.BES);
            options.getSignEntriesOptions().add(entry);
        }
        // Closing the stream at the end of this block finishes writing the container file before
        // it is parsed back from disk below.
        try (OutputStream out = new FileOutputStream(args[3])) {
            options.setOutDoc(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
            new ASiCGenerator().generate(options);
        }
        System.out.println("Wrote " + args[3]);

        ParsedTransientDocument doc = ParserUtils.parseDoc(DataHandlerBuilder.get().setFile(new File(args[3])).buildInput(),
                null, null, TimeZone.getDefault(), null);
        for (SignatureInformation signer : doc.getSignerInfo()) {
            System.out.println("Signer " + signer.getSigner().getCertificate().getSubjectX500Principal().getName()
                    + ": signature " + (signer.isSignatureValid() ? "verified" : "NOT verified"));
            for (ReferenceDoc file : signer.getRefDocs()) {
                System.out.println("  " + file.getId() + ": digest " + (file.isHashValid() ? "verified" : "NOT verified"));
            }
        }
    }
}
