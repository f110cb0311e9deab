/*
 * Extends the single selector with lookup by document name and a list of every content, for
 * signatures that cover several documents.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.List;

/**
 * Gives a parser the contents a signature signs, by name.
 */
public interface EventHandlerMultiSelector extends EventHandlerSelector {

    InputHandler selectHandler(String docName);

    List<InputHandler> selectAllHandler();
}
