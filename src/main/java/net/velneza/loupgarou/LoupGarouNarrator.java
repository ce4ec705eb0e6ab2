package net.velneza.loupgarou;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Gestionnaire du narrateur de la partie.
 * Fait un polling vers le backend pour récupérer les événements d'annonce.
 * Maintient une file des messages et expose le message courant pour la GUI.
 */
public class LoupGarouNarrator {

    public static class NarratorEntry {
        public final String message;
        public final boolean isLocal;

        public NarratorEntry(String message, boolean isLocal) {
            this.message = message;
            this.isLocal = isLocal;
        }
    }

    public static NarratorEntry currentEntry = null;
    public static long narratorShownAt = 0L;
    private static final Deque<NarratorEntry> messageQueue = new ArrayDeque<>();
    private static final Pattern MC_COLOR = Pattern.compile("§[0-9a-fk-or]");

    /**
     * Intentionally empty. Sub-phase changes have no effect here.
     */
    public static void onSubPhaseChange(String newPhase, String label) {}

    /**
     * Highest event id handled for the current game, sent as since. 0 means nothing handled yet.
     */
    private static volatile long lastEventId = 0L;
    
    /**
     * Incrémenté à chaque clear().
     * Permet de détecter qu'une session a changé entre le déclenchement d'une requête
     * (ou l'envoi d'un message) et son traitement : dans ce cas, lastEventId n'est pas
     * écrit et aucun message n'est pushé.
     */
    private static volatile long sessionGeneration = 0L;
    
    private static long lastPollTime = 0;
    private static final long POLL_INTERVAL_MS = 6000;
    
    private static String lastProcessedMessage = "";
    private static long lastProcessedTime = 0;
    
    private static String lastPrefixSent = "";
    private static long lastPrefixTime = 0;

    public static void pushMessage(String message) {
        pushMessage(message, false, "event");
    }

    public static void pushMessage(String message, boolean isLocal) {
        pushMessage(message, isLocal, "event");
    }

    public static void pushMessage(String message, boolean isLocal, String eventType) {
        // Binds the message to the generation current at call time, so a clear() before the client
        // thread runs it discards it.
        pushMessageForSession(message, isLocal, eventType, sessionGeneration);
    }

    /**
     * Affiche un message sur le thread client, uniquement si la session n'a pas changé
     * depuis expectedGeneration.
     */
    private static void pushMessageForSession(String message, boolean isLocal, String eventType, long expectedGeneration) {
        // Null or empty messages are ignored and do not reset the de-duplication state.
        if (message == null || message.isEmpty()) return;

        class_310 client = class_310.method_1551();
        client.execute(() -> {
            // Si la session a changé pendant l'attente sur le thread render,
            // abandonner — on ne touche pas à l'état de la nouvelle session.
            if (expectedGeneration != sessionGeneration) return;

            // Only "local" messages are de-duplicated: the same text within 1 s is dropped. Other
            // types always pass.
            if ("local".equals(eventType) && message.equals(lastProcessedMessage)
                    && System.currentTimeMillis() - lastProcessedTime < 1000) return;
            
            lastProcessedMessage = message;
            lastProcessedTime = System.currentTimeMillis();

            NarratorEntry newEntry = new NarratorEntry(message, isLocal);

            // Écrire dans le chat
            if (client.field_1724 != null) {
                boolean isChat = "chat".equals(eventType);
                boolean isEvent = "event".equals(eventType);
                
                // Show in Minecraft chat if: local, chat, event, or narrator chat setting enabled.
                // "silent" events are never shown in chat.
                if ((isLocal || isChat || isEvent || LoupGarouState.isNarratorChatEnabled()) && !"silent".equals(eventType)) {
                    boolean isFr = LanguageUtil.isFrench();
                    String prefix = "";
                    if (isChat) {
                        prefix = ""; // pas de préfixe supplémentaire
                    } else if (isLocal) {
                        prefix = isFr ? "§c§l[Loup-Garou] " : "§c§l[Werewolf] ";
                    } else {
                        prefix = isFr ? "§b§l[Narrateur] " : "§b§l[Narrator] ";
                    }
                    
                    // Evite de spammer le même préfixe si envoyé il y a moins de 2 secondes
                    long now = System.currentTimeMillis();
                    // A prefix identical to the one sent under 2 s ago is dropped so consecutive
                    // lines read as one block. The empty chat prefix is never recorded.
                    if (!prefix.isEmpty() && prefix.equals(lastPrefixSent) && now - lastPrefixTime < 2000) {
                        prefix = "";
                    } else if (!prefix.isEmpty()) {
                        lastPrefixSent = prefix;
                        lastPrefixTime = now;
                    }
                    
                    client.field_1724.method_7353(
                        class_2561.method_43470(prefix + "§f" + message), false);
                }
            }

            // Pas d'affichage à l'écran pour les messages "chat" et "silent".
            boolean shouldOnScreen = !"chat".equals(eventType) && !"silent".equals(eventType);

            if (shouldOnScreen) {
                // A visible entry is never replaced. New entries wait in FIFO order and tick()
                // promotes them.
                if ((currentEntry != null && isVisible()) || !messageQueue.isEmpty()) {
                    messageQueue.addLast(newEntry);
                } else {
                    currentEntry = newEntry;
                    narratorShownAt = System.currentTimeMillis();
                }
            }
        });
    }

    public static String getCurrentMessage() {
        return (currentEntry != null && isVisible()) ? currentEntry.message : null;
    }

    public static boolean isCurrentLocal() {
        return currentEntry != null && isVisible() && currentEntry.isLocal;
    }

    /**
     * Lower values sort first among events sharing an id. Vote and count keywords give 1, mayor
     * and death keywords give 2, anything else (or no message) gives 3. Matching is on the
     * lowercased text.
     */
    private static int getEventPriority(JsonObject ev) {
        if (!ev.has("message")) return 3;
        String m = ev.get("message").getAsString().toLowerCase();
        if (m.contains("dépouillement") || m.contains("sentence") || m.contains("scrutin") || m.contains("bulletins")) return 1;
        if (m.contains("maire") || m.contains("éliminé") || m.contains("mort") || m.contains("assassiné")) return 2;
        return 3;
    }

    /**
     * The duration depends on the queue size when checked, not when the entry was shown. More than
     * 5 queued gives 2 s, 3 to 5 gives 3.5 s, otherwise 6 s. Queuing more messages can therefore
     * end the current entry early.
     */
    public static long getDisplayDuration() {
        int q = messageQueue.size();
        if (q > 5) return 2000L;
        if (q > 2) return 3500L;
        return 6000L;
    }

    public static boolean isVisible() {
        if (currentEntry == null) return false;
        return (System.currentTimeMillis() - narratorShownAt) < getDisplayDuration();
    }

    public static void skipIntro() {
        LoupGarouSoundManager.stopIntro();
        boolean isFr = LanguageUtil.isFrench();
        String msg = isFr ? "§7[Intro passée]" : "§7[Intro skipped]";
        pushMessage(msg, true, "local");
    }

    public static void clear() {
        // Incrémenter la génération de session ICI, de façon synchrone,
        // sur le thread appelant. Tout callback HTTP en vol qui retourne
        // après cet appel détectera que la génération a changé et s'abandonnera
        // proprement, sans toucher à l'état de la nouvelle session.
        sessionGeneration++;

        currentEntry = null;
        messageQueue.clear();
        // reset lastEventId so a new game won't skip existing events
        lastEventId = 0;
        // reset poll timer so the next poll fires immediately
        lastPollTime = 0;
        // reset de-duplication timers
        lastProcessedMessage = "";
        lastProcessedTime = 0;
        lastPrefixSent = "";
        lastPrefixTime = 0;
        LoupGarouSoundManager.clearVoiceQueue();
    }

    public static void tick() {
        LoupGarouSoundManager.tick();
        // pollFirst returns null on an empty queue, which leaves currentEntry null until the next
        // push.
        if (currentEntry != null && !isVisible()) {
            currentEntry = messageQueue.pollFirst();
            if (currentEntry != null) narratorShownAt = System.currentTimeMillis();
        }

        if (LoupGarouState.isInGame()) {
            // Sans mise à jour serveur depuis 30 s (hors écrans du jeu), on abandonne la partie.
            long _lastUpdate = LoupGarouState.getLastPlayersUpdate();
            // A value of 0 means no update yet and never triggers the clear. The game or menu
            // screen being open also prevents it.
            if (_lastUpdate > 0 && System.currentTimeMillis() - _lastUpdate > 30000L) {
                class_310 _mc = class_310.method_1551();
                if (_mc != null && !(_mc.field_1755 instanceof LoupGarouGameScreen)
                        && !(_mc.field_1755 instanceof LoupGarouMenuScreen)) {
                    VelneZaMod.LOGGER.warn("[LoupGarouState] No server update received for 30s, forcing game clear.");
                    LoupGarouState.clearGame();
                }
            }
        }

        pollEvents();
    }

    public static void pollEvents() {
        if (!SessionManager.isValidated()) return;
        if (!LoupGarouState.isInGame()) return;

        long now = System.currentTimeMillis();
        // lastPollTime is set before the reachability check, so an unreachable backend is retried
        // only every 6 s.
        if (now - lastPollTime < POLL_INTERVAL_MS) return;
        lastPollTime = now;

        if (LoupGarouClient.isBackendUnreachable()) return;

        final String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null) return;

        // Capturer lastEventId localement.
        final long since = lastEventId;

        // Capturer la génération de session actuelle.
        // Si clear() est appelé entre ce capture et la réponse, sessionGeneration changera
        // et le callback ci-dessous détectera l'invalidation sans toucher au nouvel état.
        final long expectedGeneration = sessionGeneration;

        LoupGarouClient.fetchNarratorEvents(gameId, since).thenAccept(resp -> {
            // On a null response lastEventId is untouched, so the next poll asks again with the
            // same since.
            if (resp == null) return;

            // Vérification défensive immédiate (hors thread MC).
            // Si la session a changé, on abandonne proprement.
            if (expectedGeneration != sessionGeneration) return;
            // Runs off the client thread. Both checks are repeated inside each execute lambda
            // because clear() may run before the lambda does.
            if (!gameId.equals(LoupGarouState.getCurrentGameId())) return;

            if (resp.has("game")) {
                // parseGameDetails() doit s'exécuter sur le thread MC
                // car il lit/écrit LoupGarouState dont l'accès n'est pas synchronisé.
                // On re-vérifie la génération dans le lambda, au cas où elle aurait changé entre-temps.
                class_310.method_1551().execute(() -> {
                    if (expectedGeneration != sessionGeneration) return;
                    if (!gameId.equals(LoupGarouState.getCurrentGameId())) return;
                    LoupGarouState.parseGameDetails(resp);
                });
            }

            // A response without events still has its "game" part applied above.
            if (!resp.has("events") || !resp.get("events").isJsonArray()) return;

            JsonArray jsonEvents = resp.getAsJsonArray("events");
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement elem : jsonEvents) {
                if (elem.isJsonObject()) events.add(elem.getAsJsonObject());
            }
            
            // Sorts by id ascending so that lastEventId only moves forward as the loop runs. An
            // event without an id counts as 0. Events with the same id are ordered by
            // getEventPriority, lowest value first.
            events.sort((ev1, ev2) -> {
                long id1 = ev1.has("id") ? ev1.get("id").getAsLong() : 0;
                long id2 = ev2.has("id") ? ev2.get("id").getAsLong() : 0;
                if (id1 != id2) return Long.compare(id1, id2);
                int p1 = getEventPriority(ev1);
                int p2 = getEventPriority(ev2);
                return Integer.compare(p1, p2);
            });

            // since is 0 only on the first poll after clear() or startup. The backlog is skipped:
            // only the last (highest id) event is shown, and lastEventId jumps to its id.
            if (since == 0) {
                // Premier poll : seul le dernier événement est affiché.
                if (!events.isEmpty()) {
                    int start = Math.max(0, events.size() - 1);
                    for (int i = start; i < events.size(); i++) {
                        JsonObject ev = events.get(i);
                        lastEventId = Math.max(lastEventId, ev.has("id") ? ev.get("id").getAsLong() : 0);
                        
                        boolean isEn = LanguageUtil.isEnglish();
                        String msg = (isEn && ev.has("message_en") && !ev.get("message_en").isJsonNull()) ? ev.get("message_en").getAsString() : (ev.has("message") ? ev.get("message").getAsString() : null);
                        
                        if (msg != null && isEn) {
                            // Only "(Raven)" and " Raven " with surrounding spaces are replaced. A
                            // word at the start or end of the text, or followed by punctuation, is
                            // kept.
                            msg = msg.replace("(Raven)", "(Crow)").replace(" Raven ", " Crow ");
                        }
                        
                        String type = ev.has("type") ? ev.get("type").getAsString() : "event";
                        if (msg != null && !msg.isEmpty()) pushMessageForSession(msg, false, type, expectedGeneration);
                    }
                }
                return;
            }

            int total = events.size();
            int bubbleLimit = 3;
            
            for (int i = 0; i < total; i++) {
                JsonObject ev = events.get(i);
                long id = ev.has("id") ? ev.get("id").getAsLong() : 0;
                // lastEventId is written before the null-message and bear_growl checks, so dropped
                // events still advance the cursor and are not fetched again.
                if (id <= lastEventId) continue;
                
                lastEventId = id;
                boolean isEn = LanguageUtil.isEnglish();

                String msg = (isEn && ev.has("message_en") && !ev.get("message_en").isJsonNull())
                        ? ev.get("message_en").getAsString()
                        : (ev.has("message") ? ev.get("message").getAsString() : null);

                if (msg != null && isEn) {
                    msg = msg.replace("(Raven)", "(Crow)").replace(" Raven ", " Crow ");
                }
                // An empty message is treated like a missing one and is skipped below.
                if (msg != null && msg.isEmpty()) msg = null;

                String rawType = ev.has("type") ? ev.get("type").getAsString() : "event";
                String rawSubPhase = ev.has("sub_phase") && !ev.get("sub_phase").isJsonNull() ? ev.get("sub_phase").getAsString() : "";

                // Pas de message d'ours avant le jour 2
                if ("bear_growl".equals(rawSubPhase) && LoupGarouState.getDayCount() < 2) {
                    continue; // Aucune entrée dans le fil de discussion ni file d'attente TTS ni overlay
                }

                // Seuls les derniers événements du lot gardent leur type ; les plus anciens passent en chat.
                boolean shouldBubble = (i >= total - bubbleLimit);

                String msgDisplayType = shouldBubble ? rawType : "chat";

                if (msg == null) continue;
                final String finalMsg = msg;

                class_310.method_1551().execute(() -> {
                    if (expectedGeneration != sessionGeneration) return;
                    if (!gameId.equals(LoupGarouState.getCurrentGameId())) return;
                    
                    boolean skipChat = false;
                    if ("chat".equals(rawType)) {
                        String senderName = null;
                        String textContent = null;
                        
                        // Parses "prefix name: text". The sender is the last word before the first
                        // colon once color codes are stripped, and a leading "[tag]" stuck to it
                        // is removed. For example, "§7[LG] §ePlayer: hi" gives sender "Player" and
                        // text "hi". Without a colon, no bubble is added and the message is pushed
                        // as usual.
                        int colonIndex = finalMsg.indexOf(":");
                        if (colonIndex != -1) {
                            String prefixAndName = finalMsg.substring(0, colonIndex);
                            textContent = finalMsg.substring(colonIndex + 1).trim();
                            
                            String cleanForParsing = MC_COLOR.matcher(prefixAndName).replaceAll("").trim();
                            int lastSpace = cleanForParsing.lastIndexOf(" ");
                            if (lastSpace != -1) {
                                senderName = cleanForParsing.substring(lastSpace + 1).trim();
                            } else {
                                senderName = cleanForParsing;
                            }
                            if (senderName.startsWith("[")) {
                                int closeBr = senderName.indexOf("]");
                                if (closeBr != -1) senderName = senderName.substring(closeBr + 1).trim();
                            }
                        }
                        
                        if (senderName != null && textContent != null) {
                            LoupGarouState.addChatBubble(senderName, textContent);
                            boolean isWolfChat = finalMsg.contains("[LG-Loup]");
                            // La nuit, hors chat des loups, on n'entend que les joueurs à 6 blocs ou moins.
                            if (!isWolfChat && LoupGarouState.isNight()) {
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1687 != null && mc.field_1724 != null) {
                                    boolean inRange = false;
                                    // Your own messages are always in range.
                                    if (senderName.equalsIgnoreCase(mc.field_1724.method_5477().getString())) {
                                        inRange = true;
                                    } else {
                                        // A sender not found among the listed players stays out of
                                        // range, so the message is hidden at night.
                                        for (class_1657 p : mc.field_1687.method_18456()) {
                                            if (p.method_5477().getString().equalsIgnoreCase(senderName)) {
                                                // 36 is 6 squared, matching the six-block rule
                                                // above.
                                                if (p.method_5858(mc.field_1724) <= 36.0D) inRange = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!inRange) skipChat = true;
                                }
                            }
                        }
                    }

                    if (!skipChat) {
                        pushMessageForSession(finalMsg, false, msgDisplayType, expectedGeneration);
                    }
                    // Sounds play even when the chat line was skipped as out of range.
                    LoupGarouSoundManager.playNarratorSound(rawSubPhase, finalMsg);
                    
                    if ("horn_use".equals(rawType)) LoupGarouSoundManager.playGoatHornDream();
                    if ("wolf_howl".equals(rawType)) LoupGarouSoundManager.playNightStart();
                    if ("shield_break".equals(rawType) || "shield_block".equals(rawType)) LoupGarouSoundManager.playShieldBreak();
                    // Checks the type, while the day-2 filter above checks sub_phase, so this is a
                    // separate guard.
                    if ("bear_growl".equals(rawType) && LoupGarouState.getDayCount() >= 2) {
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(class_3417.field_14937, 1.0F));
                    }
                    
                    if (finalMsg.contains("La Voyante a révélé un rôle :") || finalMsg.contains("The Seer has revealed a role:")) {
                        // The role name is the text after the last colon.
                        String roleName = finalMsg.substring(finalMsg.lastIndexOf(":") + 1).trim();
                        LoupGarouState.triggerPublicReveal(roleName);
                    }
                });
            }
        });
    }
}
