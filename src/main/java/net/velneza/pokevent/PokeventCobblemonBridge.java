package net.velneza.pokevent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_640;
import java.util.Iterator;
import java.util.Locale;
import net.velneza.client.mastery.RarePokemonClassifier;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import com.google.gson.JsonObject;
import net.velneza.arena.NpcBattleEngine;
import java.util.Arrays;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Bridge tra Pokevent e l'API Cobblemon via reflection.
 * <p>
 * The class holds static lookup tables, one from English species name to type names and one from
 * French species name to English species name, plus a shared placeholder audit. Both maps are
 * filled in the static block while the class is initialized. Class initialization completes before
 * any other thread can use the class, so concurrent reads need no locking as long as nothing puts
 * into the maps afterwards.
 * <p>
 * Bridges to the Cobblemon battle system through reflection.
 * <p>
 * Reflective bridge to Cobblemon: every class and member is looked up by name at call time, so
 * this class loads and runs without Cobblemon on the classpath, and lookup failures are logged or
 * absorbed instead of thrown.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class PokeventCobblemonBridge {

    // Stato reflection lato client
    /**
     * Reflective handles are resolved once and reused across calls.
     */
    private static boolean clientInitAttempted = false;
    private static boolean clientAvailable = false;
    private static Object cobblemonClientInstance;
    private static Method getStorageMethod;
    private static Method getMyPartyMethod;
    private static Field myPartyField;

    // Stato reflection lato server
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

    // Stato reflection battaglie
    private static boolean battleInitAttempted = false;
    private static boolean battleAvailable = false;
    private static Field battleInstanceField;
    private static Method battleGetActiveBattleMethod;

    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_FIELDS = ConcurrentHashMap.newKeySet();

    /**
     * These caches are concurrent because lookups may come from more than one thread.
     */
    private static final Map<String, List<String>> SPECIES_TYPES_CACHE = new ConcurrentHashMap<>();
    private static final Map<Object, String> ELEMENTAL_TYPE_NAME_CACHE = new ConcurrentHashMap<>();

    private PokeventCobblemonBridge() {}

    /**
     * Snapshot of one Pokemon. Identity and stats are final, while descriptive fields start as ""
     * and may be filled in after construction.
     */
    public static final class PartyPokemon {
        public final UUID uuid;
        public final String species;
        public final int level;
        public final List<String> types;
        public final int hp;
        public final boolean shiny;
        public final String heldItemName;
        public final String heldItemId;
        public final int maxHp;
        public final int attack;
        public final int defense;
        public final int specialAttack;
        public final int specialDefense;
        public final int speed;
        public final Map<String, Integer> ivs;
        public final Map<String, Integer> evs;
        public final List<String> moves = new ArrayList<>();
        public String nickname = "";
        public String ability = "";
        public String nature = "";
        public String teraType = "";
        public String originalTrainer = "";
        public String speciesId = "";
        public String formId = "";
        public String showdownId = "";
        public String originalNature = "";
        public int identityVersion;
        public final Set<String> aspects = new LinkedHashSet<>();
        public boolean radiant;

        public final Set<String> labels = new LinkedHashSet<>();

        public PartyPokemon(UUID uuid, String species, int level, List<String> types, int hp, boolean shiny) {
            // maxHp defaults to the current hp, the five stats to 10, and the IV and EV maps to
            // new empty mutable maps.
            this(uuid, species, level, types, hp, shiny, "", "", hp, 10, 10, 10, 10, 10, new HashMap<>(), new HashMap<>());
        }

        public PartyPokemon(UUID uuid, String species, int level, List<String> types, int hp, boolean shiny,
                            String heldItemName, String heldItemId) {
            this(uuid, species, level, types, hp, shiny, heldItemName, heldItemId, hp, 10, 10, 10, 10, 10, new HashMap<>(), new HashMap<>());
        }

        public PartyPokemon(UUID uuid, String species, int level, List<String> types, int hp, boolean shiny,
                            String heldItemName, String heldItemId, int maxHp, int attack, int defense,
                            int specialAttack, int specialDefense, int speed, Map<String, Integer> ivs, Map<String, Integer> evs) {
            this.uuid = uuid;
            this.species = species;
            this.level = level;
            this.types = types;
            this.hp = hp;
            this.shiny = shiny;
            this.heldItemName = heldItemName;
            this.heldItemId = heldItemId;
            this.maxHp = maxHp;
            this.attack = attack;
            this.defense = defense;
            this.specialAttack = specialAttack;
            this.specialDefense = specialDefense;
            this.speed = speed;
            this.ivs = ivs;
            this.evs = evs;
        }

        /**
         * Chiave univoca: UUID se presente, altrimenti specie+livello.
         */
        public String stableKey() {
            // Without a UUID, Pokemon of the same species and level share a key, for example
            // "pikachu#5", and collapse into one entry when deduplicated.
            return uuid != null ? uuid.toString() : species.toLowerCase() + "#" + level;
        }
    }

    public record BattleParticipant(String name, String uuid) {}

    public record BattleSides(List<BattleParticipant> allies, List<BattleParticipant> opponents, String battleId) {}

    /**
     * Ritorna la party del player: prima lato client, poi lato server come fallback.
     */
    public static List<PartyPokemon> getParty(class_1657 player) {
        List<PartyPokemon> clientResult = getPartyClientSide();
        if (!clientResult.isEmpty()) return clientResult;

        // Se il client-side e' vuoto ma player NON e' null e l'init client non e' ancora stato tentato:
        // riprova client side con init client.
        if (player != null && !clientInitAttempted) {
            initClient();
            clientResult = getPartyClientSide();
            if (!clientResult.isEmpty()) return clientResult;
        }

        // Client-side vuoto: usa server-side
        if (player != null) {
            return getPartyServerSide(player);
        }
        return Collections.emptyList();
    }

    // =====================================================================
    // CLIENT-SIDE READER
    // =====================================================================

    static List<PartyPokemon> getPartyClientSide() {
        List<PartyPokemon> result = new ArrayList<>();
        if (!initClient()) {
            return result;
        }

        try {
            Object storage = getStorageMethod.invoke(cobblemonClientInstance);
            if (storage == null) {
                return result;
            }

            Object party = getMyParty(storage);
            if (party == null) {
                return result;
            }
            extractPokemonFromIterable(party, result);
        } catch (Throwable e) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error reading client party: " + e.getMessage());
        }
        return result;
    }

    // =========================================================
    // LETTURA PC
    // =========================================================

    private static java.lang.reflect.Method getPcMethod = null;

    private static java.lang.reflect.Field pcField = null;

    private static boolean pcInitAttempted = false;

    private static PcScanCursor incrementalPcScan;

    /**
     * Volatile so a replaced list or flag is visible to threads reading the snapshot.
     */
    private static volatile List<PartyPokemon> latestPcSnapshot = List.of();

    private static volatile boolean latestPcSnapshotReady;

    /**
     * Starts true so the first reconciliation scans immediately.
     */
    private static volatile boolean ownedScanRequested = true;

    private static volatile boolean explicitReconciliationRequested;

    private static volatile long nextOwnedScanAtMs;

    private static final long OWNED_RECONCILE_INTERVAL_MS = 60_000L;

    private static final long EXPLICIT_RECONCILE_CONFIRM_MS = 2_000L;

    /**
     * When complete is false the list is always empty.
     */
    record PcScanBatch(List<PartyPokemon> pokemon, boolean complete) {}

    public record OwnedPokemonSnapshot(List<PartyPokemon> pokemon, boolean complete, boolean reconciledNow) {}

    public record ReconciliationStatus(boolean complete, boolean reconciledNow) {}

    private static final class PcScanCursor {
        final Object identity;
        final List<Object> sources;
        final List<PartyPokemon> result = new ArrayList<>();
        int index;

        PcScanCursor(Object identity, List<Object> sources) {
            this.identity = identity;
            this.sources = sources;
        }
    }

    /** Lettura completa del PC lato client. */
    static List<PartyPokemon> getPCClientSide() {
        List<PartyPokemon> result = new ArrayList<>();
        if (!initClient()) {
            return result;
        }
        try {
            Object storage = getStorageMethod.invoke(cobblemonClientInstance);
            if (storage == null) {
                return result;
            }
            Object pc = resolveClientPc(storage);
            if (pc == null) {
                return result;
            }

            // Elements whose class name contains "Box" are read as boxes. Any other element is
            // taken as a single Pokemon.
            if (pc instanceof java.util.Collection<?> boxes) {
                for (Object box : boxes) {
                    if (box == null) continue;
                    String boxClass = box.getClass().getName();
                    if (boxClass.contains("Box")) {
                        extractFromBox(box, result);
                    } else {
                        addPokemon(box, result);
                    }
                }
            } else {
                java.lang.reflect.Method getBoxes = null;
                for (String methodName : new String[]{"getBoxes", "boxes", "getBoxesList"}) {
                    try { getBoxes = pc.getClass().getMethod(methodName); break; }
                    catch (NoSuchMethodException ignored) {}
                }
                if (getBoxes != null) {
                    Object boxesObj = getBoxes.invoke(pc);
                    if (boxesObj instanceof java.util.Collection<?> boxesCol) {
                        for (Object box : boxesCol) extractFromBox(box, result);
                    }
                } else {
                    extractPokemonFromIterable(pc, result);
                }
            }
        } catch (Throwable e) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon] Error reading client PC: " + e.getMessage());
        }
        return result;
    }

    /** Estrae al massimo maxSources (fra 1 e 4) box per chiamata, proseguendo la scansione incrementale. */
    static PcScanBatch scanPCClientSideBatch(int maxSources) {
        // Clamps the request to 1..4 sources, so 0 becomes 1 and 10 becomes 4. Every call makes
        // progress, but no call reads more than four boxes.
        int budget = Math.max(1, Math.min(4, maxSources));
        try {
            if (!initClient()) {
                // Storage client non disponibile: ripiego sul PC lato server del player locale.
                net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                net.minecraft.class_1657 player = client == null ? null : client.field_1724;
                if (player != null && initServer() && storageGetPCMethod != null) {
                    // The cursor is tied to this player object by reference. A different player
                    // instance discards the partial scan and starts over.
                    if (incrementalPcScan == null || incrementalPcScan.identity != player) {
                        Object pc = resolveServerPc(player);
                        if (pc == null) return new PcScanBatch(List.of(), true);
                        incrementalPcScan = new PcScanCursor(player, pcSources(pc));
                    }
                    return advancePcCursor(incrementalPcScan, budget);
                }
                return new PcScanBatch(List.of(), true);
            }

            Object storage = getStorageMethod.invoke(cobblemonClientInstance);
            // The cursor is resumed only while the storage object is the same instance. A new
            // storage restarts the scan and drops what was collected.
            if (storage != null && incrementalPcScan != null && incrementalPcScan.identity == storage) {
                return advancePcCursor(incrementalPcScan, budget);
            }
            Object pc = storage == null ? null : resolveClientPc(storage);
            if (pc == null) {
                incrementalPcScan = null;
                return new PcScanBatch(List.of(), true);
            }
            incrementalPcScan = new PcScanCursor(storage, pcSources(pc));
            return advancePcCursor(incrementalPcScan, budget);
        } catch (Throwable error) {
            incrementalPcScan = null;
            VelneZaDiagnostics.debug("[Pokevent-Cobblemon] Incremental PC scan failed safely: {}",
                    error.getMessage());
            return new PcScanBatch(List.of(), true);
        }
    }

    private static PcScanBatch advancePcCursor(PcScanCursor cursor, int budget) {
        int processed = 0;
        // The budget counts every source taken from the cursor, null ones included. Because the
        // increment is postfix, exactly budget sources are consumed per call: with budget 4 and
        // index 10 of 25 sources, this call reads 10 through 13 and leaves index at 14.
        while (cursor.index < cursor.sources.size() && processed++ < budget) {
            Object source = cursor.sources.get(cursor.index++);
            if (source == null) {
                continue;
            }
            // Same classification as the full read, with iterables and arrays also expanded
            // instead of treated as one Pokemon.
            if (source.getClass().getName().contains("Box")) {
                extractFromBox(source, cursor.result);
            } else if (source instanceof Iterable<?> || source instanceof Object[]) {
                extractPokemonFromIterable(source, cursor.result);
            } else {
                addPokemon(source, cursor.result);
            }
        }
        // Pokemon found so far stay in the cursor and are not returned. Callers only ever get a
        // fully scanned PC, never part of one.
        if (cursor.index < cursor.sources.size()) {
            return new PcScanBatch(List.of(), false);
        }
        // The result is copied before the cursor is dropped, so the next call starts a fresh scan
        // from the first source.
        List<PartyPokemon> complete = List.copyOf(cursor.result);
        incrementalPcScan = null;
        return new PcScanBatch(complete, true);
    }

    /** Scarta la scansione incrementale in corso. */
    static void resetIncrementalPcScan() {
        incrementalPcScan = null;
    }

    /**
     * Forces a scan on the next advance and shortens the interval that follows it.
     */
    public static void requestOwnedPokemonReconciliation() {
        ownedScanRequested = true;
        explicitReconciliationRequested = true;
    }

    public static void resetOwnedPokemonReconciliation() {
        incrementalPcScan = null;
        latestPcSnapshot = List.of();
        latestPcSnapshotReady = false;
        ownedScanRequested = true;
        explicitReconciliationRequested = false;
        // Zero makes the next advance scan at once.
        nextOwnedScanAtMs = 0L;
    }

    public static OwnedPokemonSnapshot advanceOwnedPokemonSnapshot(class_1657 player, int maxSources) {
        ReconciliationStatus status = advancePcReconciliation(maxSources);
        return currentOwnedPokemonSnapshot(player, status.reconciledNow());
    }

    public static ReconciliationStatus advancePcReconciliation(int maxSources) {
        long now = System.currentTimeMillis();
        // Scans are also forced by time. nextOwnedScanAtMs starts at 0, so the first call always
        // scans.
        if (now >= nextOwnedScanAtMs) {
            ownedScanRequested = true;
        }

        boolean reconciled = false;
        if (ownedScanRequested) {
            PcScanBatch batch = scanPCClientSideBatch(maxSources);
            if (batch.complete()) {
                latestPcSnapshot = batch.pokemon();
                latestPcSnapshotReady = true;
                ownedScanRequested = false;
                // After an explicit request the next scan comes 2 s later instead of 60 s. For
                // example, finishing at now = 10_000 gives 12_000 rather than 70_000, so a second
                // pass confirms the first.
                nextOwnedScanAtMs = now + (explicitReconciliationRequested
                        ? EXPLICIT_RECONCILE_CONFIRM_MS
                        : OWNED_RECONCILE_INTERVAL_MS);
                explicitReconciliationRequested = false;
                reconciled = true;
            }
        }
        // complete means some scan has finished since the last reset, not necessarily during this
        // call.
        return new ReconciliationStatus(latestPcSnapshotReady, reconciled);
    }

    public static ReconciliationStatus currentReconciliationStatus() {
        return new ReconciliationStatus(latestPcSnapshotReady, false);
    }

    public static OwnedPokemonSnapshot currentOwnedPokemonSnapshot(class_1657 player, boolean reconciledNow) {
        // The party is added before the PC snapshot and putIfAbsent keeps the first entry. A
        // Pokemon present in both is reported with its party data, and the order is party first,
        // then PC.
        Map<String, PartyPokemon> unique = new LinkedHashMap<>();
        for (PartyPokemon pokemon : getParty(player)) {
            if (pokemon != null) unique.putIfAbsent(pokemon.stableKey(), pokemon);
        }
        for (PartyPokemon pokemon : latestPcSnapshot) {
            if (pokemon != null) unique.putIfAbsent(pokemon.stableKey(), pokemon);
        }
        return new OwnedPokemonSnapshot(List.copyOf(unique.values()), latestPcSnapshotReady, reconciledNow);
    }

    /**
     * Probing repeats on later calls until some candidate returns non-null, and the accessor found
     * is then cached. While every candidate is missing or returns null, nothing is cached and this
     * method returns null.
     */
    private static Object resolveClientPc(Object storage) throws ReflectiveOperationException {
        if (!pcInitAttempted) {
            pcInitAttempted = true;
            // Candidates are tried in this order and the first one returning non-null at probe
            // time is kept. Methods are preferred over fields.
            for (String name : new String[]{"getPC", "pc", "getPCStore", "pcStore", "getPcStore", "getBoxes", "boxes"}) {
                try {
                    Method candidate = storage.getClass().getMethod(name);
                    Object test = candidate.invoke(storage);
                    if (test != null) {
                        getPcMethod = candidate;
                        VelneZaDiagnostics.info("[Pokevent-Cobblemon-Init] Client-side PC via {}()", name);
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (getPcMethod == null) {
                for (String name : new String[]{"pc", "pcStore", "boxes"}) {
                    try {
                        Field candidate = storage.getClass().getDeclaredField(name);
                        // Declared fields may be private, so access must be forced before reading.
                        candidate.setAccessible(true);
                        if (candidate.get(storage) != null) {
                            pcField = candidate;
                            VelneZaDiagnostics.info("[Pokevent-Cobblemon-Init] Client-side PC via field {}", name);
                            break;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (getPcMethod == null && pcField == null) {
                pcInitAttempted = false;
            }
        }
        if (getPcMethod != null) {
            return getPcMethod.invoke(storage);
        }
        return pcField == null ? null : pcField.get(storage);
    }

    /**
     * The boxes are copied into a list so the cursor can walk a fixed sequence across calls. If no
     * box accessor gives a collection or iterable, the PC itself becomes the only source.
     */
    private static List<Object> pcSources(Object pc) {
        if (pc instanceof Collection<?> boxes) {
            return new ArrayList<>(boxes);
        }
        for (String name : new String[]{"getBoxes", "boxes", "getBoxesList"}) {
            try {
                Method method = pc.getClass().getMethod(name);
                Object boxes = method.invoke(pc);
                if (boxes instanceof Collection<?> collection) {
                    return new ArrayList<>(collection);
                }
                if (boxes instanceof Iterable<?> iterable) {
                    List<Object> result = new ArrayList<>();
                    iterable.forEach(result::add);
                    return result;
                }
            } catch (Throwable ignored) {
            }
        }
        return List.of(pc);
    }

    private static Object resolveServerPc(net.minecraft.class_1657 player) throws ReflectiveOperationException {
        Object cobblemon = cobblemonInstanceField.get(null);
        Object storage = cobblemonGetStorageMethod.invoke(cobblemon);
        return invokeWithPlayerOrUUID(storage, storageGetPCMethod, player);
    }

    /** Estrae i Pokemon da una singola Box. */
    private static void extractFromBox(Object box, List<PartyPokemon> out) {
        if (box == null) return;
        try {
            // The public iterator() is looked up by reflection. Any failure while obtaining or
            // walking it falls back to the generic iterable extraction.
            java.lang.reflect.Method iteratorMethod = box.getClass().getMethod("iterator");
            java.util.Iterator<?> it = (java.util.Iterator<?>) iteratorMethod.invoke(box);
            while (it.hasNext()) {
                Object poke = it.next();
                if (poke != null) addPokemon(poke, out);
            }
        } catch (Throwable e) {
            extractPokemonFromIterable(box, out);
        }
    }

    /**
     * Ritorna i Pokemon in PC: prima lato client, poi lato server come fallback
     * (stessa filosofia di getParty()).
     */
    static List<PartyPokemon> getPC(class_1657 player) {
        List<PartyPokemon> clientResult = getPCClientSide();
        if (!clientResult.isEmpty()) {
            return clientResult;
        }
        if (player != null && initServer()) {
            return getPCServerSide(player);
        }
        return Collections.emptyList();
    }

    /**
     * Full, non-incremental read of party and PC. Duplicates by stableKey keep the party entry.
     */
    public static List<PartyPokemon> getOwnedPokemon(class_1657 player) {
        final Map<String, PartyPokemon> unique = new java.util.LinkedHashMap<>();
        for (PartyPokemon pokemon : getParty(player)) {
            if (pokemon == null) {
                continue;
            }
            unique.putIfAbsent(pokemon.stableKey(), pokemon);
        }
        for (PartyPokemon pokemon : getPC(player)) {
            if (pokemon == null) {
                continue;
            }
            unique.putIfAbsent(pokemon.stableKey(), pokemon);
        }
        return new ArrayList<>(unique.values());
    }

    // =========================================================
    // DETECT TOTAL WIPE
    // Torna TRUE se la party non e' vuota e tutti i suoi Pokemon hanno HP <= 0.
    // =========================================================
    public static boolean isPartyFainted(class_1657 player) {
        // An empty party counts as not fainted. Otherwise every member must have hp of 0 or less.
        List<PartyPokemon> party = getParty(player);
        if (party.isEmpty()) return false; // player non ha party, non ne ha perso
        // Tutti i Pokemon con HP <= 0 = totale fainta
        for (PartyPokemon p : party) {
            if (p.hp > 0) return false;
        }
        return true;
    }

    // =====================================================================
    // BATTLE READER
    // =====================================================================

    public static final class BattleOpponentInfo {
        public final String name;
        public final String kind;
        public final boolean bossConfirmed;
        /**
         * Null name becomes "" and null kind becomes "UNKNOWN", so readers never see null.
         */
        BattleOpponentInfo(String name, String kind, boolean bossConfirmed) {
            this.name = name == null ? "" : name;
            this.kind = kind == null ? "UNKNOWN" : kind;
            this.bossConfirmed = bossConfirmed;
        }
    }

    /**
     * Matches a battle actor against a name or UUID given in any of these forms: username, dashed
     * UUID, or undashed UUID, all case-insensitive.
     */
    private static boolean actorMatches(Object actor, String targetName) {
        if (actor == null || targetName == null || targetName.isBlank()) return false;
        Object displayName = callAny(actor, "getDisplayName");
        // String.valueOf turns a null result into the text "null", which the checks below reject.
        String actorName = displayName != null ? String.valueOf(callAny(displayName, "getString")) : null;
        Object uuidObj = callAny(actor, "getUuid", "getUUID");
        String actorUuid = uuidObj != null ? String.valueOf(uuidObj) : null;

        String targetUsername = targetName;
        String targetUuid = null;
        
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.method_1562() != null) {
            // If a listed entry's name or id (dashed or not) equals targetName, that entry's name
            // and id are used as the canonical username and UUID for the comparisons below.
            for (net.minecraft.class_640 e : mc.method_1562().method_2880()) {
                if (e.method_2966().getName().equalsIgnoreCase(targetName) ||
                    e.method_2966().getId().toString().equalsIgnoreCase(targetName) ||
                    e.method_2966().getId().toString().replace("-", "").equalsIgnoreCase(targetName)) {
                    targetUsername = e.method_2966().getName();
                    targetUuid = e.method_2966().getId().toString();
                    break;
                }
            }
        }

        if (actorName != null && !actorName.isBlank() && !"null".equals(actorName)) {
            if (actorName.equalsIgnoreCase(targetUsername)) return true;
            if (targetUuid != null && actorName.equalsIgnoreCase(targetUuid)) return true;
            if (targetUuid != null && actorName.equalsIgnoreCase(targetUuid.replace("-", ""))) return true;
        }
        if (actorUuid != null && !actorUuid.isBlank() && !"null".equals(actorUuid)) {
            if (actorUuid.equalsIgnoreCase(targetUsername)) return true;
            if (targetUuid != null && actorUuid.equalsIgnoreCase(targetUuid)) return true;
            if (targetUuid != null && actorUuid.equalsIgnoreCase(targetUuid.replace("-", ""))) return true;
            if (actorUuid.replace("-", "").equalsIgnoreCase(targetUsername)) return true;
            if (targetUuid != null && actorUuid.replace("-", "").equalsIgnoreCase(targetUuid.replace("-", ""))) return true;
        }
        return false;
    }

    public static boolean isParticipantInActiveBattle(String selfName) {
        // A blank name returns false before any reflection is initialised.
        if (selfName == null || selfName.isBlank()) return false;

        if (!initBattle()) return false;

        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return false;

            // Sides may come back as an array or a collection. Any other shape is treated as no
            // battle.
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) {
                sides = arr;
            } else if (sidesRaw instanceof java.util.Collection<?> col) {
                sides = col.toArray();
            } else {
                return false;
            }

            // Cerca in ogni lato per l'utente
            for (Object side : sides) {
                if (side == null) continue;
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (actorsObj instanceof java.util.Collection<?> actors) {
                    for (Object actor : actors) {
                        if (actorMatches(actor, selfName)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static BattleParticipant battleParticipant(Object actor) {
        if (actor == null) return null;
        Object displayName = callAny(actor, "getDisplayName");
        Object rawDisplayName = displayName == null ? null : callAny(displayName, "getString");
        String actorName = rawDisplayName == null ? "" : String.valueOf(rawDisplayName).trim();
        Object uuidObj = callAny(actor, "getUuid", "getUUID");
        String actorUuid = uuidObj == null ? "" : String.valueOf(uuidObj).trim();

        // Prefer the tab-list entry so that players get their canonical name and UUID.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // The tab list is only consulted while a network handler is present. Otherwise only actor
        // data is used.
        if (mc != null && mc.method_1562() != null) {
            for (net.minecraft.class_640 entry : mc.method_1562().method_2880()) {
                String playerName = entry.method_2966().getName();
                String playerUuid = entry.method_2966().getId().toString();
                String compactUuid = playerUuid.replace("-", "");
                boolean nameMatches = !actorName.isEmpty() && (
                        actorName.equalsIgnoreCase(playerName)
                        || actorName.equalsIgnoreCase(playerUuid)
                        || actorName.equalsIgnoreCase(compactUuid));
                // The last clause also matches when the actor UUID and the tab entry differ only
                // by dashes.
                boolean uuidMatches = !actorUuid.isEmpty() && (
                        actorUuid.equalsIgnoreCase(playerName)
                        || actorUuid.equalsIgnoreCase(playerUuid)
                        || actorUuid.equalsIgnoreCase(compactUuid)
                        || actorUuid.replace("-", "").equalsIgnoreCase(compactUuid));
                if (!nameMatches && !uuidMatches) continue;
                // The UUID is normalised to compact lowercase, e.g.
                // "123E4567-E89B-12D3-A456-426614174000" becomes
                // "123e4567e89b12d3a456426614174000". Dedup keys and callers rely on this form.
                return new BattleParticipant(playerName, compactUuid.toLowerCase(java.util.Locale.ROOT));
            }
        }

        // Actors with no tab-list match are kept only when they look like players. Participant
        // lists therefore exclude wild Pokemon and NPC trainers.
        if (!isPlayerBattleActor(actor)) return null;
        if (actorName.isEmpty() && actorUuid.isEmpty()) return null;
        return new BattleParticipant(actorName, actorUuid.replace("-", "").toLowerCase(java.util.Locale.ROOT));
    }

    private static boolean isPlayerBattleActor(Object actor) {
        if (actor == null) return false;
        Object type = callAny(actor, "getType", "getActorType");
        // A type containing PLAYER wins. Otherwise the class name is checked case-insensitively.
        if (type != null && String.valueOf(type).toUpperCase(java.util.Locale.ROOT).contains("PLAYER")) {
            return true;
        }
        return actor.getClass().getName().toLowerCase(java.util.Locale.ROOT).contains("player");
    }

    private static List<BattleParticipant> participantsOfSide(Object side) {
        if (side == null) return List.of();
        Object actorsObj = callAny(side, "getActors", "getParticipants");
        if (!(actorsObj instanceof Collection<?> actors)) return List.of();
        List<BattleParticipant> result = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Object actor : actors) {
            BattleParticipant participant = battleParticipant(actor);
            if (participant == null) continue;
            // Deduplicates by UUID when known, else by lowercased name. The first actor with a
            // given key keeps its place.
            String key = !participant.uuid().isEmpty() ? participant.uuid() : participant.name().toLowerCase(java.util.Locale.ROOT);
            if (seen.add(key)) result.add(participant);
        }
        return List.copyOf(result);
    }

    public static BattleSides getActiveBattleSides(String selfName) {
        // A blank name returns before any reflective access. The cached battle handles are read
        // only after initBattle() succeeds.
        if (selfName == null || selfName.isBlank() || !initBattle()) return null;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return null;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> collection) sides = collection.toArray();
            else return null;
            // A battle with fewer than two sides has no opponent to report.
            if (sides.length < 2) return null;

            // The allied side is the first side containing an actor matching selfName. Later
            // matches are ignored.
            Object alliedSide = null;
            for (Object side : sides) {
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (actorsObj instanceof Collection<?> actors) {
                    for (Object actor : actors) {
                        if (actor != null && actorMatches(actor, selfName)) {
                            alliedSide = side;
                            break;
                        }
                    }
                }
                if (alliedSide != null) break;
            }
            if (alliedSide == null) return null;
            Object opponentSide = null;
            for (Object side : sides) {
                // With more than two sides, only the first side that is not the allied one is used
                // as the opponent.
                if (side != alliedSide) {
                    opponentSide = side;
                    break;
                }
            }
            if (opponentSide == null) return null;
            return new BattleSides(participantsOfSide(alliedSide), participantsOfSide(opponentSide), getActiveBattleId());
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String getActiveBattleOpponent(String selfName) {
        BattleSides sides = getActiveBattleSides(selfName);
        if (sides == null || sides.opponents().isEmpty()) return null;
        // Opponents hold only player participants, so battles against wild Pokemon or NPC trainers
        // yield null here.
        String name = sides.opponents().get(0).name();
        return (name == null || name.isBlank()) ? null : name;
    }

    /**
     * Variante qui lit directement {@code actor.getDisplayName().getString()}
     * sans passer par la tab-list, pour que trainers et Pokemon sauvages aient
     * aussi un nom.
     *
     * <p>L'adversaire = premier actor nomme d'un side autre que celui qui
     * contient {@code selfName}.
     *
     * @return nom display direct de l'adversaire (peut etre un Pokemon, un
     *         trainer, ou un nom joueur), null si battle inactive ou impossible
     *         a resoudre.
     */
    public static String getActiveBattleOpponentActorName(String selfName) {
        if (selfName == null || selfName.isBlank() || !initBattle()) return null;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return null;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> col) sides = col.toArray();
            else return null;

            Object ownSide = null;
            for (Object side : sides) {
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (!(actorsObj instanceof Collection<?> actors)) continue;
                for (Object actor : actors) {
                    if (actor != null && actorMatches(actor, selfName)) {
                        ownSide = side;
                        break;
                    }
                }
                if (ownSide != null) break;
            }
            if (ownSide == null) return null;

            // Cherche le premier actor du cote oppose -> displayName direct.
            for (Object side : sides) {
                // Sides are compared by identity. Every other side is searched in order and the
                // first non-blank display name wins.
                if (side == ownSide) continue;
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (!(actorsObj instanceof Collection<?> actors)) continue;
                for (Object actor : actors) {
                    if (actor == null) continue;
                    Object displayName = callAny(actor, "getDisplayName");
                    Object rawName = displayName == null ? null : callAny(displayName, "getString");
                    // Blank display names are skipped so unnamed actors do not hide a later named
                    // one.
                    if (rawName != null && !String.valueOf(rawName).isBlank()) {
                        return String.valueOf(rawName);
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static BattleOpponentInfo getActiveBattleOpponentInfo(String selfName) {
        if (selfName == null || selfName.isBlank() || !initBattle()) return null;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return null;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> col) sides = col.toArray();
            else return null;

            for (Object side : sides) {
                if (side == null) continue;
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (!(actorsObj instanceof Collection<?> actors)) continue;
                for (Object actor : actors) {
                    // Any actor other than selfName qualifies, taken in side order, and the side
                    // containing selfName is not skipped. The first such actor is returned even
                    // when its name is empty.
                    if (actor == null || actorMatches(actor, selfName)) continue;
                    Object displayName = callAny(actor, "getDisplayName");
                    Object rawName = displayName == null ? null : callAny(displayName, "getString");
                    String actorName = rawName == null ? "" : String.valueOf(rawName).trim();
                    String opponentClassName = actor.getClass().getName().toLowerCase(java.util.Locale.ROOT);
                    String kind;
                    // Order matters: a class name containing both "player" and "npc" is classed
                    // PLAYER. Kind comes from the class name only, not from getType as in
                    // isPlayerBattleActor.
                    if (opponentClassName.contains("player")) kind = "PLAYER";
                    else if (opponentClassName.contains("npc") || opponentClassName.contains("trainer")) kind = "SERVER_NPC";
                    else if (opponentClassName.contains("pokemon") || opponentClassName.contains("wild")) kind = "WILD";
                    else kind = "UNKNOWN";
                    // The class name is included so boss actor types are caught even when the
                    // display name is plain. Both accented and unaccented French spellings are
                    // probed.
                    String bossProbe = (opponentClassName + " " + actorName).toLowerCase(java.util.Locale.ROOT);
                    boolean boss = bossProbe.contains("boss")
                            || bossProbe.contains("raid master")
                            || bossProbe.contains("ma\u00eetre du raid")
                            || bossProbe.contains("maitre du raid");
                    return new BattleOpponentInfo(actorName, kind, boss);
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Retourne true si l'actor local (joueur courant) est marque defait, ou si
     * tous ses pokemon sont KO dans la battle active.
     */
    public static boolean isLocalPlayerDefeatedInActiveBattle(String selfName) {
        if (selfName == null || selfName.isBlank() || !initBattle()) return false;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return false;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> c) sides = c.toArray();
            else return false;
            for (Object side : sides) {
                if (side == null) continue;
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                // Only a List of actors is accepted here. Other collection types are skipped,
                // whereas the side lookups elsewhere accept any Collection.
                if (!(actorsObj instanceof java.util.List<?> actors)) continue;
                for (Object actor : actors) {
                    if (actor == null || !actorMatches(actor, selfName)) continue;
                    Object defeated = callAny(actor, "isDefeated", "getDefeated");
                    // Only an explicit true short-circuits. A false or missing flag still falls
                    // through to the team check.
                    if (defeated instanceof Boolean b && b) return true;
                    // Fallback : verifie si tous les pokemon sont KO
                    Object pokemonListObj = callAny(actor, "getPokemonList", "getPokemon", "getBattlePokemon", "pokemon");
                    // An empty or missing team never counts as defeated.
                    if (pokemonListObj instanceof Collection<?> col && !col.isEmpty()) {
                        boolean allFainted = true;
                        for (Object bp : col) {
                            if (bp == null) continue;
                            Object faintedObj = callAny(bp, "isFainted", "getFainted");
                            // Unlike actorDefeatedState, a Pokemon whose fainted flag and HP are
                            // both unreadable leaves allFainted true here and counts as fainted.
                            // Null entries are skipped the same way.
                            if (faintedObj instanceof Boolean b1 && !b1) {
                                allFainted = false; break;
                            }
                            int hpVal = asInt(callAny(bp, "getHp", "getCurrentHp", "getHealth"), -1);
                            if (hpVal > 0) { allFainted = false; break; }
                        }
                        if (allFainted) return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Retourne true si l'actor nomme {@code opponentName} est marque defait, ou
     * si tous ses pokemon sont KO dans la battle active.
     */
    public static boolean isOpponentDefeatedInActiveBattle(String opponentName) {
        if (opponentName == null || opponentName.isBlank() || !initBattle()) return false;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return false;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> c) sides = c.toArray();
            else return false;
            for (Object side : sides) {
                if (side == null) continue;
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (!(actorsObj instanceof java.util.List<?> actors)) continue;
                for (Object actor : actors) {
                    if (actor == null || !actorMatches(actor, opponentName)) continue;
                    Object defeated = callAny(actor, "isDefeated", "getDefeated");
                    if (defeated instanceof Boolean b && b) return true;
                    Object pokemonListObj = callAny(actor, "getPokemonList", "getPokemon", "getBattlePokemon", "pokemon");
                    if (pokemonListObj instanceof Collection<?> col && !col.isEmpty()) {
                        boolean allFainted = true;
                        for (Object bp : col) {
                            if (bp == null) continue;
                            Object faintedObj = callAny(bp, "isFainted", "getFainted");
                            if (faintedObj instanceof Boolean b1 && !b1) { allFainted = false; break; }
                            int hpVal = asInt(callAny(bp, "getHp", "getCurrentHp", "getHealth"), -1);
                            if (hpVal > 0) { allFainted = false; break; }
                        }
                        if (allFainted) return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    // TRUE = defait, FALSE = encore debout, null = etat impossible a determiner.
    private static Boolean actorDefeatedState(Object actor) {
        if (actor == null) return null;
        Object defeated = callAny(actor, "isDefeated", "getDefeated");
        // An explicit defeated flag wins before any Pokemon is inspected.
        if (defeated instanceof Boolean value && value) return Boolean.TRUE;

        Object pokemonListObj = callAny(actor, "getPokemonList", "getPokemon", "getBattlePokemon", "pokemon");
        if (pokemonListObj instanceof Collection<?> pokemon) {
            // An empty team says nothing about fainting. Because a true flag already returned
            // above, this yields FALSE when the flag reads false and null when it is unreadable.
            if (pokemon.isEmpty()) return defeated instanceof Boolean ? (Boolean) defeated : null;
            boolean inspected = false;
            for (Object battlePokemon : pokemon) {
                if (battlePokemon == null) continue;
                inspected = true;
                Object faintedObj = callAny(battlePokemon, "isFainted", "getFainted");
                if (faintedObj instanceof Boolean fainted && !fainted) return Boolean.FALSE;
                int hp = asInt(callAny(battlePokemon, "getHp", "getCurrentHp", "getHealth"), -1);
                if (hp > 0) return Boolean.FALSE;
                // A Pokemon with neither a fainted flag nor a readable HP makes the whole actor
                // undetermined. A fainted flag of true, or HP of exactly 0, counts as fainted.
                if (!(faintedObj instanceof Boolean) && hp < 0) return null;
            }
            // Null entries are skipped, so a list holding only nulls falls through to the defeated
            // flag instead of reporting TRUE.
            if (inspected) return Boolean.TRUE;
        }
        // With no team list, only the explicit flag decides. An unreadable flag gives null.
        return defeated instanceof Boolean ? (Boolean) defeated : null;
    }

    private static boolean battleSideDefeated(String selfName, boolean allied) {
        if (selfName == null || selfName.isBlank() || !initBattle()) return false;
        try {
            Object cobblemonClient = battleInstanceField.get(null);
            Object activeBattle = battleGetActiveBattleMethod.invoke(cobblemonClient);
            if (activeBattle == null) return false;
            Object sidesRaw = callAny(activeBattle, "getSides");
            Object[] sides;
            if (sidesRaw instanceof Object[] arr) sides = arr;
            else if (sidesRaw instanceof Collection<?> collection) sides = collection.toArray();
            else return false;

            Object ownSide = null;
            for (Object side : sides) {
                Object actorsObj = callAny(side, "getActors", "getParticipants");
                if (!(actorsObj instanceof Collection<?> actors)) continue;
                for (Object actor : actors) {
                    if (actor != null && actorMatches(actor, selfName)) {
                        ownSide = side;
                        break;
                    }
                }
                if (ownSide != null) break;
            }
            if (ownSide == null) return false;

            // For allied checks the side containing selfName is the target. Otherwise the first
            // other side is used.
            Object targetSide = allied ? ownSide : null;
            if (!allied) {
                for (Object side : sides) {
                    if (side != ownSide) {
                        targetSide = side;
                        break;
                    }
                }
            }
            if (targetSide == null) return false;

            Object actorsObj = callAny(targetSide, "getActors", "getParticipants");
            // An empty side is never reported defeated.
            if (!(actorsObj instanceof Collection<?> actors) || actors.isEmpty()) return false;
            boolean inspected = false;
            for (Object actor : actors) {
                if (actor == null) continue;
                Boolean state = actorDefeatedState(actor);
                // A single standing or undetermined actor keeps the whole side undefeated. A side
                // is reported defeated only when every non-null actor is positively TRUE.
                if (state == null || !state) return false;
                inspected = true;
            }
            // inspected stays false when every actor is null, so a side made only of nulls is
            // never reported defeated.
            return inspected;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isLocalSideDefeatedInActiveBattle(String selfName) {
        return battleSideDefeated(selfName, true);
    }

    public static boolean isOpponentSideDefeatedInActiveBattle(String selfName) {
        return battleSideDefeated(selfName, false);
    }

    /**
     * Verifie la sante des Pokemon sur le side oppose a {@code selfName}.
     */
    public static boolean isOpponentDefeatedInActiveBattleNoName(String selfName) {
        // This simply delegates to the side check, so every actor on the first opposing side must
        // be defeated.
        return isOpponentSideDefeatedInActiveBattle(selfName);
    }

    // ── Client storage access (reflexion sur CobblemonClient singleton) ──

    static boolean initClient() {
        // The outcome is cached after the first attempt. Only the null-storage case below clears
        // the flag, so a missing class or party stays unavailable for the session.
        if (clientInitAttempted) return clientAvailable;
        clientInitAttempted = true;
        try {
            Class<?> ccClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            cobblemonClientInstance = ccClass.getField("INSTANCE").get(null);
            if (cobblemonClientInstance == null) {
                VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] CobblemonClient.INSTANCE is null.");
                return false;
            }
            try {
                getStorageMethod = ccClass.getMethod("getStorage");
            } catch (NoSuchMethodException e) {
                Field storageField = ccClass.getDeclaredField("storage");
                storageField.setAccessible(true);
                VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] getStorage() missing, will try field access.");
                return false;
            }
            Object storage = getStorageMethod.invoke(cobblemonClientInstance);
            if (storage == null) {
                VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] storage is null \u2014 Cobblemon not fully initialized yet.");
                // Autorise une nouvelle tentative plus tard.
                clientInitAttempted = false;
                return false;
            }
            // Names are tried in order and the first accessor returning a non-null party wins. A
            // method that throws or returns null moves on to the next name.
            for (String name : new String[]{"getMyParty", "myParty", "getParty", "party"}) {
                try {
                    getMyPartyMethod = storage.getClass().getMethod(name);
                    Object test = getMyPartyMethod.invoke(storage);
                    if (test != null) {
                        VelneZaDiagnostics.info("[Pokevent-Cobblemon-Init] Client-side party via " + name
                                + "() \u2705");
                        clientAvailable = true;
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
            // Field access is the fallback when no accessor yields a party. myPartyField is set
            // only when the field holds a non-null value.
            for (String fieldName : new String[]{"myParty", "party"}) {
                try {
                    Field partyField = storage.getClass().getDeclaredField(fieldName);
                    partyField.setAccessible(true);
                    Object test = partyField.get(storage);
                    if (test != null) {
                        myPartyField = partyField;
                        VelneZaDiagnostics.info("[Pokevent-Cobblemon-Init] Client-side party via field " + fieldName
                                + " \u2705");
                        clientAvailable = true;
                        return true;
                    }
                } catch (Throwable ignored) {}
            }
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] Could not locate myParty in ClientStorageManager.");
            return false;
        } catch (ClassNotFoundException e) {
            // A missing client class is logged as info, not error, because it means Cobblemon is
            // absent rather than broken.
            VelneZaDiagnostics.info("[Pokevent-Cobblemon-Init] CobblemonClient not found \u2014 not a Cobblemon server.");
            return false;
        } catch (Throwable e) {
            VelneZaDiagnostics.error("[Pokevent-Cobblemon-Init] Client init error: " + e.getMessage());
            return false;
        }
    }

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

    /**
     * The record holds counts and name lists exactly as given. The constructor does not check that
     * missing equals total minus caught, that caught stays within total, or that the list sizes
     * agree with the counts. available is false in UNAVAILABLE_AUDIT.
     */
    public record PokedexAudit(int caught, int total, int missing,
                               List<String> missingSpecies, List<String> encounteredSpecies, boolean available) {
        /**
         * In this compact constructor the reassignments run before the fields are set. The
         * accessors therefore return the replaced lists and never null.
         * <p>
         * Null lists become empty, and both are copied into unmodifiable lists. List.copyOf
         * rejects null elements.
         */
        public PokedexAudit {
            // A null list becomes an empty one. List.copyOf throws NullPointerException if the
            // list holds a null element, and returns an unmodifiable list. Adding to or removing
            // from the caller's original list afterwards does not show here. Calling add or remove
            // on the accessor's list throws UnsupportedOperationException.
            missingSpecies = List.copyOf(missingSpecies == null ? List.of() : missingSpecies);
            // encounteredSpecies follows the same rules as missingSpecies: null becomes empty, a
            // null element throws, and the result is unmodifiable.
            encounteredSpecies = List.copyOf(encounteredSpecies == null ? List.of() : encounteredSpecies);
        }

        /**
         * This returns caught as a percentage of total.
         */
        public double percentage() {
            // A total of zero or below returns 0.0 instead of dividing by zero. Multiplying by
            // 100.0D turns the product into a double before the division, so there is neither int
            // overflow nor integer truncation. For example, caught 151 and total 1025 gives
            // 15100.0 / 1025 ≈ 14.73. Only the upper end is clamped: caught 1100 of 1025 gives
            // 100.0. A negative caught passes through as a negative percentage.
            return total > 0 ? Math.min(100.0D, caught * 100.0D / total) : 0.0D;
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
    /**
     * This is initialized here, above the static block. Static field initializers and static
     * blocks run in source order during class initialization, so this map already exists when the
     * first put in the block runs. Referring to it by simple name in a static block placed above
     * this declaration does not compile. Keys are lowercase English species names, matched
     * exactly. Spaces, periods, apostrophes, hyphens, gender signs and accented letters are all
     * part of the key. A mixed-case name or a near spelling misses, because HashMap.get compares
     * the whole string. Each value holds one or two lowercase type names in the order written. The
     * arrays are mutable and the map stores the same instance that put received. Writing into an
     * array obtained from this map therefore changes that species' types for every later lookup.
     */
    private static final Map<String, String[]> SPECIES_TYPE_DICTIONARY = new HashMap<>();
    /**
     * This blank final gets its one assignment at the start of the French section of the static
     * block. The compiler rejects any put on it before that assignment, and any second assignment.
     * It has no initializer here, so the static block is the only place it can receive its value.
     */
    private static final Map<String, String> FRENCH_TO_ENGLISH_SPECIES;
    /**
     * This is one shared result with every count at zero, both lists empty and available set to
     * false. percentage() returns 0.0 for it because total is 0. Its lists pass through the record
     * constructor's List.copyOf, so they are unmodifiable and the shared instance cannot be
     * altered through them.
     */
    private static final PokedexAudit UNAVAILABLE_AUDIT = new PokedexAudit(0, 0, 0, List.of(), List.of(), false);

    static {
        SPECIES_TYPE_DICTIONARY.put("bulbasaur", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("ivysaur", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("venusaur", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("charmander", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("charmeleon", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("charizard", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("squirtle", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("wartortle", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("blastoise", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("caterpie", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("metapod", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("butterfree", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("weedle", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("kakuna", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("beedrill", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("pidgey", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("pidgeotto", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("pidgeot", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("rattata", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("raticate", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("spearow", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("fearow", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("ekans", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("arbok", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("pikachu", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("raichu", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("sandshrew", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("sandslash", new String[]{"ground"});
        // The ♀ and ♂ signs, and accented keys such as "flabébé", are non-ASCII. These keys only
        // hold the intended characters if javac reads the source in the encoding it was saved in,
        // for example with -encoding UTF-8. Under a mismatched encoding these keys become other
        // characters and lookups by the real names miss. The two Nidoran keys differ only in their
        // final sign.
        SPECIES_TYPE_DICTIONARY.put("nidoran♀", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("nidorina", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("nidoqueen", new String[]{"poison", "ground"});
        SPECIES_TYPE_DICTIONARY.put("nidoran♂", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("nidorino", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("nidoking", new String[]{"poison", "ground"});
        SPECIES_TYPE_DICTIONARY.put("clefairy", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("clefable", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("vulpix", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("ninetales", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("jigglypuff", new String[]{"normal", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("wigglytuff", new String[]{"normal", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("zubat", new String[]{"poison", "flying"});
        SPECIES_TYPE_DICTIONARY.put("golbat", new String[]{"poison", "flying"});
        SPECIES_TYPE_DICTIONARY.put("oddish", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("gloom", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("vileplume", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("paras", new String[]{"bug", "grass"});
        SPECIES_TYPE_DICTIONARY.put("parasect", new String[]{"bug", "grass"});
        SPECIES_TYPE_DICTIONARY.put("venonat", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("venomoth", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("diglett", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("dugtrio", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("meowth", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("persian", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("psyduck", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("golduck", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("mankey", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("primeape", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("growlithe", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("arcanine", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("poliwag", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("poliwhirl", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("poliwrath", new String[]{"water", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("abra", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("kadabra", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("alakazam", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("machop", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("machoke", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("machamp", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("bellsprout", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("weepinbell", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("victreebel", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("tentacool", new String[]{"water", "poison"});
        SPECIES_TYPE_DICTIONARY.put("tentacruel", new String[]{"water", "poison"});
        SPECIES_TYPE_DICTIONARY.put("geodude", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("graveler", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("golem", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("ponyta", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("rapidash", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("slowpoke", new String[]{"water", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("slowbro", new String[]{"water", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("magnemite", new String[]{"electric", "steel"});
        SPECIES_TYPE_DICTIONARY.put("magneton", new String[]{"electric", "steel"});
        // The apostrophe is part of the key, so "farfetchd" does not match. The same holds for
        // "sirfetch'd".
        SPECIES_TYPE_DICTIONARY.put("farfetch'd", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("doduo", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("dodrio", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("seel", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("dewgong", new String[]{"water", "ice"});
        SPECIES_TYPE_DICTIONARY.put("grimer", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("muk", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("shellder", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("cloyster", new String[]{"water", "ice"});
        SPECIES_TYPE_DICTIONARY.put("gastly", new String[]{"ghost", "poison"});
        SPECIES_TYPE_DICTIONARY.put("haunter", new String[]{"ghost", "poison"});
        SPECIES_TYPE_DICTIONARY.put("gengar", new String[]{"ghost", "poison"});
        SPECIES_TYPE_DICTIONARY.put("onix", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("drowzee", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("hypno", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("krabby", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("kingler", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("voltorb", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("electrode", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("exeggcute", new String[]{"grass", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("exeggutor", new String[]{"grass", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("cubone", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("marowak", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("hitmonlee", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("hitmonchan", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("lickitung", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("koffing", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("weezing", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("rhyhorn", new String[]{"ground", "rock"});
        SPECIES_TYPE_DICTIONARY.put("rhydon", new String[]{"ground", "rock"});
        SPECIES_TYPE_DICTIONARY.put("chansey", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("tangela", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("kangaskhan", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("horsea", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("seadra", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("goldeen", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("seaking", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("staryu", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("starmie", new String[]{"water", "psychic"});
        // Both "mr. mime" and "mrmime" are keys. Each has its own array with the same two types,
        // so the name matches with and without the ". ". A form with only a space, "mr mime", is
        // not a key.
        SPECIES_TYPE_DICTIONARY.put("mr. mime", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("mrmime", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("scyther", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("jynx", new String[]{"ice", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("electabuzz", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("magmar", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("pinsir", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("tauros", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("magikarp", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("gyarados", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("lapras", new String[]{"water", "ice"});
        SPECIES_TYPE_DICTIONARY.put("ditto", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("eevee", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("vaporeon", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("jolteon", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("flareon", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("porygon", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("omanyte", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("omastar", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("kabuto", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("kabutops", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("aerodactyl", new String[]{"rock", "flying"});
        SPECIES_TYPE_DICTIONARY.put("snorlax", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("articuno", new String[]{"ice", "flying"});
        SPECIES_TYPE_DICTIONARY.put("zapdos", new String[]{"electric", "flying"});
        SPECIES_TYPE_DICTIONARY.put("moltres", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("dratini", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("dragonair", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("dragonite", new String[]{"dragon", "flying"});
        SPECIES_TYPE_DICTIONARY.put("mewtwo", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("mew", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("chikorita", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("bayleef", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("meganium", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("cyndaquil", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("quilava", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("typhlosion", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("totodile", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("croconaw", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("feraligatr", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("sentret", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("furret", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("hoothoot", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("noctowl", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("ledyba", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("ledian", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("spinarak", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("ariados", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("crobat", new String[]{"poison", "flying"});
        SPECIES_TYPE_DICTIONARY.put("chinchou", new String[]{"water", "electric"});
        SPECIES_TYPE_DICTIONARY.put("lanturn", new String[]{"water", "electric"});
        SPECIES_TYPE_DICTIONARY.put("pichu", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("cleffa", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("igglybuff", new String[]{"normal", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("togepi", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("togetic", new String[]{"fairy", "flying"});
        SPECIES_TYPE_DICTIONARY.put("natu", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("xatu", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("mareep", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("flaaffy", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("ampharos", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("bellossom", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("marill", new String[]{"water", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("azumarill", new String[]{"water", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("sudowoodo", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("politoed", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("hoppip", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("skiploom", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("jumpluff", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("aipom", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("sunkern", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("sunflora", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("yanma", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("wooper", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("quagsire", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("espeon", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("umbreon", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("murkrow", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("slowking", new String[]{"water", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("misdreavus", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("unown", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("wobbuffet", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("girafarig", new String[]{"normal", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("pineco", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("forretress", new String[]{"bug", "steel"});
        SPECIES_TYPE_DICTIONARY.put("dunsparce", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("gligar", new String[]{"ground", "flying"});
        SPECIES_TYPE_DICTIONARY.put("steelix", new String[]{"steel", "ground"});
        SPECIES_TYPE_DICTIONARY.put("snubbull", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("granbull", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("qwilfish", new String[]{"water", "poison"});
        SPECIES_TYPE_DICTIONARY.put("scizor", new String[]{"bug", "steel"});
        SPECIES_TYPE_DICTIONARY.put("shuckle", new String[]{"bug", "rock"});
        SPECIES_TYPE_DICTIONARY.put("heracross", new String[]{"bug", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("sneasel", new String[]{"dark", "ice"});
        SPECIES_TYPE_DICTIONARY.put("teddiursa", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("ursaring", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("slugma", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("magcargo", new String[]{"fire", "rock"});
        SPECIES_TYPE_DICTIONARY.put("swinub", new String[]{"ice", "ground"});
        SPECIES_TYPE_DICTIONARY.put("piloswine", new String[]{"ice", "ground"});
        SPECIES_TYPE_DICTIONARY.put("corsola", new String[]{"water", "rock"});
        SPECIES_TYPE_DICTIONARY.put("remoraid", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("octillery", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("delibird", new String[]{"ice", "flying"});
        SPECIES_TYPE_DICTIONARY.put("mantine", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("skarmory", new String[]{"steel", "flying"});
        SPECIES_TYPE_DICTIONARY.put("houndour", new String[]{"dark", "fire"});
        SPECIES_TYPE_DICTIONARY.put("houndoom", new String[]{"dark", "fire"});
        SPECIES_TYPE_DICTIONARY.put("kingdra", new String[]{"water", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("phanpy", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("donphan", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("porygon2", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("stantler", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("smeargle", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("tyrogue", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("hitmontop", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("smoochum", new String[]{"ice", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("elekid", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("magby", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("miltank", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("blissey", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("raikou", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("entei", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("suicune", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("larvitar", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("pupitar", new String[]{"rock", "ground"});
        SPECIES_TYPE_DICTIONARY.put("tyranitar", new String[]{"rock", "dark"});
        SPECIES_TYPE_DICTIONARY.put("lugia", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("ho-oh", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("celebi", new String[]{"psychic", "grass"});
        SPECIES_TYPE_DICTIONARY.put("treecko", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("grovyle", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("sceptile", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("torchic", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("combusken", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("blaziken", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("mudkip", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("marshtomp", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("swampert", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("poochyena", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("mightyena", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("zigzagoon", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("linoone", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("wurmple", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("silcoon", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("beautifly", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("cascoon", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("dustox", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("lotad", new String[]{"water", "grass"});
        SPECIES_TYPE_DICTIONARY.put("lombre", new String[]{"water", "grass"});
        SPECIES_TYPE_DICTIONARY.put("ludicolo", new String[]{"water", "grass"});
        SPECIES_TYPE_DICTIONARY.put("seedot", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("nuzleaf", new String[]{"grass", "dark"});
        SPECIES_TYPE_DICTIONARY.put("shiftry", new String[]{"grass", "dark"});
        SPECIES_TYPE_DICTIONARY.put("taillow", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("swellow", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("wingull", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("pelipper", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("ralts", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("kirlia", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("gardevoir", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("surskit", new String[]{"bug", "water"});
        SPECIES_TYPE_DICTIONARY.put("masquerain", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("shroomish", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("breloom", new String[]{"grass", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("slakoth", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("vigoroth", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("slaking", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("nincada", new String[]{"bug", "ground"});
        SPECIES_TYPE_DICTIONARY.put("ninjask", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("shedinja", new String[]{"bug", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("whismur", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("loudred", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("exploud", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("makuhita", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("hariyama", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("azurill", new String[]{"normal", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("nosepass", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("skitty", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("delcatty", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("sableye", new String[]{"dark", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("mawile", new String[]{"steel", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("aron", new String[]{"steel", "rock"});
        SPECIES_TYPE_DICTIONARY.put("lairon", new String[]{"steel", "rock"});
        SPECIES_TYPE_DICTIONARY.put("aggron", new String[]{"steel", "rock"});
        SPECIES_TYPE_DICTIONARY.put("meditite", new String[]{"fighting", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("medicham", new String[]{"fighting", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("electrike", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("manectric", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("plusle", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("minun", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("volbeat", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("illumise", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("roselia", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("gulpin", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("swalot", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("carvanha", new String[]{"water", "dark"});
        SPECIES_TYPE_DICTIONARY.put("sharpedo", new String[]{"water", "dark"});
        SPECIES_TYPE_DICTIONARY.put("wailmer", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("wailord", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("numel", new String[]{"fire", "ground"});
        SPECIES_TYPE_DICTIONARY.put("camerupt", new String[]{"fire", "ground"});
        SPECIES_TYPE_DICTIONARY.put("torkoal", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("spoink", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("grumpig", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("spinda", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("trapinch", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("vibrava", new String[]{"ground", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("flygon", new String[]{"ground", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("cacnea", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("cacturne", new String[]{"grass", "dark"});
        SPECIES_TYPE_DICTIONARY.put("swablu", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("altaria", new String[]{"dragon", "flying"});
        SPECIES_TYPE_DICTIONARY.put("zangoose", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("seviper", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("lunatone", new String[]{"rock", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("solrock", new String[]{"rock", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("barboach", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("whiscash", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("corphish", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("crawdaunt", new String[]{"water", "dark"});
        SPECIES_TYPE_DICTIONARY.put("baltoy", new String[]{"ground", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("claydol", new String[]{"ground", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("lileep", new String[]{"rock", "grass"});
        SPECIES_TYPE_DICTIONARY.put("cradily", new String[]{"rock", "grass"});
        SPECIES_TYPE_DICTIONARY.put("anorith", new String[]{"rock", "bug"});
        SPECIES_TYPE_DICTIONARY.put("armaldo", new String[]{"rock", "bug"});
        SPECIES_TYPE_DICTIONARY.put("feebas", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("milotic", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("castform", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("kecleon", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("shuppet", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("banette", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("duskull", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("dusclops", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("tropius", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("chimecho", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("absol", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("wynaut", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("snorunt", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("glalie", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("spheal", new String[]{"ice", "water"});
        SPECIES_TYPE_DICTIONARY.put("sealeo", new String[]{"ice", "water"});
        SPECIES_TYPE_DICTIONARY.put("walrein", new String[]{"ice", "water"});
        SPECIES_TYPE_DICTIONARY.put("clamperl", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("huntail", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("gorebyss", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("relicanth", new String[]{"water", "rock"});
        SPECIES_TYPE_DICTIONARY.put("luvdisc", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("bagon", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("shelgon", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("salamence", new String[]{"dragon", "flying"});
        SPECIES_TYPE_DICTIONARY.put("beldum", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("metang", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("metagross", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("regirock", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("regice", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("registeel", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("latias", new String[]{"dragon", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("latios", new String[]{"dragon", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("kyogre", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("groudon", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("rayquaza", new String[]{"dragon", "flying"});
        SPECIES_TYPE_DICTIONARY.put("jirachi", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("deoxys", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("turtwig", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("grotle", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("torterra", new String[]{"grass", "ground"});
        SPECIES_TYPE_DICTIONARY.put("chimchar", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("monferno", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("infernape", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("piplup", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("prinplup", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("empoleon", new String[]{"water", "steel"});
        SPECIES_TYPE_DICTIONARY.put("starly", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("staravia", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("staraptor", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("bidoof", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("bibarel", new String[]{"normal", "water"});
        SPECIES_TYPE_DICTIONARY.put("kricketot", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("kricketune", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("shinx", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("luxio", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("luxray", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("budew", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("roserade", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("cranidos", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("rampardos", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("shieldon", new String[]{"rock", "steel"});
        SPECIES_TYPE_DICTIONARY.put("bastiodon", new String[]{"rock", "steel"});
        SPECIES_TYPE_DICTIONARY.put("burmy", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("wormadam", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("mothim", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("combee", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("vespiquen", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("pachirisu", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("buizel", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("floatzel", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("cherubi", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("cherrim", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("shellos", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("gastrodon", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("ambipom", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("drifloon", new String[]{"ghost", "flying"});
        SPECIES_TYPE_DICTIONARY.put("drifblim", new String[]{"ghost", "flying"});
        SPECIES_TYPE_DICTIONARY.put("buneary", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("lopunny", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("mismagius", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("honchkrow", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("glameow", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("purugly", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("chingling", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("stunky", new String[]{"poison", "dark"});
        SPECIES_TYPE_DICTIONARY.put("skuntank", new String[]{"poison", "dark"});
        SPECIES_TYPE_DICTIONARY.put("bronzor", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("bronzong", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("bonsly", new String[]{"rock"});
        // Only the dotted form is a key here. The French table turns "mime jr" into "mime jr." to
        // reach it.
        SPECIES_TYPE_DICTIONARY.put("mime jr.", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("happiny", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("chatot", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("spiritomb", new String[]{"ghost", "dark"});
        SPECIES_TYPE_DICTIONARY.put("gible", new String[]{"dragon", "ground"});
        SPECIES_TYPE_DICTIONARY.put("gabite", new String[]{"dragon", "ground"});
        SPECIES_TYPE_DICTIONARY.put("garchomp", new String[]{"dragon", "ground"});
        SPECIES_TYPE_DICTIONARY.put("munchlax", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("riolu", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("lucario", new String[]{"fighting", "steel"});
        SPECIES_TYPE_DICTIONARY.put("hippopotas", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("hippowdon", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("skorupi", new String[]{"poison", "bug"});
        SPECIES_TYPE_DICTIONARY.put("drapion", new String[]{"poison", "dark"});
        SPECIES_TYPE_DICTIONARY.put("croagunk", new String[]{"poison", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("toxicroak", new String[]{"poison", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("carnivine", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("finneon", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("lumineon", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("mantyke", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("snover", new String[]{"grass", "ice"});
        SPECIES_TYPE_DICTIONARY.put("abomasnow", new String[]{"grass", "ice"});
        SPECIES_TYPE_DICTIONARY.put("weavile", new String[]{"dark", "ice"});
        SPECIES_TYPE_DICTIONARY.put("magnezone", new String[]{"electric", "steel"});
        SPECIES_TYPE_DICTIONARY.put("lickilicky", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("rhyperior", new String[]{"ground", "rock"});
        SPECIES_TYPE_DICTIONARY.put("tangrowth", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("electivire", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("magmortar", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("togekiss", new String[]{"fairy", "flying"});
        SPECIES_TYPE_DICTIONARY.put("yanmega", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("leafeon", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("glaceon", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("gliscor", new String[]{"ground", "flying"});
        SPECIES_TYPE_DICTIONARY.put("mamoswine", new String[]{"ice", "ground"});
        SPECIES_TYPE_DICTIONARY.put("porygon-z", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("gallade", new String[]{"psychic", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("probopass", new String[]{"rock", "steel"});
        SPECIES_TYPE_DICTIONARY.put("dusknoir", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("froslass", new String[]{"ice", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("rotom", new String[]{"electric", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("azelf", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("mesprit", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("uxie", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("dialga", new String[]{"steel", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("palkia", new String[]{"water", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("heatran", new String[]{"fire", "steel"});
        SPECIES_TYPE_DICTIONARY.put("regigigas", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("giratina", new String[]{"ghost", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("cresselia", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("phione", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("manaphy", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("darkrai", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("shaymin", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("arceus", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("victini", new String[]{"psychic", "fire"});
        SPECIES_TYPE_DICTIONARY.put("snivy", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("servine", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("serperior", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("tepig", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("pignite", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("emboar", new String[]{"fire", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("oshawott", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("dewott", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("samurott", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("patrat", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("watchog", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("lillipup", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("herdier", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("stoutland", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("purrloin", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("liepard", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("pansage", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("simisage", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("pansear", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("simisear", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("panpour", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("simipour", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("munna", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("musharna", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("pidove", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("tranquill", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("unfezant", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("blitzle", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("zebstrika", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("roggenrola", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("boldore", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("gigalith", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("woobat", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("swoobat", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("drilbur", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("excadrill", new String[]{"ground", "steel"});
        SPECIES_TYPE_DICTIONARY.put("audino", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("timburr", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("gurdurr", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("conkeldurr", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("tympole", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("palpitoad", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("seismitoad", new String[]{"water", "ground"});
        SPECIES_TYPE_DICTIONARY.put("throh", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("sawk", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("sewaddle", new String[]{"bug", "grass"});
        SPECIES_TYPE_DICTIONARY.put("swadloon", new String[]{"bug", "grass"});
        SPECIES_TYPE_DICTIONARY.put("leavanny", new String[]{"bug", "grass"});
        SPECIES_TYPE_DICTIONARY.put("venipede", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("whirlipede", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("scolipede", new String[]{"bug", "poison"});
        SPECIES_TYPE_DICTIONARY.put("cottonee", new String[]{"grass", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("whimsicott", new String[]{"grass", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("petilil", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("lilligant", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("basculin", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("sandile", new String[]{"ground", "dark"});
        SPECIES_TYPE_DICTIONARY.put("krokorok", new String[]{"ground", "dark"});
        SPECIES_TYPE_DICTIONARY.put("krookodile", new String[]{"ground", "dark"});
        SPECIES_TYPE_DICTIONARY.put("darumaka", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("darmanitan", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("maractus", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("dwebble", new String[]{"bug", "rock"});
        SPECIES_TYPE_DICTIONARY.put("crustle", new String[]{"bug", "rock"});
        SPECIES_TYPE_DICTIONARY.put("scraggy", new String[]{"fighting", "dark"});
        SPECIES_TYPE_DICTIONARY.put("scrafty", new String[]{"fighting", "dark"});
        SPECIES_TYPE_DICTIONARY.put("sigilyph", new String[]{"psychic", "flying"});
        SPECIES_TYPE_DICTIONARY.put("yamask", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("cofagrigus", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("tirtouga", new String[]{"water", "rock"});
        SPECIES_TYPE_DICTIONARY.put("carracosta", new String[]{"water", "rock"});
        SPECIES_TYPE_DICTIONARY.put("archen", new String[]{"rock", "flying"});
        SPECIES_TYPE_DICTIONARY.put("archeops", new String[]{"rock", "flying"});
        SPECIES_TYPE_DICTIONARY.put("trubbish", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("garbodor", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("zorua", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("zoroark", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("minccino", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("cinccino", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("gothita", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("gothorita", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("gothitelle", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("solosis", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("duosion", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("reuniclus", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("ducklett", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("swanna", new String[]{"water", "flying"});
        SPECIES_TYPE_DICTIONARY.put("vanillite", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("vanillish", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("vanilluxe", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("deerling", new String[]{"normal", "grass"});
        SPECIES_TYPE_DICTIONARY.put("sawsbuck", new String[]{"normal", "grass"});
        SPECIES_TYPE_DICTIONARY.put("emolga", new String[]{"electric", "flying"});
        SPECIES_TYPE_DICTIONARY.put("karrablast", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("escavalier", new String[]{"bug", "steel"});
        SPECIES_TYPE_DICTIONARY.put("foongus", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("amoonguss", new String[]{"grass", "poison"});
        SPECIES_TYPE_DICTIONARY.put("frillish", new String[]{"water", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("jellicent", new String[]{"water", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("alomomola", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("joltik", new String[]{"bug", "electric"});
        SPECIES_TYPE_DICTIONARY.put("galvantula", new String[]{"bug", "electric"});
        SPECIES_TYPE_DICTIONARY.put("ferroseed", new String[]{"grass", "steel"});
        SPECIES_TYPE_DICTIONARY.put("ferrothorn", new String[]{"grass", "steel"});
        SPECIES_TYPE_DICTIONARY.put("klink", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("klang", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("klinklang", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("tynamo", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("eelektrik", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("eelektross", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("elgyem", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("beheeyem", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("litwick", new String[]{"ghost", "fire"});
        SPECIES_TYPE_DICTIONARY.put("lampent", new String[]{"ghost", "fire"});
        SPECIES_TYPE_DICTIONARY.put("chandelure", new String[]{"ghost", "fire"});
        SPECIES_TYPE_DICTIONARY.put("axew", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("fraxure", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("haxorus", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("cubchoo", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("beartic", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("cryogonal", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("shelmet", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("accelgor", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("stunfisk", new String[]{"ground", "electric"});
        SPECIES_TYPE_DICTIONARY.put("mienfoo", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("mienshao", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("druddigon", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("golett", new String[]{"ground", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("golurk", new String[]{"ground", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("pawniard", new String[]{"dark", "steel"});
        SPECIES_TYPE_DICTIONARY.put("bisharp", new String[]{"dark", "steel"});
        SPECIES_TYPE_DICTIONARY.put("bouffalant", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("rufflet", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("braviary", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("vullaby", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("mandibuzz", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("heatmor", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("durant", new String[]{"bug", "steel"});
        SPECIES_TYPE_DICTIONARY.put("deino", new String[]{"dark", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("zweilous", new String[]{"dark", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("hydreigon", new String[]{"dark", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("larvesta", new String[]{"bug", "fire"});
        SPECIES_TYPE_DICTIONARY.put("volcarona", new String[]{"bug", "fire"});
        SPECIES_TYPE_DICTIONARY.put("cobalion", new String[]{"steel", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("terrakion", new String[]{"rock", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("virizion", new String[]{"grass", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("tornadus", new String[]{"flying"});
        SPECIES_TYPE_DICTIONARY.put("thundurus", new String[]{"electric", "flying"});
        SPECIES_TYPE_DICTIONARY.put("reshiram", new String[]{"dragon", "fire"});
        SPECIES_TYPE_DICTIONARY.put("zekrom", new String[]{"dragon", "electric"});
        SPECIES_TYPE_DICTIONARY.put("landorus", new String[]{"ground", "flying"});
        SPECIES_TYPE_DICTIONARY.put("kyurem", new String[]{"dragon", "ice"});
        SPECIES_TYPE_DICTIONARY.put("keldeo", new String[]{"water", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("meloetta", new String[]{"normal", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("genesect", new String[]{"bug", "steel"});
        SPECIES_TYPE_DICTIONARY.put("chespin", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("quilladin", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("chesnaught", new String[]{"grass", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("fennekin", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("braixen", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("delphox", new String[]{"fire", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("froakie", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("frogadier", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("greninja", new String[]{"water", "dark"});
        SPECIES_TYPE_DICTIONARY.put("bunnelby", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("diggersby", new String[]{"normal", "ground"});
        SPECIES_TYPE_DICTIONARY.put("fletchling", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("fletchinder", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("talonflame", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("scatterbug", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("spewpa", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("vivillon", new String[]{"bug", "flying"});
        SPECIES_TYPE_DICTIONARY.put("litleo", new String[]{"fire", "normal"});
        SPECIES_TYPE_DICTIONARY.put("pyroar", new String[]{"fire", "normal"});
        // Only the accented spelling is keyed here. The French table maps "flabebe" to it.
        SPECIES_TYPE_DICTIONARY.put("flabébé", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("floette", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("florges", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("skiddo", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("gogoat", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("pancham", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("pangoro", new String[]{"fighting", "dark"});
        SPECIES_TYPE_DICTIONARY.put("furfrou", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("espurr", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("meowstic", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("honedge", new String[]{"steel", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("doublade", new String[]{"steel", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("aegislash", new String[]{"steel", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("spritzee", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("aromatisse", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("swirlix", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("slurpuff", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("inkay", new String[]{"dark", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("malamar", new String[]{"dark", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("binacle", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("barbaracle", new String[]{"rock", "water"});
        SPECIES_TYPE_DICTIONARY.put("skrelp", new String[]{"poison", "water"});
        SPECIES_TYPE_DICTIONARY.put("dragalge", new String[]{"poison", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("clauncher", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("clawitzer", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("helioptile", new String[]{"electric", "normal"});
        SPECIES_TYPE_DICTIONARY.put("heliolisk", new String[]{"electric", "normal"});
        SPECIES_TYPE_DICTIONARY.put("tyrunt", new String[]{"rock", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("tyrantrum", new String[]{"rock", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("amaura", new String[]{"rock", "ice"});
        SPECIES_TYPE_DICTIONARY.put("aurorus", new String[]{"rock", "ice"});
        SPECIES_TYPE_DICTIONARY.put("sylveon", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("hawlucha", new String[]{"fighting", "flying"});
        SPECIES_TYPE_DICTIONARY.put("dedenne", new String[]{"electric", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("carbink", new String[]{"rock", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("goomy", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("sliggoo", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("goodra", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("klefki", new String[]{"steel", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("phantump", new String[]{"ghost", "grass"});
        SPECIES_TYPE_DICTIONARY.put("trevenant", new String[]{"ghost", "grass"});
        SPECIES_TYPE_DICTIONARY.put("pumpkaboo", new String[]{"ghost", "grass"});
        SPECIES_TYPE_DICTIONARY.put("gourgeist", new String[]{"ghost", "grass"});
        SPECIES_TYPE_DICTIONARY.put("bergmite", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("avalugg", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("noibat", new String[]{"flying", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("noivern", new String[]{"flying", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("xerneas", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("yveltal", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("zygarde", new String[]{"dragon", "ground"});
        SPECIES_TYPE_DICTIONARY.put("diancie", new String[]{"rock", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("hoopa", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("volcanion", new String[]{"fire", "water"});
        SPECIES_TYPE_DICTIONARY.put("rowlet", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("dartrix", new String[]{"grass", "flying"});
        SPECIES_TYPE_DICTIONARY.put("decidueye", new String[]{"grass", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("litten", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("torracat", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("incineroar", new String[]{"fire", "dark"});
        SPECIES_TYPE_DICTIONARY.put("popplio", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("brionne", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("primarina", new String[]{"water", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("pikipek", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("trumbeak", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("toucannon", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("yungoos", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("gumshoos", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("grubbin", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("charjabug", new String[]{"bug", "electric"});
        SPECIES_TYPE_DICTIONARY.put("vikavolt", new String[]{"bug", "electric"});
        SPECIES_TYPE_DICTIONARY.put("crabrawler", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("crabominable", new String[]{"fighting", "ice"});
        SPECIES_TYPE_DICTIONARY.put("oricorio", new String[]{"fire", "flying"});
        SPECIES_TYPE_DICTIONARY.put("cutiefly", new String[]{"bug", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("ribombee", new String[]{"bug", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("rockruff", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("lycanroc", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("wishiwashi", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("mareanie", new String[]{"poison", "water"});
        SPECIES_TYPE_DICTIONARY.put("toxapex", new String[]{"poison", "water"});
        SPECIES_TYPE_DICTIONARY.put("mudbray", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("mudsdale", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("dewpider", new String[]{"water", "bug"});
        SPECIES_TYPE_DICTIONARY.put("araquanid", new String[]{"water", "bug"});
        SPECIES_TYPE_DICTIONARY.put("fomantis", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("lurantis", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("morelull", new String[]{"grass", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("shiinotic", new String[]{"grass", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("salandit", new String[]{"poison", "fire"});
        SPECIES_TYPE_DICTIONARY.put("salazzle", new String[]{"poison", "fire"});
        SPECIES_TYPE_DICTIONARY.put("stufful", new String[]{"normal", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("bewear", new String[]{"normal", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("bounsweet", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("steenee", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("tsareena", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("comfey", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("oranguru", new String[]{"normal", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("passimian", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("wimpod", new String[]{"bug", "water"});
        SPECIES_TYPE_DICTIONARY.put("golisopod", new String[]{"bug", "water"});
        SPECIES_TYPE_DICTIONARY.put("sandygast", new String[]{"ghost", "ground"});
        SPECIES_TYPE_DICTIONARY.put("palossand", new String[]{"ghost", "ground"});
        SPECIES_TYPE_DICTIONARY.put("pyukumuku", new String[]{"water"});
        // These are two keys for one species, with and without the colon. The French table
        // resolves its variants to the colon form.
        SPECIES_TYPE_DICTIONARY.put("type: null", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("type null", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("silvally", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("minior", new String[]{"rock", "flying"});
        SPECIES_TYPE_DICTIONARY.put("komala", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("turtonator", new String[]{"fire", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("togedemaru", new String[]{"electric", "steel"});
        SPECIES_TYPE_DICTIONARY.put("mimikyu", new String[]{"ghost", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("bruxish", new String[]{"water", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("drampa", new String[]{"normal", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("dhelmise", new String[]{"ghost", "grass"});
        SPECIES_TYPE_DICTIONARY.put("jangmo-o", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("hakamo-o", new String[]{"dragon", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("kommo-o", new String[]{"dragon", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("tapu koko", new String[]{"electric", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("tapu lele", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("tapu bulu", new String[]{"grass", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("tapu fini", new String[]{"water", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("cosmog", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("cosmoem", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("solgaleo", new String[]{"psychic", "steel"});
        SPECIES_TYPE_DICTIONARY.put("lunala", new String[]{"psychic", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("niholego", new String[]{"rock", "poison"});
        SPECIES_TYPE_DICTIONARY.put("buzzwole", new String[]{"bug", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("pheromosa", new String[]{"bug", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("xurkitree", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("celesteela", new String[]{"steel", "flying"});
        SPECIES_TYPE_DICTIONARY.put("kartana", new String[]{"grass", "steel"});
        SPECIES_TYPE_DICTIONARY.put("guzzlord", new String[]{"dark", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("necrozma", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("magearna", new String[]{"steel", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("marshadow", new String[]{"fighting", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("poipole", new String[]{"poison"});
        SPECIES_TYPE_DICTIONARY.put("naganadel", new String[]{"poison", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("blacephalon", new String[]{"fire", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("stakataka", new String[]{"rock", "steel"});
        SPECIES_TYPE_DICTIONARY.put("zeraora", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("meltan", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("melmetal", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("grookey", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("thwackey", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("rillaboom", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("scorbunny", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("raboot", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("cinderace", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("sobble", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("drizzile", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("inteleon", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("skwovet", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("greedent", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("rookidee", new String[]{"flying"});
        SPECIES_TYPE_DICTIONARY.put("corvisquire", new String[]{"flying"});
        SPECIES_TYPE_DICTIONARY.put("corviknight", new String[]{"flying", "steel"});
        SPECIES_TYPE_DICTIONARY.put("blipbug", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("dottler", new String[]{"bug", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("orbeetle", new String[]{"bug", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("nickit", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("thievul", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("gossifleur", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("eldegoss", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("wooloo", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("dubwool", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("chewtle", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("drednaw", new String[]{"water", "rock"});
        SPECIES_TYPE_DICTIONARY.put("yamper", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("boltund", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("rolycoly", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("carkol", new String[]{"rock", "fire"});
        SPECIES_TYPE_DICTIONARY.put("coalossal", new String[]{"rock", "fire"});
        SPECIES_TYPE_DICTIONARY.put("applin", new String[]{"grass", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("flapple", new String[]{"grass", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("appletun", new String[]{"grass", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("silicobra", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("sandaconda", new String[]{"ground"});
        SPECIES_TYPE_DICTIONARY.put("cramorant", new String[]{"flying", "water"});
        SPECIES_TYPE_DICTIONARY.put("arrokuda", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("barraskewda", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("toxel", new String[]{"electric", "poison"});
        SPECIES_TYPE_DICTIONARY.put("toxtricity", new String[]{"electric", "poison"});
        SPECIES_TYPE_DICTIONARY.put("sizzlipede", new String[]{"fire", "bug"});
        SPECIES_TYPE_DICTIONARY.put("centiskorch", new String[]{"fire", "bug"});
        SPECIES_TYPE_DICTIONARY.put("clobbopus", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("grapploct", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("sinistea", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("polteageist", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("hatenna", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("hattrem", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("hatterene", new String[]{"psychic", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("impidimp", new String[]{"dark", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("morgrem", new String[]{"dark", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("grimmsnarl", new String[]{"dark", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("obstagoon", new String[]{"dark", "normal"});
        SPECIES_TYPE_DICTIONARY.put("perrserker", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("cursola", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("sirfetch'd", new String[]{"fighting"});
        // Unlike "mr. mime", this name has no undotted twin key.
        SPECIES_TYPE_DICTIONARY.put("mr. rime", new String[]{"ice", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("runerigus", new String[]{"ground", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("milcery", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("alcremie", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("falinks", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("pincurchin", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("snom", new String[]{"ice", "bug"});
        SPECIES_TYPE_DICTIONARY.put("frosmoth", new String[]{"ice", "bug"});
        SPECIES_TYPE_DICTIONARY.put("stonjourner", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("eiscue", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("indeedee", new String[]{"psychic", "normal"});
        SPECIES_TYPE_DICTIONARY.put("morpeko", new String[]{"electric", "dark"});
        SPECIES_TYPE_DICTIONARY.put("cufant", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("copperajah", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("dracozolt", new String[]{"electric", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("arctozolt", new String[]{"electric", "ice"});
        SPECIES_TYPE_DICTIONARY.put("dracovish", new String[]{"water", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("arctovish", new String[]{"water", "ice"});
        SPECIES_TYPE_DICTIONARY.put("duraludon", new String[]{"steel", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("dreepy", new String[]{"dragon", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("drakloak", new String[]{"dragon", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("dragapult", new String[]{"dragon", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("zacian", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("zamazenta", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("eternatus", new String[]{"poison", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("kubfu", new String[]{"fighting"});
        SPECIES_TYPE_DICTIONARY.put("urshifu", new String[]{"fighting", "dark"});
        SPECIES_TYPE_DICTIONARY.put("zarude", new String[]{"dark", "grass"});
        SPECIES_TYPE_DICTIONARY.put("regieleki", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("regidrago", new String[]{"dragon"});
        SPECIES_TYPE_DICTIONARY.put("glastrier", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("spectrier", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("calyrex", new String[]{"psychic", "grass"});
        SPECIES_TYPE_DICTIONARY.put("wyrdeer", new String[]{"normal", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("kleavor", new String[]{"bug", "rock"});
        SPECIES_TYPE_DICTIONARY.put("ursaluna", new String[]{"ground", "normal"});
        SPECIES_TYPE_DICTIONARY.put("basculegion", new String[]{"water", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("sneasler", new String[]{"fighting", "poison"});
        SPECIES_TYPE_DICTIONARY.put("overqwil", new String[]{"dark", "poison"});
        SPECIES_TYPE_DICTIONARY.put("enamorus", new String[]{"fairy", "flying"});
        SPECIES_TYPE_DICTIONARY.put("sprigatito", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("floragato", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("meowscarada", new String[]{"grass", "dark"});
        SPECIES_TYPE_DICTIONARY.put("fuecoco", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("crocalor", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("skeledirge", new String[]{"fire", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("quaxly", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("quaxwell", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("quaquaval", new String[]{"water", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("lechonk", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("oinkologne", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("tarountula", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("spidops", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("nymble", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("lokix", new String[]{"bug", "dark"});
        SPECIES_TYPE_DICTIONARY.put("pawmi", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("pawmo", new String[]{"electric", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("pawmot", new String[]{"electric", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("tandemaus", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("maushold", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("fidough", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("dachsbun", new String[]{"fairy"});
        SPECIES_TYPE_DICTIONARY.put("smoliv", new String[]{"grass", "normal"});
        SPECIES_TYPE_DICTIONARY.put("dolliv", new String[]{"grass", "normal"});
        SPECIES_TYPE_DICTIONARY.put("arboliva", new String[]{"grass", "normal"});
        SPECIES_TYPE_DICTIONARY.put("squawkabilly", new String[]{"normal", "flying"});
        SPECIES_TYPE_DICTIONARY.put("nacli", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("naclstack", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("garganacl", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("charcadet", new String[]{"fire"});
        SPECIES_TYPE_DICTIONARY.put("armarouge", new String[]{"fire", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("ceruledge", new String[]{"fire", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("tadbulb", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("bellibolt", new String[]{"electric"});
        SPECIES_TYPE_DICTIONARY.put("wattrel", new String[]{"electric", "flying"});
        SPECIES_TYPE_DICTIONARY.put("kilowattrel", new String[]{"electric", "flying"});
        SPECIES_TYPE_DICTIONARY.put("maschiff", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("mabosstiff", new String[]{"dark"});
        SPECIES_TYPE_DICTIONARY.put("shroodle", new String[]{"poison", "normal"});
        SPECIES_TYPE_DICTIONARY.put("grafaiai", new String[]{"poison", "normal"});
        SPECIES_TYPE_DICTIONARY.put("toedscool", new String[]{"ground", "grass"});
        SPECIES_TYPE_DICTIONARY.put("toedscruel", new String[]{"ground", "grass"});
        SPECIES_TYPE_DICTIONARY.put("klawf", new String[]{"rock"});
        SPECIES_TYPE_DICTIONARY.put("capsakid", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("scovillain", new String[]{"grass", "fire"});
        SPECIES_TYPE_DICTIONARY.put("rellor", new String[]{"bug"});
        SPECIES_TYPE_DICTIONARY.put("rabsca", new String[]{"bug", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("flittle", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("espathra", new String[]{"psychic"});
        SPECIES_TYPE_DICTIONARY.put("tinkatink", new String[]{"fairy", "steel"});
        SPECIES_TYPE_DICTIONARY.put("tinkatuff", new String[]{"fairy", "steel"});
        SPECIES_TYPE_DICTIONARY.put("tinkaton", new String[]{"fairy", "steel"});
        SPECIES_TYPE_DICTIONARY.put("wiglett", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("wugtrio", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("bombirdier", new String[]{"flying", "dark"});
        SPECIES_TYPE_DICTIONARY.put("finizen", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("palafin", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("varoom", new String[]{"steel", "poison"});
        SPECIES_TYPE_DICTIONARY.put("revavroom", new String[]{"steel", "poison"});
        SPECIES_TYPE_DICTIONARY.put("cyclizar", new String[]{"dragon", "normal"});
        SPECIES_TYPE_DICTIONARY.put("orthworm", new String[]{"steel"});
        SPECIES_TYPE_DICTIONARY.put("glimmet", new String[]{"rock", "poison"});
        SPECIES_TYPE_DICTIONARY.put("glimmora", new String[]{"rock", "poison"});
        SPECIES_TYPE_DICTIONARY.put("greavard", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("houndstone", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("flamigo", new String[]{"flying", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("cetoddle", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("cetitan", new String[]{"ice"});
        SPECIES_TYPE_DICTIONARY.put("veluza", new String[]{"water", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("dondozo", new String[]{"water"});
        SPECIES_TYPE_DICTIONARY.put("tatsugiri", new String[]{"dragon", "water"});
        SPECIES_TYPE_DICTIONARY.put("annihilape", new String[]{"fighting", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("clodsire", new String[]{"poison", "ground"});
        SPECIES_TYPE_DICTIONARY.put("farigiraf", new String[]{"normal", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("dudunsparce", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("kingambit", new String[]{"dark", "steel"});
        // Multi-word names use a single space. Hyphenated or joined spellings such as "great-tusk"
        // or "greattusk" do not match.
        SPECIES_TYPE_DICTIONARY.put("great tusk", new String[]{"ground", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("scream tail", new String[]{"fairy", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("brute bonnet", new String[]{"grass", "dark"});
        SPECIES_TYPE_DICTIONARY.put("flutter mane", new String[]{"ghost", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("slither wing", new String[]{"bug", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("sandy shocks", new String[]{"electric", "ground"});
        SPECIES_TYPE_DICTIONARY.put("iron treads", new String[]{"ground", "steel"});
        SPECIES_TYPE_DICTIONARY.put("iron bundle", new String[]{"ice", "water"});
        SPECIES_TYPE_DICTIONARY.put("iron hands", new String[]{"fighting", "electric"});
        SPECIES_TYPE_DICTIONARY.put("iron jugulis", new String[]{"dark", "flying"});
        SPECIES_TYPE_DICTIONARY.put("iron moth", new String[]{"fire", "poison"});
        SPECIES_TYPE_DICTIONARY.put("iron thorns", new String[]{"rock", "electric"});
        SPECIES_TYPE_DICTIONARY.put("frigibax", new String[]{"dragon", "ice"});
        SPECIES_TYPE_DICTIONARY.put("arctibax", new String[]{"dragon", "ice"});
        SPECIES_TYPE_DICTIONARY.put("baxcalibur", new String[]{"dragon", "ice"});
        SPECIES_TYPE_DICTIONARY.put("gimmighoul", new String[]{"ghost"});
        SPECIES_TYPE_DICTIONARY.put("gholdengo", new String[]{"steel", "ghost"});
        // Keys with an internal hyphen, such as "wo-chien", "ho-oh" and "jangmo-o", need that
        // hyphen to match.
        SPECIES_TYPE_DICTIONARY.put("wo-chien", new String[]{"dark", "grass"});
        SPECIES_TYPE_DICTIONARY.put("chien-pao", new String[]{"dark", "ice"});
        SPECIES_TYPE_DICTIONARY.put("ting-lu", new String[]{"dark", "ground"});
        SPECIES_TYPE_DICTIONARY.put("chi-yu", new String[]{"dark", "fire"});
        SPECIES_TYPE_DICTIONARY.put("roaring moon", new String[]{"dragon", "dark"});
        SPECIES_TYPE_DICTIONARY.put("iron valiant", new String[]{"fairy", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("koraidon", new String[]{"fighting", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("miraidon", new String[]{"electric", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("walking wake", new String[]{"water", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("iron leaves", new String[]{"grass", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("dipplin", new String[]{"grass", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("poltchageist", new String[]{"grass", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("sinistcha", new String[]{"grass", "ghost"});
        SPECIES_TYPE_DICTIONARY.put("okidogi", new String[]{"poison", "fighting"});
        SPECIES_TYPE_DICTIONARY.put("munkidori", new String[]{"poison", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("fezandipiti", new String[]{"poison", "fairy"});
        SPECIES_TYPE_DICTIONARY.put("ogerpon", new String[]{"grass"});
        SPECIES_TYPE_DICTIONARY.put("archaludon", new String[]{"steel", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("hydrapple", new String[]{"grass", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("gouging fire", new String[]{"fire", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("raging bolt", new String[]{"electric", "dragon"});
        SPECIES_TYPE_DICTIONARY.put("iron crown", new String[]{"steel", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("iron boulder", new String[]{"rock", "psychic"});
        SPECIES_TYPE_DICTIONARY.put("terapagos", new String[]{"normal"});
        SPECIES_TYPE_DICTIONARY.put("pecharunt", new String[]{"poison", "ghost"});
        // This is the only assignment of the blank final, and it must come before every put on
        // this map below.
        FRENCH_TO_ENGLISH_SPECIES = new HashMap<>();
        // Keys are French names in lowercase. Values are spelled like the keys of
        // SPECIES_TYPE_DICTIONARY, for example "mr. mime", "nidoran♂" and "type: null". A value
        // from this map can therefore be passed straight to that map as a key. For example,
        // "salamèche" gives "charmander", which gives {"fire"}.
        FRENCH_TO_ENGLISH_SPECIES.put("bulbizarre", "bulbasaur");
        FRENCH_TO_ENGLISH_SPECIES.put("herbizarre", "ivysaur");
        FRENCH_TO_ENGLISH_SPECIES.put("florizarre", "venusaur");
        // Many French names have two keys, one without accents and one with them, and both map to
        // the same English name. Input typed fully with or fully without accents matches. A name
        // with only some of its accents, such as "démeteros" for "démétéros", matches neither key.
        // String equality compares UTF-16 units, so an accented letter that arrives as a base
        // letter plus a combining mark differs from a key that spells it as a single character,
        // and misses.
        FRENCH_TO_ENGLISH_SPECIES.put("salameche", "charmander");
        FRENCH_TO_ENGLISH_SPECIES.put("salamèche", "charmander");
        FRENCH_TO_ENGLISH_SPECIES.put("reptincel", "charmeleon");
        FRENCH_TO_ENGLISH_SPECIES.put("dracaufeu", "charizard");
        FRENCH_TO_ENGLISH_SPECIES.put("carapuce", "squirtle");
        FRENCH_TO_ENGLISH_SPECIES.put("carabaffe", "wartortle");
        FRENCH_TO_ENGLISH_SPECIES.put("tortank", "blastoise");
        FRENCH_TO_ENGLISH_SPECIES.put("chenipan", "caterpie");
        FRENCH_TO_ENGLISH_SPECIES.put("chrysacier", "metapod");
        FRENCH_TO_ENGLISH_SPECIES.put("papilusion", "butterfree");
        FRENCH_TO_ENGLISH_SPECIES.put("aspicot", "weedle");
        FRENCH_TO_ENGLISH_SPECIES.put("coconfort", "kakuna");
        FRENCH_TO_ENGLISH_SPECIES.put("dardargnan", "beedrill");
        FRENCH_TO_ENGLISH_SPECIES.put("roucool", "pidgey");
        FRENCH_TO_ENGLISH_SPECIES.put("roucoups", "pidgeotto");
        FRENCH_TO_ENGLISH_SPECIES.put("roucarnage", "pidgeot");
        // Names that are the same in both languages map to themselves. A get on this map therefore
        // returns a non-null value for them too, not only for names that differ between the
        // languages.
        FRENCH_TO_ENGLISH_SPECIES.put("rattata", "rattata");
        FRENCH_TO_ENGLISH_SPECIES.put("rattatac", "raticate");
        FRENCH_TO_ENGLISH_SPECIES.put("piafabec", "spearow");
        FRENCH_TO_ENGLISH_SPECIES.put("rapasdepic", "fearow");
        FRENCH_TO_ENGLISH_SPECIES.put("abo", "ekans");
        FRENCH_TO_ENGLISH_SPECIES.put("arbok", "arbok");
        FRENCH_TO_ENGLISH_SPECIES.put("pikachu", "pikachu");
        FRENCH_TO_ENGLISH_SPECIES.put("raichu", "raichu");
        FRENCH_TO_ENGLISH_SPECIES.put("sabelette", "sandshrew");
        FRENCH_TO_ENGLISH_SPECIES.put("sablaireau", "sandslash");
        // The bare "nidoran" resolves to the male key "nidoran♂". The female form is reached only
        // when the ♀ sign is present.
        FRENCH_TO_ENGLISH_SPECIES.put("nidoran", "nidoran♂");
        FRENCH_TO_ENGLISH_SPECIES.put("nidoran♀", "nidoran♀");
        FRENCH_TO_ENGLISH_SPECIES.put("nidorina", "nidorina");
        FRENCH_TO_ENGLISH_SPECIES.put("nidoqueen", "nidoqueen");
        FRENCH_TO_ENGLISH_SPECIES.put("nidoran♂", "nidoran♂");
        FRENCH_TO_ENGLISH_SPECIES.put("nidorino", "nidorino");
        FRENCH_TO_ENGLISH_SPECIES.put("nidoking", "nidoking");
        FRENCH_TO_ENGLISH_SPECIES.put("melofee", "clefairy");
        FRENCH_TO_ENGLISH_SPECIES.put("mélofée", "clefairy");
        FRENCH_TO_ENGLISH_SPECIES.put("melodelfe", "clefable");
        FRENCH_TO_ENGLISH_SPECIES.put("mélodelfe", "clefable");
        FRENCH_TO_ENGLISH_SPECIES.put("goupix", "vulpix");
        FRENCH_TO_ENGLISH_SPECIES.put("feunard", "ninetales");
        FRENCH_TO_ENGLISH_SPECIES.put("rondoudou", "jigglypuff");
        FRENCH_TO_ENGLISH_SPECIES.put("groudoudou", "wigglytuff");
        FRENCH_TO_ENGLISH_SPECIES.put("nosferapti", "zubat");
        FRENCH_TO_ENGLISH_SPECIES.put("nosferalto", "golbat");
        FRENCH_TO_ENGLISH_SPECIES.put("mystherbe", "oddish");
        FRENCH_TO_ENGLISH_SPECIES.put("ortide", "gloom");
        FRENCH_TO_ENGLISH_SPECIES.put("rafflesia", "vileplume");
        FRENCH_TO_ENGLISH_SPECIES.put("paras", "paras");
        FRENCH_TO_ENGLISH_SPECIES.put("parasect", "parasect");
        FRENCH_TO_ENGLISH_SPECIES.put("mimitoss", "venonat");
        FRENCH_TO_ENGLISH_SPECIES.put("aeromite", "venomoth");
        FRENCH_TO_ENGLISH_SPECIES.put("aéromite", "venomoth");
        FRENCH_TO_ENGLISH_SPECIES.put("taupiqueur", "diglett");
        FRENCH_TO_ENGLISH_SPECIES.put("triopikeur", "dugtrio");
        FRENCH_TO_ENGLISH_SPECIES.put("miaouss", "meowth");
        FRENCH_TO_ENGLISH_SPECIES.put("persian", "persian");
        FRENCH_TO_ENGLISH_SPECIES.put("psykokwak", "psyduck");
        FRENCH_TO_ENGLISH_SPECIES.put("akwakwak", "golduck");
        FRENCH_TO_ENGLISH_SPECIES.put("ferosinge", "mankey");
        FRENCH_TO_ENGLISH_SPECIES.put("férosinge", "mankey");
        FRENCH_TO_ENGLISH_SPECIES.put("colossinge", "primeape");
        FRENCH_TO_ENGLISH_SPECIES.put("caninos", "growlithe");
        FRENCH_TO_ENGLISH_SPECIES.put("arcanin", "arcanine");
        FRENCH_TO_ENGLISH_SPECIES.put("ptitard", "poliwag");
        FRENCH_TO_ENGLISH_SPECIES.put("tetarte", "poliwhirl");
        FRENCH_TO_ENGLISH_SPECIES.put("tétarte", "poliwhirl");
        FRENCH_TO_ENGLISH_SPECIES.put("tartard", "poliwrath");
        FRENCH_TO_ENGLISH_SPECIES.put("abra", "abra");
        FRENCH_TO_ENGLISH_SPECIES.put("kadabra", "kadabra");
        FRENCH_TO_ENGLISH_SPECIES.put("alakazam", "alakazam");
        FRENCH_TO_ENGLISH_SPECIES.put("machoc", "machop");
        FRENCH_TO_ENGLISH_SPECIES.put("machopeur", "machoke");
        FRENCH_TO_ENGLISH_SPECIES.put("mackogneur", "machamp");
        FRENCH_TO_ENGLISH_SPECIES.put("chetiflor", "bellsprout");
        FRENCH_TO_ENGLISH_SPECIES.put("chétiflor", "bellsprout");
        FRENCH_TO_ENGLISH_SPECIES.put("boustiflor", "weepinbell");
        FRENCH_TO_ENGLISH_SPECIES.put("empiflor", "victreebel");
        FRENCH_TO_ENGLISH_SPECIES.put("tentacool", "tentacool");
        FRENCH_TO_ENGLISH_SPECIES.put("tentacruel", "tentacruel");
        FRENCH_TO_ENGLISH_SPECIES.put("racaillou", "geodude");
        FRENCH_TO_ENGLISH_SPECIES.put("gravalanch", "graveler");
        FRENCH_TO_ENGLISH_SPECIES.put("grolem", "golem");
        FRENCH_TO_ENGLISH_SPECIES.put("ponyta", "ponyta");
        FRENCH_TO_ENGLISH_SPECIES.put("galopa", "rapidash");
        FRENCH_TO_ENGLISH_SPECIES.put("ramoloss", "slowpoke");
        FRENCH_TO_ENGLISH_SPECIES.put("flagadoss", "slowbro");
        FRENCH_TO_ENGLISH_SPECIES.put("magneti", "magnemite");
        FRENCH_TO_ENGLISH_SPECIES.put("magnéti", "magnemite");
        FRENCH_TO_ENGLISH_SPECIES.put("magneton", "magneton");
        FRENCH_TO_ENGLISH_SPECIES.put("magnéton", "magneton");
        FRENCH_TO_ENGLISH_SPECIES.put("canarticho", "farfetch'd");
        FRENCH_TO_ENGLISH_SPECIES.put("doduo", "doduo");
        FRENCH_TO_ENGLISH_SPECIES.put("dodrio", "dodrio");
        FRENCH_TO_ENGLISH_SPECIES.put("otaria", "seel");
        FRENCH_TO_ENGLISH_SPECIES.put("lamantine", "dewgong");
        FRENCH_TO_ENGLISH_SPECIES.put("tadmorv", "grimer");
        FRENCH_TO_ENGLISH_SPECIES.put("grotadmorv", "muk");
        FRENCH_TO_ENGLISH_SPECIES.put("kokiyas", "shellder");
        FRENCH_TO_ENGLISH_SPECIES.put("crustabri", "cloyster");
        FRENCH_TO_ENGLISH_SPECIES.put("fantominus", "gastly");
        FRENCH_TO_ENGLISH_SPECIES.put("spectrum", "haunter");
        FRENCH_TO_ENGLISH_SPECIES.put("ectoplasma", "gengar");
        FRENCH_TO_ENGLISH_SPECIES.put("onix", "onix");
        FRENCH_TO_ENGLISH_SPECIES.put("soporifik", "drowzee");
        FRENCH_TO_ENGLISH_SPECIES.put("hypnomade", "hypno");
        FRENCH_TO_ENGLISH_SPECIES.put("krabby", "krabby");
        FRENCH_TO_ENGLISH_SPECIES.put("krabboss", "kingler");
        FRENCH_TO_ENGLISH_SPECIES.put("voltorbe", "voltorb");
        FRENCH_TO_ENGLISH_SPECIES.put("electrode", "electrode");
        FRENCH_TO_ENGLISH_SPECIES.put("électrode", "electrode");
        FRENCH_TO_ENGLISH_SPECIES.put("noeunoeuf", "exeggcute");
        FRENCH_TO_ENGLISH_SPECIES.put("noadkoko", "exeggutor");
        FRENCH_TO_ENGLISH_SPECIES.put("oselet", "cubone");
        FRENCH_TO_ENGLISH_SPECIES.put("ossatueur", "marowak");
        FRENCH_TO_ENGLISH_SPECIES.put("kicklee", "hitmonlee");
        FRENCH_TO_ENGLISH_SPECIES.put("tygnon", "hitmonchan");
        FRENCH_TO_ENGLISH_SPECIES.put("excelangue", "lickitung");
        FRENCH_TO_ENGLISH_SPECIES.put("smogo", "koffing");
        FRENCH_TO_ENGLISH_SPECIES.put("smogogo", "weezing");
        FRENCH_TO_ENGLISH_SPECIES.put("rhinocorne", "rhyhorn");
        FRENCH_TO_ENGLISH_SPECIES.put("rhinoferos", "rhydon");
        FRENCH_TO_ENGLISH_SPECIES.put("rhinoféros", "rhydon");
        FRENCH_TO_ENGLISH_SPECIES.put("leveinard", "chansey");
        FRENCH_TO_ENGLISH_SPECIES.put("saquedeneu", "tangela");
        FRENCH_TO_ENGLISH_SPECIES.put("kangourex", "kangaskhan");
        FRENCH_TO_ENGLISH_SPECIES.put("hypotrempe", "horsea");
        FRENCH_TO_ENGLISH_SPECIES.put("hypocean", "seadra");
        FRENCH_TO_ENGLISH_SPECIES.put("hypocéan", "seadra");
        FRENCH_TO_ENGLISH_SPECIES.put("poissirene", "goldeen");
        FRENCH_TO_ENGLISH_SPECIES.put("poissirène", "goldeen");
        FRENCH_TO_ENGLISH_SPECIES.put("poissoroy", "seaking");
        FRENCH_TO_ENGLISH_SPECIES.put("stari", "staryu");
        FRENCH_TO_ENGLISH_SPECIES.put("staross", "starmie");
        // Three spellings of the abbreviation all reach "mr. mime": with a space, with ". ", and
        // run together.
        FRENCH_TO_ENGLISH_SPECIES.put("m mime", "mr. mime");
        FRENCH_TO_ENGLISH_SPECIES.put("m. mime", "mr. mime");
        FRENCH_TO_ENGLISH_SPECIES.put("mmime", "mr. mime");
        FRENCH_TO_ENGLISH_SPECIES.put("insecateur", "scyther");
        FRENCH_TO_ENGLISH_SPECIES.put("insécateur", "scyther");
        FRENCH_TO_ENGLISH_SPECIES.put("lippoutou", "jynx");
        FRENCH_TO_ENGLISH_SPECIES.put("elektek", "electabuzz");
        FRENCH_TO_ENGLISH_SPECIES.put("élektek", "electabuzz");
        FRENCH_TO_ENGLISH_SPECIES.put("magmar", "magmar");
        FRENCH_TO_ENGLISH_SPECIES.put("scarabrute", "pinsir");
        FRENCH_TO_ENGLISH_SPECIES.put("tauros", "tauros");
        FRENCH_TO_ENGLISH_SPECIES.put("magicarpe", "magikarp");
        FRENCH_TO_ENGLISH_SPECIES.put("leviator", "gyarados");
        FRENCH_TO_ENGLISH_SPECIES.put("léviator", "gyarados");
        FRENCH_TO_ENGLISH_SPECIES.put("lokhlass", "lapras");
        FRENCH_TO_ENGLISH_SPECIES.put("metamorph", "ditto");
        FRENCH_TO_ENGLISH_SPECIES.put("métamorph", "ditto");
        FRENCH_TO_ENGLISH_SPECIES.put("evoli", "eevee");
        FRENCH_TO_ENGLISH_SPECIES.put("évoli", "eevee");
        FRENCH_TO_ENGLISH_SPECIES.put("aquali", "vaporeon");
        FRENCH_TO_ENGLISH_SPECIES.put("voltali", "jolteon");
        FRENCH_TO_ENGLISH_SPECIES.put("pyroli", "flareon");
        FRENCH_TO_ENGLISH_SPECIES.put("porygon", "porygon");
        FRENCH_TO_ENGLISH_SPECIES.put("amonita", "omanyte");
        FRENCH_TO_ENGLISH_SPECIES.put("amonistar", "omastar");
        FRENCH_TO_ENGLISH_SPECIES.put("kabuto", "kabuto");
        FRENCH_TO_ENGLISH_SPECIES.put("kabutops", "kabutops");
        FRENCH_TO_ENGLISH_SPECIES.put("ptera", "aerodactyl");
        FRENCH_TO_ENGLISH_SPECIES.put("ptéra", "aerodactyl");
        FRENCH_TO_ENGLISH_SPECIES.put("ronflex", "snorlax");
        FRENCH_TO_ENGLISH_SPECIES.put("artikodin", "articuno");
        FRENCH_TO_ENGLISH_SPECIES.put("electhor", "zapdos");
        FRENCH_TO_ENGLISH_SPECIES.put("électhor", "zapdos");
        FRENCH_TO_ENGLISH_SPECIES.put("sulfura", "moltres");
        FRENCH_TO_ENGLISH_SPECIES.put("minidraco", "dratini");
        FRENCH_TO_ENGLISH_SPECIES.put("draco", "dragonair");
        FRENCH_TO_ENGLISH_SPECIES.put("dracolosse", "dragonite");
        FRENCH_TO_ENGLISH_SPECIES.put("mewtwo", "mewtwo");
        FRENCH_TO_ENGLISH_SPECIES.put("mew", "mew");
        FRENCH_TO_ENGLISH_SPECIES.put("germignon", "chikorita");
        FRENCH_TO_ENGLISH_SPECIES.put("macronium", "bayleef");
        FRENCH_TO_ENGLISH_SPECIES.put("meganium", "meganium");
        FRENCH_TO_ENGLISH_SPECIES.put("méganium", "meganium");
        FRENCH_TO_ENGLISH_SPECIES.put("hericendre", "cyndaquil");
        FRENCH_TO_ENGLISH_SPECIES.put("héricendre", "cyndaquil");
        FRENCH_TO_ENGLISH_SPECIES.put("feurisson", "quilava");
        FRENCH_TO_ENGLISH_SPECIES.put("typhlosion", "typhlosion");
        FRENCH_TO_ENGLISH_SPECIES.put("kaiminus", "totodile");
        FRENCH_TO_ENGLISH_SPECIES.put("crocrodil", "croconaw");
        FRENCH_TO_ENGLISH_SPECIES.put("aligatua", "feraligatr");
        FRENCH_TO_ENGLISH_SPECIES.put("fouinette", "sentret");
        FRENCH_TO_ENGLISH_SPECIES.put("fouinar", "furret");
        FRENCH_TO_ENGLISH_SPECIES.put("hoothoot", "hoothoot");
        FRENCH_TO_ENGLISH_SPECIES.put("noarfang", "noctowl");
        FRENCH_TO_ENGLISH_SPECIES.put("coxy", "ledyba");
        FRENCH_TO_ENGLISH_SPECIES.put("coxyclaque", "ledian");
        FRENCH_TO_ENGLISH_SPECIES.put("mimigal", "spinarak");
        FRENCH_TO_ENGLISH_SPECIES.put("migalos", "ariados");
        FRENCH_TO_ENGLISH_SPECIES.put("nostenfer", "crobat");
        FRENCH_TO_ENGLISH_SPECIES.put("loupio", "chinchou");
        FRENCH_TO_ENGLISH_SPECIES.put("lanturn", "lanturn");
        FRENCH_TO_ENGLISH_SPECIES.put("pichu", "pichu");
        FRENCH_TO_ENGLISH_SPECIES.put("melo", "cleffa");
        FRENCH_TO_ENGLISH_SPECIES.put("mélo", "cleffa");
        FRENCH_TO_ENGLISH_SPECIES.put("toudoudou", "igglybuff");
        FRENCH_TO_ENGLISH_SPECIES.put("togepi", "togepi");
        FRENCH_TO_ENGLISH_SPECIES.put("togetic", "togetic");
        FRENCH_TO_ENGLISH_SPECIES.put("natu", "natu");
        FRENCH_TO_ENGLISH_SPECIES.put("xatu", "xatu");
        FRENCH_TO_ENGLISH_SPECIES.put("wattouat", "mareep");
        FRENCH_TO_ENGLISH_SPECIES.put("lainergie", "flaaffy");
        FRENCH_TO_ENGLISH_SPECIES.put("pharamp", "ampharos");
        FRENCH_TO_ENGLISH_SPECIES.put("joliflor", "bellossom");
        FRENCH_TO_ENGLISH_SPECIES.put("marill", "marill");
        FRENCH_TO_ENGLISH_SPECIES.put("azumarill", "azumarill");
        FRENCH_TO_ENGLISH_SPECIES.put("simularbre", "sudowoodo");
        FRENCH_TO_ENGLISH_SPECIES.put("tarpaud", "politoed");
        FRENCH_TO_ENGLISH_SPECIES.put("granivol", "hoppip");
        FRENCH_TO_ENGLISH_SPECIES.put("floravol", "skiploom");
        FRENCH_TO_ENGLISH_SPECIES.put("cotovol", "jumpluff");
        FRENCH_TO_ENGLISH_SPECIES.put("capumain", "aipom");
        FRENCH_TO_ENGLISH_SPECIES.put("tournegrin", "sunkern");
        FRENCH_TO_ENGLISH_SPECIES.put("heliatronc", "sunflora");
        FRENCH_TO_ENGLISH_SPECIES.put("héliatronc", "sunflora");
        FRENCH_TO_ENGLISH_SPECIES.put("yanma", "yanma");
        FRENCH_TO_ENGLISH_SPECIES.put("axoloto", "wooper");
        FRENCH_TO_ENGLISH_SPECIES.put("maraiste", "quagsire");
        FRENCH_TO_ENGLISH_SPECIES.put("mentali", "espeon");
        FRENCH_TO_ENGLISH_SPECIES.put("noctali", "umbreon");
        FRENCH_TO_ENGLISH_SPECIES.put("cornebre", "murkrow");
        FRENCH_TO_ENGLISH_SPECIES.put("cornèbre", "murkrow");
        FRENCH_TO_ENGLISH_SPECIES.put("roigada", "slowking");
        FRENCH_TO_ENGLISH_SPECIES.put("feuforeve", "misdreavus");
        FRENCH_TO_ENGLISH_SPECIES.put("feuforêve", "misdreavus");
        FRENCH_TO_ENGLISH_SPECIES.put("zarbi", "unown");
        FRENCH_TO_ENGLISH_SPECIES.put("qulbutoke", "wobbuffet");
        FRENCH_TO_ENGLISH_SPECIES.put("qulbutoké", "wobbuffet");
        FRENCH_TO_ENGLISH_SPECIES.put("girafarig", "girafarig");
        FRENCH_TO_ENGLISH_SPECIES.put("pomdepik", "pineco");
        FRENCH_TO_ENGLISH_SPECIES.put("foretress", "forretress");
        FRENCH_TO_ENGLISH_SPECIES.put("insolourdo", "dunsparce");
        FRENCH_TO_ENGLISH_SPECIES.put("scorplane", "gligar");
        FRENCH_TO_ENGLISH_SPECIES.put("steelix", "steelix");
        FRENCH_TO_ENGLISH_SPECIES.put("snubbull", "snubbull");
        FRENCH_TO_ENGLISH_SPECIES.put("granbull", "granbull");
        FRENCH_TO_ENGLISH_SPECIES.put("qwilfish", "qwilfish");
        FRENCH_TO_ENGLISH_SPECIES.put("cizayox", "scizor");
        FRENCH_TO_ENGLISH_SPECIES.put("caratroc", "shuckle");
        FRENCH_TO_ENGLISH_SPECIES.put("scarhino", "heracross");
        FRENCH_TO_ENGLISH_SPECIES.put("farfuret", "sneasel");
        FRENCH_TO_ENGLISH_SPECIES.put("teddiursa", "teddiursa");
        FRENCH_TO_ENGLISH_SPECIES.put("ursaring", "ursaring");
        FRENCH_TO_ENGLISH_SPECIES.put("limagma", "slugma");
        FRENCH_TO_ENGLISH_SPECIES.put("volcaropod", "magcargo");
        FRENCH_TO_ENGLISH_SPECIES.put("marcacrin", "swinub");
        FRENCH_TO_ENGLISH_SPECIES.put("cochignon", "piloswine");
        FRENCH_TO_ENGLISH_SPECIES.put("corayon", "corsola");
        FRENCH_TO_ENGLISH_SPECIES.put("remoraid", "remoraid");
        FRENCH_TO_ENGLISH_SPECIES.put("rémoraid", "remoraid");
        FRENCH_TO_ENGLISH_SPECIES.put("octillery", "octillery");
        FRENCH_TO_ENGLISH_SPECIES.put("cadoizo", "delibird");
        FRENCH_TO_ENGLISH_SPECIES.put("demanta", "mantine");
        FRENCH_TO_ENGLISH_SPECIES.put("démanta", "mantine");
        FRENCH_TO_ENGLISH_SPECIES.put("airmure", "skarmory");
        FRENCH_TO_ENGLISH_SPECIES.put("malosse", "houndour");
        FRENCH_TO_ENGLISH_SPECIES.put("demolosse", "houndoom");
        FRENCH_TO_ENGLISH_SPECIES.put("démolosse", "houndoom");
        FRENCH_TO_ENGLISH_SPECIES.put("hyporoi", "kingdra");
        FRENCH_TO_ENGLISH_SPECIES.put("phanpy", "phanpy");
        FRENCH_TO_ENGLISH_SPECIES.put("donphan", "donphan");
        FRENCH_TO_ENGLISH_SPECIES.put("porygon2", "porygon2");
        FRENCH_TO_ENGLISH_SPECIES.put("cerfrousse", "stantler");
        FRENCH_TO_ENGLISH_SPECIES.put("queulorior", "smeargle");
        FRENCH_TO_ENGLISH_SPECIES.put("debugant", "tyrogue");
        FRENCH_TO_ENGLISH_SPECIES.put("kapoera", "hitmontop");
        FRENCH_TO_ENGLISH_SPECIES.put("lippouti", "smoochum");
        FRENCH_TO_ENGLISH_SPECIES.put("elekid", "elekid");
        FRENCH_TO_ENGLISH_SPECIES.put("élekid", "elekid");
        FRENCH_TO_ENGLISH_SPECIES.put("magby", "magby");
        FRENCH_TO_ENGLISH_SPECIES.put("ecremeuh", "miltank");
        FRENCH_TO_ENGLISH_SPECIES.put("écrémeuh", "miltank");
        FRENCH_TO_ENGLISH_SPECIES.put("leuphorie", "blissey");
        FRENCH_TO_ENGLISH_SPECIES.put("raikou", "raikou");
        FRENCH_TO_ENGLISH_SPECIES.put("entei", "entei");
        FRENCH_TO_ENGLISH_SPECIES.put("suicune", "suicune");
        FRENCH_TO_ENGLISH_SPECIES.put("embrylex", "larvitar");
        FRENCH_TO_ENGLISH_SPECIES.put("ymphect", "pupitar");
        FRENCH_TO_ENGLISH_SPECIES.put("tyranocif", "tyranitar");
        FRENCH_TO_ENGLISH_SPECIES.put("lugia", "lugia");
        FRENCH_TO_ENGLISH_SPECIES.put("ho-oh", "ho-oh");
        FRENCH_TO_ENGLISH_SPECIES.put("celebi", "celebi");
        FRENCH_TO_ENGLISH_SPECIES.put("arcko", "treecko");
        FRENCH_TO_ENGLISH_SPECIES.put("massko", "grovyle");
        FRENCH_TO_ENGLISH_SPECIES.put("jungko", "sceptile");
        FRENCH_TO_ENGLISH_SPECIES.put("poussifeu", "torchic");
        FRENCH_TO_ENGLISH_SPECIES.put("galifeu", "combusken");
        FRENCH_TO_ENGLISH_SPECIES.put("brasegali", "blaziken");
        FRENCH_TO_ENGLISH_SPECIES.put("braségali", "blaziken");
        FRENCH_TO_ENGLISH_SPECIES.put("gobou", "mudkip");
        FRENCH_TO_ENGLISH_SPECIES.put("flobio", "marshtomp");
        FRENCH_TO_ENGLISH_SPECIES.put("laggron", "swampert");
        FRENCH_TO_ENGLISH_SPECIES.put("medhyena", "poochyena");
        FRENCH_TO_ENGLISH_SPECIES.put("medhyèna", "poochyena");
        FRENCH_TO_ENGLISH_SPECIES.put("grahyena", "mightyena");
        FRENCH_TO_ENGLISH_SPECIES.put("grahyèna", "mightyena");
        FRENCH_TO_ENGLISH_SPECIES.put("zigzaton", "zigzagoon");
        FRENCH_TO_ENGLISH_SPECIES.put("lineon", "linoone");
        FRENCH_TO_ENGLISH_SPECIES.put("linéon", "linoone");
        FRENCH_TO_ENGLISH_SPECIES.put("chenipotte", "wurmple");
        FRENCH_TO_ENGLISH_SPECIES.put("armulys", "silcoon");
        FRENCH_TO_ENGLISH_SPECIES.put("charmillon", "beautifly");
        FRENCH_TO_ENGLISH_SPECIES.put("blindalys", "cascoon");
        FRENCH_TO_ENGLISH_SPECIES.put("papinox", "dustox");
        FRENCH_TO_ENGLISH_SPECIES.put("nenupiot", "lotad");
        FRENCH_TO_ENGLISH_SPECIES.put("nénupiot", "lotad");
        FRENCH_TO_ENGLISH_SPECIES.put("lombre", "lombre");
        FRENCH_TO_ENGLISH_SPECIES.put("ludicolo", "ludicolo");
        FRENCH_TO_ENGLISH_SPECIES.put("grainipiot", "seedot");
        FRENCH_TO_ENGLISH_SPECIES.put("pifeuil", "nuzleaf");
        FRENCH_TO_ENGLISH_SPECIES.put("tengalice", "shiftry");
        FRENCH_TO_ENGLISH_SPECIES.put("nirondelle", "taillow");
        FRENCH_TO_ENGLISH_SPECIES.put("heledelle", "swellow");
        FRENCH_TO_ENGLISH_SPECIES.put("hélédelle", "swellow");
        FRENCH_TO_ENGLISH_SPECIES.put("goelise", "wingull");
        FRENCH_TO_ENGLISH_SPECIES.put("goélise", "wingull");
        FRENCH_TO_ENGLISH_SPECIES.put("bekipan", "pelipper");
        FRENCH_TO_ENGLISH_SPECIES.put("tarsal", "ralts");
        FRENCH_TO_ENGLISH_SPECIES.put("kirlia", "kirlia");
        FRENCH_TO_ENGLISH_SPECIES.put("gardevoir", "gardevoir");
        FRENCH_TO_ENGLISH_SPECIES.put("arakdo", "surskit");
        FRENCH_TO_ENGLISH_SPECIES.put("maskadra", "masquerain");
        FRENCH_TO_ENGLISH_SPECIES.put("balignon", "shroomish");
        FRENCH_TO_ENGLISH_SPECIES.put("chapignon", "breloom");
        FRENCH_TO_ENGLISH_SPECIES.put("parecool", "slakoth");
        FRENCH_TO_ENGLISH_SPECIES.put("vigoroth", "vigoroth");
        FRENCH_TO_ENGLISH_SPECIES.put("monaflemit", "slaking");
        FRENCH_TO_ENGLISH_SPECIES.put("monaflèmit", "slaking");
        FRENCH_TO_ENGLISH_SPECIES.put("ningale", "nincada");
        FRENCH_TO_ENGLISH_SPECIES.put("ninjask", "ninjask");
        FRENCH_TO_ENGLISH_SPECIES.put("munja", "shedinja");
        FRENCH_TO_ENGLISH_SPECIES.put("chuchmur", "whismur");
        FRENCH_TO_ENGLISH_SPECIES.put("ramboum", "loudred");
        FRENCH_TO_ENGLISH_SPECIES.put("brouhabam", "exploud");
        FRENCH_TO_ENGLISH_SPECIES.put("makuhita", "makuhita");
        FRENCH_TO_ENGLISH_SPECIES.put("hariyama", "hariyama");
        FRENCH_TO_ENGLISH_SPECIES.put("azurill", "azurill");
        FRENCH_TO_ENGLISH_SPECIES.put("tarinor", "nosepass");
        FRENCH_TO_ENGLISH_SPECIES.put("skitty", "skitty");
        FRENCH_TO_ENGLISH_SPECIES.put("delcatty", "delcatty");
        FRENCH_TO_ENGLISH_SPECIES.put("tenefix", "sableye");
        FRENCH_TO_ENGLISH_SPECIES.put("ténéfix", "sableye");
        FRENCH_TO_ENGLISH_SPECIES.put("mysdibule", "mawile");
        FRENCH_TO_ENGLISH_SPECIES.put("galekid", "aron");
        FRENCH_TO_ENGLISH_SPECIES.put("galegon", "lairon");
        FRENCH_TO_ENGLISH_SPECIES.put("galeking", "aggron");
        FRENCH_TO_ENGLISH_SPECIES.put("meditikka", "meditite");
        FRENCH_TO_ENGLISH_SPECIES.put("méditikka", "meditite");
        FRENCH_TO_ENGLISH_SPECIES.put("charmina", "medicham");
        FRENCH_TO_ENGLISH_SPECIES.put("dynavolt", "electrike");
        FRENCH_TO_ENGLISH_SPECIES.put("elecsprint", "manectric");
        FRENCH_TO_ENGLISH_SPECIES.put("élecsprint", "manectric");
        FRENCH_TO_ENGLISH_SPECIES.put("posipi", "plusle");
        FRENCH_TO_ENGLISH_SPECIES.put("negapi", "minun");
        FRENCH_TO_ENGLISH_SPECIES.put("négapi", "minun");
        FRENCH_TO_ENGLISH_SPECIES.put("muciole", "volbeat");
        FRENCH_TO_ENGLISH_SPECIES.put("lumivole", "illumise");
        FRENCH_TO_ENGLISH_SPECIES.put("roselia", "roselia");
        FRENCH_TO_ENGLISH_SPECIES.put("rosélia", "roselia");
        FRENCH_TO_ENGLISH_SPECIES.put("gloupti", "gulpin");
        FRENCH_TO_ENGLISH_SPECIES.put("avaltout", "swalot");
        FRENCH_TO_ENGLISH_SPECIES.put("carvanha", "carvanha");
        FRENCH_TO_ENGLISH_SPECIES.put("sharpedo", "sharpedo");
        FRENCH_TO_ENGLISH_SPECIES.put("wailmer", "wailmer");
        FRENCH_TO_ENGLISH_SPECIES.put("wailord", "wailord");
        FRENCH_TO_ENGLISH_SPECIES.put("chamallot", "numel");
        FRENCH_TO_ENGLISH_SPECIES.put("camerupt", "camerupt");
        FRENCH_TO_ENGLISH_SPECIES.put("camérupt", "camerupt");
        FRENCH_TO_ENGLISH_SPECIES.put("chartor", "torkoal");
        FRENCH_TO_ENGLISH_SPECIES.put("spoink", "spoink");
        FRENCH_TO_ENGLISH_SPECIES.put("groret", "grumpig");
        FRENCH_TO_ENGLISH_SPECIES.put("spinda", "spinda");
        FRENCH_TO_ENGLISH_SPECIES.put("kraknoix", "trapinch");
        FRENCH_TO_ENGLISH_SPECIES.put("vibraninf", "vibrava");
        FRENCH_TO_ENGLISH_SPECIES.put("libegon", "flygon");
        FRENCH_TO_ENGLISH_SPECIES.put("libégon", "flygon");
        FRENCH_TO_ENGLISH_SPECIES.put("cacnea", "cacnea");
        FRENCH_TO_ENGLISH_SPECIES.put("cacturne", "cacturne");
        FRENCH_TO_ENGLISH_SPECIES.put("tylton", "swablu");
        FRENCH_TO_ENGLISH_SPECIES.put("altaria", "altaria");
        FRENCH_TO_ENGLISH_SPECIES.put("mangriff", "zangoose");
        FRENCH_TO_ENGLISH_SPECIES.put("seviper", "seviper");
        FRENCH_TO_ENGLISH_SPECIES.put("séviper", "seviper");
        FRENCH_TO_ENGLISH_SPECIES.put("seleroc", "lunatone");
        FRENCH_TO_ENGLISH_SPECIES.put("séléroc", "lunatone");
        FRENCH_TO_ENGLISH_SPECIES.put("solaroc", "solrock");
        FRENCH_TO_ENGLISH_SPECIES.put("barloche", "barboach");
        FRENCH_TO_ENGLISH_SPECIES.put("barbicha", "whiscash");
        FRENCH_TO_ENGLISH_SPECIES.put("ecrapince", "corphish");
        FRENCH_TO_ENGLISH_SPECIES.put("écrapince", "corphish");
        FRENCH_TO_ENGLISH_SPECIES.put("colhomard", "crawdaunt");
        FRENCH_TO_ENGLISH_SPECIES.put("balbuto", "baltoy");
        FRENCH_TO_ENGLISH_SPECIES.put("kaorine", "claydol");
        FRENCH_TO_ENGLISH_SPECIES.put("lilia", "lileep");
        FRENCH_TO_ENGLISH_SPECIES.put("vacilys", "cradily");
        FRENCH_TO_ENGLISH_SPECIES.put("anorith", "anorith");
        FRENCH_TO_ENGLISH_SPECIES.put("armaldo", "armaldo");
        FRENCH_TO_ENGLISH_SPECIES.put("barpau", "feebas");
        FRENCH_TO_ENGLISH_SPECIES.put("milobellus", "milotic");
        FRENCH_TO_ENGLISH_SPECIES.put("morpheo", "castform");
        FRENCH_TO_ENGLISH_SPECIES.put("morphéo", "castform");
        FRENCH_TO_ENGLISH_SPECIES.put("kecleon", "kecleon");
        FRENCH_TO_ENGLISH_SPECIES.put("polichombr", "shuppet");
        FRENCH_TO_ENGLISH_SPECIES.put("branette", "banette");
        FRENCH_TO_ENGLISH_SPECIES.put("skelenox", "duskull");
        FRENCH_TO_ENGLISH_SPECIES.put("skelénox", "duskull");
        FRENCH_TO_ENGLISH_SPECIES.put("teraclope", "dusclops");
        FRENCH_TO_ENGLISH_SPECIES.put("téraclope", "dusclops");
        FRENCH_TO_ENGLISH_SPECIES.put("tropius", "tropius");
        FRENCH_TO_ENGLISH_SPECIES.put("eoko", "chimecho");
        FRENCH_TO_ENGLISH_SPECIES.put("éoko", "chimecho");
        FRENCH_TO_ENGLISH_SPECIES.put("absol", "absol");
        FRENCH_TO_ENGLISH_SPECIES.put("okeoke", "wynaut");
        FRENCH_TO_ENGLISH_SPECIES.put("okéoké", "wynaut");
        FRENCH_TO_ENGLISH_SPECIES.put("stalgamin", "snorunt");
        FRENCH_TO_ENGLISH_SPECIES.put("oniglali", "glalie");
        FRENCH_TO_ENGLISH_SPECIES.put("obalie", "spheal");
        FRENCH_TO_ENGLISH_SPECIES.put("phogleur", "sealeo");
        FRENCH_TO_ENGLISH_SPECIES.put("kaimorse", "walrein");
        FRENCH_TO_ENGLISH_SPECIES.put("coquiperl", "clamperl");
        FRENCH_TO_ENGLISH_SPECIES.put("serpang", "huntail");
        FRENCH_TO_ENGLISH_SPECIES.put("rosabyss", "gorebyss");
        FRENCH_TO_ENGLISH_SPECIES.put("relicanth", "relicanth");
        FRENCH_TO_ENGLISH_SPECIES.put("lovdisc", "luvdisc");
        FRENCH_TO_ENGLISH_SPECIES.put("draby", "bagon");
        FRENCH_TO_ENGLISH_SPECIES.put("drackhaus", "shelgon");
        FRENCH_TO_ENGLISH_SPECIES.put("drattak", "salamence");
        FRENCH_TO_ENGLISH_SPECIES.put("terhal", "beldum");
        FRENCH_TO_ENGLISH_SPECIES.put("metang", "metang");
        FRENCH_TO_ENGLISH_SPECIES.put("métang", "metang");
        FRENCH_TO_ENGLISH_SPECIES.put("metalosse", "metagross");
        FRENCH_TO_ENGLISH_SPECIES.put("métalosse", "metagross");
        FRENCH_TO_ENGLISH_SPECIES.put("regirock", "regirock");
        FRENCH_TO_ENGLISH_SPECIES.put("regice", "regice");
        FRENCH_TO_ENGLISH_SPECIES.put("registeel", "registeel");
        FRENCH_TO_ENGLISH_SPECIES.put("latias", "latias");
        FRENCH_TO_ENGLISH_SPECIES.put("latios", "latios");
        FRENCH_TO_ENGLISH_SPECIES.put("kyogre", "kyogre");
        FRENCH_TO_ENGLISH_SPECIES.put("groudon", "groudon");
        FRENCH_TO_ENGLISH_SPECIES.put("rayquaza", "rayquaza");
        FRENCH_TO_ENGLISH_SPECIES.put("jirachi", "jirachi");
        FRENCH_TO_ENGLISH_SPECIES.put("deoxys", "deoxys");
        FRENCH_TO_ENGLISH_SPECIES.put("tortipouss", "turtwig");
        FRENCH_TO_ENGLISH_SPECIES.put("boskara", "grotle");
        FRENCH_TO_ENGLISH_SPECIES.put("torterra", "torterra");
        FRENCH_TO_ENGLISH_SPECIES.put("ouisticram", "chimchar");
        FRENCH_TO_ENGLISH_SPECIES.put("chimpenfeu", "monferno");
        FRENCH_TO_ENGLISH_SPECIES.put("simiabraz", "infernape");
        FRENCH_TO_ENGLISH_SPECIES.put("tiplouf", "piplup");
        FRENCH_TO_ENGLISH_SPECIES.put("prinplouf", "prinplup");
        FRENCH_TO_ENGLISH_SPECIES.put("pingoleon", "empoleon");
        FRENCH_TO_ENGLISH_SPECIES.put("pingoléon", "empoleon");
        FRENCH_TO_ENGLISH_SPECIES.put("etourmi", "starly");
        FRENCH_TO_ENGLISH_SPECIES.put("étourmi", "starly");
        FRENCH_TO_ENGLISH_SPECIES.put("etourvol", "staravia");
        FRENCH_TO_ENGLISH_SPECIES.put("étourvol", "staravia");
        FRENCH_TO_ENGLISH_SPECIES.put("etouraptor", "staraptor");
        FRENCH_TO_ENGLISH_SPECIES.put("étouraptor", "staraptor");
        FRENCH_TO_ENGLISH_SPECIES.put("keunotor", "bidoof");
        FRENCH_TO_ENGLISH_SPECIES.put("castorno", "bibarel");
        FRENCH_TO_ENGLISH_SPECIES.put("crikzik", "kricketot");
        FRENCH_TO_ENGLISH_SPECIES.put("melokrik", "kricketune");
        FRENCH_TO_ENGLISH_SPECIES.put("mélokrik", "kricketune");
        FRENCH_TO_ENGLISH_SPECIES.put("lixy", "shinx");
        FRENCH_TO_ENGLISH_SPECIES.put("luxio", "luxio");
        FRENCH_TO_ENGLISH_SPECIES.put("luxray", "luxray");
        FRENCH_TO_ENGLISH_SPECIES.put("rozbouton", "budew");
        FRENCH_TO_ENGLISH_SPECIES.put("roserade", "roserade");
        FRENCH_TO_ENGLISH_SPECIES.put("kranidos", "cranidos");
        FRENCH_TO_ENGLISH_SPECIES.put("charkos", "rampardos");
        FRENCH_TO_ENGLISH_SPECIES.put("dinoclier", "shieldon");
        FRENCH_TO_ENGLISH_SPECIES.put("bastiodon", "bastiodon");
        FRENCH_TO_ENGLISH_SPECIES.put("cheniti", "burmy");
        FRENCH_TO_ENGLISH_SPECIES.put("cheniselle", "wormadam");
        FRENCH_TO_ENGLISH_SPECIES.put("papilord", "mothim");
        FRENCH_TO_ENGLISH_SPECIES.put("apitrini", "combee");
        FRENCH_TO_ENGLISH_SPECIES.put("apireine", "vespiquen");
        FRENCH_TO_ENGLISH_SPECIES.put("pachirisu", "pachirisu");
        FRENCH_TO_ENGLISH_SPECIES.put("mustebouee", "buizel");
        FRENCH_TO_ENGLISH_SPECIES.put("mustébouée", "buizel");
        FRENCH_TO_ENGLISH_SPECIES.put("musteflott", "floatzel");
        FRENCH_TO_ENGLISH_SPECIES.put("mustéflott", "floatzel");
        FRENCH_TO_ENGLISH_SPECIES.put("ceribou", "cherubi");
        FRENCH_TO_ENGLISH_SPECIES.put("ceriflor", "cherrim");
        FRENCH_TO_ENGLISH_SPECIES.put("sancoki", "shellos");
        FRENCH_TO_ENGLISH_SPECIES.put("tritosor", "gastrodon");
        FRENCH_TO_ENGLISH_SPECIES.put("capidextre", "ambipom");
        FRENCH_TO_ENGLISH_SPECIES.put("baudrive", "drifloon");
        FRENCH_TO_ENGLISH_SPECIES.put("grodrive", "drifblim");
        FRENCH_TO_ENGLISH_SPECIES.put("laporeille", "buneary");
        FRENCH_TO_ENGLISH_SPECIES.put("lockpin", "lopunny");
        FRENCH_TO_ENGLISH_SPECIES.put("magireve", "mismagius");
        FRENCH_TO_ENGLISH_SPECIES.put("magirêve", "mismagius");
        FRENCH_TO_ENGLISH_SPECIES.put("corboss", "honchkrow");
        FRENCH_TO_ENGLISH_SPECIES.put("chaglam", "glameow");
        FRENCH_TO_ENGLISH_SPECIES.put("chaffreux", "purugly");
        FRENCH_TO_ENGLISH_SPECIES.put("korillon", "chingling");
        FRENCH_TO_ENGLISH_SPECIES.put("moufouette", "stunky");
        FRENCH_TO_ENGLISH_SPECIES.put("moufflair", "skuntank");
        FRENCH_TO_ENGLISH_SPECIES.put("archeomire", "bronzor");
        FRENCH_TO_ENGLISH_SPECIES.put("archéomire", "bronzor");
        FRENCH_TO_ENGLISH_SPECIES.put("archeodong", "bronzong");
        FRENCH_TO_ENGLISH_SPECIES.put("archéodong", "bronzong");
        FRENCH_TO_ENGLISH_SPECIES.put("manzai", "bonsly");
        FRENCH_TO_ENGLISH_SPECIES.put("manzaï", "bonsly");
        // The name is accepted with or without the trailing period, and both resolve to the dotted
        // key.
        FRENCH_TO_ENGLISH_SPECIES.put("mime jr", "mime jr.");
        FRENCH_TO_ENGLISH_SPECIES.put("mime jr.", "mime jr.");
        FRENCH_TO_ENGLISH_SPECIES.put("ptiravi", "happiny");
        FRENCH_TO_ENGLISH_SPECIES.put("pifoh", "chatot");
        FRENCH_TO_ENGLISH_SPECIES.put("spiritomb", "spiritomb");
        FRENCH_TO_ENGLISH_SPECIES.put("griknot", "gible");
        FRENCH_TO_ENGLISH_SPECIES.put("carmache", "gabite");
        FRENCH_TO_ENGLISH_SPECIES.put("carchacrok", "garchomp");
        FRENCH_TO_ENGLISH_SPECIES.put("goinfrex", "munchlax");
        FRENCH_TO_ENGLISH_SPECIES.put("riolu", "riolu");
        FRENCH_TO_ENGLISH_SPECIES.put("lucario", "lucario");
        FRENCH_TO_ENGLISH_SPECIES.put("hippopotas", "hippopotas");
        FRENCH_TO_ENGLISH_SPECIES.put("hippodocus", "hippowdon");
        FRENCH_TO_ENGLISH_SPECIES.put("rapion", "skorupi");
        FRENCH_TO_ENGLISH_SPECIES.put("drascore", "drapion");
        FRENCH_TO_ENGLISH_SPECIES.put("cradopaud", "croagunk");
        FRENCH_TO_ENGLISH_SPECIES.put("coatox", "toxicroak");
        FRENCH_TO_ENGLISH_SPECIES.put("vortente", "carnivine");
        FRENCH_TO_ENGLISH_SPECIES.put("ecayon", "finneon");
        FRENCH_TO_ENGLISH_SPECIES.put("écayon", "finneon");
        FRENCH_TO_ENGLISH_SPECIES.put("lumineon", "lumineon");
        FRENCH_TO_ENGLISH_SPECIES.put("luminéon", "lumineon");
        FRENCH_TO_ENGLISH_SPECIES.put("babimanta", "mantyke");
        FRENCH_TO_ENGLISH_SPECIES.put("blizzi", "snover");
        FRENCH_TO_ENGLISH_SPECIES.put("blizzaroi", "abomasnow");
        FRENCH_TO_ENGLISH_SPECIES.put("dimoret", "weavile");
        FRENCH_TO_ENGLISH_SPECIES.put("magnezone", "magnezone");
        FRENCH_TO_ENGLISH_SPECIES.put("magnézone", "magnezone");
        FRENCH_TO_ENGLISH_SPECIES.put("coudlangue", "lickilicky");
        FRENCH_TO_ENGLISH_SPECIES.put("rhinastoc", "rhyperior");
        FRENCH_TO_ENGLISH_SPECIES.put("bouldeneu", "tangrowth");
        FRENCH_TO_ENGLISH_SPECIES.put("elekable", "electivire");
        FRENCH_TO_ENGLISH_SPECIES.put("élekable", "electivire");
        FRENCH_TO_ENGLISH_SPECIES.put("maganon", "magmortar");
        FRENCH_TO_ENGLISH_SPECIES.put("togekiss", "togekiss");
        FRENCH_TO_ENGLISH_SPECIES.put("yanmega", "yanmega");
        FRENCH_TO_ENGLISH_SPECIES.put("phyllali", "leafeon");
        FRENCH_TO_ENGLISH_SPECIES.put("givrali", "glaceon");
        FRENCH_TO_ENGLISH_SPECIES.put("scorvol", "gliscor");
        FRENCH_TO_ENGLISH_SPECIES.put("mammochon", "mamoswine");
        FRENCH_TO_ENGLISH_SPECIES.put("porygon-z", "porygon-z");
        FRENCH_TO_ENGLISH_SPECIES.put("gallame", "gallade");
        FRENCH_TO_ENGLISH_SPECIES.put("tarinorme", "probopass");
        FRENCH_TO_ENGLISH_SPECIES.put("noctunoir", "dusknoir");
        FRENCH_TO_ENGLISH_SPECIES.put("momartik", "froslass");
        FRENCH_TO_ENGLISH_SPECIES.put("motisma", "rotom");
        FRENCH_TO_ENGLISH_SPECIES.put("crefadet", "azelf");
        FRENCH_TO_ENGLISH_SPECIES.put("créfadet", "azelf");
        FRENCH_TO_ENGLISH_SPECIES.put("crefollet", "mesprit");
        FRENCH_TO_ENGLISH_SPECIES.put("créfollet", "mesprit");
        FRENCH_TO_ENGLISH_SPECIES.put("crehelf", "uxie");
        FRENCH_TO_ENGLISH_SPECIES.put("créhelf", "uxie");
        FRENCH_TO_ENGLISH_SPECIES.put("dialga", "dialga");
        FRENCH_TO_ENGLISH_SPECIES.put("palkia", "palkia");
        FRENCH_TO_ENGLISH_SPECIES.put("heatran", "heatran");
        FRENCH_TO_ENGLISH_SPECIES.put("regigigas", "regigigas");
        FRENCH_TO_ENGLISH_SPECIES.put("giratina", "giratina");
        FRENCH_TO_ENGLISH_SPECIES.put("cresselia", "cresselia");
        FRENCH_TO_ENGLISH_SPECIES.put("phione", "phione");
        FRENCH_TO_ENGLISH_SPECIES.put("manaphy", "manaphy");
        FRENCH_TO_ENGLISH_SPECIES.put("darkrai", "darkrai");
        FRENCH_TO_ENGLISH_SPECIES.put("shaymin", "shaymin");
        FRENCH_TO_ENGLISH_SPECIES.put("arceus", "arceus");
        FRENCH_TO_ENGLISH_SPECIES.put("victini", "victini");
        FRENCH_TO_ENGLISH_SPECIES.put("vipelierre", "snivy");
        FRENCH_TO_ENGLISH_SPECIES.put("vipélierre", "snivy");
        FRENCH_TO_ENGLISH_SPECIES.put("joncteur", "servine");
        FRENCH_TO_ENGLISH_SPECIES.put("majaspic", "serperior");
        FRENCH_TO_ENGLISH_SPECIES.put("gruikui", "tepig");
        FRENCH_TO_ENGLISH_SPECIES.put("grotichon", "pignite");
        FRENCH_TO_ENGLISH_SPECIES.put("roitiflam", "emboar");
        FRENCH_TO_ENGLISH_SPECIES.put("moustillon", "oshawott");
        FRENCH_TO_ENGLISH_SPECIES.put("mateloutre", "dewott");
        FRENCH_TO_ENGLISH_SPECIES.put("clamiral", "samurott");
        FRENCH_TO_ENGLISH_SPECIES.put("ratentif", "patrat");
        FRENCH_TO_ENGLISH_SPECIES.put("watchog", "watchog");
        FRENCH_TO_ENGLISH_SPECIES.put("ponchiot", "lillipup");
        FRENCH_TO_ENGLISH_SPECIES.put("ponchien", "herdier");
        FRENCH_TO_ENGLISH_SPECIES.put("mastouffe", "stoutland");
        FRENCH_TO_ENGLISH_SPECIES.put("chacripan", "purrloin");
        FRENCH_TO_ENGLISH_SPECIES.put("leopardus", "liepard");
        FRENCH_TO_ENGLISH_SPECIES.put("léopardus", "liepard");
        FRENCH_TO_ENGLISH_SPECIES.put("feuillajou", "pansage");
        FRENCH_TO_ENGLISH_SPECIES.put("feuiloutan", "simisage");
        FRENCH_TO_ENGLISH_SPECIES.put("flamajou", "pansear");
        FRENCH_TO_ENGLISH_SPECIES.put("flamoutan", "simisear");
        FRENCH_TO_ENGLISH_SPECIES.put("flotajou", "panpour");
        FRENCH_TO_ENGLISH_SPECIES.put("flotoutan", "simipour");
        FRENCH_TO_ENGLISH_SPECIES.put("munna", "munna");
        FRENCH_TO_ENGLISH_SPECIES.put("mushana", "musharna");
        FRENCH_TO_ENGLISH_SPECIES.put("poichigeon", "pidove");
        FRENCH_TO_ENGLISH_SPECIES.put("colombeau", "tranquill");
        FRENCH_TO_ENGLISH_SPECIES.put("deflaisan", "unfezant");
        FRENCH_TO_ENGLISH_SPECIES.put("déflaisan", "unfezant");
        FRENCH_TO_ENGLISH_SPECIES.put("zebibron", "blitzle");
        FRENCH_TO_ENGLISH_SPECIES.put("zébibron", "blitzle");
        FRENCH_TO_ENGLISH_SPECIES.put("zeblitz", "zebstrika");
        FRENCH_TO_ENGLISH_SPECIES.put("zéblitz", "zebstrika");
        FRENCH_TO_ENGLISH_SPECIES.put("nodulithe", "roggenrola");
        FRENCH_TO_ENGLISH_SPECIES.put("geolithe", "boldore");
        FRENCH_TO_ENGLISH_SPECIES.put("géolithe", "boldore");
        FRENCH_TO_ENGLISH_SPECIES.put("gigalithe", "gigalith");
        FRENCH_TO_ENGLISH_SPECIES.put("chovsourir", "woobat");
        FRENCH_TO_ENGLISH_SPECIES.put("rhinolove", "swoobat");
        FRENCH_TO_ENGLISH_SPECIES.put("rototaupe", "drilbur");
        FRENCH_TO_ENGLISH_SPECIES.put("minotaupe", "excadrill");
        FRENCH_TO_ENGLISH_SPECIES.put("nanmeouie", "audino");
        FRENCH_TO_ENGLISH_SPECIES.put("nanméouïe", "audino");
        FRENCH_TO_ENGLISH_SPECIES.put("charpenti", "timburr");
        FRENCH_TO_ENGLISH_SPECIES.put("ouvrifier", "gurdurr");
        FRENCH_TO_ENGLISH_SPECIES.put("betochef", "conkeldurr");
        FRENCH_TO_ENGLISH_SPECIES.put("bétochef", "conkeldurr");
        FRENCH_TO_ENGLISH_SPECIES.put("tritonde", "tympole");
        FRENCH_TO_ENGLISH_SPECIES.put("batracne", "palpitoad");
        FRENCH_TO_ENGLISH_SPECIES.put("batracné", "palpitoad");
        FRENCH_TO_ENGLISH_SPECIES.put("crapustule", "seismitoad");
        FRENCH_TO_ENGLISH_SPECIES.put("judokrak", "throh");
        FRENCH_TO_ENGLISH_SPECIES.put("karaclee", "sawk");
        FRENCH_TO_ENGLISH_SPECIES.put("karaclée", "sawk");
        FRENCH_TO_ENGLISH_SPECIES.put("larveyette", "sewaddle");
        FRENCH_TO_ENGLISH_SPECIES.put("couverdure", "swadloon");
        FRENCH_TO_ENGLISH_SPECIES.put("manternel", "leavanny");
        FRENCH_TO_ENGLISH_SPECIES.put("venipatte", "venipede");
        FRENCH_TO_ENGLISH_SPECIES.put("scobolide", "whirlipede");
        FRENCH_TO_ENGLISH_SPECIES.put("brutapode", "scolipede");
        FRENCH_TO_ENGLISH_SPECIES.put("doudouvet", "cottonee");
        FRENCH_TO_ENGLISH_SPECIES.put("farfaduvet", "whimsicott");
        FRENCH_TO_ENGLISH_SPECIES.put("chlorobule", "petilil");
        FRENCH_TO_ENGLISH_SPECIES.put("fragilady", "lilligant");
        FRENCH_TO_ENGLISH_SPECIES.put("bargantua", "basculin");
        FRENCH_TO_ENGLISH_SPECIES.put("mascaiman", "sandile");
        FRENCH_TO_ENGLISH_SPECIES.put("mascaïman", "sandile");
        FRENCH_TO_ENGLISH_SPECIES.put("escroco", "krokorok");
        FRENCH_TO_ENGLISH_SPECIES.put("crocorible", "krookodile");
        FRENCH_TO_ENGLISH_SPECIES.put("darumarond", "darumaka");
        FRENCH_TO_ENGLISH_SPECIES.put("darumacho", "darmanitan");
        FRENCH_TO_ENGLISH_SPECIES.put("maracachi", "maractus");
        FRENCH_TO_ENGLISH_SPECIES.put("crabicoque", "dwebble");
        FRENCH_TO_ENGLISH_SPECIES.put("crabaraque", "crustle");
        FRENCH_TO_ENGLISH_SPECIES.put("baguiguane", "scraggy");
        FRENCH_TO_ENGLISH_SPECIES.put("baggaid", "scrafty");
        FRENCH_TO_ENGLISH_SPECIES.put("baggaïd", "scrafty");
        FRENCH_TO_ENGLISH_SPECIES.put("cryptero", "sigilyph");
        FRENCH_TO_ENGLISH_SPECIES.put("cryptéro", "sigilyph");
        FRENCH_TO_ENGLISH_SPECIES.put("tutafeh", "yamask");
        FRENCH_TO_ENGLISH_SPECIES.put("tutankafer", "cofagrigus");
        FRENCH_TO_ENGLISH_SPECIES.put("carapagos", "tirtouga");
        FRENCH_TO_ENGLISH_SPECIES.put("megapagos", "carracosta");
        FRENCH_TO_ENGLISH_SPECIES.put("mégapagos", "carracosta");
        FRENCH_TO_ENGLISH_SPECIES.put("arkeapti", "archen");
        FRENCH_TO_ENGLISH_SPECIES.put("arkéapti", "archen");
        FRENCH_TO_ENGLISH_SPECIES.put("aeropteryx", "archeops");
        FRENCH_TO_ENGLISH_SPECIES.put("aéroptéryx", "archeops");
        FRENCH_TO_ENGLISH_SPECIES.put("miamiasme", "trubbish");
        FRENCH_TO_ENGLISH_SPECIES.put("miasmax", "garbodor");
        FRENCH_TO_ENGLISH_SPECIES.put("zorua", "zorua");
        FRENCH_TO_ENGLISH_SPECIES.put("zoroark", "zoroark");
        FRENCH_TO_ENGLISH_SPECIES.put("chinchidou", "minccino");
        FRENCH_TO_ENGLISH_SPECIES.put("pashmilla", "cinccino");
        FRENCH_TO_ENGLISH_SPECIES.put("scrutidou", "gothita");
        FRENCH_TO_ENGLISH_SPECIES.put("mesmerella", "gothorita");
        FRENCH_TO_ENGLISH_SPECIES.put("siderella", "gothitelle");
        FRENCH_TO_ENGLISH_SPECIES.put("sidérella", "gothitelle");
        FRENCH_TO_ENGLISH_SPECIES.put("nucleos", "solosis");
        FRENCH_TO_ENGLISH_SPECIES.put("nucléos", "solosis");
        FRENCH_TO_ENGLISH_SPECIES.put("meios", "duosion");
        FRENCH_TO_ENGLISH_SPECIES.put("méios", "duosion");
        FRENCH_TO_ENGLISH_SPECIES.put("symbios", "reuniclus");
        FRENCH_TO_ENGLISH_SPECIES.put("couaneton", "ducklett");
        FRENCH_TO_ENGLISH_SPECIES.put("lakmecygne", "swanna");
        FRENCH_TO_ENGLISH_SPECIES.put("lakmécygne", "swanna");
        FRENCH_TO_ENGLISH_SPECIES.put("sorbebe", "vanillite");
        FRENCH_TO_ENGLISH_SPECIES.put("sorbébé", "vanillite");
        FRENCH_TO_ENGLISH_SPECIES.put("sorboul", "vanillish");
        FRENCH_TO_ENGLISH_SPECIES.put("sorbouboul", "vanilluxe");
        FRENCH_TO_ENGLISH_SPECIES.put("vivaldaim", "deerling");
        FRENCH_TO_ENGLISH_SPECIES.put("haydaim", "sawsbuck");
        FRENCH_TO_ENGLISH_SPECIES.put("emolga", "emolga");
        FRENCH_TO_ENGLISH_SPECIES.put("carabing", "karrablast");
        FRENCH_TO_ENGLISH_SPECIES.put("lancargot", "escavalier");
        FRENCH_TO_ENGLISH_SPECIES.put("lançargot", "escavalier");
        FRENCH_TO_ENGLISH_SPECIES.put("trompignon", "foongus");
        FRENCH_TO_ENGLISH_SPECIES.put("gaulet", "amoonguss");
        FRENCH_TO_ENGLISH_SPECIES.put("viskuse", "frillish");
        FRENCH_TO_ENGLISH_SPECIES.put("moyade", "jellicent");
        FRENCH_TO_ENGLISH_SPECIES.put("mamanbo", "alomomola");
        FRENCH_TO_ENGLISH_SPECIES.put("statitik", "joltik");
        FRENCH_TO_ENGLISH_SPECIES.put("mygavolt", "galvantula");
        FRENCH_TO_ENGLISH_SPECIES.put("grindur", "ferroseed");
        FRENCH_TO_ENGLISH_SPECIES.put("noacier", "ferrothorn");
        // Short keys such as "tic", "clic", "abo" and "draco" match only the whole string, never a
        // longer name that begins with them.
        FRENCH_TO_ENGLISH_SPECIES.put("tic", "klink");
        FRENCH_TO_ENGLISH_SPECIES.put("clic", "klang");
        FRENCH_TO_ENGLISH_SPECIES.put("cliticlic", "klinklang");
        FRENCH_TO_ENGLISH_SPECIES.put("anchwatt", "tynamo");
        FRENCH_TO_ENGLISH_SPECIES.put("lamperoie", "eelektrik");
        FRENCH_TO_ENGLISH_SPECIES.put("lampéroie", "eelektrik");
        FRENCH_TO_ENGLISH_SPECIES.put("ohmassacre", "eelektross");
        FRENCH_TO_ENGLISH_SPECIES.put("lewsor", "elgyem");
        FRENCH_TO_ENGLISH_SPECIES.put("neitram", "beheeyem");
        FRENCH_TO_ENGLISH_SPECIES.put("funecire", "litwick");
        FRENCH_TO_ENGLISH_SPECIES.put("funécire", "litwick");
        FRENCH_TO_ENGLISH_SPECIES.put("melancolux", "lampent");
        FRENCH_TO_ENGLISH_SPECIES.put("mélancolux", "lampent");
        FRENCH_TO_ENGLISH_SPECIES.put("lugulabre", "chandelure");
        FRENCH_TO_ENGLISH_SPECIES.put("coupenotte", "axew");
        FRENCH_TO_ENGLISH_SPECIES.put("incisache", "fraxure");
        FRENCH_TO_ENGLISH_SPECIES.put("tranchodon", "haxorus");
        FRENCH_TO_ENGLISH_SPECIES.put("polarhume", "cubchoo");
        FRENCH_TO_ENGLISH_SPECIES.put("polagriffe", "beartic");
        FRENCH_TO_ENGLISH_SPECIES.put("hexagel", "cryogonal");
        FRENCH_TO_ENGLISH_SPECIES.put("escargaume", "shelmet");
        FRENCH_TO_ENGLISH_SPECIES.put("limaspeed", "accelgor");
        FRENCH_TO_ENGLISH_SPECIES.put("limonde", "stunfisk");
        FRENCH_TO_ENGLISH_SPECIES.put("kungfouine", "mienfoo");
        FRENCH_TO_ENGLISH_SPECIES.put("shaofouine", "mienshao");
        FRENCH_TO_ENGLISH_SPECIES.put("drakkarmin", "druddigon");
        FRENCH_TO_ENGLISH_SPECIES.put("gringolem", "golett");
        FRENCH_TO_ENGLISH_SPECIES.put("golemastoc", "golurk");
        FRENCH_TO_ENGLISH_SPECIES.put("scalpion", "pawniard");
        FRENCH_TO_ENGLISH_SPECIES.put("scalproie", "bisharp");
        FRENCH_TO_ENGLISH_SPECIES.put("frison", "bouffalant");
        FRENCH_TO_ENGLISH_SPECIES.put("furaiglon", "rufflet");
        FRENCH_TO_ENGLISH_SPECIES.put("gueriaigle", "braviary");
        FRENCH_TO_ENGLISH_SPECIES.put("vostourno", "vullaby");
        FRENCH_TO_ENGLISH_SPECIES.put("vaututrice", "mandibuzz");
        FRENCH_TO_ENGLISH_SPECIES.put("aflamanoir", "heatmor");
        FRENCH_TO_ENGLISH_SPECIES.put("fermite", "durant");
        FRENCH_TO_ENGLISH_SPECIES.put("solochi", "deino");
        FRENCH_TO_ENGLISH_SPECIES.put("diamat", "zweilous");
        FRENCH_TO_ENGLISH_SPECIES.put("trioxhydre", "hydreigon");
        FRENCH_TO_ENGLISH_SPECIES.put("pyronille", "larvesta");
        FRENCH_TO_ENGLISH_SPECIES.put("pyrax", "volcarona");
        FRENCH_TO_ENGLISH_SPECIES.put("cobaltium", "cobalion");
        FRENCH_TO_ENGLISH_SPECIES.put("terrakium", "terrakion");
        FRENCH_TO_ENGLISH_SPECIES.put("viridium", "virizion");
        FRENCH_TO_ENGLISH_SPECIES.put("boreas", "tornadus");
        FRENCH_TO_ENGLISH_SPECIES.put("boréas", "tornadus");
        FRENCH_TO_ENGLISH_SPECIES.put("fulguris", "thundurus");
        FRENCH_TO_ENGLISH_SPECIES.put("reshiram", "reshiram");
        FRENCH_TO_ENGLISH_SPECIES.put("zekrom", "zekrom");
        FRENCH_TO_ENGLISH_SPECIES.put("demeteros", "landorus");
        FRENCH_TO_ENGLISH_SPECIES.put("démétéros", "landorus");
        FRENCH_TO_ENGLISH_SPECIES.put("kyurem", "kyurem");
        FRENCH_TO_ENGLISH_SPECIES.put("keldeo", "keldeo");
        FRENCH_TO_ENGLISH_SPECIES.put("meloetta", "meloetta");
        FRENCH_TO_ENGLISH_SPECIES.put("genesect", "genesect");
        FRENCH_TO_ENGLISH_SPECIES.put("marisson", "chespin");
        FRENCH_TO_ENGLISH_SPECIES.put("boguerisse", "quilladin");
        FRENCH_TO_ENGLISH_SPECIES.put("boguérisse", "quilladin");
        FRENCH_TO_ENGLISH_SPECIES.put("blindepique", "chesnaught");
        FRENCH_TO_ENGLISH_SPECIES.put("blindépique", "chesnaught");
        FRENCH_TO_ENGLISH_SPECIES.put("feunnec", "fennekin");
        FRENCH_TO_ENGLISH_SPECIES.put("roussil", "braixen");
        FRENCH_TO_ENGLISH_SPECIES.put("goupelin", "delphox");
        FRENCH_TO_ENGLISH_SPECIES.put("grenousse", "froakie");
        FRENCH_TO_ENGLISH_SPECIES.put("croaporal", "frogadier");
        FRENCH_TO_ENGLISH_SPECIES.put("croâporal", "frogadier");
        FRENCH_TO_ENGLISH_SPECIES.put("amphinobi", "greninja");
        FRENCH_TO_ENGLISH_SPECIES.put("sapereau", "bunnelby");
        FRENCH_TO_ENGLISH_SPECIES.put("excavarenne", "diggersby");
        FRENCH_TO_ENGLISH_SPECIES.put("passerouge", "fletchling");
        FRENCH_TO_ENGLISH_SPECIES.put("braisillon", "fletchinder");
        FRENCH_TO_ENGLISH_SPECIES.put("flambusard", "talonflame");
        FRENCH_TO_ENGLISH_SPECIES.put("lepidonille", "scatterbug");
        FRENCH_TO_ENGLISH_SPECIES.put("lépidonille", "scatterbug");
        FRENCH_TO_ENGLISH_SPECIES.put("peregrain", "spewpa");
        FRENCH_TO_ENGLISH_SPECIES.put("pérégrain", "spewpa");
        FRENCH_TO_ENGLISH_SPECIES.put("prismillon", "vivillon");
        FRENCH_TO_ENGLISH_SPECIES.put("helionceau", "litleo");
        FRENCH_TO_ENGLISH_SPECIES.put("hélionceau", "litleo");
        FRENCH_TO_ENGLISH_SPECIES.put("nemelios", "pyroar");
        FRENCH_TO_ENGLISH_SPECIES.put("némélios", "pyroar");
        FRENCH_TO_ENGLISH_SPECIES.put("flabebe", "flabébé");
        FRENCH_TO_ENGLISH_SPECIES.put("flabébé", "flabébé");
        FRENCH_TO_ENGLISH_SPECIES.put("floette", "floette");
        FRENCH_TO_ENGLISH_SPECIES.put("florges", "florges");
        FRENCH_TO_ENGLISH_SPECIES.put("cabriolaine", "skiddo");
        FRENCH_TO_ENGLISH_SPECIES.put("chevroum", "gogoat");
        FRENCH_TO_ENGLISH_SPECIES.put("pandespiegle", "pancham");
        FRENCH_TO_ENGLISH_SPECIES.put("pandespiègle", "pancham");
        FRENCH_TO_ENGLISH_SPECIES.put("pangoro", "pangoro");
        FRENCH_TO_ENGLISH_SPECIES.put("couafarel", "furfrou");
        FRENCH_TO_ENGLISH_SPECIES.put("psystigri", "espurr");
        FRENCH_TO_ENGLISH_SPECIES.put("mistigrix", "meowstic");
        FRENCH_TO_ENGLISH_SPECIES.put("monorpale", "honedge");
        FRENCH_TO_ENGLISH_SPECIES.put("dimocles", "doublade");
        FRENCH_TO_ENGLISH_SPECIES.put("dimoclès", "doublade");
        FRENCH_TO_ENGLISH_SPECIES.put("exagide", "aegislash");
        FRENCH_TO_ENGLISH_SPECIES.put("fluvetin", "spritzee");
        FRENCH_TO_ENGLISH_SPECIES.put("cocotine", "aromatisse");
        FRENCH_TO_ENGLISH_SPECIES.put("sucroquin", "swirlix");
        FRENCH_TO_ENGLISH_SPECIES.put("cupcanaille", "slurpuff");
        FRENCH_TO_ENGLISH_SPECIES.put("sepiatop", "inkay");
        FRENCH_TO_ENGLISH_SPECIES.put("sepiatroce", "malamar");
        FRENCH_TO_ENGLISH_SPECIES.put("opermine", "binacle");
        FRENCH_TO_ENGLISH_SPECIES.put("golgopathe", "barbaracle");
        FRENCH_TO_ENGLISH_SPECIES.put("venalgue", "skrelp");
        FRENCH_TO_ENGLISH_SPECIES.put("kravarech", "dragalge");
        FRENCH_TO_ENGLISH_SPECIES.put("flingueur", "clauncher");
        FRENCH_TO_ENGLISH_SPECIES.put("gamblast", "clawitzer");
        FRENCH_TO_ENGLISH_SPECIES.put("galvaran", "helioptile");
        FRENCH_TO_ENGLISH_SPECIES.put("iguolta", "heliolisk");
        FRENCH_TO_ENGLISH_SPECIES.put("ptyranidur", "tyrunt");
        FRENCH_TO_ENGLISH_SPECIES.put("rexillius", "tyrantrum");
        FRENCH_TO_ENGLISH_SPECIES.put("amagara", "amaura");
        FRENCH_TO_ENGLISH_SPECIES.put("dragmara", "aurorus");
        FRENCH_TO_ENGLISH_SPECIES.put("nymphali", "sylveon");
        FRENCH_TO_ENGLISH_SPECIES.put("brutalibre", "hawlucha");
        FRENCH_TO_ENGLISH_SPECIES.put("brutalibré", "hawlucha");
        FRENCH_TO_ENGLISH_SPECIES.put("dedenne", "dedenne");
        FRENCH_TO_ENGLISH_SPECIES.put("strassie", "carbink");
        FRENCH_TO_ENGLISH_SPECIES.put("mucuscule", "goomy");
        FRENCH_TO_ENGLISH_SPECIES.put("colimucus", "sliggoo");
        FRENCH_TO_ENGLISH_SPECIES.put("muplodocus", "goodra");
        FRENCH_TO_ENGLISH_SPECIES.put("trousselin", "klefki");
        FRENCH_TO_ENGLISH_SPECIES.put("brocelome", "phantump");
        FRENCH_TO_ENGLISH_SPECIES.put("brocélôme", "phantump");
        FRENCH_TO_ENGLISH_SPECIES.put("desseliande", "trevenant");
        FRENCH_TO_ENGLISH_SPECIES.put("desséliande", "trevenant");
        FRENCH_TO_ENGLISH_SPECIES.put("pitrouille", "pumpkaboo");
        FRENCH_TO_ENGLISH_SPECIES.put("banshitrouye", "gourgeist");
        FRENCH_TO_ENGLISH_SPECIES.put("grelacon", "bergmite");
        FRENCH_TO_ENGLISH_SPECIES.put("grelaçon", "bergmite");
        FRENCH_TO_ENGLISH_SPECIES.put("seracrawl", "avalugg");
        FRENCH_TO_ENGLISH_SPECIES.put("séracrawl", "avalugg");
        FRENCH_TO_ENGLISH_SPECIES.put("sonistrelle", "noibat");
        FRENCH_TO_ENGLISH_SPECIES.put("bruyverne", "noivern");
        FRENCH_TO_ENGLISH_SPECIES.put("xerneas", "xerneas");
        FRENCH_TO_ENGLISH_SPECIES.put("yveltal", "yveltal");
        FRENCH_TO_ENGLISH_SPECIES.put("zygarde", "zygarde");
        FRENCH_TO_ENGLISH_SPECIES.put("diancie", "diancie");
        FRENCH_TO_ENGLISH_SPECIES.put("hoopa", "hoopa");
        FRENCH_TO_ENGLISH_SPECIES.put("volcanion", "volcanion");
        FRENCH_TO_ENGLISH_SPECIES.put("brindibou", "rowlet");
        FRENCH_TO_ENGLISH_SPECIES.put("effleche", "dartrix");
        FRENCH_TO_ENGLISH_SPECIES.put("efflèche", "dartrix");
        FRENCH_TO_ENGLISH_SPECIES.put("archeduc", "decidueye");
        FRENCH_TO_ENGLISH_SPECIES.put("archéduc", "decidueye");
        FRENCH_TO_ENGLISH_SPECIES.put("flamiaou", "litten");
        FRENCH_TO_ENGLISH_SPECIES.put("matoufeu", "torracat");
        FRENCH_TO_ENGLISH_SPECIES.put("felinferno", "incineroar");
        FRENCH_TO_ENGLISH_SPECIES.put("félinferno", "incineroar");
        FRENCH_TO_ENGLISH_SPECIES.put("otaquin", "popplio");
        FRENCH_TO_ENGLISH_SPECIES.put("otarlette", "brionne");
        FRENCH_TO_ENGLISH_SPECIES.put("oratoria", "primarina");
        FRENCH_TO_ENGLISH_SPECIES.put("picassaut", "pikipek");
        FRENCH_TO_ENGLISH_SPECIES.put("piclairon", "trumbeak");
        FRENCH_TO_ENGLISH_SPECIES.put("bazoucan", "toucannon");
        FRENCH_TO_ENGLISH_SPECIES.put("manglouton", "yungoos");
        FRENCH_TO_ENGLISH_SPECIES.put("argouste", "gumshoos");
        FRENCH_TO_ENGLISH_SPECIES.put("larvibule", "grubbin");
        FRENCH_TO_ENGLISH_SPECIES.put("chrysapile", "charjabug");
        FRENCH_TO_ENGLISH_SPECIES.put("lucanon", "vikavolt");
        FRENCH_TO_ENGLISH_SPECIES.put("crabagarre", "crabrawler");
        FRENCH_TO_ENGLISH_SPECIES.put("crabominable", "crabominable");
        FRENCH_TO_ENGLISH_SPECIES.put("plumeline", "oricorio");
        FRENCH_TO_ENGLISH_SPECIES.put("bombyle", "cutiefly");
        FRENCH_TO_ENGLISH_SPECIES.put("rubombelle", "ribombee");
        FRENCH_TO_ENGLISH_SPECIES.put("rocabot", "rockruff");
        FRENCH_TO_ENGLISH_SPECIES.put("lougaroc", "lycanroc");
        FRENCH_TO_ENGLISH_SPECIES.put("froussardine", "wishiwashi");
        FRENCH_TO_ENGLISH_SPECIES.put("vorasterie", "mareanie");
        FRENCH_TO_ENGLISH_SPECIES.put("vorastérie", "mareanie");
        FRENCH_TO_ENGLISH_SPECIES.put("predasterie", "toxapex");
        FRENCH_TO_ENGLISH_SPECIES.put("prédastérie", "toxapex");
        FRENCH_TO_ENGLISH_SPECIES.put("tiboudet", "mudbray");
        FRENCH_TO_ENGLISH_SPECIES.put("bourrinos", "mudsdale");
        FRENCH_TO_ENGLISH_SPECIES.put("araqua", "dewpider");
        FRENCH_TO_ENGLISH_SPECIES.put("tarenbulle", "araquanid");
        FRENCH_TO_ENGLISH_SPECIES.put("mimantis", "fomantis");
        FRENCH_TO_ENGLISH_SPECIES.put("floramantis", "lurantis");
        FRENCH_TO_ENGLISH_SPECIES.put("spododo", "morelull");
        FRENCH_TO_ENGLISH_SPECIES.put("lampignon", "shiinotic");
        FRENCH_TO_ENGLISH_SPECIES.put("tritox", "salandit");
        FRENCH_TO_ENGLISH_SPECIES.put("malamandre", "salazzle");
        FRENCH_TO_ENGLISH_SPECIES.put("nounourson", "stufful");
        FRENCH_TO_ENGLISH_SPECIES.put("chelours", "bewear");
        FRENCH_TO_ENGLISH_SPECIES.put("croquine", "bounsweet");
        FRENCH_TO_ENGLISH_SPECIES.put("candine", "steenee");
        FRENCH_TO_ENGLISH_SPECIES.put("sucreine", "tsareena");
        FRENCH_TO_ENGLISH_SPECIES.put("guerilande", "comfey");
        FRENCH_TO_ENGLISH_SPECIES.put("guérilande", "comfey");
        FRENCH_TO_ENGLISH_SPECIES.put("gouroutan", "oranguru");
        FRENCH_TO_ENGLISH_SPECIES.put("quartermac", "passimian");
        FRENCH_TO_ENGLISH_SPECIES.put("sovkipou", "wimpod");
        FRENCH_TO_ENGLISH_SPECIES.put("sarmurai", "golisopod");
        FRENCH_TO_ENGLISH_SPECIES.put("sarmuraï", "golisopod");
        FRENCH_TO_ENGLISH_SPECIES.put("bacabouh", "sandygast");
        FRENCH_TO_ENGLISH_SPECIES.put("trepassable", "palossand");
        FRENCH_TO_ENGLISH_SPECIES.put("trépassable", "palossand");
        FRENCH_TO_ENGLISH_SPECIES.put("concombreffe", "pyukumuku");
        // Four spellings resolve to "type: null", including the two English forms. "type0" and
        // "type:0" are keyed without a space, so "type 0" misses.
        FRENCH_TO_ENGLISH_SPECIES.put("type0", "type: null");
        FRENCH_TO_ENGLISH_SPECIES.put("type:0", "type: null");
        FRENCH_TO_ENGLISH_SPECIES.put("type null", "type: null");
        FRENCH_TO_ENGLISH_SPECIES.put("type: null", "type: null");
        FRENCH_TO_ENGLISH_SPECIES.put("silvallie", "silvally");
        FRENCH_TO_ENGLISH_SPECIES.put("silvallié", "silvally");
        FRENCH_TO_ENGLISH_SPECIES.put("meteno", "minior");
        FRENCH_TO_ENGLISH_SPECIES.put("météno", "minior");
        FRENCH_TO_ENGLISH_SPECIES.put("dodoala", "komala");
        FRENCH_TO_ENGLISH_SPECIES.put("boumata", "turtonator");
        FRENCH_TO_ENGLISH_SPECIES.put("togedemaru", "togedemaru");
        FRENCH_TO_ENGLISH_SPECIES.put("mimiqui", "mimikyu");
        FRENCH_TO_ENGLISH_SPECIES.put("denticrisse", "bruxish");
        FRENCH_TO_ENGLISH_SPECIES.put("draieul", "drampa");
        FRENCH_TO_ENGLISH_SPECIES.put("draïeul", "drampa");
        FRENCH_TO_ENGLISH_SPECIES.put("sinistrail", "dhelmise");
        FRENCH_TO_ENGLISH_SPECIES.put("bebecaille", "jangmo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("bébécaille", "jangmo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("ecaid", "hakamo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("écaïd", "hakamo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("ekaiser", "kommo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("ékaïser", "kommo-o");
        FRENCH_TO_ENGLISH_SPECIES.put("tokorico", "tapu koko");
        FRENCH_TO_ENGLISH_SPECIES.put("tokopiyon", "tapu lele");
        FRENCH_TO_ENGLISH_SPECIES.put("tokotoro", "tapu bulu");
        FRENCH_TO_ENGLISH_SPECIES.put("tokopisco", "tapu fini");
        FRENCH_TO_ENGLISH_SPECIES.put("cosmog", "cosmog");
        FRENCH_TO_ENGLISH_SPECIES.put("cosmovum", "cosmoem");
        FRENCH_TO_ENGLISH_SPECIES.put("solgaleo", "solgaleo");
        FRENCH_TO_ENGLISH_SPECIES.put("lunala", "lunala");
        // This value has to stay spelled exactly as the species key above. Changing the spelling
        // on one side without the other makes the French name resolve to a name that the type
        // table does not contain.
        FRENCH_TO_ENGLISH_SPECIES.put("zeroid", "niholego");
        FRENCH_TO_ENGLISH_SPECIES.put("zéroïd", "niholego");
        FRENCH_TO_ENGLISH_SPECIES.put("mouscoto", "buzzwole");
        FRENCH_TO_ENGLISH_SPECIES.put("cancrelove", "pheromosa");
        FRENCH_TO_ENGLISH_SPECIES.put("cablifere", "xurkitree");
        FRENCH_TO_ENGLISH_SPECIES.put("câblifère", "xurkitree");
        FRENCH_TO_ENGLISH_SPECIES.put("bamboiselle", "celesteela");
        FRENCH_TO_ENGLISH_SPECIES.put("katagami", "kartana");
        FRENCH_TO_ENGLISH_SPECIES.put("engloutyran", "guzzlord");
        FRENCH_TO_ENGLISH_SPECIES.put("necrozma", "necrozma");
        FRENCH_TO_ENGLISH_SPECIES.put("magearna", "magearna");
        FRENCH_TO_ENGLISH_SPECIES.put("marshadow", "marshadow");
        FRENCH_TO_ENGLISH_SPECIES.put("vemini", "poipole");
        FRENCH_TO_ENGLISH_SPECIES.put("vémini", "poipole");
        FRENCH_TO_ENGLISH_SPECIES.put("mandrillon", "naganadel");
        FRENCH_TO_ENGLISH_SPECIES.put("pierroteknik", "blacephalon");
        FRENCH_TO_ENGLISH_SPECIES.put("ama-ama", "stakataka");
        FRENCH_TO_ENGLISH_SPECIES.put("zeraora", "zeraora");
        FRENCH_TO_ENGLISH_SPECIES.put("meltan", "meltan");
        FRENCH_TO_ENGLISH_SPECIES.put("melmetal", "melmetal");
        FRENCH_TO_ENGLISH_SPECIES.put("ouistitempo", "grookey");
        FRENCH_TO_ENGLISH_SPECIES.put("badabouin", "thwackey");
        FRENCH_TO_ENGLISH_SPECIES.put("gorythmic", "rillaboom");
        FRENCH_TO_ENGLISH_SPECIES.put("flambino", "scorbunny");
        FRENCH_TO_ENGLISH_SPECIES.put("lapyro", "raboot");
        FRENCH_TO_ENGLISH_SPECIES.put("pyrobut", "cinderace");
        FRENCH_TO_ENGLISH_SPECIES.put("larmeleon", "sobble");
        FRENCH_TO_ENGLISH_SPECIES.put("larméléon", "sobble");
        FRENCH_TO_ENGLISH_SPECIES.put("arrozard", "drizzile");
        FRENCH_TO_ENGLISH_SPECIES.put("lezargus", "inteleon");
        FRENCH_TO_ENGLISH_SPECIES.put("lézargus", "inteleon");
        FRENCH_TO_ENGLISH_SPECIES.put("rongourmand", "skwovet");
        FRENCH_TO_ENGLISH_SPECIES.put("rongrigou", "greedent");
        FRENCH_TO_ENGLISH_SPECIES.put("minisange", "rookidee");
        FRENCH_TO_ENGLISH_SPECIES.put("bleuseille", "corvisquire");
        FRENCH_TO_ENGLISH_SPECIES.put("corvaillus", "corviknight");
        FRENCH_TO_ENGLISH_SPECIES.put("larvadar", "blipbug");
        FRENCH_TO_ENGLISH_SPECIES.put("radiscar", "dottler");
        FRENCH_TO_ENGLISH_SPECIES.put("astronelle", "orbeetle");
        FRENCH_TO_ENGLISH_SPECIES.put("goupilou", "nickit");
        FRENCH_TO_ENGLISH_SPECIES.put("roublenard", "thievul");
        FRENCH_TO_ENGLISH_SPECIES.put("tournicoton", "gossifleur");
        FRENCH_TO_ENGLISH_SPECIES.put("blancoton", "eldegoss");
        FRENCH_TO_ENGLISH_SPECIES.put("moumouton", "wooloo");
        FRENCH_TO_ENGLISH_SPECIES.put("moumouflon", "dubwool");
        FRENCH_TO_ENGLISH_SPECIES.put("khelocrok", "chewtle");
        FRENCH_TO_ENGLISH_SPECIES.put("khélocrok", "chewtle");
        FRENCH_TO_ENGLISH_SPECIES.put("torgamord", "drednaw");
        FRENCH_TO_ENGLISH_SPECIES.put("voltoutou", "yamper");
        FRENCH_TO_ENGLISH_SPECIES.put("fulgudog", "boltund");
        FRENCH_TO_ENGLISH_SPECIES.put("charbi", "rolycoly");
        FRENCH_TO_ENGLISH_SPECIES.put("wagomine", "carkol");
        FRENCH_TO_ENGLISH_SPECIES.put("monthracite", "coalossal");
        FRENCH_TO_ENGLISH_SPECIES.put("verpom", "applin");
        FRENCH_TO_ENGLISH_SPECIES.put("pomdrapy", "flapple");
        FRENCH_TO_ENGLISH_SPECIES.put("dratatin", "appletun");
        FRENCH_TO_ENGLISH_SPECIES.put("dunaja", "silicobra");
        FRENCH_TO_ENGLISH_SPECIES.put("dunaconda", "sandaconda");
        FRENCH_TO_ENGLISH_SPECIES.put("nigosier", "cramorant");
        FRENCH_TO_ENGLISH_SPECIES.put("embrochet", "arrokuda");
        FRENCH_TO_ENGLISH_SPECIES.put("hastacuda", "barraskewda");
        FRENCH_TO_ENGLISH_SPECIES.put("toxizap", "toxel");
        FRENCH_TO_ENGLISH_SPECIES.put("salarsen", "toxtricity");
        FRENCH_TO_ENGLISH_SPECIES.put("grillepattes", "sizzlipede");
        FRENCH_TO_ENGLISH_SPECIES.put("scolocendre", "centiskorch");
        FRENCH_TO_ENGLISH_SPECIES.put("poulpaf", "clobbopus");
        FRENCH_TO_ENGLISH_SPECIES.put("krawarech", "grapploct");
        FRENCH_TO_ENGLISH_SPECIES.put("theffroi", "sinistea");
        FRENCH_TO_ENGLISH_SPECIES.put("théffroi", "sinistea");
        FRENCH_TO_ENGLISH_SPECIES.put("polthegeist", "polteageist");
        FRENCH_TO_ENGLISH_SPECIES.put("polthégeist", "polteageist");
        FRENCH_TO_ENGLISH_SPECIES.put("bibichut", "hatenna");
        FRENCH_TO_ENGLISH_SPECIES.put("chapotus", "hattrem");
        FRENCH_TO_ENGLISH_SPECIES.put("sorcilence", "hatterene");
        FRENCH_TO_ENGLISH_SPECIES.put("grimalin", "impidimp");
        FRENCH_TO_ENGLISH_SPECIES.put("fourbelin", "morgrem");
        FRENCH_TO_ENGLISH_SPECIES.put("angoliath", "grimmsnarl");
        FRENCH_TO_ENGLISH_SPECIES.put("ixon", "obstagoon");
        FRENCH_TO_ENGLISH_SPECIES.put("berserkatt", "perrserker");
        FRENCH_TO_ENGLISH_SPECIES.put("corayome", "cursola");
        FRENCH_TO_ENGLISH_SPECIES.put("corayôme", "cursola");
        FRENCH_TO_ENGLISH_SPECIES.put("palarticho", "sirfetch'd");
        // This follows the same abbreviation pattern as "mr. mime", but only the spaced form and
        // the ". " form are keyed. The run-together form is not keyed.
        FRENCH_TO_ENGLISH_SPECIES.put("m glaquette", "mr. rime");
        FRENCH_TO_ENGLISH_SPECIES.put("m. glaquette", "mr. rime");
        FRENCH_TO_ENGLISH_SPECIES.put("tutetekri", "runerigus");
        FRENCH_TO_ENGLISH_SPECIES.put("tutétékri", "runerigus");
        FRENCH_TO_ENGLISH_SPECIES.put("cremy", "milcery");
        FRENCH_TO_ENGLISH_SPECIES.put("crèmy", "milcery");
        FRENCH_TO_ENGLISH_SPECIES.put("charmilly", "alcremie");
        FRENCH_TO_ENGLISH_SPECIES.put("hexadron", "falinks");
        FRENCH_TO_ENGLISH_SPECIES.put("wattapik", "pincurchin");
        FRENCH_TO_ENGLISH_SPECIES.put("frissonille", "snom");
        FRENCH_TO_ENGLISH_SPECIES.put("beldeneige", "frosmoth");
        FRENCH_TO_ENGLISH_SPECIES.put("dolman", "stonjourner");
        FRENCH_TO_ENGLISH_SPECIES.put("bekaglac", "eiscue");
        FRENCH_TO_ENGLISH_SPECIES.put("bekaglaç", "eiscue");
        FRENCH_TO_ENGLISH_SPECIES.put("wimessir", "indeedee");
        FRENCH_TO_ENGLISH_SPECIES.put("morpeko", "morpeko");
        FRENCH_TO_ENGLISH_SPECIES.put("charibari", "cufant");
        FRENCH_TO_ENGLISH_SPECIES.put("pachyradjah", "copperajah");
        FRENCH_TO_ENGLISH_SPECIES.put("galvagon", "dracozolt");
        FRENCH_TO_ENGLISH_SPECIES.put("galvagla", "arctozolt");
        FRENCH_TO_ENGLISH_SPECIES.put("hydragon", "dracovish");
        FRENCH_TO_ENGLISH_SPECIES.put("hydragla", "arctovish");
        FRENCH_TO_ENGLISH_SPECIES.put("duralugon", "duraludon");
        FRENCH_TO_ENGLISH_SPECIES.put("fantyrm", "dreepy");
        FRENCH_TO_ENGLISH_SPECIES.put("dispareptil", "drakloak");
        FRENCH_TO_ENGLISH_SPECIES.put("lanssorien", "dragapult");
        FRENCH_TO_ENGLISH_SPECIES.put("zacian", "zacian");
        FRENCH_TO_ENGLISH_SPECIES.put("zamazenta", "zamazenta");
        FRENCH_TO_ENGLISH_SPECIES.put("ethernatos", "eternatus");
        FRENCH_TO_ENGLISH_SPECIES.put("éthernatos", "eternatus");
        FRENCH_TO_ENGLISH_SPECIES.put("wushours", "kubfu");
        FRENCH_TO_ENGLISH_SPECIES.put("shifours", "urshifu");
        FRENCH_TO_ENGLISH_SPECIES.put("zarude", "zarude");
        FRENCH_TO_ENGLISH_SPECIES.put("regieleki", "regieleki");
        FRENCH_TO_ENGLISH_SPECIES.put("regidrago", "regidrago");
        FRENCH_TO_ENGLISH_SPECIES.put("blizzeval", "glastrier");
        FRENCH_TO_ENGLISH_SPECIES.put("spectreval", "spectrier");
        FRENCH_TO_ENGLISH_SPECIES.put("sylveroy", "calyrex");
        FRENCH_TO_ENGLISH_SPECIES.put("cerbyllin", "wyrdeer");
        FRENCH_TO_ENGLISH_SPECIES.put("hachecateur", "kleavor");
        FRENCH_TO_ENGLISH_SPECIES.put("hachécateur", "kleavor");
        FRENCH_TO_ENGLISH_SPECIES.put("ursaking", "ursaluna");
        FRENCH_TO_ENGLISH_SPECIES.put("paragruel", "basculegion");
        FRENCH_TO_ENGLISH_SPECIES.put("farfurex", "sneasler");
        FRENCH_TO_ENGLISH_SPECIES.put("qwilpik", "overqwil");
        FRENCH_TO_ENGLISH_SPECIES.put("amovenus", "enamorus");
        FRENCH_TO_ENGLISH_SPECIES.put("amovénus", "enamorus");
        FRENCH_TO_ENGLISH_SPECIES.put("poussacha", "sprigatito");
        FRENCH_TO_ENGLISH_SPECIES.put("matourny", "floragato");
        FRENCH_TO_ENGLISH_SPECIES.put("miascarade", "meowscarada");
        FRENCH_TO_ENGLISH_SPECIES.put("chochodile", "fuecoco");
        FRENCH_TO_ENGLISH_SPECIES.put("crocogril", "crocalor");
        FRENCH_TO_ENGLISH_SPECIES.put("flamigator", "skeledirge");
        FRENCH_TO_ENGLISH_SPECIES.put("flâmigator", "skeledirge");
        FRENCH_TO_ENGLISH_SPECIES.put("coiffeton", "quaxly");
        FRENCH_TO_ENGLISH_SPECIES.put("canarbello", "quaxwell");
        FRENCH_TO_ENGLISH_SPECIES.put("palmaval", "quaquaval");
        FRENCH_TO_ENGLISH_SPECIES.put("gourmelet", "lechonk");
        FRENCH_TO_ENGLISH_SPECIES.put("fragroin", "oinkologne");
        FRENCH_TO_ENGLISH_SPECIES.put("tissenlune", "tarountula");
        FRENCH_TO_ENGLISH_SPECIES.put("filentrappe", "spidops");
        FRENCH_TO_ENGLISH_SPECIES.put("lilliterelle", "nymble");
        FRENCH_TO_ENGLISH_SPECIES.put("gambex", "lokix");
        FRENCH_TO_ENGLISH_SPECIES.put("pohm", "pawmi");
        FRENCH_TO_ENGLISH_SPECIES.put("pohmotte", "pawmo");
        FRENCH_TO_ENGLISH_SPECIES.put("pawmot", "pawmot");
        FRENCH_TO_ENGLISH_SPECIES.put("compagnol", "tandemaus");
        FRENCH_TO_ENGLISH_SPECIES.put("famignol", "maushold");
        FRENCH_TO_ENGLISH_SPECIES.put("patachiot", "fidough");
        FRENCH_TO_ENGLISH_SPECIES.put("briochien", "dachsbun");
        FRENCH_TO_ENGLISH_SPECIES.put("olivini", "smoliv");
        FRENCH_TO_ENGLISH_SPECIES.put("olivado", "dolliv");
        FRENCH_TO_ENGLISH_SPECIES.put("arboliva", "arboliva");
        FRENCH_TO_ENGLISH_SPECIES.put("tapatoes", "squawkabilly");
        FRENCH_TO_ENGLISH_SPECIES.put("tapatoès", "squawkabilly");
        FRENCH_TO_ENGLISH_SPECIES.put("selutin", "nacli");
        FRENCH_TO_ENGLISH_SPECIES.put("amonitelle", "naclstack");
        // Hyphens are part of these keys, so "giga sel" or "gigasel" do not match.
        FRENCH_TO_ENGLISH_SPECIES.put("giga-sel", "garganacl");
        FRENCH_TO_ENGLISH_SPECIES.put("charbambin", "charcadet");
        FRENCH_TO_ENGLISH_SPECIES.put("carmadura", "armarouge");
        FRENCH_TO_ENGLISH_SPECIES.put("malvalame", "ceruledge");
        FRENCH_TO_ENGLISH_SPECIES.put("tetampoule", "tadbulb");
        FRENCH_TO_ENGLISH_SPECIES.put("têtampoule", "tadbulb");
        FRENCH_TO_ENGLISH_SPECIES.put("ampibidou", "bellibolt");
        FRENCH_TO_ENGLISH_SPECIES.put("zapetrel", "wattrel");
        FRENCH_TO_ENGLISH_SPECIES.put("zapétrel", "wattrel");
        FRENCH_TO_ENGLISH_SPECIES.put("fulguretrel", "kilowattrel");
        FRENCH_TO_ENGLISH_SPECIES.put("fulgurétrel", "kilowattrel");
        FRENCH_TO_ENGLISH_SPECIES.put("grondogue", "maschiff");
        FRENCH_TO_ENGLISH_SPECIES.put("dogrino", "mabosstiff");
        FRENCH_TO_ENGLISH_SPECIES.put("gribouraigne", "shroodle");
        FRENCH_TO_ENGLISH_SPECIES.put("tag-tag", "grafaiai");
        FRENCH_TO_ENGLISH_SPECIES.put("terracool", "toedscool");
        FRENCH_TO_ENGLISH_SPECIES.put("terracruel", "toedscruel");
        FRENCH_TO_ENGLISH_SPECIES.put("krawops", "klawf");
        FRENCH_TO_ENGLISH_SPECIES.put("pimentable", "capsakid");
        FRENCH_TO_ENGLISH_SPECIES.put("pimentablé", "capsakid");
        FRENCH_TO_ENGLISH_SPECIES.put("terrasteel", "scovillain");
        FRENCH_TO_ENGLISH_SPECIES.put("leboulerou", "rellor");
        FRENCH_TO_ENGLISH_SPECIES.put("léboulérou", "rellor");
        FRENCH_TO_ENGLISH_SPECIES.put("berasca", "rabsca");
        FRENCH_TO_ENGLISH_SPECIES.put("bérasca", "rabsca");
        FRENCH_TO_ENGLISH_SPECIES.put("flotillon", "flittle");
        FRENCH_TO_ENGLISH_SPECIES.put("cleopsytra", "espathra");
        FRENCH_TO_ENGLISH_SPECIES.put("cléopsytra", "espathra");
        FRENCH_TO_ENGLISH_SPECIES.put("forgerette", "tinkatink");
        FRENCH_TO_ENGLISH_SPECIES.put("forgelette", "tinkatuff");
        FRENCH_TO_ENGLISH_SPECIES.put("forgelina", "tinkaton");
        FRENCH_TO_ENGLISH_SPECIES.put("taupiseau", "wiglett");
        FRENCH_TO_ENGLISH_SPECIES.put("triopikeau", "wugtrio");
        FRENCH_TO_ENGLISH_SPECIES.put("lestombaile", "bombirdier");
        FRENCH_TO_ENGLISH_SPECIES.put("dofin", "finizen");
        FRENCH_TO_ENGLISH_SPECIES.put("superdofin", "palafin");
        FRENCH_TO_ENGLISH_SPECIES.put("vrombi", "varoom");
        FRENCH_TO_ENGLISH_SPECIES.put("vrombotor", "revavroom");
        FRENCH_TO_ENGLISH_SPECIES.put("cyclizar", "cyclizar");
        FRENCH_TO_ENGLISH_SPECIES.put("ferdeter", "orthworm");
        FRENCH_TO_ENGLISH_SPECIES.put("germeclat", "glimmet");
        FRENCH_TO_ENGLISH_SPECIES.put("germéclat", "glimmet");
        FRENCH_TO_ENGLISH_SPECIES.put("floreclat", "glimmora");
        FRENCH_TO_ENGLISH_SPECIES.put("floréclat", "glimmora");
        FRENCH_TO_ENGLISH_SPECIES.put("toutombe", "greavard");
        FRENCH_TO_ENGLISH_SPECIES.put("tomberro", "houndstone");
        FRENCH_TO_ENGLISH_SPECIES.put("flamiron", "flamigo");
        FRENCH_TO_ENGLISH_SPECIES.put("pietace", "cetoddle");
        FRENCH_TO_ENGLISH_SPECIES.put("piétacé", "cetoddle");
        FRENCH_TO_ENGLISH_SPECIES.put("balbaleze", "cetitan");
        FRENCH_TO_ENGLISH_SPECIES.put("balbalèze", "cetitan");
        FRENCH_TO_ENGLISH_SPECIES.put("delestin", "veluza");
        FRENCH_TO_ENGLISH_SPECIES.put("oyacata", "dondozo");
        FRENCH_TO_ENGLISH_SPECIES.put("nigirigon", "tatsugiri");
        FRENCH_TO_ENGLISH_SPECIES.put("courrousinge", "annihilape");
        FRENCH_TO_ENGLISH_SPECIES.put("salanse", "clodsire");
        FRENCH_TO_ENGLISH_SPECIES.put("salansé", "clodsire");
        FRENCH_TO_ENGLISH_SPECIES.put("farigiraf", "farigiraf");
        FRENCH_TO_ENGLISH_SPECIES.put("deuzolourdo", "dudunsparce");
        FRENCH_TO_ENGLISH_SPECIES.put("scalpereur", "kingambit");
        // French compound names keep their hyphens while the English values use a space, for
        // example "fort-ivoire" → "great tusk". Input that has spaces in place of the hyphens
        // misses.
        FRENCH_TO_ENGLISH_SPECIES.put("fort-ivoire", "great tusk");
        FRENCH_TO_ENGLISH_SPECIES.put("hurle-queue", "scream tail");
        FRENCH_TO_ENGLISH_SPECIES.put("fongus-furie", "brute bonnet");
        FRENCH_TO_ENGLISH_SPECIES.put("flotte-meche", "flutter mane");
        FRENCH_TO_ENGLISH_SPECIES.put("flotte-mèche", "flutter mane");
        FRENCH_TO_ENGLISH_SPECIES.put("rampel-aile", "slither wing");
        FRENCH_TO_ENGLISH_SPECIES.put("pelage-sable", "sandy shocks");
        FRENCH_TO_ENGLISH_SPECIES.put("pelage-sablé", "sandy shocks");
        FRENCH_TO_ENGLISH_SPECIES.put("roue-de-fer", "iron treads");
        FRENCH_TO_ENGLISH_SPECIES.put("hotte-de-fer", "iron bundle");
        FRENCH_TO_ENGLISH_SPECIES.put("paume-de-fer", "iron hands");
        FRENCH_TO_ENGLISH_SPECIES.put("tete-de-fer", "iron jugulis");
        FRENCH_TO_ENGLISH_SPECIES.put("tête-de-fer", "iron jugulis");
        FRENCH_TO_ENGLISH_SPECIES.put("mite-de-fer", "iron moth");
        FRENCH_TO_ENGLISH_SPECIES.put("epine-de-fer", "iron thorns");
        FRENCH_TO_ENGLISH_SPECIES.put("épine-de-fer", "iron thorns");
        FRENCH_TO_ENGLISH_SPECIES.put("frigodo", "frigibax");
        FRENCH_TO_ENGLISH_SPECIES.put("cryodo", "arctibax");
        FRENCH_TO_ENGLISH_SPECIES.put("glaivodo", "baxcalibur");
        FRENCH_TO_ENGLISH_SPECIES.put("mordudor", "gimmighoul");
        FRENCH_TO_ENGLISH_SPECIES.put("gromago", "gholdengo");
        FRENCH_TO_ENGLISH_SPECIES.put("wu-chien", "wo-chien");
        FRENCH_TO_ENGLISH_SPECIES.put("chien-pao", "chien-pao");
        FRENCH_TO_ENGLISH_SPECIES.put("ting-lu", "ting-lu");
        FRENCH_TO_ENGLISH_SPECIES.put("chi-yu", "chi-yu");
        FRENCH_TO_ENGLISH_SPECIES.put("cri-giron", "roaring moon");
        FRENCH_TO_ENGLISH_SPECIES.put("garde-de-fer", "iron valiant");
        FRENCH_TO_ENGLISH_SPECIES.put("koraidon", "koraidon");
        FRENCH_TO_ENGLISH_SPECIES.put("miraidon", "miraidon");
        FRENCH_TO_ENGLISH_SPECIES.put("serpente-eau", "walking wake");
        FRENCH_TO_ENGLISH_SPECIES.put("vert-de-fer", "iron leaves");
        FRENCH_TO_ENGLISH_SPECIES.put("pomdramour", "dipplin");
        FRENCH_TO_ENGLISH_SPECIES.put("poltchageist", "poltchageist");
        FRENCH_TO_ENGLISH_SPECIES.put("theffroyable", "sinistcha");
        FRENCH_TO_ENGLISH_SPECIES.put("théffroyable", "sinistcha");
        FRENCH_TO_ENGLISH_SPECIES.put("felicanis", "okidogi");
        FRENCH_TO_ENGLISH_SPECIES.put("félicanis", "okidogi");
        FRENCH_TO_ENGLISH_SPECIES.put("fortusimia", "munkidori");
        FRENCH_TO_ENGLISH_SPECIES.put("favianos", "fezandipiti");
        FRENCH_TO_ENGLISH_SPECIES.put("ogerpon", "ogerpon");
        FRENCH_TO_ENGLISH_SPECIES.put("pondralugon", "archaludon");
        FRENCH_TO_ENGLISH_SPECIES.put("pomdorochi", "hydrapple");
        // The cedilla works like the other accents: the name has a twin key without it. The same
        // applies to "lançargot" and "grelaçon".
        FRENCH_TO_ENGLISH_SPECIES.put("feu-percant", "gouging fire");
        FRENCH_TO_ENGLISH_SPECIES.put("feu-perçant", "gouging fire");
        FRENCH_TO_ENGLISH_SPECIES.put("ire-foudre", "raging bolt");
        FRENCH_TO_ENGLISH_SPECIES.put("chef-de-fer", "iron crown");
        FRENCH_TO_ENGLISH_SPECIES.put("roc-de-fer", "iron boulder");
        FRENCH_TO_ENGLISH_SPECIES.put("terapagos", "terapagos");
        FRENCH_TO_ENGLISH_SPECIES.put("pechaminus", "pecharunt");
        FRENCH_TO_ENGLISH_SPECIES.put("pêchaminus", "pecharunt");
    }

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
