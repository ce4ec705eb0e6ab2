/*
 * Builds the backpack's list of entries from the items that ItemManager currently holds.
 * reprocessItems gives each item a BackpackCategory and a subtype by running a chain of keyword
 * checks. It then merges stackable items under a composite key and sorts everything with
 * ITEM_COMPARATOR. loadForPlayer asks the backend for a new inventory at most once every 10
 * seconds, then always rebuilds from whatever ItemManager holds at that moment. The query methods
 * filter the shared allEntries list by category and subtype, comparing cosmetic subtypes through
 * their canonical aliases.
 */
package net.velneza.backpack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.items.ItemBackendClient;

/**
 * Singleton qui gère le chargement et le filtrage des données du backpack.
 * Ce manager lit ItemManager.getAllItems() et construit la liste des
 * BackpackEntry par catégorie utilisateur.
 */
public class BackpackDataManager {

    /**
     * Created lazily on the first getInstance call and shared by every caller after that.
     */
    private static BackpackDataManager instance;

    public static BackpackDataManager getInstance() {
        if (instance == null) instance = new BackpackDataManager();
        return instance;
    }

    /**
     * IDLE at start and after reset, LOADING while a fetch is being requested, LOADED once
     * reprocessItems has rebuilt the list.
     */
    public enum LoadState { IDLE, LOADING, LOADED, ERROR }

    /**
     * Rebuilt in place by each reprocessItems call; getAll hands out a read-only view of this same
     * list, so callers see later rebuilds.
     */
    private final List<BackpackEntry> allEntries = new ArrayList<>();
    private LoadState state = LoadState.IDLE;
    private String errorMessage = "";
    private String playerUUID = "";
    /**
     * Epoch milliseconds when the last fetch was started; 0 means no fetch yet. reset leaves it
     * unchanged.
     */
    private long lastInventoryFetch = 0;

    // ── Data fetching ─────────────────────────────────────────────────────────

    /**
     * Charge les items du backpack pour le joueur donné.
     * Déclenche un fetchInventory si le dernier date de plus de 10 s ou si rien
     * n'a encore été chargé, puis retraite les items disponibles.
     */
    public void loadForPlayer(String uuid) {
        this.playerUUID = uuid;
        long now = System.currentTimeMillis();

        // Fetches when more than 10,000 ms have passed, or whenever the state is IDLE. For
        // example, calls at 0 s, 5 s and 12 s fetch at 0 s and 12 s only. The IDLE test makes the
        // first call after reset fetch even inside the 10 s window.
        if (now - lastInventoryFetch > 10_000 || state == LoadState.IDLE) {
            lastInventoryFetch = now;
            // reprocessItems below sets LOADED before this method returns, so LOADING only lasts
            // while fetchInventory is being called.
            state = LoadState.LOADING;
            ItemBackendClient.get().fetchInventory();
        }

        reprocessItems();
    }

    /**
     * Rebuilds allEntries from scratch. The category comes first from the backend category name,
     * then from keyword fallbacks. After that, special-case overrides run in a fixed order: crypto
     * key, mysterious chip, XP chip, instrument part, USB stick, complete instrument. A later
     * match overwrites an earlier one, so an item that passes both the XP chip and USB checks ends
     * up in EQUIPMENTS with subtype "normal".
     */
    public void reprocessItems() {
        allEntries.clear();
        Collection<ItemBackendClient.BackendItem> backendItems = net.velneza.items.ItemManager.get().getAllItems();
        
        // Maps a stack key to the first entry created for it. That same object is also in
        // allEntries, so later duplicates update it in place.
        Map<String, BackpackEntry> stackedMap = new LinkedHashMap<>();

        for (ItemBackendClient.BackendItem bi : backendItems) {
            // Les templates (TPL_*) sont ignorés, sauf TPL_BADGE_CASE
            if (bi.templateId != null && bi.templateId.startsWith("TPL_") && !bi.templateId.equals("TPL_BADGE_CASE")) {
                // Items with a null templateId are not skipped here.
                continue;
            }

            BackpackEntry.Rarity r = BackpackEntry.Rarity.COMMON;
            // A null rarity (NullPointerException) and an unknown name (IllegalArgumentException)
            // are both caught, leaving COMMON.
            try { r = BackpackEntry.Rarity.valueOf(bi.rarity.toUpperCase()); } catch (Exception ignored) {}

            net.velneza.backpack.BackpackCategory cat = net.velneza.backpack.BackpackCategory.ITEMS;
            // Lowercased copies of category and itemType, with "" for null, so the keyword checks
            // below never see null.
            String bcat = bi.category != null ? bi.category.toLowerCase(Locale.ROOT) : "";
            String btype = bi.itemType != null ? bi.itemType.toLowerCase(Locale.ROOT) : "";
            
            // First map the backend main category
            try {
                // Needs an exact enum constant name after uppercasing. A null category throws here
                // and drops into the fallback, and if no fallback keyword matches, the category
                // stays ITEMS.
                cat = net.velneza.backpack.BackpackCategory.valueOf(bi.category.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                if (bcat.contains("cosmetic") || isCosmeticItemType(bcat) || isCosmeticItemType(btype)) {
                    cat = net.velneza.backpack.BackpackCategory.COSMETICS;
                } else if (bcat.contains("music") || bcat.contains("disc") || btype.contains("music") || btype.contains("disc")) {
                    cat = net.velneza.backpack.BackpackCategory.MUSIC_DISC;
                } else if (bcat.contains("equipment")) {
                    cat = net.velneza.backpack.BackpackCategory.EQUIPMENTS;
                }
            }
            
            // Also overrides a valid backend category: category "EQUIPMENTS" with itemType "hat"
            // becomes COSMETICS.
            if (bcat.contains("cosmetic") || isCosmeticItemType(bcat) || isCosmeticItemType(btype)) {
                cat = net.velneza.backpack.BackpackCategory.COSMETICS;
            }
            
            // Default subType should be the raw itemType from backend
            String subType = bi.itemType != null ? bi.itemType.toLowerCase(Locale.ROOT) : "normal";
            
            // Map specific categories/subTypes
            if (cat == net.velneza.backpack.BackpackCategory.COSMETICS) {
                // Subtype preference is itemType, then category, then the raw subtype, each mapped
                // through the cosmetic aliases.
                if (isCosmeticItemType(btype)) subType = canonicalizeCosmeticSubType(btype);
                else if (isCosmeticItemType(bcat)) subType = canonicalizeCosmeticSubType(bcat);
                else subType = canonicalizeCosmeticSubType(subType);
            }
            
            // ── Cas spécial : Crypto Key ──────────────────────────────────────
            // Doit apparaître dans Équipements
            boolean isCryptoKey =
                (bi.templateId != null && (
                    bi.templateId.equalsIgnoreCase("crypto_key") ||
                    bi.templateId.toLowerCase().contains("crypto_key")
                )) ||
                "crypto_key".equalsIgnoreCase(bi.itemType) ||
                (bi.name != null && (
                    bi.name.toLowerCase().contains("crypto key") ||
                    bi.name.toLowerCase().contains("clé crypto") ||
                    bi.name.toLowerCase().contains("cle crypto")
                ));
            // Matches on templateId, itemType or a French or English name. It forces
            // EQUIPMENTS/"special", and further down it makes the item stackable and keeps it from
            // being equippable.
            if (isCryptoKey) {
                cat = net.velneza.backpack.BackpackCategory.EQUIPMENTS;
                subType = "special";
            }

            // ── Cas spécial : Puce Mystérieuse ────────────────────────────────
            // Visible dans Équipements
            boolean isMysteriousChip =
                (bi.templateId != null && (
                    bi.templateId.equalsIgnoreCase("mysterious_chip") ||
                    bi.templateId.toLowerCase().contains("mysterious_chip") ||
                    bi.templateId.equalsIgnoreCase("puce_mysterieuse")
                )) ||
                "mysterious_chip".equalsIgnoreCase(bi.itemType) ||
                (bi.name != null && (
                    bi.name.toLowerCase().contains("puce mystérieuse") ||
                    bi.name.toLowerCase().contains("puce mysterieuse") ||
                    bi.name.toLowerCase().contains("mysterious chip")
                ));
            // Handled the same way as the crypto key: EQUIPMENTS/"special", stackable, never
            // equippable.
            if (isMysteriousChip) {
                cat = net.velneza.backpack.BackpackCategory.EQUIPMENTS;
                subType = "special";
            }

            // ── Puces XP (booster) ────────────────────────────────────────────
            // Rangées dans "Items"
            boolean isXpChip =
                (bi.templateId != null && (
                    bi.templateId.toLowerCase().contains("xp_chip") ||
                    bi.templateId.toLowerCase().contains("xp_booster") ||
                    bi.templateId.toLowerCase().contains("booster")
                )) ||
                (bi.name != null && (
                    bi.name.toLowerCase().contains("puce d'xp") ||
                    bi.name.toLowerCase().contains("puce d\u2019xp") ||
                    bi.name.toLowerCase().contains("xp chip") ||
                    bi.name.toLowerCase().contains("booster xp")
                ));
            // Puce XP "Globale" : templateId commence par global_ OU le nom contient "global"
            boolean isGlobalXpChip = isXpChip && (
                    (bi.templateId != null && bi.templateId.toLowerCase().startsWith("global_")) ||
                    (bi.name != null && bi.name.toLowerCase().contains("global"))
            );
            // Any templateId containing "booster" qualifies. XP chips count as equippable even
            // when canUse is false, unless a later check excludes them. Global ones also lose
            // tradability further down.
            if (isXpChip) {
                cat = net.velneza.backpack.BackpackCategory.ITEMS;
                subType = "collectible";
            }

            // ── Pièces d'instrument (safari_instrument_part_*) ────────────────
            // Rangées dans "Items"
            boolean isInstrumentPart =
                (bi.templateId != null && (
                    bi.templateId.startsWith("safari_instrument_part_") ||
                    bi.templateId.contains("_part_")
                )) ||
                "instrument_part".equalsIgnoreCase(bi.itemType) ||
                "instrument_part".equalsIgnoreCase(bi.category) ||
                (bi.name != null && (
                    bi.name.toLowerCase().contains("morceau") ||
                    bi.name.toLowerCase().contains("pièce d'") ||
                    bi.name.toLowerCase().contains("piece d'")
                ));
            // Any templateId containing "_part_" counts, not only the safari prefix.
            if (isInstrumentPart) {
                cat = net.velneza.backpack.BackpackCategory.ITEMS;
                subType = "collectible";
            }

            // ── Cas spécial : Cheezy USB Stick ───────────────────────────────
            // Rangé dans "Équipements"
            boolean isCheezyUsb =
                (bi.templateId != null && (
                    bi.templateId.toLowerCase().startsWith("cheezy_usb") ||
                    bi.templateId.toLowerCase().contains("usb")
                )) ||
                "usb_drive".equalsIgnoreCase(bi.itemType) ||
                (bi.name != null && (bi.name.toLowerCase().contains("clé usb") || bi.name.toLowerCase().contains("cle usb")));
            // Any templateId containing "usb" counts. Landing in EQUIPMENTS means the item neither
            // stacks nor is equippable.
            if (isCheezyUsb) {
                cat = net.velneza.backpack.BackpackCategory.EQUIPMENTS;
                subType = "normal";
            }

            // ── Instruments COMPLETS (safari_instrument_* sans part/voucher) ──
            // Rangés dans "Équipements"
            boolean isCompletedInstrument =
                (bi.templateId != null &&
                 bi.templateId.startsWith("safari_instrument_") &&
                 !bi.templateId.contains("_part_") &&
                 !bi.templateId.contains("_voucher_")) ||
                "instrument".equalsIgnoreCase(bi.category) ||
                "instrument".equalsIgnoreCase(bi.itemType);
            // Runs last among the overrides, so it wins. For example, itemType "instrument" with a
            // name containing "morceau" ends up in EQUIPMENTS with subtype "normal", not as a
            // part.
            if (isCompletedInstrument) {
                cat = net.velneza.backpack.BackpackCategory.EQUIPMENTS;
                subType = "normal";
            }

            // subType still holds the lowercased backend itemType unless an earlier branch
            // replaced it, so this only sees a raw "crate_key".
            boolean systemCrateKey = "crate_key".equals(subType);
            if (systemCrateKey) {
                // Les clés de caisse passent en sous-type "special" et ne sont pas équipables.
                subType = "special";
            }

            // Map music discs inside MUSIC_DISC category subtypes
            if (cat == net.velneza.backpack.BackpackCategory.MUSIC_DISC) {
                // Maps by substring: "battle_music" becomes "battle_chip", "road_theme" becomes
                // "road_chip", and anything else becomes "music_chip".
                if (subType.contains("battle")) subType = "battle_chip";
                else if (subType.contains("road")) subType = "road_chip";
                else subType = "music_chip";
            }
            
            // Needs canUse (or an XP chip), none of the four excluded kinds, and one of the four
            // listed categories.
            boolean equippable = (bi.canUse || isXpChip) && !systemCrateKey && !isCheezyUsb && !isCryptoKey && !isMysteriousChip &&
                    (cat == net.velneza.backpack.BackpackCategory.EQUIPMENTS ||
                     cat == net.velneza.backpack.BackpackCategory.COSMETICS ||
                     cat == net.velneza.backpack.BackpackCategory.MUSIC_DISC ||
                     cat == net.velneza.backpack.BackpackCategory.ITEMS);

            // A backend quantity of zero or below counts as 1.
            int itemQty = Math.max(1, bi.quantity);
            // Global XP chips are forced to permanent-untradeable and non-tradable, whatever the
            // backend says.
            boolean itemPermanentUntradeable = bi.permanentUntradeable || isGlobalXpChip;
            boolean itemEffectiveTradeable = !isGlobalXpChip && bi.effectiveTradeable;

            // Les objets génériques, cosmétiques, musiques et puces spéciales s'empilent ; les autres
            // équipements restent individuels. Les XP globales perdent aussi l'échange quel que soit le backend.
            boolean canStack = cat == net.velneza.backpack.BackpackCategory.ITEMS ||
                               cat == net.velneza.backpack.BackpackCategory.COSMETICS ||
                               cat == net.velneza.backpack.BackpackCategory.MUSIC_DISC ||
                               isCryptoKey ||
                               isMysteriousChip;

            // Stackable covers ITEMS, COSMETICS, MUSIC_DISC, crypto keys and mysterious chips.
            // Other EQUIPMENTS stay one entry per instance.
            if (canStack) {
                // Example key: "ITEMS:safari_instrument_part_flute_body:collectible:RARE:false". A
                // blank or null templateId falls back to the name. Items that differ only in
                // permanentUntradeable stay separate.
                String stackKey = cat.name() + ":" + (bi.templateId != null && !bi.templateId.isBlank() ? bi.templateId : bi.name) + ":" + subType + ":" + r.name() + ":" + itemPermanentUntradeable;
                BackpackEntry existing = stackedMap.get(stackKey);
                if (existing != null) {
                    // When merging, quantities add up, equipped flags are OR-ed, one unlocked copy
                    // unlocks the stack, and tradability becomes the AND of all copies. For
                    // example, three copies that are locked, unlocked and locked give quantity 3
                    // and unlocked. instanceId, names and equippable stay those of the first copy.
                    existing.setQuantity(existing.getQuantity() + itemQty);
                    if (bi.isEquippedCosmetic) existing.setEquippedCosmetic(true);
                    if (bi.isEquippedInstrument) existing.setEquippedInstrument(true);
                    if (!bi.locked) existing.setLocked(false);
                    existing.setTradable(existing.isTradable() && itemEffectiveTradeable);
                    continue;
                }

                // The French name is preferred, falling back to the plain name when nameFr is
                // null.
                BackpackEntry entry = new BackpackEntry(
                    bi.instanceId,
                    bi.templateId,
                    bi.nameFr != null ? bi.nameFr : bi.name,
                    bi.nameEn,
                    bi.descriptionFr,
                    bi.descriptionEn,
                    cat,
                    r,
                    itemQty,
                    equippable,
                    bi.locked,
                    subType,
                    bi.mcItemId,
                    bi.isEquippedCosmetic,
                    itemPermanentUntradeable
                );

                entry.setTradable(itemEffectiveTradeable);
                stackedMap.put(stackKey, entry);
                allEntries.add(entry);
            } else {
                BackpackEntry entry = new BackpackEntry(
                    bi.instanceId,
                    bi.templateId,
                    bi.nameFr != null ? bi.nameFr : bi.name,
                    bi.nameEn,
                    bi.descriptionFr,
                    bi.descriptionEn,
                    cat,
                    r,
                    itemQty,
                    equippable,
                    bi.locked,
                    subType,
                    bi.mcItemId,
                    bi.isEquippedCosmetic,
                    itemPermanentUntradeable
                );
                entry.setTradable(itemEffectiveTradeable);
                // Single entries take the instrument-equipped flag straight from their backend
                // item.
                entry.setEquippedInstrument(bi.isEquippedInstrument);
                allEntries.add(entry);
            }
        }
        
        // Sorted here once. getByCategory and getBySubType sort their filtered copies again.
        allEntries.sort(ITEM_COMPARATOR);
        state = LoadState.LOADED;
    }

    // Groupes de tri :
    //   - Groupe 0 : autres objets (sous-ordre léger, voir getSpecialSubOrder)
    //   - Groupe 1 : "Pièces d'Instruments", triées par instrument puis par pièce
    //   - Groupe 2 : "Clés" (crate_key / *_key / key, hors usb / cheezy / crypto)
    //     ordre : crate_key_default -> crate_key_trainers_sprites -> crate_key_special
    //             -> crate_key_battles_music -> crate_key_astral/cosmetics -> crate_key_pets
    //   - Groupe 3 : "Puces d'XP" : Globales (4h -> 8h -> autres) puis
    //     Perso par couleur (Bleue -> Violette -> Dorée) et durée (30min -> 2h -> 4h).
    //   - Groupe 4 : "Puces de Dresseur"
    private static int getItemSortGroup(BackpackEntry entry) {
        // The checks run in priority order, and the returned number is also the display order,
        // with group 0 first. A null entry goes to group 0, so the sub-order helpers never receive
        // null from the comparator. Example: "trainer_booster" matches the trainer test first and
        // lands in group 4, not group 3.
        if (entry == null) return 0;
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase(Locale.ROOT);
        String name = entry.getName() == null ? "" : entry.getName().toLowerCase(Locale.ROOT);
        String sub = entry.getSubType() == null ? "" : entry.getSubType().toLowerCase(Locale.ROOT);

        if (("trainer_boost_chip".equalsIgnoreCase(sub)
            || tid.contains("trainer_boost")
            || tid.contains("trainer_x")
            || name.contains("boost dresseur")
            || name.contains("boost globale dresseur")
            || (tid.contains("trainer") && tid.contains("chip")))) {
            return 4;
        }
        if (tid.contains("xp_chip")
            || tid.contains("xp_booster")
            || (tid.contains("booster") && !tid.contains("trainer"))
            || name.contains("puce d'xp")
            || name.contains("puce d\u2019xp")
            || name.contains("xp chip")
            || name.contains("booster xp")) {
            return 3;
        }
        // Any templateId containing "key" counts, such as "crate_key_pets". Names with "usb",
        // "cheezy" or "crypto" are excluded, so "cheezy_usb_key" stays in group 0.
        if ((tid.startsWith("crate_key")
            || tid.endsWith("_key")
            || tid.contains("key")
            || "crate_key".equalsIgnoreCase(sub))
            && !tid.contains("usb") && !tid.contains("cheezy") && !tid.contains("crypto") && !name.contains("crypto")) {
            return 2;
        }
        if ("instrument_part".equals(sub)
            || tid.startsWith("safari_instrument_part_")
            || tid.contains("_part_")
            || name.contains("morceau")
            || name.contains("pièce d'")
            || name.contains("piece d'")) {
            return 1;
        }
        return 0;
    }

    /**
     * Used only inside group 0, where lower sorts first: crypto key 1, mysterious chip 2, badge
     * 10, phone 20, USB 30, speaker 40, others 50.
     */
    private static int getSpecialSubOrder(BackpackEntry entry) {
        if (entry == null) return 500;
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase(Locale.ROOT);
        String name = entry.getName() == null ? "" : entry.getName().toLowerCase(Locale.ROOT);
        if (tid.contains("crypto_key") || name.contains("crypto key") || name.contains("crypto-key") || name.contains("clé crypto") || name.contains("cle crypto")) return 1;
        if (tid.contains("mysterious_chip") || tid.contains("puce_mysterieuse") || name.contains("puce mystérieuse") || name.contains("puce mysterieuse") || name.contains("mysterious chip")) return 2;
        if (tid.contains("badge_case") || name.contains("badge") || name.contains("porte-badge")) return 10;
        if (tid.contains("pokephone") || name.contains("phone") || name.contains("poké-phone")) return 20;
        if (tid.contains("cheezy_usb") || tid.contains("usb") || name.contains("usb")) return 30;
        if (tid.contains("speaker") || name.contains("speaker")) return 40;
        return 50;
    }

    /**
     * Substring tests run top to bottom, so "crate_key_special_trainer" gets 1 (trainer) before
     * the "special" test is reached. No null check is needed because null entries sit in group 0.
     */
    private static int getKeySubOrder(BackpackEntry entry) {
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase();
        if (tid.equals("crate_key_default") || tid.contains("default") || tid.contains("normal")) return 0;
        if (tid.equals("crate_key_trainers_sprites") || tid.contains("trainer")) return 1;
        if (tid.equals("crate_key_special") || tid.contains("special")) return 2;
        if (tid.equals("crate_key_battles_music") || tid.contains("music")) return 3;
        if (tid.equals("crate_key_astral") || tid.equals("crate_key_cosmetics") || tid.contains("cosmetic")) return 4;
        if (tid.equals("crate_key_pets") || tid.contains("pet")) return 5;
        return 6;
    }

    /**
     * Global chips get 1–3: 4h, then 8h, then others. Personal chips get a colour base of 10, 20
     * or 30 plus a duration of 0–3, giving 10–33, so global chips always come first. Example:
     * "xp_chip_x2_2h" gives 20 + 2 = 22.
     */
    private static int getXpChipSubOrder(BackpackEntry entry) {
        if (entry == null) return 0;
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase(Locale.ROOT);
        String name = entry.getName() == null ? "" : entry.getName().toLowerCase(Locale.ROOT);

        // Boosters globaux -> toujours en haut
        if (tid.startsWith("global_") || name.contains("global")) {
            if (tid.contains("_4h") || tid.contains("_4_h") || name.contains("4h") || name.contains("4 h")) return 1;
            if (tid.contains("_8h") || tid.contains("_8_h") || name.contains("8h") || name.contains("8 h")) return 2;
            return 3;
        }

        // Boosters personnels
        int mult = 10; // bleu x1.5
        if (tid.contains("1.5") || name.contains("1.5") || tid.contains("blue")) mult = 10;
        else if (tid.contains("x2") || name.contains("x2") || tid.contains("purple")) mult = 20;
        else if (tid.contains("x3") || name.contains("x3") || tid.contains("gold")) mult = 30;

        int duration = 0;
        // "30m" is tested before "2h" and "4h". A string with none of the three adds 0 and sorts
        // before the timed chips of the same colour.
        if (tid.contains("30m") || name.contains("30m")) duration = 1;
        else if (tid.contains("2h") || name.contains("2h")) duration = 2;
        else if (tid.contains("4h") || name.contains("4h")) duration = 3;
        return mult + duration;
    }

    /**
     * Sum of base (0 global, 100 personal), scope (10, 20 wild, 30 all), multiplier (4 for x3) and
     * duration (1, or 2 for 1h). Example: "global_all_trainer_x3_1h" gives 0 + 30 + 4 + 2 = 36.
     * "wild_trainer_30m" gives 100 + 20 + 0 + 1 = 121.
     */
    private static int getTrainerChipSubOrder(BackpackEntry entry) {
        if (entry == null) return 0;
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase(Locale.ROOT);
        String name = entry.getName() == null ? "" : entry.getName().toLowerCase(Locale.ROOT);
        boolean isGlobal = tid.startsWith("global_") || name.contains("global");
        int base = isGlobal ? 0 : 100;

        int scope = 10;
        // The "safari & wild" name is tested first, because it also contains "wild" and would
        // otherwise get scope 20.
        if (tid.contains("all_trainer") || name.contains("safari & wild") || name.contains("safari et wild")) scope = 30;
        else if (tid.contains("wild_trainer") || name.contains("wild")) scope = 20;

        int mult = tid.contains("x3") || name.contains("×3") || name.contains("x3") ? 4 : 0;
        int dur = tid.contains("1h") || name.contains("1 h") || name.contains("1h") ? 2 : 1;
        return base + scope + mult + dur;
    }

    /**
     * Rank is instrument * 3 + part, which relies on every row holding exactly three parts.
     * Example: "safari_instrument_part_flute_keywork" gives 1 * 3 + 2 = 5. An unknown suffix gives
     * 999 and sorts last.
     */
    private static int getInstrumentPartOrder(BackpackEntry entry) {
        String tid = entry.getTemplateId() == null ? "" : entry.getTemplateId().toLowerCase(Locale.ROOT);
        String[][] orderedParts = {
                {"piano_keyboard", "piano_mechanism", "piano_resonance"},
                {"flute_body", "flute_mouthpiece", "flute_keywork"},
                {"guitar_body", "guitar_neck", "guitar_strings"},
                {"kalimba_body", "kalimba_tines", "kalimba_bridge"},
                {"ocarina_body", "ocarina_mouthpiece", "ocarina_chamber"},
                {"organ_keyboard", "organ_bellows", "organ_pipes"},
                {"harp_frame", "harp_strings", "harp_soundboard"}
        };
        for (int instrument = 0; instrument < orderedParts.length; instrument++) {
            for (int part = 0; part < orderedParts[instrument].length; part++) {
                if (tid.endsWith("_" + orderedParts[instrument][part])) return instrument * 3 + part;
            }
        }
        return 999;
    }

    /**
     * Compares the group first, then the group's own sub-order. Equal sub-orders return 0, and
     * List.sort and ordered Stream.sorted are both stable, so tied entries keep the backend's
     * iteration order.
     */
    private static final Comparator<BackpackEntry> ITEM_COMPARATOR =
            (BackpackEntry a, BackpackEntry b) -> {
                int gA = getItemSortGroup(a);
                int gB = getItemSortGroup(b);
                if (gA != gB) return Integer.compare(gA, gB);
                if (gA == 0) {
                    int sA = getSpecialSubOrder(a);
                    int sB = getSpecialSubOrder(b);
                    if (sA != sB) return Integer.compare(sA, sB);
                }
                if (gA == 1) return Integer.compare(getInstrumentPartOrder(a), getInstrumentPartOrder(b));
                if (gA == 2) return Integer.compare(getKeySubOrder(a), getKeySubOrder(b));
                if (gA == 3) return Integer.compare(getXpChipSubOrder(a), getXpChipSubOrder(b));
                if (gA == 4) return Integer.compare(getTrainerChipSubOrder(a), getTrainerChipSubOrder(b));
                return 0;
            };

    /**
     * Trims and lowercases before matching, so " Hats " counts. "trainer" is accepted here as a
     * particle alias.
     */
    public static boolean isCosmeticItemType(String type) {
        if (type == null) return false;
        String s = type.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "particules", "particule", "particles", "particle", "trainer", "trail", "trails", "trainee", "trainees" -> true;
            case "weapon", "weapons", "arme", "armes" -> true;
            case "tool", "tools", "outil", "outils" -> true;
            case "corps", "body", "wings", "wing", "aile", "ailes" -> true;
            case "hat", "hats", "chapeau", "chapeaux" -> true;
            case "pet", "pets", "companion", "companions", "compagnon", "compagnons" -> true;
            case "skin", "skins", "trainer_sprite", "trainer_sprites" -> true;
            case "bundle", "bundles" -> true;
            default -> false;
        };
    }

    /**
     * Collapses aliases onto one name per family, for example "Wings" to "corps" and "companion"
     * to "pet". Null gives "normal". Unlisted values, including "skins" and "bundle", come back
     * trimmed and lowercased.
     */
    public static String canonicalizeCosmeticSubType(String raw) {
        if (raw == null) return "normal";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "particules", "particule", "particles", "particle", "trainer", "trail", "trails", "trainee", "trainees" -> "particules";
            case "weapon", "weapons", "arme", "armes" -> "armes";
            case "tool", "tools", "outil", "outils" -> "outils";
            case "corps", "body", "wings", "wing", "aile", "ailes" -> "corps";
            case "hat", "hats", "chapeau", "chapeaux" -> "hat";
            case "pet", "pets", "companion", "companions", "compagnon", "compagnons" -> "pet";
            default -> s;
        };
    }

    /**
     * A null or "all" filter matches everything. Only COSMETICS compare canonical forms, so filter
     * "hats" matches entry "hat" there, while other categories need an exact case-insensitive
     * match.
     */
    public static boolean matchesSubType(net.velneza.backpack.BackpackCategory category, String entrySubType, String filterSubType) {
        if (filterSubType == null || "all".equalsIgnoreCase(filterSubType)) return true;
        if (entrySubType == null) return false;
        if (entrySubType.equalsIgnoreCase(filterSubType)) return true;

        if (category == net.velneza.backpack.BackpackCategory.COSMETICS) {
            String canonEntry = canonicalizeCosmeticSubType(entrySubType);
            String canonFilter = canonicalizeCosmeticSubType(filterSubType);
            return canonEntry.equalsIgnoreCase(canonFilter);
        }
        return false;
    }

    /**
     * Returns a new list, so callers can change it without touching allEntries.
     */
    public List<BackpackEntry> getByCategory(net.velneza.backpack.BackpackCategory category) {
        return allEntries.stream().filter(e -> e.getCategory() == category).sorted(ITEM_COMPARATOR).collect(java.util.stream.Collectors.toList());
    }

    public List<BackpackEntry> getBySubType(net.velneza.backpack.BackpackCategory category, String subType) {
        return allEntries.stream()
            .filter(e -> e.getCategory() == category && matchesSubType(category, e.getSubType(), subType))
            .sorted(ITEM_COMPARATOR).collect(java.util.stream.Collectors.toList());
    }

    public int getTotalCount(net.velneza.backpack.BackpackCategory category) {
        return (int) allEntries.stream().filter(e -> e.getCategory() == category).count();
    }

    public int getCountForSubType(net.velneza.backpack.BackpackCategory category, String subType) {
        // A null subType falls through to matchesSubType, which accepts it, so the result equals
        // the total count.
        if ("all".equalsIgnoreCase(subType)) return getTotalCount(category);
        return (int) allEntries.stream()
            .filter(e -> e.getCategory() == category && matchesSubType(category, e.getSubType(), subType))
            .count();
    }

    public LoadState getState() { return state; }
    public String getErrorMessage() { return errorMessage; }
    public boolean isLoaded() { return state == LoadState.LOADED; }
    /**
     * A live read-only view: it reflects later rebuilds, and writes through it throw.
     */
    public List<BackpackEntry> getAll() { return Collections.unmodifiableList(allEntries); }

    /**
     * Keeps playerUUID and lastInventoryFetch. Returning to IDLE is what makes the next
     * loadForPlayer fetch again.
     */
    public void reset() {
        allEntries.clear();
        state = LoadState.IDLE;
        errorMessage = "";
    }
}
