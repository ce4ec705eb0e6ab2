package net.velneza.pokevent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.arena.NpcBattleEngine;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

/**
 * Bridges to the Cobblemon battle system through reflection.
 */
public final class PokeventCobblemonBridge {

    private static Field battleInstanceField;
    private static Method battleGetActiveBattleMethod;

    /**
     * These caches are concurrent because lookups may come from more than one thread.
     */
    private static final Map<String, List<String>> SPECIES_TYPES_CACHE = new ConcurrentHashMap<>();
    private static final Map<Object, String> ELEMENTAL_TYPE_NAME_CACHE = new ConcurrentHashMap<>();

    private static final Map<String, String[]> SPECIES_TYPE_DICTIONARY = new HashMap<>();
    private static final Map<String, String> FRENCH_TO_ENGLISH_SPECIES;

    static String stripAccents(String s) {
        if (s == null) return "";
        // Lowercasing uses the default locale. Only the accents listed here are folded, so "
        // Électrique " becomes "electrique", while other marks pass through.
        String clean = s.toLowerCase().trim();
        clean = clean.replaceAll("[éèêë]", "e");
        clean = clean.replaceAll("[àâä]", "a");
        clean = clean.replaceAll("[îï]", "i");
        clean = clean.replaceAll("[ôö]", "o");
        clean = clean.replaceAll("[ûüù]", "u");
        clean = clean.replaceAll("[ç]", "c");
        return clean;
    }

    /**
     * Names are looked up after lowercasing, trimming and accent folding. An unknown name comes
     * back in that folded form rather than as given.
     */
    static String translateFrenchToEnglish(String name) {
        if (name == null) return "";
        String stripped = stripAccents(name);
        if (FRENCH_TO_ENGLISH_SPECIES.containsKey(stripped)) {
            return FRENCH_TO_ENGLISH_SPECIES.get(stripped);
        }
        return stripped;
    }

    static String translateTypeFrenchToEnglish(String type) {
        if (type == null) return "";
        // Every character outside a to z is removed, including accented letters, so the French
        // cases match only unaccented spellings. Names with no case, such as English ones, pass
        // through unchanged.
        String t = type.toLowerCase().trim().replaceAll("[^a-z]", "");
        switch (t) {
            case "feu": return "fire";
            case "eau": return "water";
            case "plante": return "grass";
            case "normal": return "normal";
            case "vol": case "volant": return "flying";
            case "poison": return "poison";
            case "sol": return "ground";
            case "roche": return "rock";
            case "insecte": case "insect": return "bug";
            case "spectre": return "ghost";
            case "acier": return "steel";
            case "electrique": case "electricite": return "electric";
            case "psy": return "psychic";
            case "glace": return "ice";
            case "dragon": return "dragon";
            case "tenebres": case "tenebre": return "dark";
            case "fee": return "fairy";
            case "combat": return "fighting";
            default: return t;
        }
    }

    public static List<String> getSpeciesTypes(String name) {
        String cleanName = translateFrenchToEnglish(name);
        // Dictionary entries are answered without reflection. Arrays.asList returns a fixed-size
        // view backed by the stored array, so callers must not write to it.
        if (SPECIES_TYPE_DICTIONARY.containsKey(cleanName)) {
            return Arrays.asList(SPECIES_TYPE_DICTIONARY.get(cleanName));
        }
        Object speciesObj = getSpeciesByName(cleanName);
        // The empty result here is immutable.
        if (speciesObj == null) return Collections.emptyList();
        return readTypes(speciesObj);
    }

    private static void processRawTypeObj(Object raw, List<String> out) {
        if (raw == null) return;
        // Collection is checked before the broader Iterable, and arrays are handled separately
        // because they are not Iterable. Duplicates are dropped, and the first-seen order is kept.
        if (raw instanceof Collection) {
            for (Object t : (Collection<?>) raw) {
                if (t != null) {
                    String name = getElementalTypeName(t);
                    if (!name.isEmpty() && !out.contains(name)) out.add(name);
                }
            }
        } else if (raw instanceof Object[]) {
            for (Object t : (Object[]) raw) {
                if (t != null) {
                    String name = getElementalTypeName(t);
                    if (!name.isEmpty() && !out.contains(name)) out.add(name);
                }
            }
        } else if (raw instanceof Iterable) {
            for (Object t : (Iterable<?>) raw) {
                if (t != null) {
                    String name = getElementalTypeName(t);
                    if (!name.isEmpty() && !out.contains(name)) out.add(name);
                }
            }
        } else {
            String name = getElementalTypeName(raw);
            // A single value, unlike an element of a collection or array, is kept only when its
            // name is 3 to 12 characters long. A value that is not a type is thus unlikely to pass
            // as one.
            if (!name.isEmpty() && !out.contains(name) && name.length() >= 3 && name.length() <= 12) {
                out.add(name);
            }
        }
    }

    private static List<String> readTypes(Object speciesObj) {
        if (speciesObj == null) return new ArrayList<>();

        Object nameVal = callAny(speciesObj, "getName");
        // The cache key is the species name lowercased and trimmed. When the name is missing or
        // empty, nothing is read from or written to the cache.
        String nameKey = nameVal != null ? String.valueOf(nameVal).toLowerCase().trim() : null;
        if (nameKey != null && !nameKey.isEmpty()) {
            List<String> cached = SPECIES_TYPES_CACHE.get(nameKey);
            if (cached != null) return cached;
        }

        List<String> types = new ArrayList<>();
        Class<?> clazz = speciesObj.getClass();
        // The subclass is searched before its superclasses. The first zero-argument method, then
        // field, whose name contains "type" and yields at least one name wins. Java does not
        // specify the order of getDeclaredMethods, so when several members match, which one wins
        // is not fixed.
        while (clazz != null && clazz != Object.class) {
            // Method scan
            for (Method m : clazz.getDeclaredMethods()) {
                String name = m.getName().toLowerCase();
                if (name.contains("type") && m.getParameterCount() == 0) {
                    try {
                        m.setAccessible(true);
                        Object raw = m.invoke(speciesObj);
                        if (raw != null) {
                            processRawTypeObj(raw, types);
                            if (!types.isEmpty()) break;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // The break above only leaves the member loop, and this one stops the climb up the
            // class chain.
            if (!types.isEmpty()) break;

            // Field scan
            for (Field f : clazz.getDeclaredFields()) {
                String name = f.getName().toLowerCase();
                if (name.contains("type")) {
                    try {
                        f.setAccessible(true);
                        Object raw = f.get(speciesObj);
                        if (raw != null) {
                            processRawTypeObj(raw, types);
                            if (!types.isEmpty()) break;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            if (!types.isEmpty()) break;
            clazz = clazz.getSuperclass();
        }

        // These fallbacks run only when the scan found nothing. They use the conventional getter
        // first, then the field.
        if (types.isEmpty()) {
            try {
                Object raw = callAny(speciesObj, "getTypes");
                if (raw == null) {
                    try {
                        Field f = speciesObj.getClass().getDeclaredField("types");
                        f.setAccessible(true);
                        raw = f.get(speciesObj);
                    } catch (Throwable ignored) {}
                }
                if (raw != null) {
                    processRawTypeObj(raw, types);
                }
            } catch (Throwable ignored) {}
        }

        if (types.isEmpty()) {
            Object t = callAny(speciesObj, "getPrimaryType");
            if (t == null) {
                try {
                    Field f = speciesObj.getClass().getDeclaredField("primaryType");
                    f.setAccessible(true);
                    t = f.get(speciesObj);
                } catch (Throwable ignored) {}
            }
            if (t != null) {
                String name = getElementalTypeName(t);
                if (!name.isEmpty()) {
                    types.add(name);
                }
            }
        }

        if (nameKey != null && !nameKey.isEmpty()) {
            // Empty results are cached too, so a species whose types could not be read stays empty
            // for as long as this class is loaded. Callers get the cached list itself and must not
            // modify it.
            SPECIES_TYPES_CACHE.put(nameKey, types);
        }
        return types;
    }

    private static String getElementalTypeName(Object t) {
        if (t == null) return "";
        // The cache is keyed by the type object itself, so equal objects share one entry. Null
        // keys never reach the map because of the check above, and an empty result is cached as
        // well.
        String cached = ELEMENTAL_TYPE_NAME_CACHE.get(t);
        if (cached != null) return cached;

        String resolved = "";
        Class<?> clazz = t.getClass();
        while (clazz != null && clazz != Object.class) {
            // Method scan
            for (Method m : clazz.getDeclaredMethods()) {
                String mName = m.getName().toLowerCase();
                // Any zero-argument method with "name" or "display" in its name counts. The first
                // one whose cleaned value is non-empty is used.
                if ((mName.contains("name") || mName.contains("display")) && m.getParameterCount() == 0) {
                    try {
                        m.setAccessible(true);
                        Object val = m.invoke(t);
                        if (val != null) {
                            String clean = cleanTypeStr(String.valueOf(val));
                            if (!clean.isEmpty()) {
                                resolved = clean;
                                break;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
            if (!resolved.isEmpty()) break;

            // Field scan
            for (Field f : clazz.getDeclaredFields()) {
                String fName = f.getName().toLowerCase();
                if (fName.contains("name") || fName.contains("display")) {
                    try {
                        f.setAccessible(true);
                        Object val = f.get(t);
                        if (val != null) {
                            String clean = cleanTypeStr(String.valueOf(val));
                            if (!clean.isEmpty()) {
                                resolved = clean;
                                break;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
            if (!resolved.isEmpty()) break;
            clazz = clazz.getSuperclass();
        }

        if (resolved.isEmpty()) {
            Object val = callAny(t, "getName", "getDisplayName", "name");
            if (val == null) {
                try {
                    Field f = t.getClass().getDeclaredField("name");
                    f.setAccessible(true);
                    val = f.get(t);
                } catch (Throwable ignored) {}
            }
            // When no name can be found, toString of the type object is cleaned instead.
            String typeStr = val != null ? String.valueOf(val) : t.toString();
            resolved = cleanTypeStr(typeStr);
        }

        ELEMENTAL_TYPE_NAME_CACHE.put(t, resolved);
        return resolved;
    }

    public static final class ActiveBattleState {
        public final List<ActiveBattlePokemonInfo> playerActive;
        public final List<ActiveBattlePokemonInfo> opponentActive;
        public final List<ActiveBattlePokemonInfo> playerParty;
        public final List<SingleActionRequestInfo> pendingRequests;
        public final boolean mustChoose;

        /**
         * The lists are stored as passed, not copied.
         */
        public ActiveBattleState(List<ActiveBattlePokemonInfo> playerActive,
                                  List<ActiveBattlePokemonInfo> opponentActive,
                                  List<ActiveBattlePokemonInfo> playerParty,
                                  List<SingleActionRequestInfo> pendingRequests,
                                  boolean mustChoose) {
            this.playerActive = playerActive;
            this.opponentActive = opponentActive;
            this.playerParty = playerParty;
            this.pendingRequests = pendingRequests;
            this.mustChoose = mustChoose;
        }
    }

    public static final class ActiveBattlePokemonInfo {
        public final UUID uuid;
        public final String name;
        public final String species;
        public final int level;
        public final int hp;
        public final int maxHp;
        public final String status;
        public final List<String> types;
        public final String pnx;
        public final boolean isFainted;

        public ActiveBattlePokemonInfo(UUID uuid, String name, String species, int level,
                                        int hp, int maxHp, String status, List<String> types,
                                        String pnx, boolean isFainted) {
            this.uuid = uuid;
            this.name = name;
            this.species = species;
            this.level = level;
            this.hp = hp;
            this.maxHp = maxHp;
            this.status = status;
            this.types = types;
            this.pnx = pnx;
            this.isFainted = isFainted;
        }
    }

    public static final class BattleMoveInfo {
        public final String id;
        public final String name;
        public final int pp;
        public final int maxPp;
        public final String type;
        public final boolean disabled;

        public BattleMoveInfo(String id, String name, int pp, int maxPp, String type, boolean disabled) {
            this.id = id;
            this.name = name;
            this.pp = pp;
            this.maxPp = maxPp;
            this.type = type;
            this.disabled = disabled;
        }
    }

    public static final class SingleActionRequestInfo {
        public final Object rawRequest;
        public final UUID activePokemonUuid;
        public final String activePokemonPnx;
        public final List<BattleMoveInfo> moves;
        public final boolean forceSwitch;
        public final boolean canCancel;

        public SingleActionRequestInfo(Object rawRequest, UUID activePokemonUuid, String activePokemonPnx,
                                        List<BattleMoveInfo> moves, boolean forceSwitch, boolean canCancel) {
            this.rawRequest = rawRequest;
            this.activePokemonUuid = activePokemonUuid;
            this.activePokemonPnx = activePokemonPnx;
            this.moves = moves;
            this.forceSwitch = forceSwitch;
            this.canCancel = canCancel;
        }
    }

    public static Object getActiveBattle() {
        if (!initBattle()) return null;
        try {
            // The static field is read with a null receiver, and any failure here yields null
            // rather than an exception.
            Object cobblemonClient = battleInstanceField.get(null);
            return battleGetActiveBattleMethod.invoke(cobblemonClient);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getActiveBattleId() {
        Object activeBattle = getActiveBattle();
        if (activeBattle == null) return "";
        try {
            Object value = callAny(activeBattle,
                "getBattleId", "getBattleID", "getBattleUuid", "getBattleUUID",
                "getUuid", "getUUID", "getId",
                "battleId", "battleID", "uuid", "id");
            if (value == null) return "";
            String id = String.valueOf(value).trim().toLowerCase();
            // A string containing '@' looks like a default Object.toString, which carries no
            // usable id. Otherwise "Battle #7" is lowercased and stripped to "battle7".
            if (id.isEmpty() || id.contains("@")) return "";
            return id.replaceAll("[^a-z0-9_.:-]", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static ActiveBattleState getActiveBattleState() {
        Object activeBattle = getActiveBattle();
        if (activeBattle == null) return null;

        try {
            // A null from any of these boolean getters fails on unboxing. It drops into the outer
            // catch, so the whole snapshot comes back null.
            boolean mustChoose = (boolean) callAny(activeBattle, "getMustChoose");
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides = null;
            if (sidesRaw instanceof Object[]) {
                sides = (Object[]) sidesRaw;
            } else if (sidesRaw instanceof Collection) {
                sides = ((Collection<?>) sidesRaw).toArray();
            }

            if (sides == null || sides.length < 2) return null;

            Object playerSide = null;
            Object opponentSide = null;

            class_310 mc = class_310.method_1551();
            // Without the local player there is no UUID to match sides against.
            if (mc.field_1724 == null) return null;
            UUID playerUuid = mc.field_1724.method_5667();

            for (Object side : sides) {
                Object actorsObj = callAny(side, "getActors");
                if (actorsObj instanceof List) {
                    for (Object actor : (List<?>) actorsObj) {
                        UUID actorUuid = asUuid(callAny(actor, "getUuid"));
                        if (playerUuid.equals(actorUuid)) {
                            playerSide = side;
                            break;
                        }
                    }
                }
                if (playerSide != null) break;
            }

            // If no side lists the local player's UUID, the first two sides are taken in order.
            // Sides beyond the second are never used.
            if (playerSide == null) {
                playerSide = sides[0];
                opponentSide = sides[1];
            } else {
                opponentSide = (playerSide == sides[0]) ? sides[1] : sides[0];
            }

            List<ActiveBattlePokemonInfo> playerActive = new ArrayList<>();
            List<ActiveBattlePokemonInfo> opponentActive = new ArrayList<>();
            mapActiveSide(playerSide, playerActive);
            mapActiveSide(opponentSide, opponentActive);

            List<ActiveBattlePokemonInfo> playerParty = new ArrayList<>();
            Object actorsObj = callAny(playerSide, "getActors");
            if (actorsObj instanceof List) {
                for (Object actor : (List<?>) actorsObj) {
                    UUID actorUuid = asUuid(callAny(actor, "getUuid"));
                    if (playerUuid.equals(actorUuid)) {
                        Object pokemonList = callAny(actor, "getPokemon");
                        if (pokemonList instanceof List) {
                            for (Object pObj : (List<?>) pokemonList) {
                                if (pObj == null) continue;
                                UUID uuid = asUuid(callAny(pObj, "getUuid"));
                                Object speciesObj = callAny(pObj, "getSpecies");
                                // The party entry uses the species name for both name and species,
                                // and its status and pnx are left empty.
                                String species = speciesObj != null ? String.valueOf(callAny(speciesObj, "getName")) : "";
                                int level = asInt(callAny(pObj, "getLevel"), 1);
                                // A missing health value reads as 0, so the Pokémon is counted as
                                // fainted.
                                int hp = asInt(callAny(pObj, "getCurrentHp", "getHealth"), 0);
                                int maxHp = asInt(callAny(pObj, "getMaxHp"), 0);
                                List<String> types = readTypes(speciesObj);
                                // Types are read from the species object first, and the name-based
                                // lookup is used only when that finds none.
                                if (types.isEmpty() && !species.isEmpty()) {
                                    types = getSpeciesTypes(species);
                                }
                                boolean isFainted = hp <= 0;
                                playerParty.add(new ActiveBattlePokemonInfo(uuid, species, species, level, hp, maxHp, "", types, "", isFainted));
                            }
                        }
                    }
                }
            }

            List<SingleActionRequestInfo> pendingRequests = new ArrayList<>();
            Object pendingRequestsRaw = callAny(activeBattle, "getPendingActionRequests");
            if (pendingRequestsRaw instanceof List) {
                for (Object req : (List<?>) pendingRequestsRaw) {
                    if (req == null) continue;
                    Object resp = callAny(req, "getResponse");
                    // Requests that already hold a response have been answered and are left out.
                    // Only open choices are reported.
                    if (resp != null) continue;

                    Object actPoke = callAny(req, "getActivePokemon");
                    UUID activeMonUuid = null;
                    String activeMonPnx = "";
                    if (actPoke != null) {
                        activeMonPnx = String.valueOf(callAny(actPoke, "getPNX"));
                        Object batPoke = callAny(actPoke, "getBattlePokemon");
                        if (batPoke != null) {
                            activeMonUuid = asUuid(callAny(batPoke, "getUuid"));
                        }
                    }

                    boolean forceSwitch = (boolean) callAny(req, "getForceSwitch");
                    boolean canCancel = (boolean) callAny(req, "getCanCancel");

                    List<BattleMoveInfo> moves = new ArrayList<>();
                    Object moveSet = callAny(req, "getMoveSet");
                    if (moveSet != null) {
                        Object movesRaw = callAny(moveSet, "getMoves");
                        if (movesRaw instanceof List) {
                            for (Object ibm : (List<?>) movesRaw) {
                                if (ibm == null) continue;
                                String moveId = String.valueOf(callAny(ibm, "getId"));
                                String moveName = String.valueOf(callAny(ibm, "getMove"));
                                int pp = asInt(callAny(ibm, "getPp"), 0);
                                int maxPp = asInt(callAny(ibm, "getMaxpp"), 0);
                                boolean disabled = (boolean) callAny(ibm, "getDisabled");
                                // The move type comes from NpcBattleEngine by move id, not from
                                // the battle data.
                                String moveType = translateMoveType(moveId);
                                moves.add(new BattleMoveInfo(moveId, moveName, pp, maxPp, moveType, disabled));
                            }
                        }
                    }
                    pendingRequests.add(new SingleActionRequestInfo(req, activeMonUuid, activeMonPnx, moves, forceSwitch, canCancel));
                }
            }

            return new ActiveBattleState(playerActive, opponentActive, playerParty, pendingRequests, mustChoose);
        } catch (Throwable e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
            return null;
        }
    }

    /**
     * Move types are resolved by id through NpcBattleEngine.
     */
    private static String translateMoveType(String moveId) {
        return NpcBattleEngine.getMoveType(moveId);
    }

    private static void mapActiveSide(Object side, List<ActiveBattlePokemonInfo> list) {
        Object actorsObj = callAny(side, "getActors");
        if (actorsObj instanceof List) {
            for (Object actor : (List<?>) actorsObj) {
                Object activePokeList = callAny(actor, "getActivePokemon");
                if (activePokeList instanceof List) {
                    for (Object actPoke : (List<?>) activePokeList) {
                        if (actPoke == null) continue;
                        String pnx = String.valueOf(callAny(actPoke, "getPNX"));
                        
                        Object batPoke = callAny(actPoke, "getBattlePokemon");
                        if (batPoke != null) {
                            UUID uuid = asUuid(callAny(batPoke, "getUuid"));
                            Object displayNameObj = callAny(batPoke, "getDisplayName");
                            String name = displayNameObj != null ? String.valueOf(callAny(displayNameObj, "getString")) : "";
                            Object prop = callAny(batPoke, "getProperties");
                            String species = "";
                            if (prop != null) {
                                species = String.valueOf(callAny(prop, "getSpecies"));
                                // The species id may carry a namespace prefix, and only the part
                                // after the last colon is kept. For example, "cobblemon:bulbasaur"
                                // becomes "bulbasaur".
                                int idx = species.lastIndexOf(':');
                                if (idx != -1) species = species.substring(idx + 1);
                            }
                            int level = asInt(callAny(batPoke, "getLevel"), 1);
                            // The cast expects getHpValue to return a Float, and Math.round turns
                            // it into an int. For example, 12.5 becomes 13, and 0.4 becomes 0,
                            // which is then reported as fainted.
                            int hp = Math.round((float) callAny(batPoke, "getHpValue"));
                            int maxHp = Math.round((float) callAny(batPoke, "getMaxHp"));
                            Object statusObj = callAny(batPoke, "getStatus");
                            // The status is reported as the simple class name of the status
                            // object, not as a display text.
                            String status = statusObj != null ? statusObj.getClass().getSimpleName() : "";
                            // Types for active Pokémon come from the stripped species name only.
                            List<String> types = getSpeciesTypes(species);
                            list.add(new ActiveBattlePokemonInfo(uuid, name, species, level, hp, maxHp, status, types, pnx, hp <= 0));
                        }
                    }
                }
            }
        }
    }

}
