package net.velneza.pokevent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2960;

/**
 * Reflective bridge to Cobblemon: every class and member is looked up by name at call time, so
 * this class loads and runs without Cobblemon on the classpath, and lookup failures are logged or
 * absorbed instead of thrown.
 */
public final class PokeventCobblemonBridge {

    private static final PokedexAudit UNAVAILABLE_AUDIT;

    /**
     * The third constructor argument is passed as null. setResponse must run before
     * checkForFinishedChoosing so the check sees this request's answer. With no active battle the
     * response is stored but nothing triggers the check.
     */
    public static void submitMoveChoice(Object rawRequest, String moveId, String targetPnx) {
        try {
            Class<?> responseClass = Class.forName("com.cobblemon.mod.common.battles.MoveActionResponse");
            Constructor<?> ctor = responseClass.getConstructor(String.class, String.class, String.class);
            Object response = ctor.newInstance(moveId, targetPnx, null);

            Method setResponseMethod = rawRequest.getClass().getMethod("setResponse", Class.forName("com.cobblemon.mod.common.battles.ShowdownActionResponse"));
            setResponseMethod.invoke(rawRequest, response);

            Object activeBattle = getActiveBattle();
            if (activeBattle != null) {
                Method checkMethod = activeBattle.getClass().getMethod("checkForFinishedChoosing");
                checkMethod.invoke(activeBattle);
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
    }

    public static void submitSwitchChoice(Object rawRequest, UUID pokemonUuid) {
        try {
            Class<?> responseClass = Class.forName("com.cobblemon.mod.common.battles.SwitchActionResponse");
            Constructor<?> ctor = responseClass.getConstructor(UUID.class);
            Object response = ctor.newInstance(pokemonUuid);

            Method setResponseMethod = rawRequest.getClass().getMethod("setResponse", Class.forName("com.cobblemon.mod.common.battles.ShowdownActionResponse"));
            setResponseMethod.invoke(rawRequest, response);

            Object activeBattle = getActiveBattle();
            if (activeBattle != null) {
                Method checkMethod = activeBattle.getClass().getMethod("checkForFinishedChoosing");
                checkMethod.invoke(activeBattle);
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
    }

    public static void submitCancelChoice(Object rawRequest) {
        try {
            Class<?> responseClass = Class.forName("com.cobblemon.mod.common.battles.CancelActionResponse");
            Constructor<?> ctor = responseClass.getConstructor();
            Object response = ctor.newInstance();

            Method setResponseMethod = rawRequest.getClass().getMethod("setResponse", Class.forName("com.cobblemon.mod.common.battles.ShowdownActionResponse"));
            setResponseMethod.invoke(rawRequest, response);

            Object activeBattle = getActiveBattle();
            if (activeBattle != null) {
                Method checkMethod = activeBattle.getClass().getMethod("checkForFinishedChoosing");
                checkMethod.invoke(activeBattle);
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
    }

    public static void submitForfeitChoice(Object rawRequest) {
        try {
            Class<?> responseClass = Class.forName("com.cobblemon.mod.common.battles.ForfeitActionResponse");
            Constructor<?> ctor = responseClass.getConstructor();
            Object response = ctor.newInstance();

            Method setResponseMethod = rawRequest.getClass().getMethod("setResponse", Class.forName("com.cobblemon.mod.common.battles.ShowdownActionResponse"));
            setResponseMethod.invoke(rawRequest, response);

            Object activeBattle = getActiveBattle();
            if (activeBattle != null) {
                Method checkMethod = activeBattle.getClass().getMethod("checkForFinishedChoosing");
                checkMethod.invoke(activeBattle);
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", e);
        }
    }

    /**
     * Tries three sources in order: per-entry knowledge from the live manager, then CAUGHT records
     * in getSpeciesRecords, then the size of a static collection or map on ClientPokedexManager.
     * Returns 0 when none of them yields a value.
     */
    public static int getPokedexCount() {
        try {
            // First try to get the live CobblemonClient singleton instance to read synced data
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = cobblemonClientClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object cobblemonClient = instanceField.get(null);
            
            if (cobblemonClient != null) {
                // Get pokedexManager via reflection
                Method getPokedexDataMethod = null;
                // getDeclaredMethods only sees methods declared on CobblemonClient itself, not
                // inherited ones.
                for (Method m : cobblemonClientClass.getDeclaredMethods()) {
                    if ("getClientPokedexData".equals(m.getName()) && m.getParameterCount() == 0) {
                        getPokedexDataMethod = m;
                        break;
                    }
                }
                
                if (getPokedexDataMethod != null) {
                    getPokedexDataMethod.setAccessible(true);
                    Object pokedexManager = getPokedexDataMethod.invoke(cobblemonClient);
                    
                    if (pokedexManager != null) {
                        // Ask the live manager for each synchronized dex entry instead of counting map keys.
                        Map<String, Object> dexEntries = getSynchronizedPokedexEntries();
                        if (!dexEntries.isEmpty()) {
                            int caughtEntries = countCaughtDexEntries(pokedexManager, dexEntries.values());
                            // A negative result means the manager has no getHighestKnowledgeFor,
                            // so the record-map count below is used instead.
                            if (caughtEntries >= 0) {
                                return caughtEntries;
                            }
                        }
                        // Get speciesRecords map (it may be private, search superclasses)
                        Method getRecordsMethod = null;
                        // Walks up to but not including Object, stopping at the nearest class that
                        // declares the method.
                        for (Class<?> cls = pokedexManager.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
                            for (Method m : cls.getDeclaredMethods()) {
                                if ("getSpeciesRecords".equals(m.getName()) && m.getParameterCount() == 0) {
                                    getRecordsMethod = m;
                                    break;
                                }
                            }
                            if (getRecordsMethod != null) break;
                        }
                        
                        if (getRecordsMethod != null) {
                            getRecordsMethod.setAccessible(true);
                            Object mapObj = getRecordsMethod.invoke(pokedexManager);
                            if (mapObj instanceof Map<?, ?> speciesRecords) {
                                int caughtCount = 0;
                                for (Object record : speciesRecords.values()) {
                                    if (record == null) continue;
                                    try {
                                        // Get the knowledge enum of this record
                                        Method getKnowledge = record.getClass().getMethod("getKnowledge");
                                        Object knowledge = getKnowledge.invoke(record);
                                        if (knowledge != null) {
                                            Method nameMethod = knowledge.getClass().getMethod("name");
                                            String kName = (String) nameMethod.invoke(knowledge);
                                            if ("CAUGHT".equals(kName)) {
                                                caughtCount++;
                                            }
                                        }
                                    } catch (Throwable ignored) { }
                                }
                                return caughtCount;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Pokedex] Error reflecting Pokédex via CobblemonClient: " + e.getMessage());
        }
        
        // Baseline fallback in case the client entry point was unavailable.
        try {
            Class<?> managerClass = Class.forName("com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager");
            // Instance fields throw on get(null) and are skipped. The first static Collection or
            // Map that getDeclaredFields yields decides the result.
            for (Field f : managerClass.getDeclaredFields()) {
                f.setAccessible(true);
                try {
                    Object val = f.get(null);
                    if (val instanceof Collection) return ((Collection<?>) val).size();
                    if (val instanceof Map) return ((Map<?, ?>) val).size();
                } catch (Throwable ignored) { }
            }
            return 0;
        } catch (Throwable e) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Pokedex] Fallback error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Any count() or getSpecies() overload with no parameters raises the figure, and the largest
     * wins. If a later call throws, the value reached so far is kept.
     */
    public static int getPokedexAvailableCount() {
        // Read Cobblemon's live species registry first.
        int registeredSpecies = 0;
        try {
            Class<?> speciesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            for (Method method : speciesClass.getMethods()) {
                if ("count".equals(method.getName()) && method.getParameterCount() == 0) {
                    Object value = method.invoke(null);
                    if (value instanceof Number number) {
                        registeredSpecies = Math.max(registeredSpecies, number.intValue());
                    }
                }
            }
            for (Method method : speciesClass.getMethods()) {
                if ("getSpecies".equals(method.getName()) && method.getParameterCount() == 0) {
                    Object value = method.invoke(null);
                    if (value instanceof Collection<?> collection) {
                        registeredSpecies = Math.max(registeredSpecies, collection.size());
                    }
                    if (value instanceof Map<?, ?> map) {
                        registeredSpecies = Math.max(registeredSpecies, map.size());
                    }
                }
            }
        } catch (Throwable error) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Pokedex] Unable to read live species registry: " + error.getMessage());
        }

        try {
            // Use the larger of the registry count and the synchronized dex entry count.
            return Math.max(registeredSpecies, getSynchronizedPokedexEntries().size());
        } catch (Throwable error) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Pokedex] Unable to read synchronized dex entries: " + error.getMessage());
            return Math.max(0, registeredSpecies);
        }
    }

    /**
     * Reads the dex entries synchronized to this client, keyed by entry id.
     */
    private static Map<String, Object> getSynchronizedPokedexEntries() throws ReflectiveOperationException {
        Class<?> dexesClass = Class.forName("com.cobblemon.mod.common.api.pokedex.Dexes");
        Object dexes = dexesClass.getField("INSTANCE").get(null);
        Object rawMap = dexesClass.getMethod("getDexEntryMap").invoke(dexes);
        if (!(rawMap instanceof Map<?, ?> definitions)) {
            return new LinkedHashMap<>();
        }

        return collectSynchronizedPokedexEntries(definitions);
    }

    /**
     * Takes a plain map so it needs no Dexes singleton. Entries keep the order of the definitions,
     * and for an id seen in several definitions the first one wins. A definition that throws
     * partway keeps the entries added before the throw.
     */
    static Map<String, Object> collectSynchronizedPokedexEntries(Map<?, ?> definitions) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object definition : definitions.values()) {
            if (definition == null) continue;
            try {
                Object rawEntries = definition.getClass().getMethod("getEntries").invoke(definition);
                if (rawEntries instanceof Collection<?> entries) {
                    for (Object entry : entries) {
                        if (entry == null) continue;
                        Object id = entry.getClass().getMethod("getId").invoke(entry);
                        if (id != null) {
                            result.putIfAbsent(id.toString(), entry);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // Skip definitions that cannot be read.
            }
        }
        return result;
    }

    /**
     * Matches by name and arity only; the parameter type is not checked. setAccessible lets a
     * non-public declaration be invoked.
     */
    private static Method highestKnowledgeMethod(Object pokedexManager) {
        if (pokedexManager == null) {
            return null;
        }
        for (Class<?> cls = pokedexManager.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if ("getHighestKnowledgeFor".equals(method.getName()) && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when counting is impossible, which callers must keep apart from 0 caught.
     * Knowledge counts only when it is an enum named CAUGHT.
     */
    static int countCaughtDexEntries(Object pokedexManager, Collection<?> entries) {
        if (pokedexManager == null) {
            return -1;
        }
        Method highest = highestKnowledgeMethod(pokedexManager);
        if (highest == null) {
            return -1;
        }
        int caught = 0;
        for (Object entry : entries) {
            try {
                Object knowledge = highest.invoke(pokedexManager, entry);
                if (knowledge instanceof Enum<?> value && "CAUGHT".equals(value.name())) {
                    caught++;
                }
            } catch (Throwable ignored) {
                // A malformed entry must not stop counting the remaining entries.
            }
        }
        return caught;
    }

    public record PokedexAudit(
            int caught,
            int total,
            int missing,
            List<String> missingSpecies,
            List<String> encounteredSpecies,
            boolean available
    ) {
        /**
         * Null lists become empty, and both are copied into unmodifiable lists. List.copyOf
         * rejects null elements.
         */
        public PokedexAudit {
            missingSpecies = List.copyOf(missingSpecies == null ? List.of() : missingSpecies);
            encounteredSpecies = List.copyOf(encounteredSpecies == null ? List.of() : encounteredSpecies);
        }

        /**
         * Capped at 100 and 0 when total is not positive. Example: 3 caught of 4 gives 75.0. 5 of
         * 4 gives 100.0.
         */
        public double percentage() {
            return total > 0 ? Math.min(100.0D, caught * 100.0D / total) : 0.0D;
        }
    }

    /**
     * Non-enum or null knowledge ranks 0, the same as an unknown constant.
     */
    private static int knowledgeRank(Object knowledge) {
        if (knowledge instanceof Enum<?> value) {
            return switch (value.name()) {
                case "CAUGHT" -> 2;
                case "ENCOUNTERED" -> 1;
                default -> 0;
            };
        }
        return 0;
    }

    /**
     * Returns null on any failure, which makes highestKnowledgeMethod return null and the audit
     * report unavailable.
     */
    private static Object clientPokedexManager() {
        try {
            Class<?> clientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = clientClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            return callAny(instanceField.get(null), "getClientPokedexData");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Audits the synchronized dex entries against the client's knowledge records.
     * Missing species names include ENCOUNTERED entries.
     */
    public static PokedexAudit auditPokedex() {
        Map<String, Object> entries;
        try {
            entries = getSynchronizedPokedexEntries();
        } catch (Throwable error) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Pokedex] Unable to read synchronized dex entries for audit: " + error.getMessage());
            return UNAVAILABLE_AUDIT;
        }
        if (entries.isEmpty()) {
            return UNAVAILABLE_AUDIT;
        }

        Object manager = clientPokedexManager();
        Method highest = highestKnowledgeMethod(manager);
        if (highest == null) {
            return UNAVAILABLE_AUDIT;
        }
        // An entry whose lookup throws gets null knowledge, ranks 0 and is counted as missing.
        return classifyDexEntries(entries, entry -> {
            try {
                return highest.invoke(manager, entry);
            } catch (Throwable ignored) {
                return null;
            }
        });
    }

    /**
     * total is entries.size(), so caught + missing always equals total. Entries whose stripped
     * name is blank still count as missing but are not listed. Names that collapse to the same
     * lowercase string are counted once per entry but listed once. Example: a caught, b
     * encountered, c unknown gives caught 1, missing 2, missingSpecies [b, c], encounteredSpecies
     * [b].
     */
    static PokedexAudit classifyDexEntries(Map<String, Object> entries, Function<Object, Object> knowledgeOf) {
        if (entries == null || entries.isEmpty()) {
            return UNAVAILABLE_AUDIT;
        }

        int caught = 0;
        int missing = 0;
        Set<String> missingSpecies = new TreeSet<>();
        Set<String> encounteredSpecies = new TreeSet<>();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            int rank = knowledgeRank(knowledgeOf.apply(entry.getValue()));
            if (rank >= 2) {
                caught++;
                continue;
            }

            missing++;
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            String species = stripNamespace(entry.getKey()).toLowerCase(Locale.ROOT);
            if (species.isBlank()) {
                continue;
            }
            missingSpecies.add(species);
            // Encountered species are always also in missingSpecies.
            if (rank == 1) {
                encounteredSpecies.add(species);
            }
        }
        return new PokedexAudit(caught, entries.size(), missing, List.copyOf(missingSpecies), List.copyOf(encounteredSpecies), true);
    }

    /**
     * Recurses into getEntries results, both keys and values for maps. getId and getEntries are
     * both tried on the same value, so a value can add its own id and those of its children. The
     * destination set collapses duplicates.
     */
    private static void collectDexEntryIds(Object value, Set<String> destination) {
        if (value == null) return;

        // Strings and identifiers are taken as ids themselves.
        if (value instanceof CharSequence || value instanceof class_2960) {
            destination.add(value.toString());
            return;
        }

        try {
            Object id = value.getClass().getMethod("getId").invoke(value);
            if (id != null) {
                destination.add(id.toString());
            }
        } catch (Throwable ignored) {
            // Values without getId are skipped.
        }

        try {
            Object entries = value.getClass().getMethod("getEntries").invoke(value);
            if (entries instanceof Collection<?> collection) {
                for (Object entry : collection) {
                    collectDexEntryIds(entry, destination);
                }
            } else if (entries instanceof Map<?, ?> map) {
                for (Object key : map.keySet()) {
                    collectDexEntryIds(key, destination);
                }
                for (Object entry : map.values()) {
                    collectDexEntryIds(entry, destination);
                }
            }
        } catch (Throwable ignored) {
            // Values without getEntries are skipped.
        }
    }

    /**
     * Returns an empty set on any failure. Ids added before a failure are kept.
     */
    public static Set<String> getCaughtPokedexSpeciesIds() {
        Set<String> result = new HashSet<>();
        try {
            Class<?> clientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = clientClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object client = instanceField.get(null);
            Object manager = callAny(client, "getClientPokedexData");
            Object rawRecords = callAny(manager, "getSpeciesRecords");
            if (!(rawRecords instanceof Map<?, ?> records)) return result;

            for (Map.Entry<?, ?> entry : records.entrySet()) {
                Object knowledge = callAny(entry.getValue(), "getKnowledge");
                // Compares the knowledge's string form case-insensitively, unlike the name()
                // comparisons elsewhere in this class.
                if (knowledge == null || !"CAUGHT".equalsIgnoreCase(String.valueOf(knowledge))) continue;
                // Tries the listed accessors on the key and falls back to the key itself when none
                // yields a value.
                Object rawId = callAny(entry.getKey(), "getResourceIdentifier", "getIdentifier", "getId");
                String id = stripNamespace(String.valueOf(rawId == null ? entry.getKey() : rawId));
                if (!id.isBlank()) result.add(id.toLowerCase(Locale.ROOT));
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

}
