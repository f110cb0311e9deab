/*
 * Test helpers that build ZIP bytes from name and content pairs, read them back as an ordered map,
 * rewrite them with one entry changed or with every entry stored, and drive the ASiC generator to
 * create or update containers in memory. The rewrite helpers go through entries and then zip, so
 * anything entries drops is also missing from the rewritten archive.
 */
package it.sellatec.ellips.capi.asic;

import it.sellatec.ellips.capi.asic.generator.ASiCGenerator;
import it.sellatec.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes, reads and generates ZIP files for tests: the "mimetype" entry is written stored, the
 * others deflated, or all stored.
 */
public final class TestZips {

    private TestZips() {
    }

    /**
     * @param namesAndContents entry name, content (String or byte[]), entry name, content, ...
     */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        // Only the mimetype entry is stored; every other entry is deflated.
        return zip(false, namesAndContents);
    }

    private static byte[] zip(boolean storeAll, Object... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Pairs are read two at a time, so an odd-length argument list fails on the last name
            // with an index error, and a content that is neither a String nor a byte[] fails the
            // cast.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                byte[] bytes = content instanceof byte[] ? (byte[]) content
                        : ((String) content).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry((String) namesAndContents[i]);
                // ZipOutputStream refuses a stored entry whose size and CRC are not set before
                // putNextEntry; deflated entries have them written after their data.
                if (storeAll || "mimetype".equals(entry.getName())) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(bytes.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(bytes);
            }
        }
        return out.toByteArray();
    }

    /**
     * @return the entries of the ZIP by name, in their order; "mimetype" only when stored
     */
    public static Map<String, byte[]> entries(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                // A deflated mimetype entry is skipped, so rewriting such an archive leaves
                // mimetype out. readAllBytes reads only the data of the current entry.
                if (!"mimetype".equals(entry.getName()) || entry.getMethod() == ZipEntry.STORED) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * @return the ZIP written again with one entry's content replaced, or the entry left out when
     *         the content is null
     */
    public static byte[] replace(byte[] zip, String name, Object content) throws IOException {
        return rewrite(zip, name, content, false);
    }

    /**
     * @return the ZIP written again with every entry stored, its sizes and CRC in its local header
     */
    public static byte[] stored(byte[] zip) throws IOException {
        return rewrite(zip, null, null, true);
    }

    private static byte[] rewrite(byte[] zip, String name, Object content, boolean storeAll) throws IOException {
        List<Object> namesAndContents = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : entries(zip).entrySet()) {
            // With null content the named entry is dropped; otherwise its value is swapped. A name
            // not found in the archive changes nothing, because nothing is appended. For example,
            // replace(zip, "a.txt", "changed") keeps the entry order and writes a.txt as the seven
            // bytes of changed.
            if (content != null || !entry.getKey().equals(name)) {
                namesAndContents.add(entry.getKey());
                namesAndContents.add(entry.getKey().equals(name) ? content : entry.getValue());
            }
        }
        // The archive is written again from scratch, so any archive comment is not carried over.
        return zip(storeAll, namesAndContents.toArray());
    }

    /**
     * @return a container made by the ASiC generator from the entries
     */
    public static byte[] generate(ASiCFormat format, ASiCSignatureType type, SignatureOptions... entries) throws Exception {
        ASiCGeneratorOptions options = new ASiCGeneratorOptions();
        options.getAsicOpts().setFormat(format);
        options.getAsicOpts().setSignatureType(type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to an in-memory stream, so the container comes back as bytes and never
        // touches disk.
        options.setOutDoc(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
        options.getSignEntriesOptions().addAll(List.of(entries));
        new ASiCGenerator().generate(options);
        return out.toByteArray();
    }

    /**
     * @return the container with its signature raised to level T by the ASiC generator
     */
    public static byte[] updateToT(byte[] zip, TimeStampOptions timeStamp) throws Exception {
        SignatureOptions update = new SignatureOptions();
        update.setInput(new ByteInputHandler(zip, "c.asics"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        update.setOutput(DataHandlerBuilder.get().setOutputStream(out).buildOutput());
        update.setSignatureLevel(SignatureLevel.T);
        update.setTimeStampOptions(timeStamp);
        new ASiCGenerator().update(update);
        return out.toByteArray();
    }
}
