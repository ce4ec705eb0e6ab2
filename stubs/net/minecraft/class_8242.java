// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_8242 stands in for SignText: the four lines of one side of a sign.
package net.minecraft;

public final class class_8242 {
    private final class_2561[] lines;

    public class_8242(class_2561... lines) {
        this.lines = new class_2561[4];
        for (int i = 0; i < 4; i++) this.lines[i] = i < lines.length && lines[i] != null ? lines[i] : class_2561.method_43473();
    }

    public class_8242 method_49857(int line, class_2561 message) {
        class_2561[] copy = lines.clone();
        copy[line] = message;
        return new class_8242(copy);
    }

    public class_2561 method_49859(int line, boolean filtered) {
        // Ignores filtered here; the game returns the filtered line when it is true.
        return lines[line];
    }
}
