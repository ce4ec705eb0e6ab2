package net.velneza.pokevent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.velneza.util.VelneZaDiagnostics;

public final class PokeventCobblemonBridge {

    /**
     * Reflective handles are resolved once and reused across calls.
     */
    private static boolean clientInitAttempted = false;
    private static boolean clientAvailable = false;
    private static Object cobblemonClientInstance;
    private static Method getStorageMethod;
    private static Method getMyPartyMethod;
    private static Field myPartyField;
    private static Field battleInstanceField;
    private static Method battleGetActiveBattleMethod;

    public record BattleParticipant(String name, String uuid) {}

    public record BattleSides(List<BattleParticipant> allies, List<BattleParticipant> opponents, String battleId) {}

    public static final class BattleOpponentInfo {
        public final String name;
        public final String kind;
        public final boolean bossConfirmed;

        BattleOpponentInfo(String name, String kind, boolean bossConfirmed) {
            // Null inputs are normalised so readers never see a null name or kind.
            this.name = name == null ? "" : name;
            this.kind = kind == null ? "UNKNOWN" : kind;
            this.bossConfirmed = bossConfirmed;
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

}
