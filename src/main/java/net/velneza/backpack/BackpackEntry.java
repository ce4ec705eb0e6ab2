/*
 * Holds one backpack item: its identity, text, category and rarity are fixed at construction,
 * while quantity, lock, extra data, tradability and the two equip flags can change later. Display
 * text is chosen on each getter call from LanguageUtil.isEnglish(), so a language switch shows on
 * the next call without rebuilding entries. The longer constructor does all field setup. The
 * shorter constructor and the four static factories feed into it, and the factories fix the
 * category and default flags.
 */
package net.velneza.backpack;

public class BackpackEntry {

    public enum Rarity {
        COMMON(0xFFAAAAAA, "Commun"),
        UNCOMMON(0xFF55FF55, "Peu commun"),
        RARE(0xFF5555FF, "Rare"),
        EPIC(0xFFAA00AA, "Épique"),
        LEGENDARY(0xFFFFAA00, "Légendaire"),
        MYTHIC(0xFFFF5555, "Mythique");

        public final int color;
        public final String label;

        Rarity(int color, String label) { this.color = color; this.label = label; }

        /**
         * Picks the English or French label on each call from LanguageUtil, so the result follows
         * the current language setting; RARE reads the same in both languages.
         */
        public String getLabel() {
            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
            return switch(this) {
                case COMMON -> isEn ? "Common" : "Commun";
                case UNCOMMON -> isEn ? "Uncommon" : "Peu commun";
                case RARE -> isEn ? "Rare" : "Rare";
                case EPIC -> isEn ? "Epic" : "Épique";
                case LEGENDARY -> isEn ? "Legendary" : "Légendaire";
                case MYTHIC -> isEn ? "Mythic" : "Mythique";
            };
        }
    }

    private final String id;
    private final String templateId;
    private final String name;
    private final String nameEn;
    private final String description;
    private final String descriptionEn;
    private final BackpackCategory category;
    private final Rarity rarity;
    private int quantity;
    private final boolean equippable;
    private boolean locked;
    private final String subType;
    private String extraData;
    /**
     * Starts true and changes only through setTradable; no constructor sets it, unlike
     * permanentUntradeable, which is fixed at construction.
     */
    private boolean isTradable = true;
    private final String mcItemId;
    private boolean isEquippedCosmetic;
    /**
     * No constructor sets this, so every new entry starts unequipped as an instrument until
     * setEquippedInstrument is called.
     */
    private boolean isEquippedInstrument;
    private final boolean permanentUntradeable;

    public BackpackEntry(String id, String templateId, String name, String description, BackpackCategory category, Rarity rarity,
                         int quantity, boolean equippable, boolean locked, String subType, String mcItemId, boolean isEquippedCosmetic, boolean permanentUntradeable) {
        // Passes name and description twice, so entries built this way have English text identical
        // to the primary text.
        this(id, templateId, name, name, description, description, category, rarity, quantity, equippable, locked, subType, mcItemId, isEquippedCosmetic, permanentUntradeable);
    }

    public BackpackEntry(String id, String templateId, String name, String nameEn, String description, String descriptionEn, BackpackCategory category, Rarity rarity,
                         int quantity, boolean equippable, boolean locked, String subType, String mcItemId, boolean isEquippedCosmetic, boolean permanentUntradeable) {
        this.id = id;
        this.templateId = templateId;
        this.name = name;
        // A null or blank English name or description falls back to the primary one; for example,
        // a nameEn of "  " stores name instead, so the English getters show the primary text.
        this.nameEn = (nameEn != null && !nameEn.isBlank()) ? nameEn : name;
        this.description = description;
        this.descriptionEn = (descriptionEn != null && !descriptionEn.isBlank()) ? descriptionEn : description;
        this.category = category;
        this.rarity = rarity;
        this.quantity = quantity;
        this.equippable = equippable;
        this.locked = locked;
        this.subType = subType;
        this.mcItemId = mcItemId;
        this.isEquippedCosmetic = isEquippedCosmetic;
        this.permanentUntradeable = permanentUntradeable;
    }

    public String getId() { return id; }
    public String getTemplateId() { return templateId; }
    public String getName() { 
        // Default crate keys get a fixed localized name that overrides both stored names. This
        // happens when templateId exactly matches one of four ids, or when name matches one of
        // four spellings, ignoring case.
        if ((templateId != null && (templateId.equals("crate_key_default") || templateId.equals("default") || templateId.equals("crate_key_defaults") || templateId.equals("defaults"))) ||
            (name != null && (name.equalsIgnoreCase("default") || name.equalsIgnoreCase("defaults") || name.equalsIgnoreCase("défault") || name.equalsIgnoreCase("défaults")))) {
            boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
            return isEn ? "Normal Crate Key" : "Clé de caisse normale";
        }
        // Otherwise the language chooses between the English name and the primary name set in the
        // constructor.
        return net.velneza.util.LanguageUtil.isEnglish() ? nameEn : name; 
    }
    public String getDescription() { return net.velneza.util.LanguageUtil.isEnglish() ? descriptionEn : description; }
    public BackpackCategory getCategory() { return category; }
    public Rarity getRarity() { return rarity; }
    public int getQuantity() { return quantity; }
    public boolean isEquippable() { return equippable; }
    public boolean isLocked() { return locked; }
    public String getSubType() { return subType; }
    public String getExtraData() { return extraData; }
    public boolean isTradable() { return isTradable; }
    public String getMcItemId() { return mcItemId; }
    public boolean isEquippedCosmetic() { return isEquippedCosmetic; }
    public boolean isEquippedInstrument() { return isEquippedInstrument; }
    public boolean isPermanentUntradeable() { return permanentUntradeable; }

    public void setQuantity(int q) { this.quantity = q; }
    public void setLocked(boolean l) { this.locked = l; }
    public void setExtraData(String d) { this.extraData = d; }
    public void setTradable(boolean t) { this.isTradable = t; }
    public void setEquippedCosmetic(boolean e) { this.isEquippedCosmetic = e; }
    public void setEquippedInstrument(boolean equipped) { this.isEquippedInstrument = equipped; }

    // Factory methods
    public static BackpackEntry equipment(String id, String name, String desc, Rarity rarity, int qty, String subType, String mcItemId) {
        // Each factory reuses id as templateId and builds an equippable, unlocked, unequipped
        // entry that is not permanently untradeable; only the category differs, and for cosmetics
        // and discs also the fixed quantity of 1.
        return new BackpackEntry(id, id, name, desc, BackpackCategory.EQUIPMENTS, rarity, qty, true, false, subType, mcItemId, false, false);
    }

    public static BackpackEntry item(String id, String name, String desc, Rarity rarity, int qty, String subType, String mcItemId) {
        return new BackpackEntry(id, id, name, desc, BackpackCategory.ITEMS, rarity, qty, true, false, subType, mcItemId, false, false);
    }

    public static BackpackEntry cosmetic(String id, String name, String desc, Rarity rarity, String subType, String mcItemId) {
        return new BackpackEntry(id, id, name, desc, BackpackCategory.COSMETICS, rarity, 1, true, false, subType, mcItemId, false, false);
    }

    public static BackpackEntry disc(String id, String name, String desc, Rarity rarity, String mcItemId) {
        // Discs also force the subType to "disc".
        return new BackpackEntry(id, id, name, desc, BackpackCategory.MUSIC_DISC, rarity, 1, true, false, "disc", mcItemId, false, false);
    }
}
