/*
 * Marks a parser builder for discovery, so a concrete builder without it is never picked up by the
 * chain. Runtime retention lets the chain read order() by reflection when it sorts the builders.
 */
package zalmeno.validator.parser.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The place of a parser builder in the chain: lower orders are asked first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParserBuilderOrder {
    int order();
}
