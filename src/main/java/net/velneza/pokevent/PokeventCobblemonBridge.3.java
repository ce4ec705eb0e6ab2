package net.velneza.pokevent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.velneza.client.mastery.RarePokemonClassifier;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class PokeventCobblemonBridge {

    private static Method getMyPartyMethod;
    private static Field myPartyField;

    // ===================================================================
    // SERVER-SIDE
    // ===================================================================

    private static boolean serverInitAttempted = false;
    private static boolean serverAvailable = false;

    private static Field cobblemonInstanceField;
    private static Method cobblemonGetStorageMethod;
    private static Method storageGetPartyMethod;
    private static Method storageGetPCMethod;
    private static Method partyGetListMethod;

    private static boolean battleInitAttempted = false;
    private static boolean battleAvailable = false;
    private static Field battleInstanceField;
    private static Method battleGetActiveBattleMethod;

    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_FIELDS = ConcurrentHashMap.newKeySet();

    // Runs once. The attempt flag is set before any lookup, so a failed init is never retried and
    // later calls return the cached result. Availability depends only on finding getParty, and the
    // PC method is optional.
    private static boolean initServer() {
        if (serverInitAttempted) return serverAvailable;
        serverInitAttempted = true;
        try {
            Class<?> cobblemonClass = null;
            // The singleton class name is tried in this order, and the first class that loads is
            // used.
            for (String className : new String[]{
                    "com.cobblemon.mod.common.Cobblemon",
                    "com.cobblemon.mod.common.CobblemonKt"}) {
                try { cobblemonClass = Class.forName(className); break; }
                catch (ClassNotFoundException ignored) {}
            }
            if (cobblemonClass == null) return false;

            cobblemonInstanceField = cobblemonClass.getField("INSTANCE");
            cobblemonGetStorageMethod = cobblemonClass.getMethod("getStorage");

            Object cobblemon = cobblemonInstanceField.get(null);
            Object storage = cobblemonGetStorageMethod.invoke(cobblemon);
            if (storage == null) return false;

            // Takes the first public one-argument method named getParty. Its parameter type is not
            // checked here.
            for (Method m : storage.getClass().getMethods()) {
                if (m.getName().equals("getParty") && m.getParameterTypes().length == 1) {
                    storageGetPartyMethod = m;
                    serverAvailable = true;
                    break;
                }
            }
            for (Method m : storage.getClass().getMethods()) {
                String n = m.getName();
                if ((n.equals("getPC") || n.equals("getPCStore") || n.equals("getPc")) && m.getParameterTypes().length == 1) {
                    storageGetPCMethod = m;
                    break;
                }
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] Server-side init failed (expected on dedicated server): " + t.getMessage());
        }
        return serverAvailable;
    }

    // Runs once, like initServer. Any failure leaves battle support off for the rest of the
    // session.
    private static boolean initBattle() {
        if (battleInitAttempted) return battleAvailable;
        battleInitAttempted = true;
        try {
            Class<?> ccClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            battleInstanceField = ccClass.getField("INSTANCE");
            battleGetActiveBattleMethod = ccClass.getMethod("getBattle");
            battleAvailable = true;
        } catch (Throwable ignored) {}
        return battleAvailable;
    }

    // Returns an empty list when the server side is unavailable or any step fails. It never
    // returns null.
    private static List<PartyPokemon> getPartyServerSide(class_1657 player) {
        List<PartyPokemon> result = new ArrayList<>();
        if (!initServer()) return result;
        try {
            Object cobblemon = cobblemonInstanceField.get(null);
            Object storage = cobblemonGetStorageMethod.invoke(cobblemon);
            Object party = invokeWithPlayerOrUUID(storage, storageGetPartyMethod, player);
            if (party == null) return result;

            // The list accessor is looked up on the first party seen and then reused. The names
            // are tried in priority order.
            if (partyGetListMethod == null) {
                for (String methodName : new String[]{"getList", "toGappyList", "getAll", "toList"}) {
                    try { partyGetListMethod = party.getClass().getMethod(methodName); break; }
                    catch (NoSuchMethodException ignored) {}
                }
            }
            if (partyGetListMethod != null) {
                Object listObj = partyGetListMethod.invoke(party);
                // A result that is not a List adds nothing. The party itself is iterated only when
                // no accessor was found.
                if (listObj instanceof List<?> list) extractPokemonFromIterable(list, result);
            } else {
                extractPokemonFromIterable(party, result);
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error fetching server-side party: " + t.getMessage());
        }
        return result;
    }

    // Collects every Pokémon in all PC boxes. A box that fails to iterate is skipped, and the
    // other boxes still count.
    private static List<PartyPokemon> getPCServerSide(class_1657 player) {
        List<PartyPokemon> result = new ArrayList<>();
        if (!initServer() || storageGetPCMethod == null) return result;
        try {
            Object cobblemon = cobblemonInstanceField.get(null);
            Object storage = cobblemonGetStorageMethod.invoke(cobblemon);
            Object pc = invokeWithPlayerOrUUID(storage, storageGetPCMethod, player);
            if (pc == null) return result;

            Method getBoxes = null;
            for (String methodName : new String[]{"getBoxes", "boxes"}) {
                try { getBoxes = pc.getClass().getMethod(methodName); break; }
                catch (NoSuchMethodException ignored) {}
            }
            if (getBoxes == null) return result;

            Object boxesObj = getBoxes.invoke(pc);
            // Only a Collection of boxes is read. Any other return shape gives an empty list.
            if (boxesObj instanceof Collection<?> boxes) {
                for (Object box : boxes) {
                    if (box == null) continue;
                    try {
                        Method iter = box.getClass().getMethod("iterator");
                        Iterator<?> it = (Iterator<?>) iter.invoke(box);
                        while (it.hasNext()) {
                            Object poke = it.next();
                            if (poke != null) addPokemon(poke, result);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error fetching PC: " + t.getMessage());
        }
        return result;
    }

    private static Object getMyParty(Object storage) {
        if (getMyPartyMethod != null) {
            try { return getMyPartyMethod.invoke(storage); } catch (Throwable ignored) {}
        }
        if (myPartyField != null) {
            try { return myPartyField.get(storage); } catch (Throwable ignored) {}
        }
        return null;
    }

    // Accepts an Iterable, an array, or any object with a public iterator() method. A failure
    // partway through keeps the entries already added.
    private static void extractPokemonFromIterable(Object iterable, List<PartyPokemon> out) {
        if (iterable == null) return;
        try {
            if (iterable instanceof Iterable<?> i) {
                for (Object pokemon : i) addPokemon(pokemon, out);
            } else if (iterable instanceof Object[] arr) {
                for (Object pokemon : arr) addPokemon(pokemon, out);
            } else {
                Method iterMethod = iterable.getClass().getMethod("iterator");
                Iterator<Object> it = (Iterator<Object>) iterMethod.invoke(iterable);
                while (it.hasNext()) addPokemon(it.next(), out);
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error iterating party: " + t.getMessage());
        }
    }

    // Flattens nested iterables and arrays. A scalar is read through its text form: surrounding
    // brackets are stripped and the rest is split on commas. For example "[shiny, alolan]" adds
    // "shiny" and "alolan". Blank parts and the text "null" are skipped.
    private static void collectAspectStrings(Object raw, Set<String> output) {
        if (raw == null || output == null) return;
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) collectAspectStrings(value, output);
            return;
        }
        if (raw instanceof Object[] values) {
            for (Object value : values) collectAspectStrings(value, output);
            return;
        }
        String value = String.valueOf(raw).trim();
        if (value.isBlank() || "null".equalsIgnoreCase(value)) return;
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        for (String part : value.split(",")) {
            String aspect = part.trim();
            if (!aspect.isBlank()) output.add(aspect);
        }
    }

    // Converts one Cobblemon Pokémon object into a PartyPokemon, or adds nothing. A missing
    // species name, or any failure before the core fields are built, drops the whole entry. The
    // optional sections below each have their own try, so a failure there only leaves that field
    // at its default.
    private static void addPokemon(Object pokemon, List<PartyPokemon> out) {
        if (pokemon == null) return;
        try {
            Object speciesObj = callAny(pokemon, "getSpecies");
            String species = speciesObj != null ? String.valueOf(callAny(speciesObj, "getName")) : "";
            // String.valueOf turns a null name into the text "null", so that text counts as
            // missing too.
            if (species == null || species.isBlank() || "null".equals(species)) return;

            UUID uuid = asUuid(callAny(pokemon, "getUuid", "getUUID", "getId"));
            // When a stat cannot be read these defaults apply: level 1, current hp 1, max hp 100,
            // battle stats 10, IVs 31 and EVs 0.
            int level = asInt(callAny(pokemon, "getLevel"), 1);
            int hp = asInt(callAny(pokemon, "getCurrentHp", "getHealth", "getHp"), 1);

            List<String> types = readTypes(speciesObj);
            // Falls back to a lookup by species name when the species object reports no types.
            if (types.isEmpty() && !species.isEmpty()) types = getSpeciesTypes(species);
            boolean shiny = asBool(callAny(pokemon, "getShiny", "isShiny", "isShinyColouration", "getShinyColoration"), false);

            class_1799 heldItemStack = readHeldItemStack(pokemon);
            String heldItemName = "";
            String heldItemId = "";
            if (heldItemStack != null && !heldItemStack.method_7960()) {
                heldItemName = heldItemStack.method_7964().getString();
                class_2960 id = class_7923.field_41178.method_10221(heldItemStack.method_7909());
                if (id != null) heldItemId = id.toString();
                // An air stack counts as no held item, so both id and name stay empty.
                if ("minecraft:air".equals(heldItemId)) {
                    heldItemId = "";
                    heldItemName = "";
                }
            }

            int maxHp = asInt(callAny(pokemon, "getMaxHp", "maxHp", "getMaxHealth"), 100);

            int attack = asInt(callAny(pokemon, "getAttack", "attack"), 10);
            int defense = asInt(callAny(pokemon, "getDefense", "defense"), 10);
            int specialAttack = asInt(callAny(pokemon, "getSpecialAttack", "specialAttack", "getSpAtk", "spAtk", "getSpatk", "spatk"), 10);
            int specialDefense = asInt(callAny(pokemon, "getSpecialDefense", "specialDefense", "getSpDef", "spDef", "getSpdef", "spdef"), 10);
            int speed = asInt(callAny(pokemon, "getSpeed", "speed"), 10);

            Map<String, Integer> ivs = new HashMap<>();
            Object ivsObj = callAny(pokemon, "getIvs", "ivs");
            ivs.put("hp", getStatValue(ivsObj, "hp", 31));
            ivs.put("attack", getStatValue(ivsObj, "attack", 31));
            ivs.put("defense", getStatValue(ivsObj, "defense", 31));
            ivs.put("special_attack", getStatValue(ivsObj, "special_attack", 31));
            ivs.put("special_defense", getStatValue(ivsObj, "special_defense", 31));
            ivs.put("speed", getStatValue(ivsObj, "speed", 31));

            Map<String, Integer> evs = new HashMap<>();
            Object evsObj = callAny(pokemon, "getEvs", "evs");
            evs.put("hp", getStatValue(evsObj, "hp", 0));
            evs.put("attack", getStatValue(evsObj, "attack", 0));
            evs.put("defense", getStatValue(evsObj, "defense", 0));
            evs.put("special_attack", getStatValue(evsObj, "special_attack", 0));
            evs.put("special_defense", getStatValue(evsObj, "special_defense", 0));
            evs.put("speed", getStatValue(evsObj, "speed", 0));

            PartyPokemon built = new PartyPokemon(uuid, species, level, types, hp, shiny,
                    heldItemName, heldItemId, maxHp,
                    attack, defense, specialAttack, specialDefense, speed, ivs, evs);
            applyIdentity(built, battleIdentity(pokemon, speciesObj, species));

            // species resource id (namespace stripped)
            try {
                Object rawId = callAny(speciesObj,
                        "getResourceIdentifier", "getIdentifier", "getId");
                // A resource id found here replaces any species id already set. The species name
                // is only a fallback when nothing was found.
                if (rawId != null && !"null".equals(String.valueOf(rawId))) {
                    built.speciesId = stripNamespace(String.valueOf(rawId));
                }
            } catch (Throwable ignored) {}
            if (built.speciesId.isEmpty()) {
                built.speciesId = stripNamespace(species);
            }

            try {
                collectAspectStrings(callAny(speciesObj, "getLabels", "labels"), built.labels);
            } catch (Throwable ignored) {}
            // Runs after the species labels are collected, so the classifier sees them.
            RarePokemonClassifier.enrichLabels(
                    built.speciesId, built.labels);

            // form
            try {
                Object formObj = callAny(pokemon, "getForm", "getFormData");
                if (formObj != null) {
                    Object rawForm = callAny(formObj,
                            "getName", "getFormName", "getIdentifier", "getId");
                    if (rawForm != null && !"null".equals(String.valueOf(rawForm))) {
                        // a form id that is already set is kept
                        if (built.formId.isEmpty()) built.formId = stripNamespace(String.valueOf(rawForm));
                    }
                }
            } catch (Throwable ignored) {}

            try {
                collectAspectStrings(callAny(pokemon, "getAspects", "getForcedAspects", "getVisualAspects"), built.aspects);
                Object properties = callAny(pokemon, "getProperties", "getPokemonProperties");
                if (properties != null) {
                    collectAspectStrings(callAny(properties, "getAspects", "getForcedAspects"), built.aspects);
                }
                // Radiant comes from the flag or from any aspect containing "radiant" in any case.
                built.radiant = asBool(callAny(pokemon, "getRadiant", "isRadiant"), false)
                        || built.aspects.stream().anyMatch(aspect -> aspect.toLowerCase(Locale.ROOT).contains("radiant"));
            } catch (Throwable ignored) {}

            // nickname
            try {
                Object nick = callAny(pokemon, "getNickname");
                if (nick != null) {
                    String nickStr = nick instanceof class_2561 t ? t.getString() : String.valueOf(nick);
                    // A nickname equal to the species name, ignoring case, is not stored.
                    if (nickStr != null && !nickStr.isBlank() && !"null".equals(nickStr)
                            && !nickStr.equalsIgnoreCase(species)) {
                        built.nickname = nickStr;
                    }
                }
            } catch (Throwable ignored) {}

            // ability
            try {
                Object abilityObj = callAny(pokemon, "getAbility");
                if (abilityObj != null) {
                    Object template = callAny(abilityObj, "getTemplate");
                    // The template name is preferred. The ability's own name is used only when the
                    // template gives nothing usable.
                    String abName = template != null ? String.valueOf(callAny(template, "getName")) : null;
                    if (abName == null || abName.isEmpty() || "null".equals(abName)) {
                        abName = String.valueOf(callAny(abilityObj, "getName"));
                    }
                    if (abName != null && !abName.isEmpty() && !"null".equals(abName)) built.ability = abName;
                }
            } catch (Throwable ignored) {}

            // nature — prefer effective nature over base nature
            try {
                Object natureObj = firstValue(callAny(pokemon, "getEffectiveNature"), callAny(pokemon, "getNature"));
                if (natureObj != null) {
                    Object natureName = callAny(natureObj, "getName");
                    String nat = natureName != null ? String.valueOf(natureName) : "";
                    // Drops a namespace prefix, for example "cobblemon:adamant" becomes "adamant".
                    int colon = nat.indexOf(':');
                    if (colon >= 0) nat = nat.substring(colon + 1);
                    if (!nat.isEmpty() && !"null".equals(nat)) built.nature = nat;
                }
            } catch (Throwable ignored) {}

            // tera type
            try {
                Object teraObj = callAny(pokemon, "getTeraType", "teraType");
                if (teraObj != null) {
                    Object teraName = callAny(teraObj, "getName", "getId");
                    // Falls back to the tera object's own text form when it has no name or id.
                    String tera = teraName != null ? String.valueOf(teraName) : String.valueOf(teraObj);
                    int colon = tera.indexOf(':');
                    if (colon >= 0) tera = tera.substring(colon + 1);
                    if (!tera.isEmpty() && !"null".equals(tera)) built.teraType = tera;
                }
            } catch (Throwable ignored) {}

            // moveset — up to four move names
            try {
                Object moveset = callAny(pokemon, "getMoveSet", "getMoveset", "getMoves");
                if (moveset instanceof Iterable<?> movesIterable) {
                    for (Object moveInst : movesIterable) {
                        if (moveInst == null) continue;
                        Object template = callAny(moveInst, "getTemplate", "getMove");
                        String moveName = template != null
                                ? String.valueOf(callAny(template, "getName", "getDisplayName"))
                                : null;
                        if (moveName == null || moveName.isEmpty() || "null".equals(moveName)) {
                            moveName = String.valueOf(callAny(moveInst, "getName", "getDisplayName"));
                        }
                        if (moveName != null && !moveName.isEmpty() && !"null".equals(moveName)) {
                            built.moves.add(moveName);
                        }
                        // Checked after each add, so at most four moves are kept. Entries with no
                        // readable name do not count.
                        if (built.moves.size() >= 4) break;
                    }
                }
            } catch (Throwable ignored) {}

            // original trainer
            try {
                Object ot = callAny(pokemon, "getOriginalTrainerName", "originalTrainerName",
                        "getOriginalTrainer", "originalTrainer",
                        "getCaughtBy", "caughtBy");
                if (ot != null) {
                    String otStr = ot instanceof class_2561 t ? t.getString() : String.valueOf(ot);
                    if (otStr != null && !otStr.isBlank() && !"null".equals(otStr)) {
                        built.originalTrainer = otStr;
                    }
                }
            } catch (Throwable ignored) {}

            out.add(built);
        } catch (Throwable ignored) {}
    }

    // Cuts at the first colon only, so "a:b:c" becomes "b:c". A null input gives "".
    private static String stripNamespace(String raw) {
        String value = raw == null ? "" : raw.trim();
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(colon + 1) : value;
    }

    private record BattleIdentity(
            String speciesId,
            String showdownId,
            String formId,
            String ability,
            String effectiveNature,
            String originalNature
    ) {}

    // True only when every listed field exists on the form object or a superclass and holds null,
    // meaning the form overrides no battle data. A missing field gives false, so an unrecognised
    // form class keeps its exact showdown id.
    private static boolean isBattleNeutralVisualForm(Object formObj) {
        if (formObj == null) return false;
        for (String fieldName : new String[]{
                "_baseStats",
                "_primaryType",
                "_secondaryType",
                "_moves",
                "_abilities",
                "_weight",
                "_maleRatio",
                "_dynamaxBlocked",
                "requiredMove",
                "requiredItem",
                "requiredItems",
                "gigantamaxMove"
        }) {
            FieldValue field = declaredField(formObj, fieldName);
            if (!field.found || field.value != null) return false;
        }
        return true;
    }

    private record FieldValue(boolean found, Object value) {}

    // Looks a field up by name through the class hierarchy. Hits are cached per runtime class name
    // plus field name, for example "SomeForm#_moves", and misses are recorded so the hierarchy is
    // walked only once per class. A read or access failure is reported as not found.
    private static FieldValue declaredField(Object target, String name) {
        String cacheKey = target.getClass().getName() + "#" + name;
        Field cached = FIELD_CACHE.get(cacheKey);
        if (cached != null) {
            try {
                return new FieldValue(true, cached.get(target));
            } catch (Throwable ignored) {
                return new FieldValue(false, null);
            }
        }
        if (MISSING_FIELDS.contains(cacheKey)) {
            return new FieldValue(false, null);
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                FIELD_CACHE.put(cacheKey, field);
                return new FieldValue(true, field.get(target));
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return new FieldValue(false, null);
            }
        }
        MISSING_FIELDS.add(cacheKey);
        return new FieldValue(false, null);
    }

    // Builds the lowercase ids used for battle matching. Species prefers the resource id, then the
    // showdown id, then the display name. The showdown id falls back to the species id, and the
    // form id falls back to "" when the form gives no name.
    private static BattleIdentity battleIdentity(Object pokemon, Object speciesObj, String fallbackSpecies) {
        Object formObj = callAny(pokemon, "getForm", "getFormData");
        String speciesId = stripNamespace(String.valueOf(firstValue(
                callAny(speciesObj, "getResourceIdentifier", "getIdentifier", "getId"),
                callAny(speciesObj, "showdownId", "getShowdownId"),
                fallbackSpecies
        ))).trim().toLowerCase(Locale.ROOT);
        String speciesShowdown = stripNamespace(String.valueOf(firstValue(
                callAny(speciesObj, "showdownId", "getShowdownId"),
                speciesId
        ))).trim().toLowerCase(Locale.ROOT);
        String exactShowdown = stripNamespace(String.valueOf(firstValue(
                callAny(pokemon, "showdownId", "getShowdownId"),
                callAny(formObj, "showdownId", "getShowdownId"),
                speciesShowdown
        ))).trim().toLowerCase(Locale.ROOT);
        // Forms that override no battle data use the species' showdown id;
        // all other forms keep their exact showdown id.
        String showdown = isBattleNeutralVisualForm(formObj) ? speciesShowdown : exactShowdown;
        String form = stripNamespace(String.valueOf(firstValue(
                callAny(formObj, "formOnlyShowdownId", "getFormOnlyShowdownId"),
                callAny(formObj, "getName", "getFormName"),
                ""
        ))).trim().toLowerCase(Locale.ROOT);
        Object abilityObj = callAny(pokemon, "getAbility");
        Object template = callAny(abilityObj, "getTemplate");
        String ability = stripNamespace(String.valueOf(firstValue(
                callAny(template, "getName"),
                callAny(abilityObj, "getName"),
                ""
        ))).trim();
        // The effective nature falls back to the base nature, while the original nature is always
        // the base one. The two differ only when an effective nature is reported.
        String effective = natureId(firstValue(callAny(pokemon, "getEffectiveNature"), callAny(pokemon, "getNature")));
        String original = natureId(callAny(pokemon, "getNature"));
        return new BattleIdentity(speciesId, showdown, form, ability, effective, original);
    }

    // Returns the first value that is not null, not blank and not the text "null" in any case. If
    // none qualifies it returns "", so callers that wrap it in String.valueOf get "" instead of
    // "null".
    private static Object firstValue(Object... values) {
        for (Object value : values) {
            if (value != null && !String.valueOf(value).isBlank() && !"null".equalsIgnoreCase(String.valueOf(value))) {
                return value;
            }
        }
        return "";
    }

    // Uses getName, then getId, then the nature's own text form, lowercased with any namespace
    // removed. A null nature gives "".
    private static String natureId(Object nature) {
        if (nature == null) return "";
        Object name = callAny(nature, "getName", "getId");
        return stripNamespace(String.valueOf(name == null ? nature : name)).trim().toLowerCase(Locale.ROOT);
    }
}
