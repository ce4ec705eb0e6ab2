/*
 * Turns note text into styled text lines, one per input line, with #, ## and ### headings, "- "
 * bullets, and inline ** bold and * italic. parse picks each line's base style or bullet prefix.
 * inline then walks the characters, toggling bold or italic at each marker and adding the text
 * between markers as separately styled pieces.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/** Markdown subset: block headings, bullet lines, plus inline bold/italic. */
public final class SafeNoteMarkdown {
    private SafeNoteMarkdown() {}

    public static List<class_2561> parse(String source) {
        List<class_2561> lines = new ArrayList<>();
        // Carriage returns are removed and the -1 limit keeps empty trailing lines, so "a\n\n"
        // gives three lines.
        for (String raw : String.valueOf(source == null ? "" : source).replace("\r", "").split("\n", -1)) {
            String value = raw;
            class_2583 base = class_2583.field_24360;
            if (value.startsWith("### ")) { value = value.substring(4); base = base.method_10982(true).method_36139(0x8B5E2B); }
            else if (value.startsWith("## ")) { value = value.substring(3); base = base.method_10982(true).method_36139(0x9A651F); }
            else if (value.startsWith("# ")) { value = value.substring(2); base = base.method_10982(true).method_36139(0x6F4318); }
            else if (value.startsWith("- ")) value = "• " + value.substring(2);
            lines.add(inline(value, base));
        }
        return lines;
    }

    private static class_2561 inline(String value, class_2583 base) {
        class_5250 root = class_2561.method_43473();
        boolean bold = false;
        boolean italic = false;
        StringBuilder chunk = new StringBuilder();
        for (int i = 0; i < value.length(); ) {
            // ** is tested before * so it toggles bold: "**a *b* c**" gives bold a, bold-italic b
            // and bold c; an unclosed marker keeps its style to the end of the line.
            if (value.startsWith("**", i)) {
                append(root, chunk, base, bold, italic);
                bold = !bold;
                i += 2;
            } else if (value.charAt(i) == '*') {
                append(root, chunk, base, bold, italic);
                italic = !italic;
                i++;
            } else {
                chunk.append(value.charAt(i++));
            }
        }
        append(root, chunk, base, bold, italic);
        return root;
    }

    private static void append(class_5250 root, StringBuilder chunk, class_2583 base, boolean bold, boolean italic) {
        if (chunk.isEmpty()) return;
        // Bold from a heading's base style is ORed in, so a ** inside a heading cannot switch bold
        // off there.
        root.method_10852(class_2561.method_43470(chunk.toString()).method_10862(base.method_10982(base.method_10984() || bold).method_10978(italic)));
        chunk.setLength(0);
    }
}
