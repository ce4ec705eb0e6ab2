package net.velneza.dressing.data;

import java.text.Normalizer;
import java.util.Locale;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;

/**
 * Every field except equipped and equippedSlot is fixed at construction.
 */
public class DressingItem {

    // ─── Rareté ──────────────────────────────────────────────────────────────────

    public enum Rarity {
        /**
         * The colours are ARGB with an alpha of 0xFF, so they draw fully opaque.
         */
        COMMON   (0xFFAAAAAA, "Commun"),
        UNCOMMON (0xFF55FF55, "Peu commun"),
        RARE     (0xFF5555FF, "Rare"),
        EPIC     (0xFFAA00AA, "Épique"),
        LEGENDARY(0xFFFFAA00, "Légendaire"),
        MYTHIC   (0xFFFF5555, "Mythique");

        public final int color;
        public final String label;

        Rarity(int color, String label) {
            this.color = color;
            this.label = label;
        }

        /**
         * label always keeps the French text. The language is checked at each call, so a language
         * switch takes effect without rebuilding anything.
         */
        public String getLabel() {
            boolean isEn = LanguageUtil.isEnglish();
            return switch (this) {
                case COMMON    -> isEn ? "Common" : "Commun";
                case UNCOMMON  -> isEn ? "Uncommon" : "Peu commun";
                case RARE      -> isEn ? "Rare" : "Rare";
                case EPIC      -> isEn ? "Epic" : "Épique";
                case LEGENDARY -> isEn ? "Legendary" : "Légendaire";
                case MYTHIC    -> isEn ? "Mythic" : "Mythique";
            };
        }

        /**
         * Never returns null: null, blank or unknown values all fall back to COMMON.
         */
        public static Rarity fromApi(String raw) {
            if (raw == null || raw.isBlank()) return COMMON;

            // NFD followed by removing \p{M} strips accents, so "Légendaire" → "LEGENDAIRE" and
            // "Épique" → "EPIQUE". Hyphens and spaces become underscores: "Peu commun" →
            // "PEU_COMMUN".
            String key = Normalizer.normalize(raw, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "")
                    .trim()
                    .toUpperCase(Locale.ROOT)
                    .replace('-', '_')
                    .replace(' ', '_');

            // Collapses runs left by mixed separators: "peu - commun" → "PEU___COMMUN" →
            // "PEU_COMMUN".
            while (key.contains("__")) {
                key = key.replace("__", "_");
            }

            return switch (key) {
                // French, English and some variant spellings are accepted. COMMON is reached only
                // through default, which covers "COMMUN" too.
                case "UNCOMMON", "UNCOMMUN", "PEU_COMMUN" -> UNCOMMON;
                case "RARE" -> RARE;
                case "EPIC", "EPIQUE" -> EPIC;
                case "LEGENDARY", "LEGENDAIRE" -> LEGENDARY;
                case "MYTHIC", "MYTHICS", "MYTHIQUE" -> MYTHIC;
                default -> COMMON;
            };
        }
    }

    // Champs

    /** Identifiant unique de l'item */
    private final String itemId;

    /** Nom français affiché dans l'interface */
    private final String displayName;

    /** Nom anglais (peut être vide si non traduit) */
    private final String displayNameEn;

    /** Catégorie à laquelle appartient cet item */
    private final DressingCategory category;

    /** Rareté de l'item */
    private final Rarity rarity;

    /** Identifiant de la texture depuis le dossier resources/assets */
    private final class_2960 textureId;

    /** Description affichée au survol */
    private final String description;

    /** Description anglaise (peut être vide si non traduit) */
    private final String descriptionEn;

    /** Auteur de l'item */
    private final String author;

    /** Type d'item cosmétique */
    private final String itemType;

    /** Si l'item peut être échangé */
    private final boolean isTradable;

    /** Possession par le joueur */
    private final boolean owned;

    /**
     * Si cet item est actuellement équipé.
     * Ce champ n'est pas final car il peut changer à l'exécution.
     */
    private boolean equipped;

    /**
     * Index du slot où l'item est équipé (0-based).
     * -1 si non équipé dans cette catégorie.
     */
    private int equippedSlot;

    // ── Constructeur ───────────────────────────────────────────────────────────

    public DressingItem(String itemId, String displayNameFr, String displayNameEn,
                        DressingCategory category, Rarity rarity,
                        class_2960 textureId, String descriptionFr, String descriptionEn,
                        String author, String itemType, boolean isTradable,
                        boolean owned, boolean equipped, int equippedSlot) {
        this.itemId        = itemId;
        this.displayName   = displayNameFr;
        // A missing translation is stored as "", so the English getters never return null for
        // these two fields.
        this.displayNameEn = displayNameEn != null ? displayNameEn : "";
        this.category      = category;
        this.rarity        = rarity;
        this.textureId     = textureId;
        this.description   = descriptionFr;
        this.descriptionEn = descriptionEn != null ? descriptionEn : "";
        this.author        = author;
        this.itemType      = itemType;
        this.isTradable    = isTradable;
        this.owned         = owned;
        this.equipped      = equipped;
        this.equippedSlot  = equippedSlot;
    }

    /** Constructeur simplifié sans traduction */
    public DressingItem(String itemId, String displayName, DressingCategory category,
                        Rarity rarity, class_2960 textureId, String description,
                        String author, String itemType, boolean isTradable,
                        boolean owned, boolean equipped, int equippedSlot) {
        // Passes "" for both English fields, so items built this way always show French text.
        this(itemId, displayName, "", category, rarity, textureId, description, "",
                author, itemType, isTradable, owned, equipped, equippedSlot);
    }

    // ── Getters ────────────────────────────────────────────────────────────────

    public String getItemId() { return itemId; }

    public String getDisplayName() {
        // Falls back to French when the English name is blank, not only when it is empty.
        if (LanguageUtil.isEnglish() && displayNameEn != null && !displayNameEn.isBlank())
            return displayNameEn;
        return displayName;
    }

    public String getDisplayNameFr() { return displayName; }
    public String getDisplayNameEn() { return displayNameEn; }

    public DressingCategory getCategory() { return category; }
    public Rarity getRarity() { return rarity; }
    public class_2960 getTextureId() { return textureId; }

    public String getDescription() {
        if (LanguageUtil.isEnglish() && descriptionEn != null && !descriptionEn.isBlank())
            return descriptionEn;
        return description;
    }

    public String getDescriptionFr() { return description; }
    public String getDescriptionEn() { return descriptionEn; }

    public String getAuthor() { return author; }
    public String getItemType() { return itemType; }
    public boolean isTradable() { return isTradable; }

    public boolean isOwned() { return owned; }
    public boolean isEquipped() { return equipped; }
    public int getEquippedSlot() { return equippedSlot; }

    // ── Mutateurs ──────────────────────────────────────────────────────────────

    /**
     * Met à jour l'état équipé de cet item.
     * @param equipped true si équipé
     * @param slot     index du slot (0-based), -1 si déséquipé
     */
    public void setEquipped(boolean equipped, int slot) {
        // Nothing ties the two values together: setEquipped(false, 2) keeps slot 2. unequip()
        // resets the slot to -1.
        this.equipped     = equipped;
        this.equippedSlot = slot;
    }

    /** Déséquipe l'item */
    public void unequip() {
        this.equipped     = false;
        this.equippedSlot = -1;
    }

    // ── Helpers statiques ──────────────────────────────────────────────────────

    /**
     * Retourne la texture placeholder de la catégorie.
     */
    public static class_2960 fallbackTexture(DressingCategory category) {
        // The path comes from category.id, lowercased, with characters not allowed in a path
        // turned into underscores, e.g. HAT → velneza:textures/gui/dressing/placeholder_hat.png.
        String key = category.id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        return class_2960.method_60655("velneza", "textures/gui/dressing/placeholder_" + key + ".png");
    }

    /**
     * Crée un item de démonstration.
     */
    public static DressingItem mock(String id, String name, DressingCategory cat, Rarity rarity) {
        // A demo item is owned, tradable and unequipped (slot -1). Its texture path comes from the
        // id, e.g. "x" → textures/gui/dressing/x.png.
        return new DressingItem(
                id,
                name,
                cat,
                rarity,
                class_2960.method_60655("velneza", "textures/gui/dressing/" + id + ".png"),
                "Item de démonstration : " + name,
                "Nova",
                "Cosmétique",
                true,
                true,
                false,
                -1
        );
    }
}
