// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3722 stands in for LecternBlockEntity: a lectern holding a book stack.
package net.minecraft;

public class class_3722 extends class_2586 {
    private final class_1799 book;

    public class_3722(class_2591<?> type, class_2338 pos, class_2680 state, class_1799 book) {
        super(type, pos, state);
        // The book stays fixed here; Minecraft's lectern changes it with setBook.
        this.book = book;
    }

    public class_1799 method_17520() {
        return book;
    }
}
