/*
 * Holds one speaker's portrait reference, name and lines of text; createDialogue only calls the
 * constructor, and the lines array is stored and returned as the same array, not copied.
 */
package net.velneza.data;

public class Dialogue {
    private final String characterImg;
    private final String name;
    private final String[] lines;

    public Dialogue(String characterImg, String name, String[] lines) {
        this.characterImg = characterImg;
        this.name = name;
        this.lines = lines;
    }

    public String getCharacterImg() {
        return this.characterImg;
    }

    public String getName() {
        return this.name;
    }

    public String[] getLines() {
        return this.lines;
    }

    public static Dialogue createDialogue(String characterImg, String name, String[] lines) {
        return new Dialogue(characterImg, name, lines);
    }
}
