// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_156 stands in for Util: opening a file or link with the system, which here prints it.
package net.minecraft;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OS;
    }

    /** Stands in for Util.OperatingSystem: the desktop that would open files and links. */
    public static final class class_158 {
        public void method_672(java.io.File file) {
            System.out.println("[open] " + file.getAbsolutePath());
        }

        public void method_670(String uri) {
            System.out.println("[open] " + uri);
        }
    }
}
