/*
 * Subclasses LibrarySelectionScreen without adding behaviour; the constructor passes all four
 * arguments straight to it.
 */
package net.velneza.client.gui;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_437;

public class AdminSelectionScreen extends LibrarySelectionScreen {
    public AdminSelectionScreen(class_437 parent, String titleText,
                                List<LibrarySelectionScreen.SelectionItem> items, Consumer<String> callback) {
        super(parent, titleText, items, callback);
    }
}
