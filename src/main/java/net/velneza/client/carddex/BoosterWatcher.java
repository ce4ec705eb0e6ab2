package net.velneza.client.carddex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Classe responsable de la détection et du traitement des ouvertures de Booster de Cartes.
 *
 * - Quand un item booster (NBT "OnyxBooster") apparaît dans l'inventaire,
 *   les cartes présentes sont snapshotées.
 * - Une fois le booster disparu, les nouvelles cartes sont comparées au
 *   snapshot et envoyées au backend.
 * - Fallback discret si rien n'arrive après 25s (pas de crash).
 */
public class BoosterWatcher {

    // -----------------------------------------------------------------------
    // États
    // -----------------------------------------------------------------------
    private enum State {
        IDLE,
        WATCHING,
    }

    /**
     * IDLE moves to WATCHING when a booster item appears. WATCHING returns to IDLE when no booster
     * is left, or after the timeout.
     */
    private static volatile State state = State.IDLE;

    private static int watchTickCount = 0;
    /** Plus grand nombre de boosters vus pendant la surveillance. */
    private static int boostersSeen = 0;
    /** Nombre de ticks max à surveiller avant d'abandonner (25 secondes × 20 ticks). */
    public static final int TIMEOUT_TICKS = 500;

    /** Nombre de cartes max reçues par booster. */
    public static final int MAX_NEW_CARDS = 5;

    /** Clé NBT identifiant un booster item. */
    public static final String BOOSTER_NBT_KEY = "OnyxBooster";
    /** Clé NBT contenant les infos d'une carte individuelle. */
    public static final String CARD_NBT_KEY    = "OnyxCard";

    /**
     * Champs NBT des cartes.
     */
    public static final String CARD_TEMPLATE_FIELD   = "template_id";
    public static final String CARD_GRADE_FIELD      = "grade";
    public static final String CARD_UUID_FIELD       = "instance_uuid";

    // -----------------------------------------------------------------------
    // Snapshot de l'inventaire avant ouverture
    // Clé = UUID de la carte (instance_uuid), Valeur = infos de la carte
    // -----------------------------------------------------------------------
    private static Map<String, CardSnapshot> snapshotBefore = new HashMap<>();

    // -----------------------------------------------------------------------
    // Modèle interne d'une carte snapshotée
    // -----------------------------------------------------------------------
    public static class CardSnapshot {
        public final String templateId;
        public final double grade;
        public final String instanceUuid;
        public final int slot;

        public CardSnapshot(int slot, String templateId, double grade, String instanceUuid) {
            this.slot         = slot;
            this.templateId   = templateId;
            this.grade        = grade;
            this.instanceUuid = instanceUuid;
        }
    }

    // -----------------------------------------------------------------------
    // Tick principal — appelé chaque tick client.
    // -----------------------------------------------------------------------
    public static void onClientTick(class_310 client) {
        if (client.field_1724 == null) {
            resetSilently();
            return;
        }
        // Losing progression rights drops an open watch, so a booster opened during that time is
        // never reported.
        if (!SessionManager.isProgressionAllowed()) {
            resetSilently();
            return;
        }

        class_1661 inv = client.field_1724.method_31548();
        int boosters = countBoosters(inv);
        boolean triggerPresent = boosters > 0;

        switch (state) {

            case IDLE -> {
                // Dès que le booster apparaît, on snapshot l'état "avant".
                if (triggerPresent) {
                    // The "before" snapshot is taken on the first tick a booster is seen. Cards
                    // picked up later while watching also count as new.
                    snapshotBefore = snapshotAllCards(inv);
                    watchTickCount = 0;
                    boostersSeen = boosters;
                    state = State.WATCHING;
                    VelneZaDiagnostics.info("[VelneZa|Booster] Trigger détecté — snapshot: "
                            + snapshotBefore.size() + " cartes.");
                }
            }

            case WATCHING -> {
                // Ticks are only counted while watching. 500 ticks at 20 ticks/s gives the 25 s
                // timeout.
                watchTickCount++;
                boostersSeen = Math.max(boostersSeen, boosters);

                // triggerPresent stays true while any booster remains. With two boosters, opening
                // one keeps the watch going until both are gone or the timeout hits.
                if (!triggerPresent) {
                    // Trigger consommé : booster ouvert, on calcule le diff
                    processBoosterOpening(client, inv);
                    resetSilently();
                } else if (watchTickCount >= TIMEOUT_TICKS) {
                    // Timeout silencieux — rien de grave
                    VelneZaDiagnostics.info("[VelneZa|Booster] Timeout 25s — fallback silencieux.");
                    resetSilently();
                }
                // Sinon : trigger toujours présent — on attend
            }
        }
    }

    // -----------------------------------------------------------------------
    // Traitement principal post-ouverture
    // -----------------------------------------------------------------------
    private static void processBoosterOpening(class_310 client, class_1661 inv) {
        Map<String, CardSnapshot> snapshotAfter = snapshotAllCards(inv);

        // Construit la liste des nouvelles cartes (présentes après, absentes avant)
        List<CardSnapshot> newCards = new ArrayList<>();
        // The map keeps slot order, so the cap of 5 per booster keeps the new cards in the lowest slots.
        int maxCards = MAX_NEW_CARDS * Math.max(1, boostersSeen);
        for (Map.Entry<String, CardSnapshot> entry : snapshotAfter.entrySet()) {
            if (!snapshotBefore.containsKey(entry.getKey())) {
                newCards.add(entry.getValue());
                if (newCards.size() >= maxCards) break;
            }
        }

        // The booster can also leave without any new card appearing. Nothing is sent then.
        if (newCards.isEmpty()) {
            VelneZaDiagnostics.info("[VelneZa|Booster] Aucune nouvelle carte détectée.");
            return;
        }

        VelneZaDiagnostics.info("[VelneZa|Booster] " + newCards.size() + " nouvelle(s) carte(s) → envoi backend.");

        // count is copied into a final local for use in the callbacks.
        final int count = newCards.size();
        CardDexNetworkClient.registerBoosterCards(CardDexData.getCurrentCollection(), newCards, success -> {
            if (success) {
                CardDexNetworkClient.fetchDex(CardDexData.getCurrentCollection(), CardDexData::loadFromJsonOnClientThread, err ->
                        VelneZaDiagnostics.error("[VelneZa|CardDex] Refresh après booster échoué : " + err));
                // The message is posted through client.execute and is skipped if field_1724 is
                // gone by then.
                client.execute(() -> {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            class_2561.method_43470("§6✦ §l§aPACKED !§r §6✦ §e" + count + " carte(s) enregistrée(s) dans votre Classeur !§r"),
                            true   // action bar
                        );
                    }
                });
            } else {
                client.execute(() -> {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            class_2561.method_43470("§c[Card Dex] Erreur d'enregistrement du booster. Réessaie."),
                            true
                        );
                    }
                });
            }
        });
    }

    // -----------------------------------------------------------------------
    // Snapshot de l'inventaire — ne conserve que les items Card Dex (OnyxCard).
    // Clé = instance_uuid (ou templateId+slot en fallback).
    // -----------------------------------------------------------------------
    private static Map<String, CardSnapshot> snapshotAllCards(class_1661 inv) {
        // LinkedHashMap keeps slot order for the diff and the cap above.
        Map<String, CardSnapshot> map = new LinkedHashMap<>();
        for (int slot = 0; slot < inv.method_5439(); slot++) {
            class_1799 stack = inv.method_5438(slot);
            if (stack.method_7960()) continue;

            class_2487 cardNbt = getCardNbt(stack);
            if (cardNbt == null) continue;

            String templateId = cardNbt.method_10558(CARD_TEMPLATE_FIELD);
            if (templateId.isEmpty()) continue; // pas une carte valide

            // A missing grade is read as 0.
            double grade = cardNbt.method_10545(CARD_GRADE_FIELD) ? cardNbt.method_10574(CARD_GRADE_FIELD) : 0;
            // A card without a uuid is keyed by template and slot, e.g. template "abc" in slot 3
            // gives "abc_slot3". Such a card only matches across snapshots if it stays in the same
            // slot.
            String uuid = cardNbt.method_10545(CARD_UUID_FIELD) && !cardNbt.method_10558(CARD_UUID_FIELD).isEmpty()
                    ? cardNbt.method_10558(CARD_UUID_FIELD)
                    : templateId + "_slot" + slot;

            // Two stacks with the same key keep only the later slot.
            map.put(uuid, new CardSnapshot(slot, templateId, grade, uuid));
        }
        return map;
    }

    // -----------------------------------------------------------------------
    // Helpers NBT
    // -----------------------------------------------------------------------

    /** Retourne true si l'inventaire contient au moins un booster (OnyxBooster). */
    private static boolean hasTriggerItem(class_1661 inv) {
        for (int slot = 0; slot < inv.method_5439(); slot++) {
            class_1799 stack = inv.method_5438(slot);
            if (stack.method_7960()) continue;
            if (getBoosterNbt(stack) != null) return true;
        }
        return false;
    }

    /** Retourne le nombre total de boosters (OnyxBooster) dans l'inventaire. */
    private static int countBoosters(class_1661 inv) {
        int total = 0;
        for (int slot = 0; slot < inv.method_5439(); slot++) {
            class_1799 stack = inv.method_5438(slot);
            if (stack.method_7960()) continue;
            if (getBoosterNbt(stack) != null) total += stack.method_7947();
        }
        return total;
    }

    /** Extrait le sous-NBT "OnyxCard" d'un ItemStack, ou null. */
    private static class_2487 getCardNbt(class_1799 stack) {
        // Both helpers read the same custom-data component and differ only in the key they look
        // for.
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return null;
        class_2487 nbt = comp.method_57461();
        if (!nbt.method_10545(CARD_NBT_KEY)) return null;
        return nbt.method_10562(CARD_NBT_KEY);
    }

    /** Extrait le sous-NBT "OnyxBooster" d'un ItemStack, ou null. */
    private static class_2487 getBoosterNbt(class_1799 stack) {
        class_9279 comp = stack.method_57824(class_9334.field_49628);
        if (comp == null) return null;
        class_2487 nbt = comp.method_57461();
        if (!nbt.method_10545(BOOSTER_NBT_KEY)) return null;
        return nbt.method_10562(BOOSTER_NBT_KEY);
    }

    // -----------------------------------------------------------------------
    // Reset
    // -----------------------------------------------------------------------
    private static void resetSilently() {
        state = State.IDLE;
        watchTickCount = 0;
        boostersSeen = 0;
        // The map is cleared in place. IDLE replaces it with a fresh snapshot on the next trigger.
        snapshotBefore.clear();
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------
    public static boolean isWatching()    { return state == State.WATCHING; }
    public static int getWatchTick()      { return watchTickCount; }
    /**
     * Integer division rounds down: tick 0 gives 25, tick 490 gives 0. The max keeps the result
     * from going negative.
     */
    public static int getRemainingSeconds() { return Math.max(0, (TIMEOUT_TICKS - watchTickCount) / 20); }
}
