/*
 * Holds a note item's text in French and English, reads it from and writes it to JSON, and checks
 * each field. from() fills every field from its snake_case key with defaults, and toJson() writes
 * them back along with VERSION. validationErrors() reports failing fields by their JSON key names,
 * so an empty list means the note passes. The title, date, tag and body accessors return the
 * selected language's field with no fallback, unlike StructureLocalizedText.resolve.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.util.LanguageUtil;

/** Bilingual note descriptor for structure items, with validation. */
public final class StructureNoteDescriptor {
    /**
     * Written by toJson() but not read back by from().
     */
    public static final int VERSION = 1;
    public String visual = "PAPER", titleFr = "", titleEn = "", dateFr = "", dateEn = "";
    public String tagFr = "", tagEn = "", bodyFr = "", bodyEn = "";

    public static StructureNoteDescriptor from(JsonObject value) {
        StructureNoteDescriptor note = new StructureNoteDescriptor();
        if (value == null) return note;
        // Upper-cased with the root locale so "book" becomes "BOOK" under any system locale and
        // passes the visual check.
        note.visual = string(value, "visual", "PAPER").toUpperCase(Locale.ROOT);
        note.titleFr = string(value, "title_fr", "");
        note.titleEn = string(value, "title_en", "");
        note.dateFr = string(value, "date_fr", "");
        note.dateEn = string(value, "date_en", "");
        note.tagFr = string(value, "tag_fr", "");
        note.tagEn = string(value, "tag_en", "");
        note.bodyFr = string(value, "body_fr", "");
        note.bodyEn = string(value, "body_en", "");
        return note;
    }

    public JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("version", VERSION);
        value.addProperty("visual", visual);
        value.addProperty("title_fr", titleFr);
        value.addProperty("title_en", titleEn);
        value.addProperty("date_fr", dateFr);
        value.addProperty("date_en", dateEn);
        value.addProperty("tag_fr", tagFr);
        value.addProperty("tag_en", tagEn);
        value.addProperty("body_fr", bodyFr);
        value.addProperty("body_en", bodyEn);
        return value;
    }

    public List<String> validationErrors() {
        ArrayList<String> errors = new ArrayList<>();
        if (!"PAPER".equals(visual) && !"BOOK".equals(visual)) errors.add("visual");
        required(errors, "title_fr", titleFr, 120); required(errors, "title_en", titleEn, 120);
        optional(errors, "date_fr", dateFr, 64); optional(errors, "date_en", dateEn, 64);
        // Dates are optional, but they must be filled in both languages or in neither.
        if (dateFr.isBlank() != dateEn.isBlank()) errors.add("dates_bilingual");
        required(errors, "tag_fr", tagFr, 80); required(errors, "tag_en", tagEn, 80);
        required(errors, "body_fr", bodyFr, 4000); required(errors, "body_en", bodyEn, 4000);
        return errors;
    }

    public String title() { return LanguageUtil.isEnglish() ? titleEn : titleFr; }
    public String date() { return LanguageUtil.isEnglish() ? dateEn : dateFr; }
    public String tag() { return LanguageUtil.isEnglish() ? tagEn : tagFr; }
    public String body() { return LanguageUtil.isEnglish() ? bodyEn : bodyFr; }

    /**
     * Blankness is tested after trimming, but the length limit counts the untrimmed text,
     * surrounding spaces included.
     */
    private static void required(List<String> e, String k, String v, int max) {
        if (v == null || v.trim().isEmpty() || v.length() > max || unsafe(v)) e.add(k);
    }
    /**
     * Null or empty values pass; only over-long or unsafe text fails.
     */
    private static void optional(List<String> e, String k, String v, int max) {
        if (v != null && (v.length() > max || unsafe(v))) e.add(k);
    }
    /**
     * Rejects any section sign, any bracketed text followed by parenthesised text as in "[a](b)",
     * and anything shaped like an opening or closing HTML tag. The patterns span newlines, and the
     * tag check ignores case.
     */
    private static boolean unsafe(String v) {
        return v.indexOf('\u00A7') >= 0 || v.matches("(?s).*\\[[^]]*]\\s*\\([^)]*\\).*")
            || v.matches("(?is).*<\\/?[a-z][^>]*>.*");
    }
    private static String string(JsonObject value, String key, String fallback) {
        // A missing key, a JSON null or an unreadable value yields the fallback; a number is
        // returned as its text.
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
}
