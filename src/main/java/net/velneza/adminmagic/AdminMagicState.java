/*
 * Holds the admin tool's selection state and the per-player and per-entity effects, all as static
 * fields keyed by cleaned UUID strings. The tool level limits which mode can be selected; dropping
 * to NONE clears the mode, disguise, morph and owner-trail selections. Player effects are freeze,
 * hard freeze, cuff, scale, invisibility, disguise, morph, hidden nametag and muted chat; entities
 * get scale, morph and disguise. Updates carry revisions, and older ones are dropped. Snapshot,
 * reset and clear calls manage the appearanceAuthorityAvailable flag. While that flag is false,
 * every per-target getter returns a neutral value, and scale changes animate over 600 ms.
 */
package net.velneza.adminmagic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.velneza.VelneZaMod;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class AdminMagicState {
    /**
     * NONE turns the tool off. FULL allows any mode. APPRENTICE allows only SAFE or modes whose
     * isApprenticeMode() is true.
     */
    public enum ToolLevel { NONE, FULL, APPRENTICE }
    private static volatile ToolLevel toolLevel = ToolLevel.NONE;
    /**
     * Stored and returned only; nothing in this class reads it when changing the tool level or the
     * mode.
     */
    private static volatile boolean apprenticeGranted = false;
    private static volatile AdminMagicMode selectedMode = AdminMagicMode.SAFE;
    /**
     * After updateState, a target sits in at most one of these three movement collections, because
     * all three are cleared before the new mode is applied. cuffedPlayers maps the target to the
     * cleaned owner UUID.
     */
    private static final Set<String> frozenPlayers = ConcurrentHashMap.newKeySet();
    private static final Set<String> hardFrozenPlayers = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> cuffedPlayers = new ConcurrentHashMap<>();
    /**
     * Only scales that differ from 1.0 by at least 0.001 are stored; a missing key means 1.0.
     */
    private static final Map<String, Float> playerScales = new ConcurrentHashMap<>();
    /**
     * An animation from `from` to `to` that started at startedAtMs on the wall clock; the scale
     * getters discard it once 600 ms have passed.
     */
    private record ScaleTransition(float from, float to, long startedAtMs) {}
    private static final Map<String, ScaleTransition> scaleTransitions = new ConcurrentHashMap<>();
    private static final Map<String, Float> entityScales = new ConcurrentHashMap<>();
    private static final Map<String, ScaleTransition> entityScaleTransitions = new ConcurrentHashMap<>();
    /**
     * The last accepted revision for each entity; it guards morph and disguise updates as well as
     * scale.
     */
    private static final Map<String, Integer> entityScaleRevisions = new ConcurrentHashMap<>();
    private static final Map<String, MorphState> entityMorphs = new ConcurrentHashMap<>();
    private static final Map<String, String> entityDisguiseSources = new ConcurrentHashMap<>();

    /**
     * Normalizes on construction: null parts become "", kind is upper-cased, id and form are
     * lower-cased. Aspects are trimmed and lower-cased, with blanks and "shiny" dropped, since
     * shininess travels in the boolean. Example: aspects {" Shiny", "Alolan ", null} become
     * {"alolan"}.
     */
    public record MorphState(String kind, String id, String form, boolean shiny, Set<String> aspects) {
        public MorphState {
            kind = kind == null ? "" : kind.trim().toUpperCase();
            id = id == null ? "" : id.trim().toLowerCase();
            form = form == null ? "" : form.trim().toLowerCase();
            aspects = aspects == null ? Set.of() : aspects.stream()
                    .map(value -> value == null ? "" : value.trim().toLowerCase())
                    .filter(value -> !value.isBlank() && !"shiny".equals(value))
                    .collect(Collectors.toUnmodifiableSet());
        }
    }
    private static final Set<String> invisiblePlayers = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> disguiseSources = new ConcurrentHashMap<>();
    private static final Map<String, MorphState> morphs = new ConcurrentHashMap<>();
    private static final Set<String> hiddenNametags = ConcurrentHashMap.newKeySet();
    private static final Set<String> communicationMuted = ConcurrentHashMap.newKeySet();
    /**
     * playerRevisions holds the last accepted revision per player. playerUpdateTimes is only
     * written and cleared in this class.
     */
    private static final Map<String, Integer> playerRevisions = new ConcurrentHashMap<>();
    private static final Map<String, Long> playerUpdateTimes = new ConcurrentHashMap<>();
    /**
     * Watermarks used by beginAuthoritativeSnapshot and resetAllAuthoritative. The update methods
     * compare their updatedAtMs against lastResetRevision, so both must be on the same millisecond
     * clock.
     */
    private static volatile long lastSnapshotRevision = 0L;
    private static volatile long lastResetRevision = 0L;
    /**
     * Set true only by finishAuthoritativeSnapshot and resetAllAuthoritative; set false by
     * markAuthorityUnavailable and by clearing.
     */
    private static volatile boolean appearanceAuthorityAvailable = false;

    private AdminMagicState() {}

    /**
     * Canonical key form: dashes removed and lower-cased, so "AB-CD" becomes "abcd" and null
     * becomes "". Every map and set in this class is keyed this way.
     */
    private static String clean(String uuid) { return uuid == null ? "" : uuid.replace("-", "").toLowerCase(); }

    public static boolean isActive() { return toolLevel != ToolLevel.NONE; }

    public static boolean isFull() { return toolLevel == ToolLevel.FULL; }

    public static boolean isApprentice() { return toolLevel == ToolLevel.APPRENTICE; }

    public static ToolLevel getToolLevel() { return toolLevel; }

    /**
     * Passing false goes to NONE whatever the current level is, including APPRENTICE.
     */
    public static void setActive(boolean active) { setToolLevel(active ? ToolLevel.FULL : ToolLevel.NONE); }

    public static void setApprenticeActive(boolean active) { setToolLevel(active ? ToolLevel.APPRENTICE : ToolLevel.NONE); }

    /**
     * A null level is treated as NONE. Moving between FULL and APPRENTICE keeps the disguise and
     * morph selections; only a mode not allowed for apprentices is reset to SAFE.
     */
    public static void setToolLevel(ToolLevel level) {
        toolLevel = level == null ? ToolLevel.NONE : level;
        if (toolLevel == ToolLevel.NONE) {
            selectedMode = AdminMagicMode.SAFE;
            selectedDisguiseUuid = "";
            selectedMorphKind = ""; selectedMorphId = ""; selectedMorphForm = ""; selectedMorphShiny = false; selectedMorphAspects = Set.of();
            ownerTrail.clear();
            currentOwnerUuid = "";
        } else if (toolLevel == ToolLevel.APPRENTICE && selectedMode != AdminMagicMode.SAFE && !selectedMode.isApprenticeMode()) {
            selectedMode = AdminMagicMode.SAFE;
        }
    }

    public static boolean isApprenticeGranted() { return apprenticeGranted; }

    public static void setApprenticeGranted(boolean value) { apprenticeGranted = value; }

    public static AdminMagicMode getSelectedMode() { return selectedMode; }

    /**
     * Ignores null, and at apprentice level silently ignores modes apprentices may not use, so the
     * previous mode stays selected.
     */
    public static void setSelectedMode(AdminMagicMode mode) {
        if (mode == null) return;
        if (isApprentice() && mode != AdminMagicMode.SAFE && !mode.isApprenticeMode()) return;
        selectedMode = mode;
    }

    public static boolean isAppearanceAuthorityAvailable() { return appearanceAuthorityAvailable; }

    /**
     * Pending transitions count too, so an entity animating back to 1.0 still reports an override
     * until its 600 ms pass.
     */
    public static boolean hasEntityVisualOverrides() {
        return appearanceAuthorityAvailable && (!entityScales.isEmpty() || !entityScaleTransitions.isEmpty()
                || !entityMorphs.isEmpty() || !entityDisguiseSources.isEmpty());
    }

    /**
     * Hides the stored state without deleting it; the next finishAuthoritativeSnapshot or
     * resetAllAuthoritative turns it back on.
     */
    public static void markAuthorityUnavailable() { appearanceAuthorityAvailable = false; }

    public static boolean isFrozen(UUID uuid) {
        return appearanceAuthorityAvailable && frozenPlayers.contains(clean(uuid == null ? "" : uuid.toString()));
    }

    public static boolean isHardFrozen(UUID uuid) {
        return appearanceAuthorityAvailable && hardFrozenPlayers.contains(clean(uuid == null ? "" : uuid.toString()));
    }

    public static boolean isCuffed(UUID uuid) {
        return appearanceAuthorityAvailable && cuffedPlayers.containsKey(clean(uuid == null ? "" : uuid.toString()));
    }

    public static String getCuffOwner(UUID uuid) {
        // Returns null both when the player is not cuffed and while authority is unavailable.
        return appearanceAuthorityAvailable ? cuffedPlayers.get(clean(uuid == null ? "" : uuid.toString())) : null;
    }

    /**
     * Returns 1.0 while authority is unavailable, whatever is stored.
     */
    public static float getScale(UUID uuid) {
        if (!appearanceAuthorityAvailable) return 1.0f;
        String key = clean(uuid == null ? "" : uuid.toString());
        float target = playerScales.getOrDefault(key, 1.0f);
        ScaleTransition transition = scaleTransitions.get(key);
        if (transition == null) return target;

        // Elapsed time divided by the 600 ms duration, capped at 1.
        float progress = Math.min(1f, (System.currentTimeMillis() - transition.startedAtMs) / 600f);
        if (progress >= 1f) {
            // The two-argument remove deletes the entry only if it is still this transition, so a
            // newer transition stored meanwhile survives.
            scaleTransitions.remove(key, transition);
            return target;
        }

        // Smoothstep easing. Example: a transition from 1.0 to 2.0, read 150 ms in, gives progress
        // 0.25 and smooth 0.0625 × 2.5 = 0.15625, so the result is 1.15625; at 300 ms it is
        // exactly 1.5.
        float smooth = progress * progress * (3f - 2f * progress);
        return transition.from + (transition.to - transition.from) * smooth;
    }

    /** Restituisce la magnitudine visiva applicata a un'entità non giocatore. */
    public static float getEntityScale(UUID uuid) {
        // Same timing and easing as getScale, but using the entity maps.
        if (!appearanceAuthorityAvailable) return 1.0f;
        String key = clean(uuid == null ? "" : uuid.toString());
        float target = entityScales.getOrDefault(key, 1.0f);
        ScaleTransition transition = entityScaleTransitions.get(key);
        if (transition == null) return target;
        float progress = Math.min(1f, (System.currentTimeMillis() - transition.startedAtMs) / 600f);
        if (progress >= 1f) {
            entityScaleTransitions.remove(key, transition);
            return target;
        }
        float smooth = progress * progress * (3f - 2f * progress);
        return transition.from + (transition.to - transition.from) * smooth;
    }

    /** Restituisce la mobbatura di un'entità, o null se assente. */
    public static MorphState getEntityMorph(UUID uuid) {
        return appearanceAuthorityAvailable ? entityMorphs.get(clean(uuid == null ? "" : uuid.toString())) : null;
    }

    /** Restituisce la sorgente del travestimento di un'entità, o stringa vuota. */
    public static String getEntityDisguiseSource(UUID uuid) {
        return appearanceAuthorityAvailable
                ? entityDisguiseSources.getOrDefault(clean(uuid == null ? "" : uuid.toString()), "")
                : "";
    }

    public static boolean isInvisible(UUID uuid) {
        return appearanceAuthorityAvailable && invisiblePlayers.contains(clean(uuid == null ? "" : uuid.toString()));
    }

    public static boolean isNametagHidden(UUID uuid) {
        return appearanceAuthorityAvailable && hiddenNametags.contains(clean(uuid == null ? "" : uuid.toString()));
    }

    public static boolean isCommunicationMuted(UUID uuid) {
        return appearanceAuthorityAvailable
                && communicationMuted.contains(clean(uuid == null ? "" : uuid.toString()));
    }

    public static String getDisguiseSource(UUID uuid) {
        return appearanceAuthorityAvailable
                ? disguiseSources.getOrDefault(clean(uuid == null ? "" : uuid.toString()), "")
                : "";
    }

    public static MorphState getMorph(UUID uuid) {
        return appearanceAuthorityAvailable ? morphs.get(clean(uuid == null ? "" : uuid.toString())) : null;
    }

    public static boolean isMorphed(UUID uuid) { return getMorph(uuid) != null; }

    /**
     * Returns the backing map itself, so callers see later changes.
     */
    public static Map<String, String> getCuffedPlayers() {
        return appearanceAuthorityAvailable ? cuffedPlayers : Map.of();
    }

    /**
     * Cleared on owner change, on dropping to NONE and on clearing; entries are added by callers
     * through getOwnerTrail.
     */
    private static final List<class_243> ownerTrail = new ArrayList<>();
    private static volatile String currentOwnerUuid = "";

    public static List<class_243> getOwnerTrail() { return ownerTrail; }

    public static String getCurrentOwnerUuid() { return currentOwnerUuid; }

    /**
     * The trail is cleared only when the cleaned owner actually changes, so repeating the same
     * owner in another case or dash form keeps it.
     */
    public static void setCurrentOwnerUuid(String uuid) {
        String cleanUuid = clean(uuid);
        if (!currentOwnerUuid.equals(cleanUuid)) {
            currentOwnerUuid = cleanUuid;
            ownerTrail.clear();
        }
    }

    /**
     * Reads the UUID from method_5667 of field_1724 on the class_310 instance from method_1551,
     * and returns false when field_1724 is null.
     */
    public static boolean isLocalCommunicationMuted() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null && AdminMagicState.isCommunicationMuted(mc.field_1724.method_5667());
    }

    private static volatile String selectedDisguiseUuid = "";

    public static String getSelectedDisguiseUuid() { return selectedDisguiseUuid; }

    /**
     * The value is cleaned, so passing "NORMAL" stores "normal" and does not match
     * isNormalAppearanceSelected; only selectNormalAppearance sets the upper-case marker.
     */
    public static void setSelectedDisguiseUuid(String uuid) { selectedDisguiseUuid = clean(uuid); }

    public static void selectNormalAppearance() { selectedDisguiseUuid = "NORMAL"; }

    public static boolean isNormalAppearanceSelected() { return "NORMAL".equals(selectedDisguiseUuid); }

    // Selezione lato client della mobbatura.
    private static volatile String selectedMorphKind = "";
    private static volatile String selectedMorphId = "";
    private static volatile String selectedMorphForm = "";
    private static volatile boolean selectedMorphShiny = false;
    private static volatile Set<String> selectedMorphAspects = Set.of();

    public static String getSelectedMorphKind() { return selectedMorphKind; }

    public static String getSelectedMorphId() { return selectedMorphId; }

    public static String getSelectedMorphForm() { return selectedMorphForm; }

    public static boolean isSelectedMorphShiny() { return selectedMorphShiny; }

    public static Set<String> getSelectedMorphAspects() { return selectedMorphAspects; }

    /**
     * Example: shiny, id "pikachu", form "alola" gives "✨ pikachu · alola". With no id chosen the
     * label is "—".
     */
    public static String getSelectedMorphLabel() {
        if (isNormalMorphSelected()) return "NORMAL";
        if (selectedMorphId.isBlank()) return "—";
        String suffix = selectedMorphForm.isBlank() ? "" : " · " + selectedMorphForm;
        return (selectedMorphShiny ? "✨ " : "") + selectedMorphId + suffix;
    }

    /**
     * Clears form and aspects. Shiny is kept only for COBBLEMON, so a shiny toggle made before a
     * species was picked survives.
     */
    public static void selectMorph(String kind, String id) {
        selectedMorphKind = kind == null ? "" : kind.trim().toUpperCase();
        selectedMorphId = id == null ? "" : id.trim().toLowerCase();
        selectedMorphForm = "";
        selectedMorphAspects = Set.of();
        if (!"COBBLEMON".equals(selectedMorphKind)) selectedMorphShiny = false;
    }

    /**
     * Shiny and aspects are kept only for COBBLEMON; aspects use the same normalization as
     * MorphState.
     */
    public static void selectMorphVariant(String kind, String id, String form, boolean shiny, Set<String> aspects) {
        selectedMorphKind = kind == null ? "" : kind.trim().toUpperCase();
        selectedMorphId = id == null ? "" : id.trim().toLowerCase();
        selectedMorphForm = form == null ? "" : form.trim().toLowerCase();
        selectedMorphShiny = "COBBLEMON".equals(selectedMorphKind) && shiny;
        selectedMorphAspects = "COBBLEMON".equals(selectedMorphKind) && aspects != null
                ? aspects.stream().map(value -> value == null ? "" : value.trim().toLowerCase())
                        .filter(value -> !value.isBlank() && !"shiny".equals(value)).collect(Collectors.toUnmodifiableSet())
                : Set.of();
    }

    /**
     * Toggling works when nothing is chosen yet (blank kind) or for COBBLEMON; for NORMAL or any
     * other kind it does nothing.
     */
    public static void toggleSelectedMorphShiny() {
        if ("COBBLEMON".equals(selectedMorphKind) || selectedMorphKind.isBlank()) {
            selectedMorphShiny = !selectedMorphShiny;
        }
    }

    /**
     * "NORMAL" is written into both kind and id, which selectMorph would also produce for kind and
     * id "normal".
     */
    public static void selectNormalMorph() { selectedMorphKind = "NORMAL"; selectedMorphId = "NORMAL"; selectedMorphForm = ""; selectedMorphShiny = false; selectedMorphAspects = Set.of(); }

    public static boolean isNormalMorphSelected() { return "NORMAL".equals(selectedMorphKind); }

    /**
     * Replaces the player's whole effect set with the given values; any effect not passed as
     * active is removed.
     */
    public static void updateState(String targetUuid, String movementMode, String movementOwnerUuid, float scale,
                                   String scaleOwnerUuid, boolean invisible, String invisibleOwnerUuid,
                                   String disguiseSourceUuid, String disguiseOwnerUuid,
                                   boolean nametagHidden, String morphKind, String morphId,
                                   String morphForm, boolean morphShiny, Set<String> morphAspects,
                                   String morphOwnerUuid, boolean communicationMutedValue,
                                   String communicationOwnerUuid, int revision, long updatedAtMs) {
        String target = clean(targetUuid);
        // Drops blank targets and updates stamped before the last reset; an updatedAtMs of 0 or
        // less skips the time check.
        if (target.isBlank() || (updatedAtMs > 0L && updatedAtMs < lastResetRevision)) return;
        Integer current = playerRevisions.get(target);
        // Only strictly older revisions are dropped; an equal revision is applied again.
        if (current != null && revision < current) return;
        playerRevisions.put(target, revision);
        playerUpdateTimes.put(target, updatedAtMs);
        // An unknown or null movementMode leaves the player with no movement restriction.
        frozenPlayers.remove(target);
        hardFrozenPlayers.remove(target);
        cuffedPlayers.remove(target);
        if ("FREEZE".equalsIgnoreCase(movementMode)) frozenPlayers.add(target);
        else if ("HARD_FREEZE".equalsIgnoreCase(movementMode)) hardFrozenPlayers.add(target);
        else if ("CUFF".equalsIgnoreCase(movementMode)) cuffedPlayers.put(target, clean(movementOwnerUuid));

        // The animation starts from the stored target, not the value on screen. If 1→2 is halfway
        // (showing 1.5) and 3 arrives, the new animation starts at 2.
        float previousScale = playerScales.getOrDefault(target, 1.0f);
        if (Math.abs(previousScale - scale) > 0.001f)
            scaleTransitions.put(target, new ScaleTransition(previousScale, scale, System.currentTimeMillis()));
        // A scale within 0.001 of 1.0 is dropped from the map rather than stored.
        if (Math.abs(scale - 1.0f) < 0.001f) playerScales.remove(target);
        else playerScales.put(target, scale);

        if (invisible) invisiblePlayers.add(target);
        else invisiblePlayers.remove(target);
        if (disguiseSourceUuid != null && !disguiseSourceUuid.isBlank())
            disguiseSources.put(target, clean(disguiseSourceUuid));
        else disguiseSources.remove(target);
        // A morph needs both a kind and an id; otherwise any existing morph is removed.
        if (morphKind != null && !morphKind.isBlank() && morphId != null && !morphId.isBlank()) {
            morphs.put(target, new MorphState(morphKind, morphId, morphForm, morphShiny, morphAspects));
        }
        else morphs.remove(target);
        if (nametagHidden) hiddenNametags.add(target);
        else hiddenNametags.remove(target);
        if (communicationMutedValue) communicationMuted.add(target);
        else communicationMuted.remove(target);
    }

    /** Applica una revisione a scala, mobbatura e travestimento di un'entità. */
    public static void updateEntityState(String entityUuid, float scale, String morphKind, String morphId,
                                         String morphForm, boolean morphShiny, Set<String> morphAspects,
                                         String disguiseSourceUuid, int revision, long updatedAtMs) {
        // Uses the same reset-time and revision checks as updateState, but tracks entity revisions
        // in entityScaleRevisions.
        String target = clean(entityUuid);
        if (target.isBlank() || (updatedAtMs > 0L && updatedAtMs < lastResetRevision)) return;
        Integer current = entityScaleRevisions.get(target);
        if (current != null && revision < current) return;
        // Starts from the scale currently shown, mid-animation included, so chained changes do not
        // jump. While authority is off this reads as 1.0.
        float previous = getEntityScale(parseUuid(target));
        entityScaleRevisions.put(target, revision);
        if (Math.abs(previous - scale) > 0.001f)
            entityScaleTransitions.put(target, new ScaleTransition(previous, scale, System.currentTimeMillis()));
        if (Math.abs(scale - 1f) < 0.001f) entityScales.remove(target); else entityScales.put(target, scale);
        if (morphKind != null && !morphKind.isBlank() && morphId != null && !morphId.isBlank()) {
            entityMorphs.put(target, new MorphState(morphKind, morphId, morphForm, morphShiny, morphAspects));
        } else entityMorphs.remove(target);
        if (disguiseSourceUuid != null && !disguiseSourceUuid.isBlank())
            entityDisguiseSources.put(target, clean(disguiseSourceUuid));
        else entityDisguiseSources.remove(target);
    }

    /** Aggiorna solo la scala, mantenendo mobbatura e travestimento correnti. */
    public static void updateEntityScale(String entityUuid, float scale, int revision, long updatedAtMs) {
        // Passes the stored morph and disguise back in unchanged, reading the raw maps whatever
        // the authority flag, so only the scale and revision change.
        String target = clean(entityUuid);
        MorphState current = entityMorphs.get(target);
        updateEntityState(entityUuid, scale, current == null ? "" : current.kind(), current == null ? "" : current.id(),
                current == null ? "" : current.form(), current != null && current.shiny(),
                current == null ? Set.of() : current.aspects(), entityDisguiseSources.getOrDefault(target, ""), revision, updatedAtMs);
    }

    /** Riporta la scala di un'entità a 1. */
    public static void removeEntityScale(String entityUuid, int revision) {
        // Uses the current time as updatedAtMs, which passes the reset check unless the clock is
        // behind the last reset.
        updateEntityScale(entityUuid, 1.0f, revision, System.currentTimeMillis());
    }

    /**
     * Unlike updateState, this does not check blank targets or reset time. It keeps the revision
     * record, so older updates for this player are still refused afterward.
     */
    public static void removeState(String targetUuid, int revision, long updatedAtMs) {
        String target = clean(targetUuid);
        Integer current = playerRevisions.get(target);
        if (current != null && revision < current) return;
        playerRevisions.put(target, revision);
        playerUpdateTimes.put(target, updatedAtMs);
        frozenPlayers.remove(target);
        hardFrozenPlayers.remove(target);
        cuffedPlayers.remove(target);
        playerScales.remove(target);
        scaleTransitions.remove(target);
        invisiblePlayers.remove(target);
        disguiseSources.remove(target);
        morphs.remove(target);
        hiddenNametags.remove(target);
        communicationMuted.remove(target);
    }

    /** Avvia uno snapshot autoritativo; le revisioni più vecchie dell'ultimo snapshot o reset vengono rifiutate. */
    public static synchronized boolean beginAuthoritativeSnapshot(long revision) {
        // A non-positive revision is replaced by the current time. Equal watermarks pass; only
        // strictly older ones are refused.
        long normalized = revision > 0L ? revision : System.currentTimeMillis();
        if (normalized < lastSnapshotRevision || normalized < lastResetRevision) return false;
        lastSnapshotRevision = normalized;
        return true;
    }

    /** Rimuove lo stato locale di giocatori ed entità assenti dallo snapshot. */
    public static void finishAuthoritativeSnapshot(Set<String> playerTargets, Set<String> entityTargets) {
        // Target keys must already be in cleaned form to match. A null set removes every known
        // target of that kind.
        Set<String> keepPlayers = playerTargets == null ? Set.of() : playerTargets;
        Set<String> knownPlayers = ConcurrentHashMap.newKeySet();
        knownPlayers.addAll(frozenPlayers);
        knownPlayers.addAll(hardFrozenPlayers);
        knownPlayers.addAll(cuffedPlayers.keySet());
        knownPlayers.addAll(playerScales.keySet());
        knownPlayers.addAll(invisiblePlayers);
        knownPlayers.addAll(disguiseSources.keySet());
        knownPlayers.addAll(morphs.keySet());
        knownPlayers.addAll(hiddenNametags);
        knownPlayers.addAll(communicationMuted);
        // Pruned players also lose their revision record, so their next update is accepted at any
        // revision.
        for (String target : knownPlayers) if (!keepPlayers.contains(target)) removeLocalPlayerState(target);

        Set<String> keepEntities = entityTargets == null ? Set.of() : entityTargets;
        Set<String> knownEntities = ConcurrentHashMap.newKeySet();
        knownEntities.addAll(entityScales.keySet());
        knownEntities.addAll(entityMorphs.keySet());
        knownEntities.addAll(entityDisguiseSources.keySet());
        for (String target : knownEntities) if (!keepEntities.contains(target)) removeLocalEntityState(target);
        // Authority is turned on only after pruning, so the getters move from neutral values
        // straight to the pruned state.
        appearanceAuthorityAvailable = true;
    }

    private static void removeLocalPlayerState(String target) {
        frozenPlayers.remove(target); hardFrozenPlayers.remove(target); cuffedPlayers.remove(target);
        playerScales.remove(target); scaleTransitions.remove(target); invisiblePlayers.remove(target);
        disguiseSources.remove(target); morphs.remove(target); hiddenNametags.remove(target);
        communicationMuted.remove(target); playerRevisions.remove(target); playerUpdateTimes.remove(target);
    }

    private static void removeLocalEntityState(String target) {
        entityScales.remove(target); entityScaleTransitions.remove(target);
        entityScaleRevisions.remove(target); entityMorphs.remove(target); entityDisguiseSources.remove(target);
    }

    /**
     * Raises the snapshot watermark as well, so snapshots older than the reset are refused. The
     * state is emptied but the watermarks are kept, and authority is turned on with nothing
     * stored.
     */
    public static synchronized void resetAllAuthoritative(long revision) {
        long normalized = revision > 0L ? revision : System.currentTimeMillis();
        if (normalized < lastResetRevision) return;
        lastResetRevision = normalized;
        lastSnapshotRevision = Math.max(lastSnapshotRevision, normalized);
        clearAllInternal(false);
        appearanceAuthorityAvailable = true;
    }

    /**
     * Also zeroes both watermarks, so any revision is accepted afterward, and leaves authority off
     * until the next snapshot or reset.
     */
    public static void clearAll() { clearAllInternal(true); }

    private static void clearAllInternal(boolean resetOrdering) {
        // The flag is turned off first, so readers get neutral values while the collections are
        // being emptied.
        appearanceAuthorityAvailable = false;
        frozenPlayers.clear();
        hardFrozenPlayers.clear();
        cuffedPlayers.clear();
        playerScales.clear();
        scaleTransitions.clear();
        entityScales.clear();
        entityScaleTransitions.clear();
        entityScaleRevisions.clear();
        entityMorphs.clear();
        entityDisguiseSources.clear();
        invisiblePlayers.clear();
        disguiseSources.clear();
        morphs.clear();
        hiddenNametags.clear();
        communicationMuted.clear();
        playerRevisions.clear();
        playerUpdateTimes.clear();
        ownerTrail.clear();
        currentOwnerUuid = "";
        // A failure here is logged, and the skin resolver and watermark steps still run.
        try { AdminMagicMorphRenderer.clear(); } catch (Throwable e) { VelneZaMod.LOGGER.warn("[AdminMagic] Morph cache reset failed safely", e); }
        AdminMagicSkinResolver.clear();
        if (resetOrdering) { lastSnapshotRevision = 0L; lastResetRevision = 0L; }
    }

    /**
     * Rebuilds the 8-4-4-4-12 dashed form from a 32-character key so getEntityScale cleans it back
     * to the same key; "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef".
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.length() != 32) return new UUID(0, 0);
        return UUID.fromString(value.substring(0, 8) + "-" + value.substring(8, 12) + "-"
                + value.substring(12, 16) + "-" + value.substring(16, 20) + "-" + value.substring(20));
    }
}
