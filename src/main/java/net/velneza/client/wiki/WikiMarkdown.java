/*
 * Turns wiki markdown into a flat list of typed blocks and rewrites inline markup into §
 * formatting codes. parse walks the text line by line and tracks whether it is inside a code
 * fence. Every other line is tested against the block forms in a fixed order: table, image, rule,
 * heading, quote, bullet, numbered item, then paragraph. clean strips anything shaped like an HTML
 * tag, and image targets are kept only when they match the wiki texture path. inline handles
 * links, bold, code and italic markers within a block's text.
 */
package net.velneza.client.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WikiMarkdown {

    public enum Type {
        HEADING,
        PARAGRAPH,
        BULLET,
        NUMBERED,
        QUOTE,
        CODE,
        RULE,
        IMAGE,
        TABLE
    }

    /**
     * Only the fields for the block's type are filled: text and level for text blocks, rows for
     * TABLE, asset and alt for IMAGE. link holds the first http(s) link found in text, or an empty
     * string.
     */
    public record Block(
            Type type,
            String text,
            int level,
            List<List<String>> rows,
            String asset,
            String alt,
            String link
    ) {
        public static Block text(Type type, String value, int level) {
            return new Block(type, value, level, List.of(), "", "", firstLink(value));
        }
    }

    /**
     * Matches a whole line ![alt](target), with an optional quoted title. Group 1 is the alt text
     * and group 2 the target, which may not contain whitespace.
     */
    private static final Pattern IMAGE = Pattern.compile(
            "^!\\[([^]]*)]\\(([^)\\s]+)(?:\\s+[\"'][^\"']*[\"'])?\\)$"
    );
    /**
     * Allows only lower-case PNG paths under asset:velneza:textures/gui/wiki/, for example
     * asset:velneza:textures/gui/wiki/ranks/gold.png.
     */
    private static final Pattern SAFE_ASSET = Pattern.compile(
            "^asset:velneza:textures/gui/wiki/[a-z0-9_./-]+\\.png$"
    );
    private static final Pattern LINK = Pattern.compile("\\[([^]]+)]\\((https?://[^)\\s]+)\\)");
    /**
     * Needs at least two columns of three or more dashes, with optional colons. |---|:---:|
     * matches, but a single-column | --- | does not.
     */
    private static final Pattern TABLE_DIVIDER = Pattern.compile(
            "^\\s*\\|?\\s*:?-{3,}:?\\s*(?:\\|\\s*:?-{3,}:?\\s*)+\\|?\\s*$"
    );
    private static final Pattern RAW_HTML = Pattern.compile("(?is)<[^>]*>");

    private WikiMarkdown() {}

    public static List<Block> parse(String markdown) {
        // Null becomes empty text. Carriage returns are dropped, and split with -1 keeps trailing
        // empty lines.
        String[] lines = String.valueOf(markdown == null ? "" : markdown)
                .replace("\r", "")
                .split("\n", -1);
        List<Block> result = new ArrayList<>();
        boolean code = false;
        StringBuilder codeBuffer = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String trimmed = raw.trim();
            // A fence line toggles code mode and is itself dropped, including any text after the
            // backticks. Closing a fence always emits a CODE block, even an empty one.
            if (trimmed.startsWith("```")) {
                if (code) {
                    result.add(Block.text(Type.CODE, codeBuffer.toString(), 0));
                    codeBuffer.setLength(0);
                }
                code = !code;
                continue;
            }
            // Lines inside a fence are kept raw: untrimmed, and with no tag stripping.
            if (code) {
                if (!codeBuffer.isEmpty()) codeBuffer.append('\n');
                codeBuffer.append(raw);
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }

            // A line containing | becomes a table header only when the next line is a divider. For
            // a|b, ---|---, 1|2 and a blank line: the header is row 0, i jumps to 2 past the
            // divider, and 1|2 is added. The blank line stops the loop, and i-- lets the outer
            // increment land back on that blank line.
            if (i + 1 < lines.length && trimmed.contains("|")
                    && TABLE_DIVIDER.matcher(lines[i + 1]).matches()) {
                List<List<String>> rows = new ArrayList<>();
                rows.add(cells(trimmed));
                i += 2;
                for (; i < lines.length && lines[i].contains("|") && !lines[i].trim().isEmpty(); i++) {
                    rows.add(cells(lines[i]));
                }
                i--;
                result.add(new Block(Type.TABLE, "", 0, rows, "", "", ""));
                continue;
            }

            Matcher image = IMAGE.matcher(trimmed);
            if (image.matches()) {
                // An unsafe target still yields an IMAGE block, with an empty asset, so the alt
                // text is kept.
                String asset = safeAsset(image.group(2)) ? image.group(2) : "";
                result.add(new Block(Type.IMAGE, "", 0, List.of(), asset, clean(image.group(1)), ""));
                continue;
            }
            if (trimmed.matches("^(?:-{3,}|_{3,}|\\*{3,})$")) {
                result.add(Block.text(Type.RULE, "", 0));
                continue;
            }
            // "## Ranks" gives level 2 with text "Ranks". "#### Ranks" is not a heading and falls
            // through to paragraph.
            int heading = headingLevel(trimmed);
            if (heading > 0) {
                result.add(Block.text(Type.HEADING, clean(trimmed.substring(heading + 1)), heading));
                continue;
            }
            // Requires a space after >, so ">note" becomes paragraph text.
            if (trimmed.startsWith("> ")) {
                result.add(Block.text(Type.QUOTE, clean(trimmed.substring(2)), 0));
                continue;
            }
            if (trimmed.matches("^[-*+]\\s+.*")) {
                result.add(Block.text(Type.BULLET, clean(trimmed.substring(2)), 0));
                continue;
            }
            // The text starts after the first space, so "12. Catch them" gives "Catch them".
            if (trimmed.matches("^\\d+[.)]\\s+.*")) {
                int cut = trimmed.indexOf(' ');
                result.add(Block.text(Type.NUMBERED, clean(trimmed.substring(cut + 1)), 0));
                continue;
            }

            // Following lines are joined with single spaces until a blank line or the start of
            // another block form, so "Hello" then "world" becomes "Hello world".
            StringBuilder paragraph = new StringBuilder(clean(trimmed));
            while (i + 1 < lines.length && isParagraphContinuation(lines[i + 1])) {
                paragraph.append(' ').append(clean(lines[++i].trim()));
            }
            result.add(Block.text(Type.PARAGRAPH, paragraph.toString(), 0));
        }

        // An unclosed fence at the end still flushes its content, unless nothing was buffered.
        if (code && !codeBuffer.isEmpty()) {
            result.add(Block.text(Type.CODE, codeBuffer.toString(), 0));
        }
        return List.copyOf(result);
    }

    /**
     * The ".." check runs before the pattern, and the pattern is matched on the lower-cased value.
     * A mixed-case path therefore passes but is stored as written.
     */
    public static boolean safeAsset(String value) {
        return value != null && !value.contains("..") && SAFE_ASSET.matcher(value.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * Tags are stripped first. Each link is then replaced by its label with § codes and an arrow,
     * and its URL drops out of the text; quoteReplacement keeps $ and \ in labels literal. ** and
     * __ are handled before * and _, so double markers are not read as two single ones.
     */
    public static String inline(String input) {
        String value = clean(input);
        Matcher links = LINK.matcher(value);
        StringBuffer linked = new StringBuffer();
        while (links.find()) {
            links.appendReplacement(
                    linked,
                    Matcher.quoteReplacement("§b§n" + links.group(1) + "§r §8↗")
            );
        }
        links.appendTail(linked);
        value = linked.toString();
        value = replacePairs(value, "**", "§l", "§r");
        value = replacePairs(value, "__", "§l", "§r");
        value = replacePairs(value, "`", "§7§o", "§r");
        value = replacePairs(value, "*", "§o", "§r");
        value = replacePairs(value, "_", "§o", "§r");
        return value;
    }

    /**
     * Markers alternate between the open and close codes, so "a *b* c" becomes "a §ob§r c".
     */
    private static String replacePairs(String value, String marker, String open, String close) {
        StringBuilder out = new StringBuilder();
        int cursor = 0;
        boolean active = false;
        while (true) {
            int at = value.indexOf(marker, cursor);
            if (at < 0) {
                out.append(value.substring(cursor));
                // An unmatched marker leaves the text untouched
                return active ? value : out.toString();
            }
            out.append(value, cursor, at).append(active ? close : open);
            active = !active;
            cursor = at + marker.length();
        }
    }

    /**
     * Counts the leading # characters and returns that count only for 1 to 3 of them followed by a
     * space; anything else gives 0.
     */
    private static int headingLevel(String value) {
        int count = 0;
        while (count < value.length() && value.charAt(count) == '#') {
            count++;
        }
        return count >= 1 && count <= 3 && count < value.length() && value.charAt(count) == ' '
                ? count
                : 0;
    }

    /**
     * Mirrors the block starts that parse checks, so a paragraph stops where a heading, fence,
     * quote, list item, image or rule would begin.
     */
    private static boolean isParagraphContinuation(String raw) {
        String value = raw.trim();
        return !value.isEmpty()
                && headingLevel(value) == 0
                && !value.startsWith("```")
                && !value.startsWith("> ")
                && !value.matches("^[-*+]\\s+.*")
                && !value.matches("^\\d+[.)]\\s+.*")
                && !IMAGE.matcher(value).matches()
                && !value.matches("^(?:-{3,}|_{3,}|\\*{3,})$");
    }

    /**
     * Drops one outer pipe on each side and keeps empty cells, so "| a || b |" gives a, an empty
     * cell, and b.
     */
    private static List<String> cells(String line) {
        String value = line.trim();
        if (value.startsWith("|")) value = value.substring(1);
        if (value.endsWith("|")) value = value.substring(0, value.length() - 1);
        String[] split = value.split("\\|", -1);
        List<String> cells = new ArrayList<>(split.length);
        for (String cell : split) {
            cells.add(clean(cell.trim()));
        }
        return List.copyOf(cells);
    }

    private static String firstLink(String value) {
        Matcher matcher = LINK.matcher(String.valueOf(value));
        return matcher.find() ? matcher.group(2) : "";
    }

    /**
     * Removes every <...> span, ignoring case and across line breaks; a lone < with no closing >
     * is kept.
     */
    private static String clean(String value) {
        return RAW_HTML.matcher(String.valueOf(value == null ? "" : value)).replaceAll("");
    }
}
