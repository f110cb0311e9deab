/*
 * Finds the parser builders once by a class-path scan, caches them sorted by their order
 * annotation, and asks them in turn about each input until one returns a parser. That parser's
 * result is returned directly and its exceptions propagate, so no later builder is tried once an
 * earlier one has accepted. The builder instances are shared by every call and thread.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

/**
 * The parser chain: each document goes to the first builder, by order, that takes it.
 */
public class ParserUtils {

    /**
     * Null until the first successful scan; it is written only inside the synchronized method,
     * which also guards every read.
     */
    private static List<SignatureParserBuilder> builders;

    /**
     * The builders carrying {@link ParserBuilderOrder}, found on the class path once, by order.
     */
    private static synchronized List<SignatureParserBuilder> getBuilders() {
        if (builders == null) {
            List<Class<SignatureParserBuilder>> classes;
            // Only classes under the two accepted package roots are scanned, so a builder placed
            // elsewhere is never found.
            try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackages("zalmeno", "it.sellatec").scan()) {
                classes = scan.getSubclasses(SignatureParserBuilder.class)
                        .filter(c -> !c.isAbstract() && c.hasAnnotation(ParserBuilderOrder.class))
                        .loadClasses(SignatureParserBuilder.class);
            }
            // Sorts by ascending order, and List.sort is stable, so builders with equal orders
            // keep the order of the scan.
            classes.sort(Comparator.comparingInt((Class<SignatureParserBuilder> c) -> c.getAnnotation(ParserBuilderOrder.class).order()));
            List<SignatureParserBuilder> found = new ArrayList<>();
            for (Class<SignatureParserBuilder> c : classes) {
                try {
                    found.add(c.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    // A builder without an accessible no-argument constructor stops discovery; the
                    // cache stays null and the next call scans again.
                    throw new IllegalStateException("Unable to create parser builder " + c.getName(), e);
                }
            }
            builders = found;
        }
        return builders;
    }

    /**
     * Parses the document with the first builder that takes it; a document that none takes is
     * returned unsigned.
     */
    public static ParsedTransientDocument parseDoc(InputHandler input, EventHandlerSelector handlers, NetworkConfig config,
            TimeZone timeZone, File trustStore) throws ParsingException {
        for (SignatureParserBuilder builder : getBuilders()) {
            // A null means the input is not this builder's format. For example, a .tst file goes
            // to the order-1 time-stamp builder unless a builder with a lower order claims it
            // first.
            SignatureParser parser = builder.build(input);
            if (parser != null) {
                return parser.parse(input, handlers, config, timeZone, trustStore);
            }
        }
        return new ParsedTransientDocument(input);
    }
}
