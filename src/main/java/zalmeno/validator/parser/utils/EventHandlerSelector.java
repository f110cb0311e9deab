/*
 * Lets the caller supply, on request, the content a detached signature covers.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Gives a parser the content a detached signature signs.
 */
public interface EventHandlerSelector {

    InputHandler selectHandler();
}
