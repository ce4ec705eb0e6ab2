/*
 * Runs an NPC conversation as a dialogue box. It types the current node's text out glyph by glyph,
 * draws a portrait or character model with the node's choice buttons, and moves between nodes on
 * clicks, keys or automatic transitions. Nodes come from one of two places. The local DialogueData
 * graph has condition nodes that the screen evaluates through the REST backend and queued actions
 * that it runs one per tick. In the structure runtime mode, each StructureDialogueRuntimeApi
 * response is parsed into a one-node graph. Every navigation path goes through refreshNode, which
 * resets per-node state and rebuilds the wrapped text that both rendering and click hit-testing
 * read.
 */
package net.velneza.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureDialogueClientEffects;
import net.velneza.arena.StructureDialogueRuntimeApi;
import net.velneza.arena.StructureLocalizedText;
import net.velneza.client.phone.QuestManager;
import net.velneza.portalteams.PortalDungeonNpcScreen;
import net.velneza.util.ImageHeader;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5224;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * Navigation and rendering state lives in instance fields. Asynchronous backend replies pass
 * through the client instance's execute before they change that state. The one exception is the
 * delayed PLAY_SOUND task, which only reads currentNode and the open screen.
 */
public class DialogueScreen extends class_437 {

    /**
     * Guards the one-time start in the init override, so a repeated init call neither resets the
     * node nor resends the runtime start request.
     */
    private boolean initialized = false;
    private final NpcData npc;
    private final DialogueData dialogue;
    /**
     * A null node means there is nothing left to show: refreshNode closes the screen when it finds
     * null, including when findNode could not resolve an id.
     */
    private DialogueData.DialogueNode currentNode;
    private class_2561 displayTitle;
    /**
     * Index into currentNode.choices. It is reset to 0 on every refresh, set by hover and click,
     * and cycled within [0, choice count) by the arrow keys.
     */
    private int selectedOptionIndex = 0;
    /**
     * Rows of fullNodeText wrapped to maxTextWidth. Both render and the click handler size the box
     * from its row count, counting at least two rows.
     */
    private List<class_5481> wrappedText;
    private static final class_2960 DIALOG_BG = class_2960.method_60655("velneza", "textures/gui/dialog_box.png");
    private static final class_2960 NAME_BG = class_2960.method_60655("velneza", "textures/gui/name_box.png");
    private static final class_2960 BUTTON_BG = class_2960.method_60655("velneza", "textures/gui/button.png");
    private static final class_2960 BUTTON_SELECTED_BG = class_2960.method_60655("velneza", "textures/gui/button_selected.png");

    /**
     * Holds the current node's non-animation actions. The tick drains one per tick. WAIT pauses
     * the drain through waitTicks, and a pending fade blocks it entirely.
     */
    private final java.util.Queue<DialogueData.NodeAction> actionQueue = new java.util.LinkedList<>();
    /**
     * Ids of NPCs whose overlay emote was started on the current node. They are reset when the
     * next node no longer animates them, and when the screen closes.
     */
    private final java.util.Set<String> animatedNpcsThisNode = new java.util.HashSet<>();
    private final java.util.Set<String> animatedNpcsLastNode = new java.util.HashSet<>();
    /**
     * Ticks left before the next queued action may run. WAIT sets it to seconds × 20, so "0.5"
     * gives 10 ticks.
     */
    private int waitTicks = 0;

    /**
     * While positive, each frame draws the widgets shifted by a random offset of up to half of
     * shakeIntensity on each axis; the tick counts it down.
     */
    private int shakeTicks = 0;
    private float shakeIntensity = 2f;

    /**
     * Glyph count of each wrapped row, in the same order as wrappedText; render uses it to split
     * visibleChars across rows during typing.
     */
    private final List<Integer> lineGlyphCounts = new java.util.ArrayList<>();
    /**
     * Glyphs revealed so far across all rows; typing ends once this reaches fullTextLength.
     */
    private int visibleChars = 0;
    private long lastCharTime = 0;
    /**
     * Becomes true once the whole text is shown. Choice buttons and the continue arrow are drawn,
     * and buttons accept clicks, only after that.
     */
    private boolean isLineFinished = false;
    /**
     * Box width the current wrap was made for. A value of -1 forces a rewrap, and render also
     * takes it as a sign that refreshNode must run again.
     */
    private int lastBoxWidth = -1;

    private class_1109 currentSoundInstance = null;
    private long lastSoundTime = 0;

    /**
     * The text actually wrapped and typed out: the joined, right-trimmed lines with bracketed
     * spans wrapped in formatting codes.
     */
    private String fullNodeText = "";
    private String lastFullText = ""; // Tracks whether the text changed
    private int fullTextLength = -1;  // Initialized to -1 to force full refresh on open
    /**
     * Set in refreshNode to the box width minus 90. Text starts 70 pixels into the box, which
     * leaves a 20-pixel right margin.
     */
    private int maxTextWidth = 320;

    /**
     * Fake player built for the bound NPC the first time renderCharacter needs it, then reused
     * every frame.
     */
    private NpcRenderer.FakePlayerEntity cachedCharacterEntity = null;
    /**
     * Node whose text was last typed out. Comparing against it decides whether a refresh restarts
     * the typing; it is cleared when the runtime switches to another dialogue.
     */
    private String lastProcessedNodeId = "";

    /**
     * Each render frame moves fadeAlpha 0.05 toward fadeTarget. When both reach 1, the deferred
     * node switch runs and the target drops back to 0.
     */
    private float fadeAlpha = 0.0f;
    private float fadeTarget = 0.0f;
    /**
     * Target of a deferred transition: a node id, "CLOSE", or null. processActionNode and choices
     * made during a fade set it; the tick loop or fade completion consumes it.
     */
    private String pendingNextNodeId = null;
    /**
     * Set by MOVE_NPC. While true, the action queue stops draining, mouse and key input are
     * swallowed, and a choice's target is stored instead of followed.
     */
    private boolean waitingForFade = false;
    private boolean autoProceedAfterActions = false; // true when pendingNextNodeId should fire after action queue drains

    /**
     * onCloseAction fires on any close; onCompleteAction fires only when completedNaturally is
     * set. The two Run flags keep each callback to one call even when both close hooks run.
     */
    private Runnable onCloseAction;
    private boolean closeActionRun;
    private Runnable onCompleteAction;
    private Consumer<DialogueData.Choice> onChoiceAction;
    private boolean completedNaturally;
    private boolean completeActionRun;
    /**
     * Fixed at construction. When true, node content and transitions come from the structure
     * runtime, and refreshNode skips local node actions and the ArenaManager notification.
     */
    private final boolean structureV2;
    private boolean v2Started;
    /**
     * True while a start or transition request is in flight. transitionV2 and requestV2State do
     * nothing until the reply has been applied.
     */
    private boolean v2Busy;
    /**
     * Set when the runtime ended the session itself or it cannot be resumed; closing then sends no
     * cancel.
     */
    private boolean v2NaturalClose;
    private boolean v2CancelSent;
    /**
     * Language seen at the last tick check; a change makes the tick refresh the node so the text
     * is re-picked and typed again.
     */
    private boolean v2EnglishLanguage = LanguageUtil.isEnglish();
    private String v2SessionId = "";
    private String v2ActiveDialogueId = "";
    /**
     * Sent with every start request, including retries after transport errors. It is replaced only
     * when a non-transport error forces a resync.
     */
    private String v2StartRequestId = UUID.randomUUID().toString();
    /**
     * The pending id, event and choice describe the transition being sent. They survive a failed
     * reply, so the next attempt resends the same three values even if a different event triggered
     * it; the first successful response clears them.
     */
    private String v2PendingRequestId = "";
    private String v2PendingEvent = "";
    private String v2PendingChoice = "";
    /**
     * Last cursor revision the runtime reported; every transition sends it back.
     */
    private long v2CursorRevision;
    /**
     * Position within the runtime node's lines. On the last line, advancing sends NODE_COMPLETE
     * instead of LINE_COMPLETE.
     */
    private int v2LineIndex;
    private int v2LineCount = 1;
    /**
     * Start attempts retried after transport errors; any successful response resets it to 0.
     */
    private int v2StartRetries;
    /**
     * Static, so all dialogue screens share it. The true third constructor argument makes the
     * LinkedHashMap access-ordered. With removeEldestEntry, adding a 129th entry evicts the least
     * recently read one. The synchronized wrapper guards each call.
     */
    private static final Map<class_2960, int[]> PORTRAIT_DIMENSIONS = Collections.synchronizedMap(new LinkedHashMap<class_2960, int[]>(128, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<class_2960, int[]> eldest) {
            return size() > 128;
        }
    });

    public DialogueScreen(NpcData npc, DialogueData dialogue) {
        super(class_2561.method_43470(npc.displayName));
        this.npc = npc;
        this.dialogue = dialogue;
        this.currentNode = dialogue.getEntryNode();
        this.displayTitle = class_2561.method_43470(npc.displayName);
        // Needs runtime version 2 or higher, a non-blank dialogueId and an arena attempt in
        // progress. Without an attempt, even version-2 data runs on the local graph.
        this.structureV2 = dialogue.runtimeVersion >= 2 && dialogue.dialogueId != null
                && !dialogue.dialogueId.isBlank() && ArenaAttemptState.current.inProgress;
        this.initialized = false;
    }

    /**
     * Fluent setters that return this so calls can be chained on construction. The callbacks run
     * later from runCloseAction or handleChoice.
     */
    public DialogueScreen onClose(Runnable action) {
        this.onCloseAction = action;
        return this;
    }

    public DialogueScreen onComplete(Runnable action) {
        this.onCompleteAction = action;
        return this;
    }

    public DialogueScreen onChoice(Consumer<DialogueData.Choice> action) {
        this.onChoiceAction = action;
        return this;
    }

    /**
     * Runs before the guard, so background music is muted on every call whenever the entry node
     * plays a sound itself or carries a PLAY_SOUND action.
     */
    @Override
    protected void method_25426() {
        DialogueData.DialogueNode entry = dialogue.getEntryNode();
        if (entry != null) {
            boolean hasMusic = (entry.soundId != null && !entry.soundId.trim().isEmpty());
            if (!hasMusic && entry.actions != null) {
                for (DialogueData.NodeAction a : entry.actions) {
                    if ("PLAY_SOUND".equalsIgnoreCase(a.type)) {
                        hasMusic = true;
                        break;
                    }
                }
            }
            if (hasMusic) {
                net.velneza.sound.SoundManager.muteMusic();
            }
        }
        if (!initialized) {
            // Runtime mode shows nothing until the first start reply arrives and applyV2 fills
            // currentNode; local mode applies the entry node at once.
            if (structureV2) {
                startV2();
            } else {
                refreshNode();
            }
            initialized = true;
        }
    }
    /**
     * Central node applier. A null node closes the screen. Condition and action nodes hand off and
     * return before any text work. A text node resets animations, queues actions, resolves the
     * speaker and the text, and rewraps when the node, its text or the box width changed. Render
     * and the language check call it again for the same node, and the reveal position is kept
     * unless the id or the text differs.
     */
    private void refreshNode() {
        if (currentNode == null) {
            this.method_25419();
            return;
        }
        // Only local mode notifies ArenaManager, and it does so on each call for the node,
        // repeated refreshes included.
        if (!structureV2 && npc != null) {
            ArenaManager.onNpcDialogue(npc.id, currentNode.id);
        }
        // Drops any deferred transition left by an earlier action node, so it cannot fire while
        // this node is shown.
        this.autoProceedAfterActions = false;
        this.pendingNextNodeId = null;
        
        // True only on the first refresh of a given node id. Refreshes from render or the language
        // check therefore don't replay the node's sound.
        boolean enteringNode = (currentNode.id != null && !currentNode.id.equals(this.lastProcessedNodeId));

        if (enteringNode && currentNode.soundId != null && !currentNode.soundId.trim().isEmpty()) {
            if (currentNode.stopPreviousSound) {
                net.velneza.sound.SoundManager.stopSounds();
            }
            if (currentNode.attenuationPercent > 0) {
                // soundDuration is in seconds and is converted to milliseconds, so 2.5 becomes
                // 2500.
                net.velneza.sound.SoundManager.applyAttenuation(currentNode.attenuationPercent, (long)(currentNode.soundDuration * 1000));
            }
            net.velneza.sound.SoundManager.play(currentNode);
        }

        // Condition and action nodes carry no text. Returning here leaves wrappedText holding the
        // previous text node's rows until the next text node.
        if ("condition".equals(currentNode.nodeType)) {
            evaluateConditionNode(currentNode);
            return;
        }
        if ("action".equals(currentNode.nodeType)) {
            processActionNode(currentNode);
            return;
        }

        // Must run before the ANIMATION actions below start new emotes, because it moves
        // animatedNpcsThisNode into the last-node set and clears it.
        revertInactiveAnimations();
        actionQueue.clear();
        this.shakeTicks = 0;

        // ANIMATION actions start right away so emotes begin with the text; the rest wait for the
        // tick to drain them. In runtime mode effects arrive as response events instead.
        if (!structureV2 && currentNode.actions != null) {
            for (DialogueData.NodeAction action : currentNode.actions) {
                if ("ANIMATION".equalsIgnoreCase(action.type)) {
                    executeNodeAction(action);
                } else {
                    actionQueue.add(action);
                }
            }
        }
        this.waitTicks = 0;
        
        // Use the node's character name if provided
        String character = StructureLocalizedText.resolve(
            currentNode.characterName, currentNode.characterNameEn);
        // A blank name or the literal "NPC" falls back to the bound NPC's display name.
        String charName = (character != null && !character.isBlank() && !character.equals("NPC")) 
                          ? character : npc.displayName();
        this.displayTitle = class_2561.method_43470(charName);
        
        this.method_37067();
        this.selectedOptionIndex = 0;
        
        // --- Typing Logic ---
        String newNodeId = currentNode.id;
        // English players get the English lines if any of them is non-blank, otherwise the French
        // ones; other players get the reverse. For example, a French player whose French lines are
        // all blank sees the English lines.
        boolean englishText = currentNode.dialogueLinesEn != null && currentNode.dialogueLinesEn.stream()
            .anyMatch(line -> line != null && !line.isBlank());
        boolean frenchText = currentNode.dialogueLines != null && currentNode.dialogueLines.stream()
            .anyMatch(line -> line != null && !line.isBlank());
        List<String> linesToUse = LanguageUtil.isEnglish()
            ? (englishText ? currentNode.dialogueLinesEn : currentNode.dialogueLines)
            : (frenchText ? currentNode.dialogueLines : currentNode.dialogueLinesEn);
        // Placeholder substitution runs only during an arena attempt with an active arena. The new
        // list leaves the node's own lines untouched, so the placeholder is still there on the
        // next refresh.
        if (ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null) {
            List<String> mutableLines = new ArrayList<>(); // New list to avoid mutating the original
            for (String line : linesToUse) {
                if (line != null && line.contains("{keypad_code}")) {
                    // Find the KEYPAD step to get/set the code
                    for (ArenaQuestStep step : ArenaManager.activeArena.questSteps) {
                        // Every KEYPAD step gets a code stored, but the text shows the first
                        // step's code, because once the placeholder is replaced the later replace
                        // calls find nothing.
                        if ("KEYPAD".equalsIgnoreCase(step.type)) {
                            String counterKey = step.stepId.toString() + "_code";
                            int code = ArenaAttemptState.getCounter(counterKey);
                            // A counter of 0 means no code yet. nextInt(9000) + 1000 gives 1000 to
                            // 9999, always four digits. It is stored under "<stepId>_code", so the
                            // same code shows for the rest of the attempt.
                            if (code == 0) { // If no code has been generated yet for this step
                                code = 1000 + new java.util.Random().nextInt(9000); // Generate a new one
                                ArenaAttemptState.setCounter(counterKey, code);
                            }
                            line = line.replace("{keypad_code}", String.valueOf(code));
                        }
                    }
                }
                mutableLines.add(line);
            }
            linesToUse = mutableLines; // Use the line list where {keypad_code} (if any) has been replaced
        }
        // Raw joined text, used only to detect changes; the displayed text is built separately
        // below.
        String newFullText = String.join("\n", linesToUse);

        // Reset if switching to a new node OR if the text content actually changed
        boolean isNewNode = !newNodeId.equals(lastProcessedNodeId) || !newFullText.equals(lastFullText);

        if (isNewNode) {
            List<String> cleanedLines = new ArrayList<>();
            for (String s : linesToUse) {
                // Null lines are dropped and trailing whitespace trimmed, so blank padding doesn't
                // add wrapped rows.
                if (s != null) cleanedLines.add(s.stripTrailing());
            }
            this.fullNodeText = String.join("\n", cleanedLines);
            // Colorize [bracketed] text
            this.fullNodeText = this.fullNodeText.replaceAll("\\[([^\\]]+)\\]", "§5[$1]§r");
            this.lastFullText = newFullText;
            this.visibleChars = 0;
            this.lastCharTime = System.currentTimeMillis();
            this.lastProcessedNodeId = newNodeId;
            // Forces the rewrap below even when the box width hasn't changed.
            this.lastBoxWidth = -1; // Force re-wrap
            this.isLineFinished = false;
        }

        // For example, a 427-pixel-wide screen gives a 327-pixel box and 237 pixels of text width.
        int boxWidth = this.getBoxWidth(this.field_22789);
        this.maxTextWidth = boxWidth - 90;

        if (this.field_22789 > 0 && boxWidth > 0) {
            // Wrapping and glyph counts are rebuilt only when missing or when the width changed.
            // visibleChars is kept, so a resize mid-typing continues from the same glyph count.
            if (wrappedText == null || boxWidth != this.lastBoxWidth) {
                if (this.field_22787 != null && this.field_22787.field_1772 != null) {
                    this.wrappedText = this.field_22787.field_1772.method_1728(class_2561.method_43470(this.fullNodeText), this.maxTextWidth);
                    this.lastBoxWidth = boxWidth;

                    // Recalculate glyph counts ONLY when wrappedText order changes
                    this.lineGlyphCounts.clear();
                    int totalGlyphs = 0;
                    for (class_5481 line : wrappedText) {
                        int[] count = {0};
                        // Counts the glyphs of each row by visiting the row's characters. The
                        // callback returns true to keep the visit going to the end.
                        line.accept((i, s, c) -> { count[0]++; return true; });
                        lineGlyphCounts.add(count[0]);
                        totalGlyphs += count[0];
                    }
                    this.fullTextLength = totalGlyphs;

                    // Reset line finished status if it's actually a new node
                    if (isNewNode) this.isLineFinished = (this.fullTextLength <= 0);
                }
            }
        } else {
            // Before the screen has a width there is nothing to wrap. fullTextLength of -1 makes
            // render keep calling refreshNode until a width is known.
            this.wrappedText = new java.util.ArrayList<>();
            this.fullTextLength = -1;
            if (isNewNode) this.isLineFinished = false;
        }
    }

    /**
     * Each tick, in order: the runtime language check, the shake countdown, and the wait
     * countdown, which ends the tick while it runs. Then either one queued action, or the deferred
     * transition once the queue is empty.
     */
    @Override
    public void method_25393() {
        super.method_25393();

        // Runtime mode only. The same node is re-applied, and because its text now differs, typing
        // restarts in the new language.
        if (structureV2 && currentNode != null) {
            boolean english = LanguageUtil.isEnglish();
            if (english != v2EnglishLanguage) {
                v2EnglishLanguage = english;
                refreshNode();
            }
        }

        if (shakeTicks > 0) {
            shakeTicks--;
        }

        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        // At most one action runs per tick. A queue of SOUND, WAIT 1 and SOUND plays the first
        // sound on tick 1, sets 20 wait ticks on tick 2, counts down through tick 22 and plays the
        // second sound on tick 23.
        if (!actionQueue.isEmpty() && !waitingForFade) {
            executeNodeAction(actionQueue.poll());
        } else if (actionQueue.isEmpty() && autoProceedAfterActions && !waitingForFade) {
            autoProceedAfterActions = false;
            String nextId = this.pendingNextNodeId;
            this.pendingNextNodeId = null;
            if (nextId != null) {
                if ("CLOSE".equalsIgnoreCase(nextId)) {
                    this.method_25419();
                } else {
                    this.currentNode = dialogue.findNode(nextId);
                    this.refreshNode();
                }
            } else {
                this.method_25419();
            }
        }
    }

    /**
     * Dispatches on the upper-cased action type. Values are pipe-separated fields, types not
     * listed are ignored, and most branches need a non-null value.
     */
    private void executeNodeAction(DialogueData.NodeAction action) {
        if (action.type == null || action.type.isEmpty()) return;
        switch (action.type.toUpperCase()) {
            case "STOP_SOUND":
                net.velneza.sound.SoundManager.stopSounds();
                net.velneza.sound.SoundManager.resetAttenuation();
                break;
            case "TP_WARP":
            case "TP":
                if (field_22787 != null && field_22787.field_1724 != null) {
                    // Sends "warp <value>" as a command, plays a sound and closes the dialogue.
                    field_22787.field_1724.field_3944.method_45731("warp " + action.value.trim());
                    field_22787.field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                    this.method_25419();
                }
                break;
            case "WAIT":
                try {
                    // Fractional seconds are truncated to whole ticks, so "0.33" gives 6. An
                    // unparsable value is logged and causes no wait.
                    float seconds = Float.parseFloat(action.value);
                    this.waitTicks = (int)(seconds * 20);
                } catch (NumberFormatException e) {
                    VelneZaMod.LOGGER.error("Invalid wait duration: " + action.value);
                }
                break;
            case "PLAY_SOUND": {
                // Value layout is soundId|volume|delay|mode|stopBefore|attenuation, and empty
                // fields take defaults. For example, "x|0.5||LOOP" plays x at volume 0.5 with no
                // delay in LOOP mode.
                String[] parts = (action.value != null ? action.value : "").split("\\|");
                if (parts.length > 0) {
                    String soundId = parts[0].trim();
                    float vol = parts.length > 1 && !parts[1].isEmpty() ? Float.parseFloat(parts[1]) : 1.0f;
                    float delay = parts.length > 2 && !parts[2].isEmpty() ? Float.parseFloat(parts[2]) : 0.0f;
                    String mode = parts.length > 3 && !parts[3].isEmpty() ? parts[3] : "ONE_SHOT";
                    boolean stopBefore = parts.length > 4 && "true".equalsIgnoreCase(parts[4]);
                    float attenuation = parts.length > 5 && !parts[5].isEmpty() ? Float.parseFloat(parts[5]) : 0.0f;

                    // The delayed sound runs on a timer thread. It plays only if this screen is
                    // still the open one and the node id hasn't changed, and its attenuation lasts
                    // 5000 ms instead of the 3000 ms of the immediate branch.
                    if (delay > 0) {
                        // Use a future task to delay the sound execution
                        String taskNodeId = this.currentNode.id;
                        java.util.concurrent.CompletableFuture.delayedExecutor((long)(delay * 1000), java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                            // Guard: only proceed if we're still on the same dialogue node
                            if (class_310.method_1551().field_1755 != this) return;
                            if (currentNode == null || !currentNode.id.equals(taskNodeId)) return;
                            if (stopBefore) net.velneza.sound.SoundManager.stopActions();
                            if (attenuation > 0) net.velneza.sound.SoundManager.applyAttenuation(attenuation, 5000);
                            net.velneza.sound.SoundManager.playAction(soundId, vol, mode, 0.0f, 0.0f, false);
                        });
                    } else {
                        if (stopBefore) net.velneza.sound.SoundManager.stopActions();
                        if (attenuation > 0) net.velneza.sound.SoundManager.applyAttenuation(attenuation, 3000);
                        net.velneza.sound.SoundManager.playAction(soundId, vol, mode, 0.0f, 0.0f, false);
                    }
                }
                break;
            }
            case "MOVE_NPC":
                // Only starts the fade to black and blocks the queue. The node switch happens in
                // render once the fade reaches full black, using pendingNextNodeId.
                this.fadeTarget = 1.0f;
                this.waitingForFade = true;
                break;
            case "CAMERA_SHAKE":
                try {
                    // A blank value shakes for 999999 ticks at intensity 2, until another
                    // CAMERA_SHAKE changes it. "1.5|4" gives 30 ticks at intensity 4, a duration
                    // of zero or less stops the shake, and any parse error falls back to 20 ticks
                    // at 2.
                    if (action.value == null || action.value.trim().isEmpty()) {
                        this.shakeTicks = 999999; // Stay forever if no value
                        this.shakeIntensity = 2f;
                        break;
                    }
                    String[] shakeParts = action.value.split("\\|");
                    float duration = Float.parseFloat(shakeParts[0]);
                    if (duration <= 0) {
                        this.shakeTicks = 0; // Stop if <= 0
                    } else {
                        this.shakeTicks = (int)(duration * 20); // seconds -> ticks
                    }
                    this.shakeIntensity = shakeParts.length > 1 ? Float.parseFloat(shakeParts[1]) : 2f;
                } catch (Exception e) {
                    this.shakeTicks = 20;
                    this.shakeIntensity = 2f;
                }
                break;
            case "SET_VAR":
            case "ADD_VAR":
            case "SUB_VAR":
                // With three or more fields ("scope|key|value") the REST client is called for the
                // given type, and is skipped without a client or uuid. With fewer fields a command
                // is sent instead, pipes turned to spaces: ADD_VAR "coins|5" becomes "var add
                // coins 5".
                String[] parts = (action.value != null ? action.value : "").split("\\|");
                
                // If we have a complex value (3 parts), use the REST API
                if (parts.length >= 3) {
                    String scope = parts[0].trim();
                    String key = parts[1].trim();
                    String val = parts[2].trim();
                    String uuid = getPlayerUuid();
                    
                    NpcRestClient restClient = NpcInteractionHandler.getRestClient();
                    if (restClient != null && uuid != null) {
                        if ("SET_VAR".equalsIgnoreCase(action.type)) {
                            restClient.setVariable(scope, key, val, uuid);
                        } else if ("ADD_VAR".equalsIgnoreCase(action.type)) {
                            restClient.addVariable(scope, key, val, uuid);
                        } else if ("SUB_VAR".equalsIgnoreCase(action.type)) {
                            restClient.subtractVariable(scope, key, val, uuid);
                        }
                        VelneZaDiagnostics.info("[Dialogue] {} {}:{} = {}", action.type, scope, key, val);
                    }
                } else {
                    // Fallback to command if fewer than 3 parts are provided
                    if (field_22787 != null && field_22787.field_1724 != null) {
                        String type = action.type.equalsIgnoreCase("SET_VAR") ? "set" : action.type.equalsIgnoreCase("SUB_VAR") ? "subtract" : "add";
                        field_22787.field_1724.field_3944.method_45731("var " + type + " " + action.value.replace("|", " "));
                    }
                }
                break;
            case "SET_NPC_VISIBLE":
                // Layout is npcId|visible|scope. Only "visible" shows the NPC and any other word
                // hides it. Scope defaults to PLAYER, and "me" means this dialogue's NPC.
                String[] visParts = (action.value != null ? action.value : "").split("\\|");
                if (visParts.length >= 2) {
                    String targetNpcId = visParts[0].trim();
                    boolean visible = "visible".equalsIgnoreCase(visParts[1].trim());
                    String scope = visParts.length >= 3 ? visParts[2].trim().toUpperCase() : "PLAYER";
                    String uuid = getPlayerUuid();

                    if ("me".equalsIgnoreCase(targetNpcId)) targetNpcId = this.npc.id;
                    
                    // UI ENHANCEMENT: Always trigger local visibility immediately for responsiveness
                    PlayerVisibilityManager.setNpcVisibleLocal(targetNpcId, visible);
                    NpcData cachedNpc = net.velneza.npc.NpcCache.get(targetNpcId);
                    if (cachedNpc != null) {
                        cachedNpc.isActive = visible;
                    }
                    net.velneza.npc.NpcRenderer.forceCacheRefresh();
                    
                    NpcRestClient restClient = NpcInteractionHandler.getRestClient();
                    if (restClient != null) {
                        if ("GLOBAL".equalsIgnoreCase(scope)) {
                            restClient.setGlobalNpcVisibility(targetNpcId, visible);
                            VelneZaDiagnostics.info("[Dialogue] SET_NPC_VISIBLE (GLOBAL) {} -> {}", targetNpcId, visible);
                        } else if (uuid != null) {
                            restClient.setNpcVisibility(targetNpcId, visible, uuid);
                            VelneZaDiagnostics.info("[Dialogue] SET_NPC_VISIBLE (PLAYER) {} -> {} for {}", targetNpcId, visible, uuid);
                        }
                    }
                }
                break;
            case "SET_WO_VISIBLE":
                String[] woParts = (action.value != null ? action.value : "").split("\\|");
                if (woParts.length >= 2) {
                    String woId = woParts[0].trim();
                    // Accepts "visible" or "show". Unlike SET_NPC_VISIBLE, the local change
                    // happens only in player scope, and only when a REST client and uuid exist;
                    // GLOBAL scope only informs the backend.
                    boolean visible = "visible".equalsIgnoreCase(woParts[1].trim()) || "show".equalsIgnoreCase(woParts[1].trim());
                    String scope = woParts.length >= 3 ? woParts[2].trim() : "PLAYER";
                    String uuid = getPlayerUuid();

                    NpcRestClient restClient = NpcInteractionHandler.getRestClient();
                    if (restClient != null) {
                        if ("GLOBAL".equalsIgnoreCase(scope)) {
                            restClient.setGlobalWoVisibility(woId, visible);
                            VelneZaDiagnostics.info("[Dialogue] SET_WO_VISIBLE (GLOBAL) {} -> {}", woId, visible);
                        } else if (uuid != null) {
                            // UI ENHANCEMENT: Trigger local visibility immediately
                            PlayerVisibilityManager.setWoVisibleLocal(woId, visible);
                            restClient.setWoVisibility(woId, visible, uuid);
                            VelneZaDiagnostics.info("[Dialogue] SET_WO_VISIBLE (PLAYER) {} -> {} for {}", woId, visible, uuid);
                        }
                    }
                }
                break;
            // The quest actions call the backend and reload quests with QuestManager.refreshQuests
            // once each reply arrives. START_QUEST and FINISH_QUEST are skipped for a blank quest
            // id.
            case "START_QUEST":
                String questId = action.value != null ? action.value.trim() : "";
                String uuid = getPlayerUuid();
                NpcRestClient restClient = NpcInteractionHandler.getRestClient();
                if (restClient != null && uuid != null && !questId.isEmpty()) {
                    restClient.startQuest(uuid, questId).thenAccept(res -> {
                        QuestManager.refreshQuests(uuid, true);
                    });
                    VelneZaDiagnostics.info("[Dialogue] START_QUEST {} for {}", questId, uuid);
                }
                break;
            case "ADVANCE_QUEST":
                // Layout is questId|stepIndex|increment, with the increment defaulting to 1;
                // "q1|2" advances step 2 of q1 by 1.
                String[] qParts = (action.value != null ? action.value : "").split("\\|");
                if (qParts.length >= 2) {
                    String qId = qParts[0].trim();
                    int stepIdx = Integer.parseInt(qParts[1].trim());
                    int increment = qParts.length >= 3 ? Integer.parseInt(qParts[2].trim()) : 1;
                    String advUuid = getPlayerUuid();
                    NpcRestClient advRestClient = NpcInteractionHandler.getRestClient();
                    if (advRestClient != null && advUuid != null) {
                        advRestClient.advanceQuestStep(advUuid, qId, stepIdx, increment).thenAccept(res -> {
                            QuestManager.refreshQuests(advUuid, true);
                        });
                        VelneZaDiagnostics.info("[Dialogue] ADVANCE_QUEST {} step {} +{}", qId, stepIdx, increment);
                    }
                }
                break;
            case "SET_QUEST_STEP":
                String[] setQParts = (action.value != null ? action.value : "").split("\\|");
                if (setQParts.length >= 2) {
                    String qId = setQParts[0].trim();
                    int stepIdx = Integer.parseInt(setQParts[1].trim());
                    String setUuid = getPlayerUuid();
                    NpcRestClient setRestClient = NpcInteractionHandler.getRestClient();
                    if (setRestClient != null && setUuid != null) {
                        // Local progress is set before the backend call so the new step shows
                        // immediately. The refresh still runs when the reply is null, after a
                        // warning is logged.
                        QuestManager.forceUpdateQuestProgressLocally(qId, stepIdx);
                        setRestClient.setQuestStep(setUuid, qId, stepIdx).thenAccept(res -> {
                            if (res == null) {
                                VelneZaMod.LOGGER.warn("[Dialogue] SET_QUEST_STEP server returned null for quest={} step={} — check session auth", qId, stepIdx);
                            }
                            QuestManager.refreshQuests(setUuid, true);
                        });
                        VelneZaDiagnostics.info("[Dialogue] SET_QUEST_STEP {} -> step {}", qId, stepIdx);
                    }
                }
                break;
            case "FINISH_QUEST":
                String finishQuestId = action.value != null ? action.value.trim() : "";
                String finishUuid = getPlayerUuid();
                NpcRestClient finishRestClient = NpcInteractionHandler.getRestClient();
                if (finishRestClient != null && finishUuid != null && !finishQuestId.isEmpty()) {
                    finishRestClient.finishQuest(finishUuid, finishQuestId).thenAccept(res -> {
                        QuestManager.refreshQuests(finishUuid, true);
                    });
                    VelneZaDiagnostics.info("[Dialogue] FINISH_QUEST {} for {}", finishQuestId, finishUuid);
                }
                break;
            case "ANIMATION":
                try {
                    // Layout is targetId|animName, with "me" meaning this dialogue's NPC. A
                    // started target is recorded so the next node or the close can reset its pose.
                    // Any exception is logged, so a bad value doesn't stop the queue.
                    String[] animParts = action.value.split("\\|");
                    String targetId = animParts[0];
                    String animName = animParts.length > 1 ? animParts[1] : "";

                    if ("me".equalsIgnoreCase(targetId)) {
                        targetId = this.npc.id;
                    }

                    NpcRenderer.FakePlayerEntity targetEntity = NpcAnimationManager.findEntityById(targetId);
                    if (targetEntity != null) {
                        VelneZaDiagnostics.info("[Dialogue] Triggering anim '{}' for NPC ID: {}", animName, targetId);
                        targetEntity.playOverlayEmote(animName);
                        animatedNpcsThisNode.add(targetId);
                    } else {
                        VelneZaMod.LOGGER.warn("[Dialogue] Could not find target NPC in world for animation: {}", targetId);
                    }
                } catch (Exception e) {
                    VelneZaMod.LOGGER.error("[Dialogue] Error processing animation action: " + action.value, e);
                }
                break;
            case "GIVE_ITEM":
                if (field_22787 != null && field_22787.field_1724 != null) {
                    // Sends "giveitem" with pipes turned to spaces. The pickup sound plays even
                    // when there is no player to send the command.
                    field_22787.field_1724.field_3944.method_45731("giveitem " + action.value.replace("|", " "));
                }
                net.velneza.sound.SoundManager.playAction("poketunes:sound_fx/picked_up_item_sound", 0.45f, "ONE_SHOT", 0, 0.5f, false);
                break;
            case "OPEN_MENU":
                // Missing client, player or value closes the dialogue instead of leaving it
                // waiting.
                if (field_22787 == null || field_22787.field_1724 == null || action.value == null) {
                    VelneZaMod.LOGGER.warn("[Dialogue] OPEN_MENU action failed: client, player, or value is null");
                    this.method_25419();
                    return;
                }

                // The first matching branch wins, so order matters. "parcours_lb_" must come
                // before "parcours_", and "music" comes before the phone checks, so "phone_music"
                // opens the music app. Exact "phone_teams" and "phone" come before the generic
                // contains("phone"). Unmatched targets send "menu open" with the original casing
                // and then close the dialogue.
                String target = action.value.toLowerCase().trim();
                VelneZaDiagnostics.info("[Dialogue] OPEN_MENU action triggered. Value: '{}', Condition: '{}'", action.value, action.condition);

                if (target.equals("rank_progression") || target.equals("grades") || target.equals("grade")) {
                    field_22787.method_1507(new net.velneza.ranks.RankProgressionScreen());
                } else if (target.equals("structures_permits") || target.equals("structure_permits")) {
                    field_22787.method_1507(new net.velneza.ranks.StructurePermitScreen(this));
                } else if (target.equals("warp_library") || target.equals("warplibrary") || target.equals("wl")) {
                    field_22787.method_1507(new net.velneza.ranks.WarpLibraryScreen(null, 0));
                } else if (target.equals("community_hub") || target.equals("community")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Community Hub");
                    field_22787.method_1507(new net.velneza.community.gui.CommunityHubScreen());
                } else if (target.equals("community_quests")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Community Quests");
                    field_22787.method_1507(new net.velneza.community.gui.CommunityHubScreen());
                } else if (target.startsWith("community_npc_") || target.equals("community_npc")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Community NPC Menu (Instant)");
                    field_22787.method_1507(new net.velneza.community.gui.CommunityNpcMenuScreen(this.npc, null));
                } else if (target.equals("community_create")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Community Create Screen");
                    field_22787.method_1507(new net.velneza.community.gui.CreateCommunityScreen(this));
                } else if (target.contains("music")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Phone (Music)");
                    field_22787.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC));
                } else if (target.equals("phone_teams")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Phone (Teams)");
                    field_22787.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.PORTAL_TEAMS));
                } else if (target.equals("council") || target.equals("conseil") || target.equals("conseil_4")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Council Screen");
                    field_22787.method_1507(new net.velneza.client.gui.LeagueCouncilScreen());
                } else if (target.equals("phone")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Phone (Accueil)");
                    field_22787.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                } else if (target.equals("teams") || target.equals("portal_teams")) {
                    // Open the large teams screen
                    VelneZaDiagnostics.info("[Dialogue] Opening Teams (Large)");
                    field_22787.method_1507(new PortalDungeonNpcScreen());
                } else if (target.equals("pokekart") || target.equals("poke_kart")) {
                    // Open Poke Kart matchmaking/queue
                    VelneZaDiagnostics.info("[Dialogue] Opening PokeKart matchmaking");
                    field_22787.method_1507(new net.velneza.pokekart.PokeKartMenuScreen(null));
                } else if (target.equals("loup_garou")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Loup-Garou Lobby");
                    field_22787.method_1507(new net.velneza.loupgarou.LoupGarouMenuScreen());
                } else if (target.contains("phone")) {
                    // Other phone generic target
                    VelneZaDiagnostics.info("[Dialogue] Opening Phone (Main)");
                    field_22787.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                } else if (target.contains("backpack") || target.contains("sac")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Backpack");
                    field_22787.method_1507(new net.velneza.backpack.PokemonBackpackScreen());
                } else if (target.contains("dressing")) {
                    VelneZaDiagnostics.info("[Dialogue] Opening Dressing");
                    field_22787.method_1507(new net.velneza.dressing.gui.DressingScreen());
                } else if (target.startsWith("parcours_lb_")) {
                    // Strips the 12-character prefix, so "parcours_lb_north" opens "north".
                    String name = target.substring(12); // "parcours_lb_".length()
                    VelneZaDiagnostics.info("[Dialogue] Opening Parcours Menu: {}", name);
                    net.velneza.parcours.ParcoursBarrierMenu.open(field_22787, name);
                } else if (target.startsWith("parcours_")) {
                    String name = target.substring(9); // "parcours_".length()
                    VelneZaDiagnostics.info("[Dialogue] Opening Parcours Menu: {}", name);
                    net.velneza.parcours.ParcoursBarrierMenu.open(field_22787, name);
                } else if (target.startsWith("shop_")) {
                    // Strips the 5-character "shop_" prefix; "shop_potions" opens shop "potions".
                    String shopId = target.substring(5); // "shop_".length()
                    VelneZaDiagnostics.info("[Dialogue] Opening Shop: {}", shopId);
                    field_22787.method_1507(new net.velneza.shop.ShopScreen(shopId));
                } else {
                    // Fallback to /menu open command for other menus
                    VelneZaDiagnostics.info("[Dialogue] Falling back to command: /menu open {}", action.value);
                    field_22787.field_1724.field_3944.method_45731("menu open " + action.value);
                    this.method_25419();
                }
                return;
            case "START_BATTLE":
                // The dialogue closes before the battle starts for this NPC.
                this.method_25419();
                ArenaManager.startClientBattle(npc.id);
                break;
        }
    }

    /**
     * Close path. The runtime cancel goes out only when a session exists, the runtime didn't end
     * it itself and no cancel was sent yet. Then every NPC animated on the current node is reset,
     * sounds stop, music is unmuted and the callbacks run.
     */
    @Override
    public void method_25419() {
        if (structureV2 && !v2NaturalClose && !v2SessionId.isBlank() && !v2CancelSent) {
            v2CancelSent = true;
            StructureDialogueRuntimeApi.cancel(v2SessionId);
        }
        // Reset all animations spawned in this session when closing
        for (String npcId : animatedNpcsThisNode) {
            NpcRenderer.FakePlayerEntity entity = NpcAnimationManager.findEntityById(npcId);
            NpcAnimationManager.resetToPose(entity);
        }
        // Stop any running sounds and restore normal music
        net.velneza.sound.SoundManager.stopSounds();
        net.velneza.sound.SoundManager.unmuteMusic();
        runCloseAction();
        super.method_25419();
    }

    /**
     * Second teardown hook with the same cleanup. v2CancelSent and the Run flags mean that when
     * both hooks run, the cancel and each callback still happen once.
     */
    @Override
    public void method_25432() {
        if (structureV2 && !v2NaturalClose && !v2SessionId.isBlank() && !v2CancelSent) {
            v2CancelSent = true;
            StructureDialogueRuntimeApi.cancel(v2SessionId);
        }
        for (String npcId : animatedNpcsThisNode) {
            NpcAnimationManager.resetToPose(NpcAnimationManager.findEntityById(npcId));
        }
        net.velneza.sound.SoundManager.stopSounds();
        net.velneza.sound.SoundManager.unmuteMusic();
        runCloseAction();
        super.method_25432();
    }

    /**
     * The completion callback runs before the close callback, and only when the dialogue finished
     * naturally.
     */
    private void runCloseAction() {
        if (completedNaturally && !completeActionRun && onCompleteAction != null) {
            completeActionRun = true;
            onCompleteAction.run();
        }
        if (!closeActionRun && onCloseAction != null) {
            closeActionRun = true;
            onCloseAction.run();
        }
    }

    /**
     * Reverts NPCs that were animated in the LAST node but are NOT intended
     * to be animated in the CURRENT node.
     */
    private void revertInactiveAnimations() {
        // Shift current to last
        animatedNpcsLastNode.clear();
        // For example, if the last node animated A and B and this node animates only B, then A is
        // reset to its pose and B's emote is stopped so the new emote can replace it.
        animatedNpcsLastNode.addAll(animatedNpcsThisNode);
        animatedNpcsThisNode.clear();

        // Determine which NPCs we intend to animate in this NEW node
        java.util.Set<String> intendedNpcs = new java.util.HashSet<>();
        if (currentNode.actions != null) {
            for (DialogueData.NodeAction act : currentNode.actions) {
                if ("ANIMATION".equalsIgnoreCase(act.type)) {
                    // Uses the same field split and "me" substitution as the ANIMATION action, so
                    // the ids match what was recorded there.
                    String[] parts = (act.value != null ? act.value : "").split("\\|");
                    String tId = parts[0];
                    if ("me".equalsIgnoreCase(tId)) tId = this.npc.id;
                    intendedNpcs.add(tId);
                }
            }
        }

        // Any NPC that was active last node but NOT in this node must be reset
        for (String oldId : animatedNpcsLastNode) {
            if (!intendedNpcs.contains(oldId)) {
                NpcAnimationManager.resetToPose(NpcAnimationManager.findEntityById(oldId));
            } else {
                // If we are KEEPING it, we still need to stop the CURRENT overlay emote 
                // before the node's ANIMATION action starts the NEW one
                NpcRenderer.FakePlayerEntity entity = NpcAnimationManager.findEntityById(oldId);
                if (entity != null) entity.stopOverlayEmote();
            }
        }
    }

    /**
     * In runtime mode only the CHOICE event with the choice id is sent; onChoiceAction is not
     * called. In local mode the callback runs first, then the choice follows its next node, runs
     * its action or finishes the dialogue.
     */
    private void handleChoice(DialogueData.Choice choice) {
        if (structureV2) {
            transitionV2("CHOICE", choice.id);
            return;
        }
        if (onChoiceAction != null) {
            onChoiceAction.accept(choice);
        }
        // Internal navigation if nextNodeId is set
        if (choice.hasNextNode()) {
            // During a fade the target is stored, and fade completion applies it.
            if (waitingForFade) {
                this.pendingNextNodeId = choice.nextNodeId;
            } else {
                this.currentNode = dialogue.findNode(choice.nextNodeId);
                this.refreshNode();
            }
        } else if (choice.hasAction()) {
            String[] action = choice.parseAction();
            // action[0] selects the kind and action[1] carries its argument; close counts as
            // natural completion, while the other kinds close without it.
            if ("close".equalsIgnoreCase(action[0])) {
                completeAndClose();
            } else if ("battle".equalsIgnoreCase(action[0])) {
                this.method_25419();
                ArenaManager.startClientBattle(npc.id);
            } else if ("command".equalsIgnoreCase(action[0])) {
                if (field_22787 != null && field_22787.field_1724 != null) {
                    // Removes every slash, not just a leading one: "/warp a/b" becomes "warp ab".
                    field_22787.field_1724.field_3944.method_45731(action[1].replace("/", ""));
                }
                this.method_25419();
            } else if ("open_parcours".equalsIgnoreCase(action[0])) {
                this.method_25419();
                net.velneza.parcours.ParcoursBarrierMenu.open(this.field_22787, action[1]);
            } else if ("open_menu".equalsIgnoreCase(action[0])) {
                // Closes first, then opens the target. Targets not matched here fall back to the
                // "menu open" command when a player exists.
                this.method_25419();
                String menuTarget = action[1].toLowerCase().trim();
                if (menuTarget.startsWith("parcours_lb_")) {
                    net.velneza.parcours.ParcoursBarrierMenu.open(this.field_22787, menuTarget.substring(12));
                } else if (menuTarget.startsWith("parcours_")) {
                    net.velneza.parcours.ParcoursBarrierMenu.open(this.field_22787, menuTarget.substring(9));
                } else if (menuTarget.equals("rank_progression") || menuTarget.equals("grades") || menuTarget.equals("grade")) {
                    this.field_22787.method_1507(new net.velneza.ranks.RankProgressionScreen());
                } else if (menuTarget.equals("structures_permits") || menuTarget.equals("structure_permits")) {
                    this.field_22787.method_1507(new net.velneza.ranks.StructurePermitScreen(this));
                } else if (menuTarget.equals("warp_library") || menuTarget.equals("warplibrary") || menuTarget.equals("wl")) {
                    this.field_22787.method_1507(new net.velneza.ranks.WarpLibraryScreen(null, 0));
                } else if (this.field_22787.field_1724 != null) {
                    // Fallback to command
                    this.field_22787.field_1724.field_3944.method_45731("menu open " + action[1]);
                }
            }
        } else {
            // A choice with neither a next node nor an action ends the dialogue as completed.
            completeAndClose();
        }
    }

    /**
     * Clicks are blocked while any fade is visible. Box and button geometry mirror render. The
     * first click inside the box finishes the typing, and later clicks pick a button or advance.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Prevent any clicks while fading
        if (fadeAlpha > 0.01f || waitingForFade) return true;

        if (button == 0) {
            int screenWidth = this.field_22789;
            int screenHeight = this.field_22790;
            int boxWidth = getBoxWidth(screenWidth);
            int fontHeight = this.field_22793.field_2000;
            // Same sizing as render. With a font height of 9, five rows give 5 × 12 + 40 = 100,
            // and a single row counts as two, giving 64, raised to the 80 minimum.
            int lineCount = (wrappedText != null) ? Math.max(2, wrappedText.size()) : 2;
            int padding = 40;
            int boxHeight = Math.max(80, (lineCount * (fontHeight + 3) + padding));
            int boxX = (screenWidth - boxWidth) / 2;
            int boxY = screenHeight - boxHeight - 40;

            boolean insideBox = mouseX >= boxX && mouseX <= boxX + boxWidth &&
                                mouseY >= boxY && mouseY <= boxY + boxHeight;

            // Also check if clicking inside any choice button
            boolean insideAnyButton = false;
            if (currentNode != null && !currentNode.choices.isEmpty() && isLineFinished) {
                int buttonWidth = 120;
                int buttonHeight = 20;
                // The choice row is centered. Its width is n × 120 plus (n − 1) × 10, so three
                // choices take 380 pixels, and a 427-pixel screen puts the first at x 23.
                int startX = (screenWidth - (currentNode.choices.size() * buttonWidth + (currentNode.choices.size() - 1) * 10)) / 2;
                int buttonYPos = boxY + boxHeight + 5;
                for (int i = 0; i < currentNode.choices.size(); i++) {
                    int currentBtnX = startX + i * (buttonWidth + 10);
                    if (mouseX >= currentBtnX && mouseX <= currentBtnX + buttonWidth &&
                        mouseY >= buttonYPos && mouseY <= buttonYPos + buttonHeight) {
                        insideAnyButton = true;
                        break;
                    }
                }
            }

            if (!insideBox && !insideAnyButton) {
                // Ignore clicks outside the box and the buttons;
                // clicking inside the box/buttons will advance
                return true;
            }

            // Finishing the typing consumes the click; choices only become clickable on a later
            // click.
            if (!isLineFinished) {
                // Finish line instantly
                this.visibleChars = this.fullTextLength;
                this.isLineFinished = true;
                if (this.field_22787 != null && this.field_22787.method_1483() != null) {
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f));
                }
                return true;
            }

            if (currentNode != null && !currentNode.choices.isEmpty()) {
                int buttonWidth = 120;
                int buttonHeight = 20;
                int startX = (screenWidth - (currentNode.choices.size() * buttonWidth + (currentNode.choices.size() - 1) * 10)) / 2;
                int buttonYPos = boxY + boxHeight + 5;
                for (int i = 0; i < currentNode.choices.size(); i++) {
                    int currentBtnX = startX + i * (buttonWidth + 10);
                    if (mouseX >= currentBtnX && mouseX <= currentBtnX + buttonWidth &&
                            mouseY >= buttonYPos && mouseY <= buttonYPos + buttonHeight) {
                        this.selectedOptionIndex = i;
                        handleChoice(currentNode.choices.get(i));
                        if (this.field_22787 != null && this.field_22787.method_1483() != null) {
                            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
                        }
                        return true;
                    }
                }
            } else if (currentNode != null && currentNode.choices.isEmpty()) {
                // Continue / Close
                advanceParcoursBubbleOrClose();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        // Hovering over a button moves selectedOptionIndex, so mouse and keyboard share one
        // highlighted choice.
        if (isLineFinished && currentNode != null && !currentNode.choices.isEmpty()) {
            int buttonWidth = 120;
            int buttonHeight = 20;
            int boxHeight = 80;
            int boxY = field_22790 - boxHeight - 40;
            int startX = (this.field_22789 - (currentNode.choices.size() * buttonWidth + (currentNode.choices.size() - 1) * 10)) / 2;
            int buttonYPos = boxY + boxHeight + 5;
            for (int i = 0; i < currentNode.choices.size(); i++) {
                int currentBtnX = startX + i * (buttonWidth + 10);
                if (mouseX >= currentBtnX && mouseX <= currentBtnX + buttonWidth &&
                        mouseY >= buttonYPos && mouseY <= buttonYPos + buttonHeight) {
                    this.selectedOptionIndex = i;
                    break;
                }
            }
        }
        super.method_16014(mouseX, mouseY);
    }

    /**
     * Keys are blocked above 0.2 fade alpha or while a fade is pending. Space and Enter finish the
     * typing, then advance when there are no choices. The arrow keys cycle the choices, Space and
     * Enter pick one, and other keys go to default handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (fadeAlpha > 0.2f || waitingForFade) return true;

        if (currentNode == null) return super.method_25404(keyCode, scanCode, modifiers);

        if (!isLineFinished) {
            if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER) {
                this.visibleChars = this.fullTextLength;
                this.isLineFinished = true;
                if (this.field_22787 != null && this.field_22787.method_1483() != null) {
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f));
                }
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        if (currentNode.choices.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER) {
                advanceParcoursBubbleOrClose();
                return true;
            }
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            // Adding the choice count before the modulo keeps the index non-negative: from 0 with
            // three choices, Left gives 2.
            this.selectedOptionIndex = (this.selectedOptionIndex - 1 + currentNode.choices.size()) % currentNode.choices.size();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            this.selectedOptionIndex = (this.selectedOptionIndex + 1) % currentNode.choices.size();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            handleChoice(currentNode.choices.get(this.selectedOptionIndex));
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * In runtime mode the last line sends NODE_COMPLETE and earlier ones LINE_COMPLETE; with three
     * lines, index 1 sends LINE_COMPLETE and index 2 sends NODE_COMPLETE. In local mode only NPCs
     * whose interactionTarget starts with "parcours_dialogue_" follow defaultNextNodeId; the rest
     * finish.
     */
    private void advanceParcoursBubbleOrClose() {
        if (structureV2) {
            if (v2LineIndex < v2LineCount - 1) {
                transitionV2("LINE_COMPLETE", null);
            } else {
                transitionV2("NODE_COMPLETE", null);
            }
            return;
        }
        boolean parcoursDialogue = npc != null
                && npc.interactionTarget != null
                && npc.interactionTarget.toLowerCase(java.util.Locale.ROOT).startsWith("parcours_dialogue_");

        if (parcoursDialogue && currentNode != null
                && currentNode.defaultNextNodeId != null
                && !currentNode.defaultNextNodeId.isBlank()) {
            DialogueData.DialogueNode next = dialogue.findNode(currentNode.defaultNextNodeId);
            if (next != null) {
                currentNode = next;
                refreshNode();
                return;
            } else {
                // A missing next node is logged and the dialogue finishes as completed instead of
                // staying stuck.
                VelneZaMod.LOGGER.warn("[Parcours-Dialogue] Missing next node {} for NPC {}", currentNode.defaultNextNodeId, npc.id);
            }
        }

        completeAndClose();
    }

    private void completeAndClose() {
        // Marking natural completion lets runCloseAction fire onCompleteAction during the close.
        completedNaturally = true;
        this.method_25419();
    }

    @Override
    public class_2561 method_25440() {
        return this.displayTitle;
    }

    /**
     * Frame order: fade step, widgets with the optional shake, fade overlay, lazy refresh, box,
     * name plate, typed text, character, then choices or the continue arrow.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // 0. Handle Fade Out/In
        if (fadeAlpha < fadeTarget) {
            fadeAlpha = Math.min(fadeTarget, fadeAlpha + 0.05f);
            // At full black the door sound plays and the deferred target is applied, with "CLOSE"
            // finishing as completed. The target then returns to 0, and the fade back in takes 20
            // frames at 0.05 each.
            if (fadeAlpha >= 1.0f && fadeTarget >= 1.0f) {
                // Fade out complete, perform switch
                if (this.field_22787 != null) {
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(net.velneza.sound.ModSounds.POKEMON_DOOR, 1.0f));
                    if (pendingNextNodeId != null && !"CLOSE".equalsIgnoreCase(pendingNextNodeId)) {
                        this.currentNode = dialogue.findNode(pendingNextNodeId);
                        this.pendingNextNodeId = null;
                        this.waitingForFade = false;
                        this.refreshNode();
                    } else if ("CLOSE".equalsIgnoreCase(pendingNextNodeId)) {
                        completeAndClose();
                    }
                }
                fadeTarget = 0.0f; // Start fade in
            }
        } else if (fadeAlpha > fadeTarget) {
            fadeAlpha = Math.max(fadeTarget, fadeAlpha - 0.05f);
        }

        long now = System.currentTimeMillis();
        
        // 1. Draw screen widgets & handle shake
        if (shakeTicks > 0) {
            // Each axis gets an offset in [−intensity/2, intensity/2). The push/pop pair keeps the
            // translation to the widgets drawn in between.
            float ox = (float)(Math.random() - 0.5) * shakeIntensity;
            float oy = (float)(Math.random() - 0.5) * shakeIntensity;
            context.method_51448().method_22903();
            context.method_51448().method_46416(ox, oy, 0);
            super.method_25394(context, mouseX, mouseY, delta);
            context.method_51448().method_22909();
        } else {
            super.method_25394(context, mouseX, mouseY, delta);
        }

        // Render overlay fade if active
        if (fadeAlpha > 0.01f) {
            // Opacity goes in the top byte of a black ARGB color; fadeAlpha 0.5 gives 127.
            int alpha = (int)(fadeAlpha * 255);
            int color = (alpha << 24) | (0x000000);
            context.method_25294(0, 0, this.field_22789, this.field_22790, color);
        }
        int currentBoxWidth = getBoxWidth(this.field_22789);

        // Ensure wrappedText is correct right before rendering if width changed
        if (this.field_22789 > 0 && currentBoxWidth > 0 && (currentNode == null
                || (!"condition".equals(currentNode.nodeType) && !"action".equals(currentNode.nodeType)))) {
            if (wrappedText == null || wrappedText.isEmpty() || lastBoxWidth == -1 || fullTextLength == -1) {
                refreshNode();
            }
        }

        // 2. Draw Dialog Box
        int screenWidth = this.field_22789;
        int screenHeight = this.field_22790;
        int boxWidth = getBoxWidth(screenWidth); // Responsive width
        int fontHeight = this.field_22793.field_2000;
        
        // Use a minimum of 2 lines height for the box
        int lineCount = (wrappedText != null) ? Math.max(2, wrappedText.size()) : 2;
        int padding = 40; // Top and bottom padding
        int boxHeight = Math.max(80, (lineCount * (fontHeight + 3) + padding)); 
        
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = screenHeight - boxHeight - 40;

        
        // BG Box
        context.method_25290(DIALOG_BG, boxX, boxY, 0, 0, boxWidth, boxHeight, boxWidth, boxHeight);

        
        // Name Box
        int nameBoxWidth = 160;
        int nameBoxHeight = 20;
        int nameBoxX = boxX + 10;
        int nameBoxY = boxY - 10; // 10px above the main box
        context.method_25290(NAME_BG, nameBoxX, nameBoxY, 0, 0, nameBoxWidth, nameBoxHeight, nameBoxWidth, nameBoxHeight);

        class_2561 titleText = this.method_25440();
        // --- Responsive Title Scaling ---
        int titleWidth = this.field_22793.method_27525(titleText);
        float nameScale = 1.0f;
        int maxNameWidth = nameBoxWidth - 20; // Padding inside name plate

        // The name is shrunk to fit 140 pixels; a 200-pixel title draws at 0.7 scale.
        if (titleWidth > maxNameWidth) {
            nameScale = (float) maxNameWidth / (float) titleWidth;
        }
        context.method_51448().method_22903();
        context.method_51448().method_46416(nameBoxX + 10, nameBoxY + 6, 0);
        context.method_51448().method_22905(nameScale, nameScale, 1.0f);
        context.method_51439(this.field_22793, titleText, 0, 0, 0xFFFFFFFF, true);
        context.method_51448().method_22909();
        
        // 4. Draw Text Content with Typing Effect
        int textX = boxX + 70;
        int textY = boxY + 15;
        
        int speed = 24; // 24ms per char
        // One step every 24 ms reveals one glyph, or three when the text has more than 150 glyphs.
        // After 100 ms, four steps reveal 4 or 12 glyphs. The cap of 10 steps limits a catch-up
        // after a stall to 10 or 30 glyphs.
        int amountPerTick = (fullTextLength > 150) ? 3 : 1; 
        
        if (!isLineFinished && fullTextLength >= 0) {
            if (now - lastCharTime > speed) {
                // Catch up with time if lag occurred, but stay linear within the tick
                int ticksElapsed = (int) ((now - lastCharTime) / speed);
                if (ticksElapsed > 10) ticksElapsed = 10; // Cap catch-up
                
                int charsToAdd = ticksElapsed * amountPerTick;
                
                // Revealing the last glyph doesn't end typing in the same frame; the next frame
                // past the step time reaches the else branch and sets isLineFinished.
                if (visibleChars < fullTextLength) {
                    visibleChars = Math.min(fullTextLength, visibleChars + charsToAdd);
                    lastCharTime = now;
                    
                    // Sound logic
                    if (now - lastSoundTime > 30) {
                        if (currentSoundInstance == null || (this.field_22787 != null && this.field_22787.method_1483() != null && !this.field_22787.method_1483().method_4877(currentSoundInstance))) {
                            currentSoundInstance = class_1109.method_4758(net.velneza.sound.ModSounds.DIALOGUE_SOUND, 1.0f);
                            if (this.field_22787 != null && this.field_22787.method_1483() != null) {
                                this.field_22787.method_1483().method_4873(currentSoundInstance);
                            }
                        }
                        lastSoundTime = now;
                    }
                } else if (fullTextLength > 0) {
                    isLineFinished = true;
                }
            }
        }

        // Draw
        if (wrappedText != null) {
            // Running totals split visibleChars across rows. With rows of 10 and 8 glyphs and 14
            // visible, row 0 is drawn whole and row 1 shows 4 glyphs.
            int charsAlreadyProcessed = 0;
            for (int i = 0; i < wrappedText.size(); i++) {
                class_5481 line = wrappedText.get(i);
                int lineY = textY + i * (this.field_22793.field_2000 + 3);
                
                if (textX >= 0 && textX <= screenWidth) {
                    int lineLen = (i < lineGlyphCounts.size()) ? lineGlyphCounts.get(i) : 0;
                    // Calculation of how many chars of THIS specific line we show
                    int charsToShowOnThisLine = Math.max(0, Math.min(lineLen, visibleChars - charsAlreadyProcessed));
                    
                    if (isLineFinished || charsToShowOnThisLine >= lineLen) {
                        context.method_51430(this.field_22793, line, textX, lineY, 0xFF000000, false);
                    } else if (charsToShowOnThisLine > 0) {
                        // The wrapper passes on only the first N glyphs, then returns false to
                        // stop the visit, so the row is drawn cut short with its styles intact.
                        context.method_51430(this.field_22793, new class_5481() {
                            @Override
                            public boolean accept(class_5224 visitor) {
                                int[] localBudget = {charsToShowOnThisLine};
                                return line.accept((i, s, c) -> {
                                    if (localBudget[0] > 0) {
                                        localBudget[0]--;
                                        return visitor.accept(i, s, c);
                                    }
                                    return false;
                                });
                            }
                        }, textX, lineY, 0xFF000000, false);
                    }
                    charsAlreadyProcessed += lineLen;
                }
            }
        }

        
        // 5. Draw Entity in bottom-left
        int entityX = boxX + 35;
        // The character is anchored 35 pixels in from the box's left edge, near its bottom.
        int entityY = boxY + boxHeight - 15;
        renderCharacter(context, entityX, entityY, mouseX, mouseY);
        
        // 6. Draw Options (Choices) if finished
        if (isLineFinished) {
            if (currentNode != null && !currentNode.choices.isEmpty()) {
                int buttonWidth = 120;
                int buttonHeight = 20;
                // Same layout as the click and hover handlers; changing one without the others
                // misaligns hit-testing.
                int startX = (screenWidth - (currentNode.choices.size() * buttonWidth + (currentNode.choices.size() - 1) * 10)) / 2;
                int buttonYPos = boxY + boxHeight + 5;

                for (int i = 0; i < currentNode.choices.size(); i++) {
                    int currentBtnX = startX + i * (buttonWidth + 10);

                    // Draw Button background
                    class_2960 texture = (i == selectedOptionIndex) ? BUTTON_SELECTED_BG : BUTTON_BG;
                    context.method_25290(texture, currentBtnX, buttonYPos, 0, 0, buttonWidth, buttonHeight, buttonWidth, buttonHeight);


                    // Draw Text - Centered in button
                    DialogueData.Choice choice = currentNode.choices.get(i);
                    String textToUse = StructureLocalizedText.resolve(choice.text, choice.textEn);
                    class_2561 choiceText = class_2561.method_43470(textToUse);
                    int textWidth = this.field_22793.method_27525(choiceText);
                    float scale = 1.0f;
                    // Choice text is shrunk to fit 100 pixels inside the 120-pixel button.
                    if (textWidth > buttonWidth - 20) {
                        scale = (float) (buttonWidth - 20) / (float) textWidth;
                    }


                    context.method_51448().method_22903();
                    context.method_51448().method_46416(currentBtnX + buttonWidth / 2.0f, buttonYPos + 6, 0);
                    context.method_51448().method_22905(scale, scale, 1.0f);
                    context.method_51439(this.field_22793, choiceText, -textWidth / 2, 0, 0xFFFFFF, true);
                    context.method_51448().method_22909();

                    // Arrow indicator for keyboard selection
                    if (i == selectedOptionIndex) {
                        context.method_51439(this.field_22793, class_2561.method_43470("▶"), currentBtnX + 5, buttonYPos + 6, 0xFFFF00, true);
                    }
                }
            } else if (currentNode != null && currentNode.choices.isEmpty() && !"action".equals(currentNode.nodeType)) {
                // "Continue" prompt arrow animated - don't show if we are about to auto-proceed an action node
                String promptXStr = "▼";
                int promptX = boxX + boxWidth - 15;
                int promptY = boxY + boxHeight - 15;
                // The arrow alternates between white and grey every 500 ms.
                int promptColor = (now / 500) % 2 == 0 ? 0xFFFFFFFF : 0xFF888888;
                context.method_51433(this.field_22793, promptXStr, promptX, promptY, promptColor, false);
            }
        }
    }

    /**
     * Draws the speaker by appearanceType, which defaults to the bound NPC's model. NONE draws
     * nothing. A POKEMON_MODEL that fails to render falls back to the sprite path. A node image
     * found in the resources wins over the 3D NPC.
     */
    private void renderCharacter(class_332 context, int x, int y, int mouseX, int mouseY) {
        String appearance = currentNode != null && currentNode.appearanceType != null
                ? currentNode.appearanceType.toUpperCase(java.util.Locale.ROOT)
                : "BOUND_NPC_3D";
        if ("NONE".equals(appearance)) return;
        if ("POKEMON_MODEL".equals(appearance)) {
            String species = currentNode != null && currentNode.modelSpecies != null
                    ? currentNode.modelSpecies : "";
            if (net.velneza.npc.DialoguePokemonModel.render(context, species, x, y, 30, mouseX, mouseY)) {
                return;
            }
            appearance = "POKEMON_SPRITE";
        }

        class_2960 portrait = currentNode == null ? null
                : net.velneza.arena.LocalStructureAsset.identifier(currentNode.imageUrl);
        // The portrait is used only when its resource exists. For POKEMON_SPRITE the file name
        // minus ".png" becomes the sprite key, so ".../foo.png" looks up "foo".
        if (portrait != null && field_22787 != null
                && field_22787.method_1478().method_14486(portrait).isPresent()) {
            if ("POKEMON_SPRITE".equals(appearance)) {
                String path = portrait.method_12832();
                String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
                var sprite = net.velneza.arena.gui.DsBattleSpriteRepository
                        .findByKey(name, "front", false);
                if (sprite != null) {
                    // Uses a square region as tall as the sprite, scaled into 64×64 pixels; the
                    // sprite's width and height are passed as the texture size.
                    int source = Math.max(1, sprite.height());
                    context.method_25293(sprite.id(), x - 32, y - 64, 64, 64, 0, 0, source,
                            source, sprite.width(), sprite.height());
                    return;
                }
            }
            int[] dimensions = portraitDimensions(portrait);
            int sourceW = dimensions[0];
            int sourceH = dimensions[1];
            // The image is scaled to fit 64×64 with its aspect kept, so 128×64 becomes 64×32,
            // drawn centered on x with its bottom at y.
            float fit = Math.min(64f / sourceW, 64f / sourceH);
            int drawW = Math.max(1, Math.round(sourceW * fit));
            int drawH = Math.max(1, Math.round(sourceH * fit));
            context.method_25293(portrait, x - drawW / 2, y - drawH, drawW, drawH, 0, 0,
                    sourceW, sourceH, sourceW, sourceH);
            return;
        }
        // Other appearances without a found portrait draw nothing.
        if (!"BOUND_NPC_3D".equals(appearance)) return;

        // npc is final, so the fake player is built once per screen, with a random profile UUID
        // and the NPC's name.
        if (cachedCharacterEntity == null || cachedCharacterEntity.npcData != npc) {
            cachedCharacterEntity = new NpcRenderer.FakePlayerEntity(
                    field_22787.field_1687, 
                    new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), npc.name), 
                    npc
            );
        }
        
        int entityScale = 30; // Medium scale
        class_490.method_2486(context, x - 20, y - 50, x + 20, y, entityScale, 
            0.0625f, mouseX, mouseY, cachedCharacterEntity);
    }

    /**
     * A cache hit avoids reopening the resource. A failed or missing read returns 64×64 without
     * caching it, so the next frame tries again.
     */
    private int[] portraitDimensions(class_2960 id) {
        int[] cached = PORTRAIT_DIMENSIONS.get(id);
        if (cached != null) return cached;
        try {
            var resource = field_22787.method_1478().method_14486(id);
            if (resource.isPresent()) {
                try (var in = resource.get().method_14482()) {
                    int[] value = ImageHeader.dimensions(in);
                    PORTRAIT_DIMENSIONS.put(id, value);
                    return value;
                }
            }
        } catch (Exception ignored) {}
        return new int[]{64, 64};
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Get the current player's UUID.
     */
    private String getPlayerUuid() {
        // Returns the session's UUID as 32 lowercase hex characters without dashes, or null when
        // there is no client or session or the lookup throws.
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1548() == null || mc.method_1548().method_44717() == null) return null;
            return mc.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        } catch (Exception e) {
            VelneZaMod.LOGGER.error("[Dialogue] Failed to get player UUID", e);
            return null;
        }
    }

    /**
     * Evaluate a condition node by calling the backend.
     */
    private void evaluateConditionNode(DialogueData.DialogueNode node) {
        // A node without branches goes straight to its default next node, or finishes as
        // completed.
        if (node.conditionBranches == null || node.conditionBranches.isEmpty()) {
            // No branches, use default next node
            if (node.defaultNextNodeId != null) {
                this.currentNode = dialogue.findNode(node.defaultNextNodeId);
                refreshNode();
            } else {
                completeAndClose();
            }
            return;
        }

        String uuid = getPlayerUuid();
        NpcRestClient restClient = NpcInteractionHandler.getRestClient();
        // Without a REST client or uuid the dialogue closes, without marking completion.
        if (restClient == null || uuid == null) {
            VelneZaMod.LOGGER.warn("[Dialogue] Cannot evaluate condition node: no restClient or UUID");
            this.method_25419();
            return;
        }

        // The reply arrives off the client thread, so every branch applies its node change through
        // the client instance's execute. A match with next_node_id jumps there, a match without
        // one finishes, no match follows the default node, and an exception closes the dialogue.
        restClient.evaluateConditionBranches(uuid, node.conditionBranches)
                .thenAccept(result -> {
                    if (result != null && result.has("matched") && result.get("matched").getAsBoolean()) {
                        String nextId = result.has("next_node_id") && !result.get("next_node_id").isJsonNull() 
                                ? result.get("next_node_id").getAsString() : null;
                        
                        class_310.method_1551().execute(() -> {
                            if (nextId != null) {
                                this.currentNode = dialogue.findNode(nextId);
                                refreshNode();
                            } else {
                                completeAndClose();
                            }
                        });
                    } else {
                        // No match -> default
                        class_310.method_1551().execute(() -> {
                            if (node.defaultNextNodeId != null) {
                                this.currentNode = dialogue.findNode(node.defaultNextNodeId);
                                refreshNode();
                            } else {
                                completeAndClose();
                            }
                        });
                    }
                })
                .exceptionally(e -> {
                    VelneZaMod.LOGGER.error("[Dialogue] Error evaluating condition node", e);
                    class_310.method_1551().execute(this::method_25419);
                    return null;
                });
    }

    /**
     * Process an action node: queue all actions and auto-navigate to next node.
     */
    private void processActionNode(DialogueData.DialogueNode node) {
        // The node shows no text of its own: render's lazy refresh skips it and the continue arrow
        // is hidden. ANIMATION actions start now, the rest run one per tick, and then the tick
        // loop follows pendingNextNodeId.
        actionQueue.clear();
        shakeTicks = 0;

        // Queue all actions
        if (node.actions != null) {
            for (DialogueData.NodeAction action : node.actions) {
                if ("ANIMATION".equalsIgnoreCase(action.type)) {
                    executeNodeAction(action);
                } else {
                    actionQueue.add(action);
                }
            }
        }

        // Set auto-proceed: after actions finish, go to next node
        String nextNodeId = node.defaultNextNodeId;
        // Without a default target, the first choice's target is used, and with neither the
        // dialogue closes after the actions.
        if (nextNodeId == null && node.choices != null && !node.choices.isEmpty()) {
            // Action nodes with choices: take the first choice's target
            nextNodeId = node.choices.get(0).nextNodeId;
        }
        this.pendingNextNodeId = nextNodeId != null ? nextNodeId : "CLOSE";
        this.autoProceedAfterActions = true;
    }

    private void startV2() {
        // Starts at most once per screen; later state comes from transitions.
        if (v2Started || v2Busy) return;
        v2Started = true;
        requestV2State();
    }

    private void requestV2State() {
        if (v2Busy) return;
        v2Busy = true;
        // Reuses v2StartRequestId and applies the reply through the client instance's execute once
        // it arrives.
        StructureDialogueRuntimeApi.start(dialogue.dialogueId, npc.id, v2StartRequestId)
            .thenAccept(response -> class_310.method_1551().execute(() -> {
                v2Busy = false;
                applyV2(response);
            }));
    }

    private void retryV2Start() {
        // Waits one second, then asks again only if this screen is still open and the runtime
        // hasn't ended the session.
        CompletableFuture.delayedExecutor(1L, TimeUnit.SECONDS).execute(() ->
            class_310.method_1551().execute(() -> {
                if (class_310.method_1551().field_1755 == this && !v2NaturalClose) {
                    requestV2State();
                }
            }));
    }

    private void transitionV2(String event, String choiceId) {
        // Ignored while a request is in flight or before a session exists. The first call stores
        // its id, event and choice, and later calls reuse them until a success clears them.
        if (v2Busy || v2SessionId.isBlank()) return;
        if (v2PendingRequestId.isBlank()) {
            v2PendingRequestId = UUID.randomUUID().toString();
            v2PendingEvent = event;
            v2PendingChoice = choiceId == null ? "" : choiceId;
        }
        v2Busy = true;
        StructureDialogueRuntimeApi.transition(v2SessionId, v2CursorRevision,
                v2PendingEvent, v2PendingChoice.isBlank() ? null : v2PendingChoice,
                v2PendingRequestId)
            .thenAccept(response -> class_310.method_1551().execute(() -> {
                v2Busy = false;
                applyV2(response);
            }));
    }

    /**
     * Error replies are shown in chat first, then handled by case. A failed start caused by a
     * transport error is retried. A session that failed for another reason is resynced. A missing
     * session or an ended attempt closes the screen. A transport error with a session open only
     * shows the message, so the next input resends the pending transition.
     */
    private void applyV2(JsonObject response) {
        if (response == null || response.has("error")) {
            String error = response != null && response.has("error")
                    ? response.get("error").getAsString() : "dialogue_runtime_unavailable";
            boolean transport = response != null && response.has("transport_error")
                    && response.get("transport_error").getAsBoolean();
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(
                        "§c[Structure] " + error + (v2SessionId.isBlank() ? ""
                        : " · réessayez pour reprendre")), false);
            }
            // The post-increment admits the values 0, 1 and 2, giving three retries. A fourth
            // failure falls through and closes the screen, since no session exists.
            if (v2SessionId.isBlank() && transport && v2StartRetries++ < 3) {
                retryV2Start();
                return;
            }
            // Non-terminal error on an open session: the pending transition is dropped and a fresh
            // start id fetches the current state again.
            if (!v2SessionId.isBlank() && !transport
                    && !"arena_attempt_not_active".equals(error)
                    && !"structure_dialogue_session_inactive".equals(error)) {
                v2PendingRequestId = "";
                v2StartRequestId = UUID.randomUUID().toString();
                requestV2State();
                return;
            }
            if (v2SessionId.isBlank() || "arena_attempt_not_active".equals(error)
                    || "structure_dialogue_session_inactive".equals(error)) {
                v2NaturalClose = true;
                method_25419();
            }
            return;
        }
        v2StartRetries = 0;
        v2PendingRequestId = "";
        v2PendingEvent = "";
        v2PendingChoice = "";
        if (response.has("session_id")) v2SessionId = response.get("session_id").getAsString();
        if (response.has("dialogue_id")) {
            String nextDialogue = response.get("dialogue_id").getAsString();
            // Switching dialogues clears lastProcessedNodeId, so typing restarts even when the
            // next node reuses an id and text.
            if (!v2ActiveDialogueId.isBlank() && !v2ActiveDialogueId.equals(nextDialogue)) {
                lastProcessedNodeId = "";
            }
            v2ActiveDialogueId = nextDialogue;
        }
        if (response.has("cursor_revision")) v2CursorRevision = response.get("cursor_revision").getAsLong();
        if (response.has("visibility") && response.get("visibility").isJsonArray()) {
            PlayerVisibilityManager.applyAttemptVisibility(response.getAsJsonArray("visibility"));
        }
        if (response.has("resolved_visibility")
                && response.get("resolved_visibility").isJsonArray()) {
            PlayerVisibilityManager.applyResolvedVisibility(
                    response.getAsJsonArray("resolved_visibility"));
        }
        if (response.has("close") && response.get("close").getAsBoolean()) {
            // Completion comes from the reply's "completed" flag. The screen closes before the
            // reply's events are applied.
            completedNaturally = response.has("completed") && response.get("completed").getAsBoolean();
            v2NaturalClose = true;
            method_25419();
            applyV2Events(response);
            return;
        }
        applyV2Events(response);
        if (!response.has("node") || !response.get("node").isJsonObject()) return;
        // The node is wrapped as a one-element "nodes" array so DialogueData.fromJson can parse
        // it; that single node becomes currentNode.
        JsonObject root = new JsonObject();
        JsonArray nodes = new JsonArray();
        nodes.add(response.getAsJsonObject("node").deepCopy());
        root.add("nodes", nodes);
        DialogueData parsed = DialogueData.fromJson(root);
        currentNode = parsed.getEntryNode();
        v2LineIndex = response.has("line_index") ? response.get("line_index").getAsInt() : 0;
        // line_count is held at 1 or more so the last-line test in advanceParcoursBubbleOrClose
        // always has a line to compare against.
        v2LineCount = response.has("line_count") ? Math.max(1, response.get("line_count").getAsInt()) : 1;
        refreshNode();
    }

    private void applyV2Events(JsonObject response) {
        if (!response.has("events") || !response.get("events").isJsonArray()) return;
        // Each object event is applied with this dialogue's NPC id; other elements are skipped.
        for (JsonElement element : response.getAsJsonArray("events")) {
            if (element.isJsonObject()) {
                StructureDialogueClientEffects.apply(element.getAsJsonObject(), npc.id);
            }
        }
    }

    private int getBoxWidth(int screenWidth) {
        // Clamps the box between 280 and 500 pixels with a 50-pixel margin per side. A width of
        // 427 gives 327, 300 gives 280, and 800 gives 500.
        return Math.max(280, Math.min(screenWidth - 100, 500));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
