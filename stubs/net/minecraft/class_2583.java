// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2583 stands in for Style: the immutable colour, bold/italic/underline flags and click and
// hover events of a text.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, null, null);

    private final class_5251 color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_5251 color, boolean bold, boolean italic, boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_5251 method_10973() {
        return color;
    }

    public boolean method_10984() {
        return bold;
    }

    public boolean method_10966() {
        return italic;
    }

    public boolean method_10965() {
        return underlined;
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    public class_2583 method_10977(class_124 formatting) {
        // A formatting without a colour is applied as a format here; Minecraft's withColor clears
        // the colour instead.
        return formatting.standinColor() < 0 ? method_27707(formatting) : method_36139(formatting.standinColor());
    }

    /**
     * Null becomes false here; Minecraft keeps null to mean unset, taken from the parent.
     */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, Boolean.TRUE.equals(bold), italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, Boolean.TRUE.equals(italic), underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, bold, italic, Boolean.TRUE.equals(underlined), clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_27707(class_124 formatting) {
        // Only bold becomes a flag; italic, underline and reset go down the colour path, which
        // Minecraft handles as flags.
        if (formatting == class_124.field_1067) return method_10982(true);
        return method_36139(formatting.standinColor());
    }

    public class_2583 method_27705(class_124... formattings) {
        class_2583 style = this;
        for (class_124 f : formattings) style = style.method_27707(f);
        return style;
    }
}
