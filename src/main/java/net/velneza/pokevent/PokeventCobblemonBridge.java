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

/**
 * Bridge tra Pokevent e l'API Cobblemon via reflection.
 */

public final class PokeventCobblemonBridge {

    // Stato reflection lato client
    private static boolean clientInitAttempted = false;
    private static boolean clientAvailable = false;
    private static Object cobblemonClientInstance;
    private static Method getStorageMethod;
    private static Method getMyPartyMethod;
    private static Field myPartyField;

    // Stato reflection lato server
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
     * Probing happens once, and the flag is set before it, so a failed probe is never repeated. If
     * every candidate is missing or returns null on that first call, nothing is cached and this
     * method keeps returning null.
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
}
