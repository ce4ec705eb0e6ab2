package net.velneza.pokevent;

import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.arena.NpcBattleEngine;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1657;

public final class PokeventCobblemonBridge {

    private static Object cobblemonClientInstance;
    private static Method getStorageMethod;
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    private record BattleIdentity(String speciesId, String showdownId, String formId,
                                 String ability, String effectiveNature, String originalNature) {}

    public record PokedexAudit(int caught, int total, int missing,
                               List<String> missingSpecies, List<String> encounteredSpecies, boolean available) {
        public PokedexAudit {
            // Null lists become empty, and both lists are stored as unmodifiable copies.
            missingSpecies = List.copyOf(missingSpecies == null ? List.of() : missingSpecies);
            encounteredSpecies = List.copyOf(encounteredSpecies == null ? List.of() : encounteredSpecies);
        }

        public double percentage() {
            // The result is capped at 100 and is 0 when total is not positive. 151 caught of 1025
            // gives about 14.73.
            return total > 0 ? Math.min(100.0D, (caught * 100.0D) / total) : 0.0D;
        }
    }

    private static void applyIdentity(PartyPokemon target, BattleIdentity identity) {
        target.speciesId = identity.speciesId();
        target.showdownId = identity.showdownId();
        target.formId = identity.formId();
        target.ability = identity.ability();
        target.nature = identity.effectiveNature();
        target.originalNature = identity.originalNature();
        // Kept equal to identity_version in battleIdentityProbe.
        target.identityVersion = 2;
    }

    private static void applyIdentity(NpcBattleEngine.NpcPokemonConfig target, BattleIdentity identity) {
        target.species = identity.speciesId();
        target.showdownId = identity.showdownId();
        target.formId = identity.formId();
        target.ability = identity.ability();
        target.nature = identity.effectiveNature();
        target.originalNature = identity.originalNature();
        target.identityVersion = 2;
    }

    static JsonObject battleIdentityProbe(Object pokemon, Object speciesObj, String fallback) {
        BattleIdentity value = battleIdentity(pokemon, speciesObj, fallback);
        JsonObject out = new JsonObject();
        out.addProperty("species_id", value.speciesId());
        out.addProperty("showdown_id", value.showdownId());
        out.addProperty("form_id", value.formId());
        out.addProperty("ability", value.ability());
        out.addProperty("nature", value.effectiveNature());
        out.addProperty("original_nature", value.originalNature());
        // Kept equal to identityVersion set by applyIdentity.
        out.addProperty("identity_version", 2);
        return out;
    }

    public static java.util.List<NpcBattleEngine.NpcPokemonConfig> getPlayerBattleParty() {
        java.util.List<NpcBattleEngine.NpcPokemonConfig> team = new java.util.ArrayList<>();
        // An empty team is returned when the client cannot be reached.
        if (!initClient()) return team;
        
        try {
            Object storage = getStorageMethod.invoke(cobblemonClientInstance);
            if (storage == null) return team;

            Object party = getMyParty(storage);
            if (party == null) return team;

            if (party instanceof Iterable<?> iterable) {
                for (Object pokemon : iterable) {
                    if (pokemon == null) continue;
                    Object speciesObj = callAny(pokemon, "getSpecies");
                    // Identifier, then showdown id, then name; "pikachu" is used only when there
                    // is no species object.
                    String species = speciesObj != null
                            ? stripNamespace(String.valueOf(firstValue(
                                    callAny(speciesObj, "getResourceIdentifier", "getIdentifier", "getId"),
                                    callAny(speciesObj, "showdownId", "getShowdownId"),
                                    callAny(speciesObj, "getName"))))
                            : "pikachu";
                    if (species == null || species.isBlank() || "null".equals(species)) continue;

                    int level = asInt(callAny(pokemon, "getLevel"), 50);
                    int currentHp = asInt(callAny(pokemon, "getCurrentHp", "getHealth", "getHp"), 100);
                    int maxHp = asInt(callAny(pokemon, "getMaxHp", "getMaxHealth"), 100);

                    // readHeldItemStack never returns null, so heldItem stays "" unless the stack
                    // passes the method_7960 check.
                    net.minecraft.class_1799 heldItemStack = readHeldItemStack(pokemon);
                    String heldItem = "";
                    if (heldItemStack != null && !heldItemStack.method_7960()) {
                        heldItem = net.minecraft.class_7923.field_41178.method_10221(heldItemStack.method_7909()).toString();
                    }

                    java.util.List<String> moves = new java.util.ArrayList<>();
                    java.util.List<java.util.Map<String, Integer>> movesInfo = new java.util.ArrayList<>();
                    Object moveset = callAny(pokemon, "getMoveSet", "getMoveset", "getMoves");
                    if (moveset instanceof Iterable<?> movesIterable) {
                        for (Object moveInst : movesIterable) {
                            if (moveInst == null) continue;
                            Object template = callAny(moveInst, "getTemplate", "getMove");
                            // String.valueOf turns a missing name into the text "null", which the
                            // check below drops.
                            String moveName = template != null
                                    ? String.valueOf(callAny(template, "getName", "getDisplayName"))
                                    : null;
                            if (moveName == null) {
                                moveName = String.valueOf(callAny(moveInst, "getName", "getDisplayName"));
                            }
                            if (moveName != null && !moveName.isEmpty() && !"null".equals(moveName)) {
                                moves.add(moveName);
                                int pp = asInt(callAny(moveInst, "getCurrentPp", "getPp", "getPP"), 1);
                                // Without a readable max, the current PP stands in, with a floor
                                // of 1.
                                int maxPp = asInt(callAny(moveInst, "getMaxPp", "getMaxPP"), Math.max(1, pp));
                                // Entries are added to moves and movesInfo together, so index i in
                                // each refers to the same move. PP is kept at 0 or more and max PP
                                // at 1 or more, so a read PP of -2 is stored as 0.
                                java.util.Map<String, Integer> pi = new java.util.HashMap<>();
                                pi.put("pp", Math.max(0, pp));
                                pi.put("max_pp", Math.max(1, maxPp));
                                movesInfo.add(pi);
                            }
                        }
                    }

                    NpcBattleEngine.NpcPokemonConfig p = new NpcBattleEngine.NpcPokemonConfig();
                    Object uuidObj = callAny(pokemon, "getUuid", "getUUID");
                    // Without a readable UUID a new random one is made, so the same Pokémon gets a
                    // different id on each call.
                    p.pokemonUuid = uuidObj != null ? String.valueOf(uuidObj) : java.util.UUID.randomUUID().toString();
                    p.species = species;
                    Object nicknameObj = callAny(pokemon, "getNickname");
                    // A nickname may come wrapped in an Optional; an empty one counts as no
                    // nickname.
                    if (nicknameObj instanceof java.util.Optional<?> optional) {
                        nicknameObj = optional.orElse(null);
                    }
                    if (nicknameObj != null) {
                        String nickname = nicknameObj instanceof net.minecraft.class_2561 text
                                ? text.getString() : String.valueOf(nicknameObj);
                        // A nickname equal to the species name, ignoring case, is not kept.
                        if (nickname != null && !nickname.isBlank() && !"null".equalsIgnoreCase(nickname)
                                && !nickname.equalsIgnoreCase(species)) {
                            p.nickname = nickname;
                        }
                    }
                    p.level = level;
                    p.heldItem = heldItem;
                    p.moves = moves;
                    p.movesInfo = movesInfo;
                    // The identity is applied before the try block below. Nature and ability read
                    // there overwrite it, while formId is only filled there when the identity left
                    // it blank.
                    applyIdentity(p, battleIdentity(pokemon, speciesObj, species));

                    // Read configured values (nature, ability, gender, shiny, friendship, form, aspects, tera type, status, IVs, EVs) from Cobblemon
                    try {
                        Object natureObj = firstValue(callAny(pokemon, "getEffectiveNature"), callAny(pokemon, "getNature"));
                        if (natureObj != null) {
                            Object natureName = callAny(natureObj, "getName");
                            // A nature without a readable name is stored as "serious".
                            p.nature = natureName != null ? stripNamespace(String.valueOf(natureName)).toLowerCase() : "serious";
                        }

                        Object abilityObj = callAny(pokemon, "getAbility");
                        if (abilityObj != null) {
                            Object abilityTemplate = callAny(abilityObj, "getTemplate");
                            String abName = abilityTemplate != null ? String.valueOf(callAny(abilityTemplate, "getName")) : null;
                            if (abName == null) abName = String.valueOf(callAny(abilityObj, "getName"));
                            if (abName != null && !abName.isEmpty() && !"null".equals(abName)) {
                                p.ability = stripNamespace(abName);
                            }
                        }

                        Object genderObj = callAny(pokemon, "getGender");
                        if (genderObj != null) {
                            // Unrecognised gender values become "".
                            String gender = String.valueOf(genderObj).toUpperCase(java.util.Locale.ROOT);
                            p.gender = switch (gender) {
                                case "MALE", "M" -> "M";
                                case "FEMALE", "F" -> "F";
                                case "GENDERLESS", "NONE", "N" -> "N";
                                default -> "";
                            };
                        }

                        // Only an actual Boolean TRUE marks the Pokémon shiny.
                        p.shiny = Boolean.TRUE.equals(callAny(pokemon, "getShiny", "isShiny"));
                        // Friendship defaults to 255 when unreadable.
                        p.happiness = asInt(callAny(pokemon, "getFriendship", "getHappiness"), 255);
                        Object formObj = callAny(pokemon, "getForm");
                        if (formObj != null) {
                            Object formName = callAny(formObj, "formOnlyShowdownId", "getFormOnlyShowdownId", "getName", "getShowdownId");
                            if (p.formId.isBlank() && formName != null && !"null".equals(String.valueOf(formName))) {
                                p.formId = stripNamespace(String.valueOf(formName)).toLowerCase(java.util.Locale.ROOT);
                            }
                        }
                        Object aspectsObj = callAny(pokemon, "getAspects");
                        if (aspectsObj instanceof Iterable<?> iterableAspects) {
                            for (Object aspect : iterableAspects) {
                                if (aspect != null) p.aspects.add(String.valueOf(aspect));
                            }
                        }
                        Object teraObj = callAny(pokemon, "getTeraType");
                        if (teraObj != null) {
                            Object teraName = callAny(teraObj, "getName", "getShowdownId", "getId");
                            if (teraName != null) p.teraType = stripNamespace(String.valueOf(teraName));
                        }

                        // Status / ailment (burn, paralysis, poison, toxic, sleep, freeze)
                        Object statusObj = callAny(pokemon, "getStatus", "getStatusEffect");
                        if (statusObj != null) {
                            Object statusName = callAny(statusObj, "getShowdownName", "getShowdownId", "getName", "getId");
                            // Only letters survive after lowercasing, so spellings like "Burned"
                            // or "brn" reach the same case. An unrecognised status becomes "NONE",
                            // and the field is only touched when a status object exists.
                            String status = stripNamespace(statusName != null ? String.valueOf(statusName) : String.valueOf(statusObj))
                                    .toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z]", "");
                            p.status = switch (status) {
                                case "brn", "burn", "burned" -> "BRN";
                                case "par", "paralysis", "paralyzed" -> "PAR";
                                case "psn", "poison", "poisoned" -> "PSN";
                                case "tox", "toxic" -> "TOX";
                                case "slp", "sleep", "asleep" -> "SLP";
                                case "frz", "freeze", "frozen" -> "FRZ";
                                default -> "NONE";
                            };
                        }

                        Object ivsObj = callAny(pokemon, "getIvs");
                        if (ivsObj != null) {
                            // Each stat that cannot be read takes the default: 31 for IVs, 0 for
                            // EVs.
                            for (String stat : new String[]{"hp", "attack", "defense", "special_attack", "special_defense", "speed"}) {
                                int iv = getStatValue(ivsObj, stat, 31);
                                p.ivs.put(stat, iv);
                            }
                        }

                        Object evsObj = callAny(pokemon, "getEvs");
                        if (evsObj != null) {
                            for (String stat : new String[]{"hp", "attack", "defense", "special_attack", "special_defense", "speed"}) {
                                int ev = getStatValue(evsObj, stat, 0);
                                p.evs.put(stat, ev);
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Shedinja always has 1 HP.
                    boolean isShedinja = "shedinja".equalsIgnoreCase(species) || "munja".equalsIgnoreCase(species);
                    if (isShedinja) {
                        p.maxHp = 1;
                        p.currentHp = currentHp > 0 ? 1 : 0;
                    } else {
                        p.maxHp = Math.max(1, maxHp);
                        p.currentHp = Math.max(0, currentHp);
                    }

                    // Attempt to read Cobblemon stats directly
                    p.attack = asInt(callAny(pokemon, "getAttack"), -1);
                    p.defense = asInt(callAny(pokemon, "getDefense"), -1);
                    p.speed = asInt(callAny(pokemon, "getSpeed"), -1);

                    // If stats are missing, let the battle engine compute them, keeping the read HP
                    if (p.attack <= 0 || p.defense <= 0 || p.speed <= 0) {
                        int origMaxHp = p.maxHp;
                        int origCurHp = p.currentHp;
                        NpcBattleEngine.initializePokemonStats(p);
                        // origMaxHp is at least 1 from the branches above, so the read max HP
                        // always replaces whatever the engine computed.
                        if (origMaxHp > 0) {
                            p.maxHp = origMaxHp;
                        }
                        if (isShedinja) {
                            p.maxHp = 1;
                            p.currentHp = origCurHp > 0 ? 1 : 0;
                        } else if (origCurHp >= origMaxHp && p.maxHp > 0) {
                            p.currentHp = p.maxHp;
                        } else {
                            p.currentHp = Math.min(p.maxHp, origCurHp);
                        }
                    }

                    // Read types
                    p.types = readTypes(speciesObj);
                    if (p.types.isEmpty()) {
                        p.types = getSpeciesTypes(species);
                    }
                    if (p.types.isEmpty()) {
                        p.types = java.util.Collections.singletonList("normal");
                    }

                    team.add(p);
                }
            }
        } catch (Throwable e) {
            // A failure stops the loop, but Pokémon already added are still returned.
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error reading player battle party: " + e.getMessage());
        }
        return team;
    }

    private static net.minecraft.class_1799 readHeldItemStack(Object pokemon) {
        // Names are tried in this order; when none resolves, class_1799.field_8037 is returned
        // rather than null.
        Object value = callAny(pokemon,
                "heldItem",
                "getHeldItem",
                "heldItemNoCopy$common",
                "getHeldItem$common");
        if (value instanceof net.minecraft.class_1799 stack) {
            return stack;
        }
        if (value == null) {
            return net.minecraft.class_1799.field_8037;
        }
        Object nested = callAny(value, "getItemStack", "asItemStack", "getStack", "stack", "getItem");
        if (nested instanceof net.minecraft.class_1799 stack) {
            return stack;
        }
        if (nested instanceof net.minecraft.class_1792 item) {
            // A bare class_1792 is wrapped in a new class_1799.
            return new net.minecraft.class_1799(item);
        }
        return net.minecraft.class_1799.field_8037;
    }

    public static java.util.List<String> getAvailableSpeciesList() {
        // A sorted copy of the dictionary keys, so callers may change it freely.
        java.util.List<String> list = new java.util.ArrayList<>(SPECIES_TYPE_DICTIONARY.keySet());
        java.util.Collections.sort(list);
        return list;
    }

    private static Object invokeWithPlayerOrUUID(Object storage, Method m, class_1657 player) {
        try {
            Class<?>[] params = m.getParameterTypes();
            // The argument is chosen by the first parameter's type. A method with no parameters,
            // or any invoke failure, ends in the catch and gives null.
            if (params[0] == UUID.class) {
                return m.invoke(storage, player.method_5667());
            } else {
                return m.invoke(storage, player);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each name is tried as a public no-argument method (cached), then as a public field, then as
     * a field declared on the exact runtime class. The first name that resolves returns its value
     * even when that value is null, and later names are then not tried. Where a null should fall
     * through to another name, callers wrap separate calls in firstValue.
     */
    private static Object callAny(Object target, String... methodNames) {
        if (target == null) return null;
        for (String name : methodNames) {
            try {
                Method m = method(target.getClass(), name);
                if (m != null) return m.invoke(target);
            } catch (Throwable ignored) {
            }
            try {
                Field f = target.getClass().getField(name);
                if (f != null) return f.get(target);
            } catch (Throwable ignored) {
            }
            try {
                Field f = target.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static Object getCobblemonStatObject(String statName) {
        String[] packages = {
            "com.cobblemon.mod.common.api.pokemon.stats.Stats",
            "com.cobblemon.mod.common.api.stats.Stats"
        };
        // Stat names use the "defence" spelling here, so "special_defense" looks up field
        // SPECIAL_DEFENCE or getter getSpecialDefence.
        String normalizedStat = statName.replace("defense", "defence");
        for (String pkg : packages) {
            try {
                Class<?> statsClass = Class.forName(pkg);
                try {
                    Field f = statsClass.getField(normalizedStat.toUpperCase());
                    if (f != null) return f.get(null);
                } catch (Throwable ignored) {}
                try {
                    Field instField = statsClass.getField("INSTANCE");
                    Object inst = instField.get(null);
                    if (inst != null) {
                        Method m = statsClass.getMethod("get" + getCamelCase(normalizedStat));
                        return m.invoke(inst);
                    }
                } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * "special_defence" gives "SpecialDefence". An empty segment, as in "a__b", makes substring
     * throw.
     */
    private static String getCamelCase(String statName) {
        String[] parts = statName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(p.substring(0, 1).toUpperCase()).append(p.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Two Stat class locations are tried, each with get and then getOrDefault, before falling back
     * to accessors or fields on statsObj.
     */
    private static int getStatValue(Object statsObj, String statName, int fallback) {
        if (statsObj == null) return fallback;
        String normalizedStat = statName.replace("defense", "defence");
        // First, try invoking statsObj.get(statEnumObject)
        Object statObj = getCobblemonStatObject(normalizedStat);
        if (statObj != null) {
            try {
                Class<?> statClass = Class.forName("com.cobblemon.mod.common.api.pokemon.stats.Stat");
                try {
                    Method m = statsObj.getClass().getMethod("get", statClass);
                    return asInt(m.invoke(statsObj, statObj), fallback);
                } catch (Throwable ignored) {
                    try {
                        Method m = statsObj.getClass().getMethod("getOrDefault", statClass, Object.class);
                        return asInt(m.invoke(statsObj, statObj, fallback), fallback);
                    } catch (Throwable ignored2) {}
                }
            } catch (Throwable ignored) {}
            try {
                Class<?> statClass = Class.forName("com.cobblemon.mod.common.api.stats.Stat");
                try {
                    Method m = statsObj.getClass().getMethod("get", statClass);
                    return asInt(m.invoke(statsObj, statObj), fallback);
                } catch (Throwable ignored) {
                    try {
                        Method m = statsObj.getClass().getMethod("getOrDefault", statClass, Object.class);
                        return asInt(m.invoke(statsObj, statObj, fallback), fallback);
                    } catch (Throwable ignored2) {}
                }
            } catch (Throwable ignored) {}
        }
        // Fall back to camelCase accessors or fields
        String camelName = normalizedStat;
        if (statName.contains("_")) {
            String[] parts = statName.split("_");
            StringBuilder sb = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                sb.append(parts[i].substring(0, 1).toUpperCase()).append(parts[i].substring(1));
            }
            camelName = sb.toString();
        }
        Object val = callAny(statsObj, 
                camelName, 
                "get" + camelName.substring(0, 1).toUpperCase() + camelName.substring(1), 
                statName);
        return asInt(val, fallback);
    }

    /**
     * Only successful lookups are cached, keyed as class name "#" method name, so a missing method
     * is looked up again on every call.
     */
    private static Method method(Class<?> owner, String name) {
        String key = owner.getName() + "#" + name;
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) return cached;
        try {
            Method m = owner.getMethod(name);
            METHOD_CACHE.put(key, m);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null for null or text that does not parse as a UUID.
     */
    private static UUID asUuid(Object value) {
        if (value instanceof UUID u) return u;
        if (value == null) return null;
        try {
            return UUID.fromString(String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Numbers are truncated by intValue, so 12.9 gives 12. Text must be a whole integer, so "12.5"
     * gives the fallback.
     */
    private static int asInt(Object value, int fallback) {
        if (value instanceof Number n) return n.intValue();
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Any non-null text other than "true", ignoring case, gives false rather than the fallback.
     */
    private static boolean asBool(Object value, boolean fallback) {
        if (value instanceof Boolean b) return b;
        if (value == null) return fallback;
        try {
            return Boolean.parseBoolean(String.valueOf(value));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * A namespace prefix before the last colon is dropped, then everything but letters:
     * "cobblemon:Fire " becomes "fire". Null gives "".
     */
    static String cleanTypeStr(String s) {
        if (s == null) return "";
        String clean = s.toLowerCase().trim();
        // Drop a namespace prefix such as "cobblemon:"
        int idx = clean.lastIndexOf(':');
        if (idx != -1) {
            clean = clean.substring(idx + 1);
        }
        return clean.replaceAll("[^a-z]", "");
    }

    static Object getSpeciesByName(String name) {
        if (name != null && !name.isBlank()) {
            try {
                Class<?> psClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
                Object instance = psClass.getField("INSTANCE").get(null);
                Method getByName = psClass.getMethod("getByName", String.class);
                // The name is lowercased and trimmed before lookup; the second class location is
                // tried only if this one throws.
                return getByName.invoke(instance, name.toLowerCase().trim());
            } catch (Throwable e) {
                try {
                    Class<?> psClass = Class.forName("com.cobblemon.mod.common.pokemon.PokemonSpecies");
                    Object instance = psClass.getField("INSTANCE").get(null);
                    Method getByName = psClass.getMethod("getByName", String.class);
                    return getByName.invoke(instance, name.toLowerCase().trim());
                } catch (Throwable e1) {
                    return null;
                }
            }
        }
        return null;
    }

    static boolean isValidSpecies(String name) {
        // The name is translated first, then checked against the local dictionary before the
        // Cobblemon registry.
        String cleanName = translateFrenchToEnglish(name);
        if (SPECIES_TYPE_DICTIONARY.containsKey(cleanName)) {
            return true;
        }
        return getSpeciesByName(cleanName) != null;
    }

    private static final Map<String, String[]> SPECIES_TYPE_DICTIONARY = new HashMap<>();
    private static final Map<String, String> FRENCH_TO_ENGLISH_SPECIES;
    private static final PokedexAudit UNAVAILABLE_AUDIT;

}
