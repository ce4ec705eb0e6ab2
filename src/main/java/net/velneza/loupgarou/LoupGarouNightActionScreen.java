/*
 * Shows the night or item action menu for the local player's role in a Loup-Garou game. It builds
 * buttons for that role, sends the chosen action through LoupGarouClient, shows a timed reveal of
 * results and closes itself once the turn is over. method_25426 may load turn data from
 * fetchNightTurn; rebuildButtons then lays out targets from LoupGarouState; method_25393 watches
 * the sub-phase and polls live wolf votes and the wolves' victim; method_25394 recomputes the
 * layout, applies scrolling and paints heads, names and vote markers over the buttons. Network
 * replies arrive on future callbacks, which post UI changes back through
 * class_310.method_1551().execute, and completion paths report through signalDone, which sends
 * nightActionDone at most once per instance. An infected player is treated as loup throughout the
 * loups sub-phase; this remap is recomputed in each method rather than stored in one place.
 */
package net.velneza.loupgarou;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public class LoupGarouNightActionScreen extends class_437 {

    /**
     * Card images for the sorciere's heal and poison choices. method_25394 draws them at 73x100,
     * directly under two TransparentButton hit areas that rebuildButtons places at the same
     * coordinates.
     */
    private static final class_2960 POTION_VIE = class_2960.method_60655("velneza",
            "textures/gui/loupgarou/potion_vie.png");
    private static final class_2960 POTION_MORT = class_2960.method_60655("velneza",
            "textures/gui/loupgarou/potion_mort.png");

    /**
     * Not final, because sendDrawCardAction and sendStealRoleAction replace it with the role the
     * server returns. The constructor stores loup here for an infected player during loups, and
     * many checks read this field directly rather than the remapped role.
     */
    private String role;
    /**
     * gameId comes from LoupGarouState at construction and playerUuid from the local player in its
     * dashed form, or is empty when there is no player. Both are passed unchanged to every
     * LoupGarouClient call.
     */
    private final String gameId, playerUuid;
    /**
     * Holds up to two picks for both cupidon and joueur_flute, capped by handleCupidonClick. Each
     * entry is a target's cleanUuid, and sendCupidonAction sends them comma-joined.
     */
    private List<String> cupidonSelected = new ArrayList<>();
    /**
     * Fox picks, capped at three by handleRenardClick; sendRenardAction refuses to send any other
     * count.
     */
    private final java.util.List<String> renardSelected = new java.util.ArrayList<>();
    /**
     * Copied from love_used in the night-turn reply. When true, canPerformAction rejects every
     * cupidon click and the validate button reads as already coupled.
     */
    private boolean loveUsed = false;
    /**
     * Poison-list mode for the sorciere. The code sets at most one of this and sorciereHealMode at
     * a time, and with both false the two potion cards are shown.
     */
    private boolean sorciereMode = false;
    /**
     * Potion flags copied from the night-turn reply. They disable the matching card and choose
     * which subtitle the sorciere sees.
     */
    private boolean healUsed = false;
    private boolean poisonUsed = false;
    /**
     * Victims chosen by the wolves, read from the night-turn reply. For the sorciere, a single
     * entry is healed at once and several entries open a pick list. wolvesTarget mirrors the first
     * entry and stays null until one is known; while it is null, method_25393 keeps polling for
     * it.
     */
    private List<String> wolvesTargets = new ArrayList<>();
    private String wolvesTarget = null;
    private boolean sorciereHealMode = false;
    /**
     * Role ids offered to tireur_de_carte, filled from extra_roles. Each id becomes one card
     * button, and the list size sets the panel height.
     */
    private List<String> extraRoles = new ArrayList<>();
    /**
     * Formatted text of the current reveal, or null. While it is set, target roles show only an
     * acknowledgement button, and method_25394 shows the modal until REVEAL_DURATION_MS have
     * passed since revealedAt.
     */
    private String revealedRole = null;
    private long revealedAt = 0;
    private static final long REVEAL_DURATION_MS = 10000;
    /**
     * Set before a request goes out so that repeated clicks send nothing; some failure paths clear
     * it again so the player can retry. method_25393 also treats it as keeping the turn open after
     * the sub-phase has moved on, so the reply can still arrive.
     */
    private boolean actionSent = false;
    private boolean hasSignaledSkip = false; // Guard: signal nightActionDone only once when skipping
    private boolean doneSignaled = false;    // Guard: signal nightActionDone only once per screen

    /**
     * Latest wolf votes from fetchLiveVotes, mapping each voter key to a comma-joined list of
     * target uuids. lockedVoters holds the voters whose choice the server reports as final.
     */
    private final java.util.Map<String, String> liveVotes = new java.util.HashMap<>();
    private final java.util.Set<String> lockedVoters = new java.util.HashSet<>();
    /**
     * This player's own wolf picks, as sent through voteTemp and resynced from the live votes.
     * isLocked freezes them once a pick has been confirmed.
     */
    private java.util.List<String> myWolfSelectedUuids = new java.util.ArrayList<>();
    private boolean isLocked = false;

    /**
     * Counts method_25393 calls while the screen stays open. Every 20th call refreshes live votes,
     * and every 40th may refetch the wolves' target.
     */
    private int tickCounter = 0;
    /**
     * Vertical offset in pixels, subtracted from target button positions in method_25394.
     * method_25401 keeps it between 0 and the computed maximum.
     */
    private double scrollAmount = 0;
    /**
     * Built in step with currentTargets, so method_25394 can pair index i of both lists to move
     * the button and draw the head and name on top of it.
     */
    private final java.util.List<class_4185> targetButtons = new java.util.ArrayList<>();
    private java.util.List<LoupGarouState.GamePlayer> currentTargets = new java.util.ArrayList<>();
    private final Map<String, GameProfile> PROFILE_CACHE = new HashMap<>();
    /**
     * Top of the target list. rebuildButtons writes it, method_25394 rewrites it on every call
     * with its own height formula, and method_25401 reads it to size the scroll area.
     */
    private int startY;

    /**
     * A click area that draws nothing, so the potion images painted by method_25394 show through
     * while presses still run the handler.
     */
    private static class TransparentButton extends class_4185 {
        public TransparentButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // No backgrounds or borders
        }
    }

    /**
     * role becomes loup when LoupGarouState reports the player infected during the loups
     * sub-phase; this applies to both the title and the stored role. gameId and playerUuid are
     * fixed here for the life of the screen.
     */
    public LoupGarouNightActionScreen(String role) {
        super(class_2561.method_43470(getTitleForRole(LoupGarouState.isInfected()
                && "loups".equals(LoupGarouState.getSubPhase()) ? "loup" : role)));
        this.role = (LoupGarouState.isInfected()
                && "loups".equals(LoupGarouState.getSubPhase())) ? "loup" : role;
        this.gameId = LoupGarouState.getCurrentGameId();
        // With no local player the uuid is empty, so later uuid comparisons, such as the live-vote
        // sync, match nothing.
        this.playerUuid = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667().toString()
                : "";
    }

    /**
     * Maps a role id to a French or English title, according to LanguageUtil.isFrench. chasseur
     * and fusil share the hunter text, loup and loup_blanc share the wolves text, and unknown ids
     * get a generic night-action title.
     */
    private static String getTitleForRole(String role) {
        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
        switch (role) {
            case "voyante":
                return isFr ? "🔮 La Voyante – Choisissez un joueur" : "🔮 The Seer – Choose a player";
            case "renard":
                return isFr ? "🦊 Le Renard – Flairer 3 joueurs" : "🦊 The Fox – Scent 3 players";
            case "sorciere":
                return isFr ? "🧪 La Sorcière – Agissez cette nuit" : "🧪 The Witch – Act tonight";
            case "cupidon":
                return isFr ? "💘 Cupidon – Choisissez les amoureux" : "💘 Cupid – Choose the lovers";
            case "tireur_de_carte":
                return isFr ? "🃏 Tireur de Carte – Choisissez un rôle" : "🃏 Card Dealer – Choose a role";
            case "voleur":
                return isFr ? "🦊 Le Voleur – Choisissez un joueur à voler" : "🦊 The Thief – Choose a player to steal from";
            case "loup":
                return isFr ? "🐺 Loups – Choisissez votre victime" : "🐺 Wolves – Choose your victim";
            case "loup_blanc":
                return isFr ? "🐺 Loups – Choisissez votre victime" : "🐺 Wolves – Choose your victim";
            case "infect_pere":
                return isFr ? "🐺 Infect Père des Loups – Agissez" : "🐺 Infect Wolf Father – Act";
            case "corbeau":
                return isFr ? "🐦 Le Corbeau – Désignez une victime" : "🐦 The Crow – Designate a victim";
            case "joueur_flute":
                return isFr ? "🎶 Joueur de Flûte – Charmez 2 joueurs" : "🎶 Flute Player – Charm 2 players";
            case "chasseur":
            case "fusil":
                return isFr ? "🔫 Chasseur – Choisissez votre cible" : "🔫 Hunter – Choose your target";
            case "detecteur":
                return isFr ? "🔍 Détecteur – Inspectez un joueur" : "🔍 Detector – Inspect a player";
            case "corne_vagabond":
                return isFr ? "📯 Corne du Vagabond – Mélangez les maisons" : "📯 Vagabond's Horn – Shuffle houses";
            case "bouclier":
                return isFr ? "🛡 Bouclier – Protégez un joueur" : "🛡 Shield – Protect a player";
            case "griffe":
                return isFr ? "🐾 Griffe – Choisissez une cible à éliminer" : "🐾 Claw – Choose a target to eliminate";
            default:
                return isFr ? "Action de nuit" : "Night Action";
        }
    }

    @Override
    protected void method_25426() {
        // Only these five roles need the wolves' victims, the potion flags, the love flag or the
        // card list, so only they query fetchNightTurn. The reply is handled asynchronously, and
        // rebuildButtons runs again once it arrives.
        if ("sorciere".equals(role) || "tireur_de_carte".equals(role) || "infect_pere".equals(role)
                || "voleur".equals(role) || "cupidon".equals(role)) {
            net.velneza.loupgarou.LoupGarouClient.fetchNightTurn(gameId).thenAccept(resp -> {
                if (resp == null)
                    return;
                // An array in wolves_targets takes precedence over a single wolves_target. For
                // example, [a, b] gives wolvesTargets [a, b] and wolvesTarget a, while an empty
                // array clears the list and leaves wolvesTarget as it was.
                if (resp.has("wolves_targets") && resp.get("wolves_targets").isJsonArray()) {
                    wolvesTargets.clear();
                    for (com.google.gson.JsonElement e : resp.getAsJsonArray("wolves_targets")) {
                        wolvesTargets.add(e.getAsString());
                    }
                    if (!wolvesTargets.isEmpty()) {
                        wolvesTarget = wolvesTargets.get(0);
                    }
                } else if (resp.has("wolves_target") && !resp.get("wolves_target").isJsonNull()) {
                    wolvesTargets.clear();
                    String target = resp.get("wolves_target").getAsString();
                    wolvesTargets.add(target);
                    wolvesTarget = target;
                }
                // Each flag is overwritten only when its key is present, so missing keys keep the
                // default of false.
                if (resp.has("heal_used"))
                    healUsed = resp.get("heal_used").getAsBoolean();
                if (resp.has("poison_used"))
                    poisonUsed = resp.get("poison_used").getAsBoolean();
                if (resp.has("love_used"))
                    loveUsed = resp.get("love_used").getAsBoolean();
                if (resp.has("extra_roles") && resp.get("extra_roles").isJsonArray()) {
                    extraRoles.clear();
                    for (com.google.gson.JsonElement e : resp.getAsJsonArray("extra_roles")) {
                        extraRoles.add(e.getAsString());
                    }
                }
                // The reply runs on the future's completion thread, so the rebuild is posted
                // through execute instead of being run here.
                class_310.method_1551().execute(this::rebuildButtons);
            });
        }

        // ── Ancien mort → les rôles village ne peuvent plus agir ──
        if (net.velneza.loupgarou.LoupGarouState.isElderDead()
                && isVillagePowerRole(role)
                && !"ancien".equalsIgnoreCase(role)) {
            // For a village power role while the elder is dead, the player gets a narrator line
            // and the turn is reported once; the posted close then goes through method_25419, and
            // no buttons are built.
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(
                    isFr ? "§c§lL'Ancien est mort ! §7Le village a perdu ses pouvoirs."
                         : "§c§lThe Elder is dead! §7The village lost its powers.",
                    true, "silent");
            // hasSignaledSkip is shared with the matching check in method_25393, so only one of
            // the two reports. signalDone would also ignore a second call.
            if (!this.hasSignaledSkip) {
                this.hasSignaledSkip = true;
                signalDone();
            }
            class_310.method_1551().execute(this::method_25419);
            return;
        }
        // Same infected-wolf remap as the constructor, re-read because the sub-phase may have
        // changed since construction.
        String effectiveRoleInit = this.role;
        if (net.velneza.loupgarou.LoupGarouState.isInfected()
                && "loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
            effectiveRoleInit = "loup";
        }
        rebuildButtons();

        // Load live votes for wolves
        if ("loup".equals(effectiveRoleInit) || "loup_blanc".equals(effectiveRoleInit)
                || "infect_pere".equals(effectiveRoleInit)) {
            // Wolf roles load the current votes immediately, so vote markers appear before the
            // first 20-call refresh.
            fetchLiveVotes();
        }
    }

    /**
     * On each call, first decides whether the screen should stay open, then runs the periodic
     * polling. The close checks come first, so a screen that is closing starts no new requests.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        String effectiveRoleTick = this.role;
        if (net.velneza.loupgarou.LoupGarouState.isInfected()
                && "loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
            effectiveRoleTick = "loup";
        }

        // ── Phase / turn-change detection ──
        // When the server phase no longer includes this turn, auto-close the screen.
        String currentSub = net.velneza.loupgarou.LoupGarouState.getSubPhase();
        // Each sub-phase keeps the screen open only for its matching role, or once an action has
        // been sent. Any other sub-phase value, including an empty one, gives false.
        boolean stillMyTurn = switch (currentSub) {
            case "cupidon" -> "cupidon".equals(effectiveRoleTick) || actionSent;
            case "voleur" -> "voleur".equals(effectiveRoleTick) || actionSent;
            case "tireur_de_carte" -> "tireur_de_carte".equals(effectiveRoleTick) || actionSent;
            case "voyante" -> "voyante".equals(effectiveRoleTick) || actionSent;
            case "sorciere" -> "sorciere".equals(effectiveRoleTick) || actionSent;
            case "loups" -> "loup".equals(effectiveRoleTick) || "loup_blanc".equals(effectiveRoleTick)
                    || "infect_pere".equals(effectiveRoleTick) || actionSent;
            case "infect_pere" -> "infect_pere".equals(role) || actionSent;
            case "renard" -> "renard".equals(role) || actionSent;
            case "corbeau" -> "corbeau".equals(role) || actionSent;
            case "joueur_flute" -> "joueur_flute".equals(role) || actionSent;
            default -> false;
        };

        // Item and special roles never auto-close on the sub-phase check alone.
        if (role.equals("bouclier") || role.equals("fusil") || role.equals("detecteur")
                || role.equals("corne_vagabond") || role.equals("chasseur") || role.equals("griffe")) {
            stillMyTurn = true;
        }

        // Reveal timeout: do not close the reveal screen until it naturally times out (10s),
        // even if the server phase has already changed (e.g. votes started while revealing)
        if (revealedRole != null && System.currentTimeMillis() - revealedAt > REVEAL_DURATION_MS) {
            // The reveal expires once more than 10000 ms have passed since revealedAt. For
            // example, a reveal set at t=1000 is cleared on the first call after t=11000.
            revealedRole = null;
            // After the reveal ends, if the turn has also ended, close immediately
            if (!stillMyTurn) {
                // When both the reveal and the turn are over, the screen closes here and skips the
                // checks below.
                this.method_25419();
                return;
            }
        }

        // Keep the screen open while a reveal is showing
        if ((role.equals("voyante") || role.equals("renard") || role.equals("voleur")
                || role.equals("tireur_de_carte"))
                && revealedRole != null) {
            stillMyTurn = true;
        }

        // Keep screen open for permanent special roles
        if (role.equals("bouclier") || role.equals("fusil") || role.equals("detecteur") || role.equals("corne_vagabond")
                || role.equals("griffe")) {
            stillMyTurn = true;
        }

        // Dead spectator: keep screen open during wolf voting so they can watch
        boolean isSpectatingWolfVote = !net.velneza.loupgarou.LoupGarouState.isAlive()
                && ("loup".equals(role) || "loup_blanc".equals(role) || "infect_pere".equals(role))
                && ("loups".equals(currentSub) || "infect_pere".equals(currentSub));

        // Closes when the turn is over, when the player is dead and not watching a wolf vote, or
        // when the elder is dead for a village power role. For example, a dead loup during loups
        // stays open, while a dead voyante closes on the next call.
        if ((!stillMyTurn && !isSpectatingWolfVote)
                || (!net.velneza.loupgarou.LoupGarouState.isAlive() && !isSpectatingWolfVote)
                || (net.velneza.loupgarou.LoupGarouState.isElderDead() && isVillagePowerRole(role))) {
            // ── Ancien died mid-night: village power screen → signal server once, then close ──
            if (net.velneza.loupgarou.LoupGarouState.isElderDead()
                    && isVillagePowerRole(role)
                    && !this.hasSignaledSkip) {
                // Only the elder-dead reason reports completion here; the other reasons close
                // without calling signalDone.
                this.hasSignaledSkip = true;
                signalDone();
            }
            this.method_25419();
            return;
        }

        // Counts only calls that get past the close checks, so the polling intervals count calls
        // made while the screen is open.
        tickCounter++;
        // Wolf roles refresh the vote table on every 20th counted call during loups, for example
        // calls 20, 40 and 60.
        if (("loup".equals(effectiveRoleTick) || "loup_blanc".equals(effectiveRoleTick)
                || "infect_pere".equals(effectiveRoleTick))
                && "loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())
                && tickCounter % 20 == 0) {
            fetchLiveVotes();
        }

        // While the wolves' victim is unknown, infect_pere and sorciere ask the server again on
        // every 40th call during the night phase. A found target replaces wolvesTargets with that
        // single entry and triggers a rebuild through execute; once wolvesTarget is set, this
        // polling stops.
        if (this.wolvesTarget == null && ("infect_pere".equals(this.role) || "sorciere".equals(this.role))
                && "night".equals(net.velneza.loupgarou.LoupGarouState.getPhase())) {
            if (tickCounter % 40 == 0) {
                net.velneza.loupgarou.LoupGarouClient.fetchNightTurn(gameId).thenAccept(resp -> {
                    if (resp != null && resp.has("wolves_target") && !resp.get("wolves_target").isJsonNull()) {
                        String target = resp.get("wolves_target").getAsString();
                        class_310.method_1551().execute(() -> {
                            wolvesTargets.clear();
                            wolvesTargets.add(target);
                            this.wolvesTarget = target;
                            rebuildButtons();
                        });
                    }
                });
            }
        }
    }

    /**
     * Gate checked by every action button at click time. The timer must be positive, the player
     * alive and no action sent yet, and cupidon also needs love to be unused.
     */
    private boolean canPerformAction() {
        if (net.velneza.loupgarou.LoupGarouState.getTimer() <= 0
                || !net.velneza.loupgarou.LoupGarouState.isAlive() || this.actionSent)
            return false;
        if ("cupidon".equals(this.role) && this.loveUsed)
            return false;

        // ── Rôles de jour avec items uniquement : ignorer le guard night, vérifier
        // sous-phase réelle ──
        if (this.role.equals("bouclier") || this.role.equals("fusil")
                || this.role.equals("detecteur") || this.role.equals("corne_vagabond")) {
            // During the day, these four item roles are judged only by this list of allowed
            // sub-phases, without canVote. Outside the day phase they fall through to the canVote
            // check below.
            String phase = net.velneza.loupgarou.LoupGarouState.getPhase();
            String sub = net.velneza.loupgarou.LoupGarouState.getSubPhase();
            if ("day".equals(phase)) {
                // An empty sub-phase also counts. For example, phase day with sub-phase "" allows
                // the item.
                return "wakeup".equals(sub) || "quartier_libre".equals(sub)
                        || "vote".equals(sub) || "vote_maire".equals(sub)
                        || "repas".equals(sub) || "sunset".equals(sub) || "".equals(sub);
            }
        }

        // Griffe ignores canVote and acts only during the night phase, as long as the sub-phase is
        // not wakeup.
        if (this.role.equals("griffe")) {
            // La Griffe n'agit que la nuit, tant qu'on n'est pas à l'aube
            return "night".equals(net.velneza.loupgarou.LoupGarouState.getPhase()) && !"wakeup".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase());
        }

        // All remaining roles, and item roles outside the day phase, defer to
        // LoupGarouState.canVote.
        return net.velneza.loupgarou.LoupGarouState.canVote();
    }

    /**
     * Asks for the loups vote table. On success, it replaces liveVotes and lockedVoters completely
     * on the execute path, so voters missing from the reply disappear. is_locked counts only when
     * its integer value is 1.
     */
    private void fetchLiveVotes() {
        net.velneza.loupgarou.LoupGarouClient.liveVotes(gameId, "loups").thenAccept(resp -> {
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                class_310.method_1551().execute(() -> {
                    liveVotes.clear();
                    lockedVoters.clear();
                    for (com.google.gson.JsonElement e : resp.getAsJsonArray("votes")) {
                        com.google.gson.JsonObject v = e.getAsJsonObject();
                        String voter = v.get("voter_uuid").getAsString();
                        String target = v.get("target_uuid").getAsString();
                        boolean locked = v.has("is_locked") && v.get("is_locked").getAsInt() == 1;

                        liveVotes.put(voter, target);
                        if (locked)
                            lockedVoters.add(voter);
                    }

                    // Sync local state if my vote is present in the broadcast
                    String cleanMe = this.playerUuid.replace("-", "").toLowerCase();
                    // The local uuid is normalised to lowercase without dashes before the lookup,
                    // so this sync happens only when the server reports voter_uuid in that form.
                    // When it matches, the local picks and isLocked are overwritten from the
                    // server, and an empty vote string leaves no picks.
                    if (liveVotes.containsKey(cleanMe)) {
                        String myVotes = liveVotes.get(cleanMe);
                        myWolfSelectedUuids.clear();
                        if (myVotes != null && !myVotes.isEmpty()) {
                            // Splits on commas, so for example "u1,u2" restores two picks.
                            myWolfSelectedUuids.addAll(java.util.Arrays.asList(myVotes.split(",")));
                        }
                        isLocked = lockedVoters.contains(cleanMe);
                    }
                });
            }
        });
    }

    /**
     * Sizes the scroll area the same way method_25394 sizes the panel. With more than 8 targets
     * they sit in two columns, so the row count is halved, rounded up. The event is consumed only
     * when the rows overflow the visible panel; otherwise the parent handles it.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // --- Recalculate dynamic panel height to determine if scrolling is needed ---
        final int baseSpacing = 24;
        final boolean isSingleColumn = currentTargets.size() <= 8;
        final int visibleCount = isSingleColumn ? currentTargets.size() : (currentTargets.size() + 1) / 2;
        final int maxPanelHeight = this.field_22790 - this.startY - 65;
        int totalRows = visibleCount;
        int panelH = Math.min(maxPanelHeight, totalRows * baseSpacing + 10);
        if (panelH < 50) panelH = 50;
        int visibleHeight = panelH - 10; // safe rendering + button height area
        int totalHeight = totalRows * baseSpacing;
        if (totalHeight > visibleHeight) {
            // Worked example: 20 targets give 10 rows and a totalHeight of 240. With field_22790
            // at 300 and startY at 40, maxPanelHeight is 195, panelH is 195 and visibleHeight is
            // 185, so maxScroll is 240 - 185 + 36 = 91. Each unit of verticalAmount moves 12
            // pixels, clamped to 0..91.
            double maxScroll = totalHeight - visibleHeight + baseSpacing * 1.5;
            // Subtract verticalAmount because scrolling up returns positive values
            scrollAmount = Math.max(0, Math.min(maxScroll, scrollAmount - verticalAmount * 12));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Removes every widget and rebuilds the menu in two passes over the effective role: the first
     * pass chooses currentTargets, the second creates the buttons and their handlers. It runs
     * after every selection change, mode change and server reply, so anything the buttons show
     * must live in fields rather than in the widgets.
     */
    private void rebuildButtons() {
        this.method_37067();
        // Player list from LoupGarouState at the moment of the rebuild. A later change to that
        // list is reflected only on the next rebuild.
        List<LoupGarouState.GamePlayer> players = net.velneza.loupgarou.LoupGarouState.getPlayers();
        int centerX = this.field_22789 / 2;
        int spacing = 25;
        int btnW = 200, btnH = 20;

        // Update stored targets cache
        this.currentTargets.clear();
        this.targetButtons.clear();
        int contentHeight = 0; // Default or reset for common calculation

        String itemId = net.velneza.loupgarou.LoupGarouState.getItemId();
        // Only these three held items count. If the role switch below leaves no targets, the item
        // forces the list of living players.
        boolean hasActionItem = "fusil".equals(itemId) || "detecteur".equals(itemId)
                || "corne_vagabond".equals(itemId);

        // ── Loup infecté : tout le menu loup pendant la sous-phase loups ──
        String effectiveRole = role;
        // Same infected-wolf remap as elsewhere; it selects the full wolf menu during loups.
        if (net.velneza.loupgarou.LoupGarouState.isInfected()
                && "loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
            effectiveRole = "loup";
        }
        switch (effectiveRole) {
            case "voyante":
            case "renard":
            case "cupidon":
            case "corbeau":
            case "chasseur":
            case "fusil":
            case "detecteur":
            case "voleur":
            case "corne_vagabond":
            case "bouclier":
            case "salvateur":
            case "griffe":
                // During a reveal these roles have no targets, so the height falls back to the
                // generic value below, unless a held item refills the list.
                if (revealedRole != null) {
                    // Reveal phase: no targets to click.
                    currentTargets = new ArrayList<>();
                } else {
                    // Offers living players; only voleur excludes itself, by comparing
                    // GamePlayer.uuid with the dashed local uuid.
                    String myUuid = this.field_22787.field_1724.method_5667().toString();
                    currentTargets = new ArrayList<>(players.stream()
                            .filter(p -> p.isAlive && !(this.role.equals("voleur") && p.uuid.equals(myUuid)))
                            .toList());
                }
                break;
            // joueur_flute skips players who are already charmed, as well as itself.
            case "joueur_flute":
                String myUuid = this.field_22787.field_1724.method_5667().toString();
                currentTargets = new ArrayList<>(players.stream()
                        .filter(p -> p.isAlive && !p.isCharmed && !p.uuid.equals(myUuid)).toList());
                break;
            // During loups, infect_pere gets the full wolf list without the skip-vote entry.
            // During its own sub-phase it gets only the player matching wolvesTarget, with both
            // uuids reduced to lowercase without dashes. Before the target is known, the list is
            // empty.
            case "infect_pere":
                if ("loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
                    currentTargets = new ArrayList<>(players.stream()
                            .filter(p -> p.isAlive && !"skip-vote".equals(p.uuid)).toList());
                } else if ("infect_pere".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
                    // Wolves already picked a victim: only that player can be infected
                    if (wolvesTarget != null) {
                        String cleanTarget = wolvesTarget.replace("-", "").toLowerCase();
                        currentTargets = new ArrayList<>(players.stream()
                                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(cleanTarget))
                                .toList());
                    } else {
                        currentTargets = new ArrayList<>();
                    }
                }
                break;
            // Plain wolves see every living player, themselves included.
            case "loup":
            case "loup_blanc":
                currentTargets = new ArrayList<>(players.stream().filter(p -> p.isAlive).toList());
                break;
            // The sorciere list depends on the mode: poison lists all living players, heal lists
            // players whose cleanUuid is in wolvesTargets, and the card view leaves the list empty
            // as cleared above.
            case "sorciere":
                if (sorciereMode)
                    currentTargets = new ArrayList<>(players.stream().filter(p -> p.isAlive).toList());
                else if (sorciereHealMode)
                    currentTargets = new ArrayList<>(
                            players.stream().filter(p -> wolvesTargets.contains(p.cleanUuid)).toList());
                break;
            default:
                break;
        }

        // Homogénéiser : TOUT item de jour → cibles vivantes forcées
        if (hasActionItem && currentTargets.isEmpty()) {
            // Applies only when the role switch left the list empty, so a role-specific list is
            // never widened.
            currentTargets = new ArrayList<>(players.stream().filter(p -> p.isAlive).toList());
        }

        // Only calculate dynamic contentHeight if we actually HAVE targets to click
        if (!currentTargets.isEmpty()) {
            // Height is rows of 24 pixels, not counting any skip-vote entry. Up to 8 targets stack
            // in one column; more use two columns with at most 8 rows. For example, 12 targets
            // give 6 rows and contentHeight 144, and 30 targets give min(8, 15) = 8 rows.
            final int baseSpacing2 = 24;
            final int realCount = (int) currentTargets.stream().filter(p -> !"skip-vote".equals(p.uuid)).count();
            final boolean isSingleColumn = realCount <= 8;
            final int rowsCount = isSingleColumn ? realCount : Math.min(8, (realCount + 1) / 2);
            contentHeight = rowsCount * baseSpacing2;
        } else {
            // Fallback for custom UI roles (heal/poison or simple 3-option layouts)
            if (role.equals("sorciere") && !sorciereMode && !sorciereHealMode) {
                // Height reserved for the two potion cards and the skip button beneath them.
                contentHeight = 170; // Potion cards panel
            } else if (role.equals("tireur_de_carte")) {
                // One 24-pixel row per offered card plus room for the header. For example, 3 cards
                // give 3 * 24 + 40 = 112.
                contentHeight = extraRoles.size() * 24 + 40;
            } else {
                // 75 pixels, three rows at the 25-pixel spacing.
                contentHeight = 3 * spacing; // Generic fallback
            }
        }

        // Centres the content 10 pixels above the middle, clamped so it never starts above y 40.
        // For example, field_22790 300 with contentHeight 144 gives (300 - 144) / 2 - 10 = 68.
        this.startY = (this.field_22790 - contentHeight) / 2 - 10;
        if (this.startY < 40)
            this.startY = 40;

        // --- Rebuild targets based on role ---
        switch (effectiveRole) {
            // Single-target roles share one grid. Each handler chooses the request by role and,
            // for items, by itemId, so the same button shoots or detects depending on what is
            // held.
            case "voyante":
            case "renard":
            case "corbeau":
            case "voleur":
            case "chasseur":
            case "fusil":
            case "detecteur":
            case "griffe": {
                if (revealedRole == null) {
                    int btnW2 = 160;
                    int baseSpacing2 = 24;
                    // Grid rule used by every list here: up to 8 buttons go in one centred column;
                    // more go in two 160-pixel columns with a 10-pixel gap around the centre,
                    // filled left then right. For example, with 10 targets, index 3 sits in the
                    // right column at row 1, with x = centre + 5 and y = startY + 24.
                    final boolean isSingleColumn = currentTargets.size() <= 8;

                    for (int i = 0; i < currentTargets.size(); i++) {
                        LoupGarouState.GamePlayer t = currentTargets.get(i);
                        int col = isSingleColumn ? 0 : (i % 2);
                        int row = isSingleColumn ? i : (i / 2);
                        int bx = isSingleColumn ? this.field_22789 / 2 - btnW2 / 2 :
                                 this.field_22789 / 2 + (col == 0 ? -btnW2 - 5 : 5);
                        int by = startY + row * baseSpacing2;

                        String label = (actionSent ? "§a✔ " : "§f") + t.username;
                        if (role.equals("renard") && renardSelected.contains(t.uuid))
                            label = "§6🔍 " + t.username;

                        // The handler runs canPerformAction again at click time, because the
                        // phase, timer or alive state may have changed since the buttons were
                        // built.
                        class_4185 btn = new PremiumButton(bx, by, btnW2, btnH, class_2561.method_43470(""), b -> {
                            if (!canPerformAction())
                                return;
                            if (role.equals("voyante"))
                                sendSeeAction(t.uuid);
                            else if (role.equals("renard"))
                                handleRenardClick(t.uuid);
                            else if (role.equals("corbeau"))
                                sendCurseAction(t.uuid);
                            else if (role.equals("voleur"))
                                sendStealRoleAction(t.uuid);
                            else if (role.equals("bouclier") || role.equals("salvateur"))
                                sendShieldAction(t.uuid);
                            else if (role.equals("chasseur") || "fusil".equals(itemId))
                                sendShootAction(t.uuid);
                            else if ("detecteur".equals(itemId))
                                sendDetectorAction(t.uuid);
                            else if (role.equals("griffe"))
                                sendWolfClawAction(t.uuid);
                        }, getThemeColor());
                        // After an action is sent, rebuilt target buttons are inactive, so a
                        // rebuild triggered by a late reply offers no second pick.
                        if (actionSent) btn.field_22763 = false;
                        this.targetButtons.add(btn);
                        this.method_37063(btn);
                    }

                    // The scent button appears only when exactly three players are picked;
                    // removing one hides it on the next rebuild.
                    if (role.equals("renard") && renardSelected.size() == 3) {
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, this.field_22790 - 60, 120, 20,
                                class_2561.method_43470(isFr ? "§6§lFLAIRER !" : "§6§lSCENT !"), btn -> {
                                    if (canPerformAction())
                                        sendRenardAction();
                                }, getThemeColor()));
                    }

                    // Reached only when no reveal is showing. The break here keeps the
                    // acknowledgement button below from also being added.
                    this.addSkipButton();
                    break;
                }

                // While a reveal is showing, this acknowledgement is the only control. It reports
                // completion and closes without waiting for the timed close; signalDone ignores
                // the later second call.
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, this.field_22790 / 2 + 40, 120, 20,
                        class_2561.method_43470(isFr ? "§6§lCompris !" : "§6§lUnderstood !"), btn -> {
                            signalDone();
                            class_310.method_1551().execute(this::method_25419);
                        }, getThemeColor()));
                break;
            }
            // The horn takes no target. One button sends vagabond_horn, and Back closes without
            // calling signalDone.
            case "corne_vagabond": {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                this.method_37063(new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 / 2 - 10, 160, 20,
                        class_2561.method_43470(isFr ? "§6§lUTILISER LA CORNE" : "§6§lUSE HORN"), btn -> {
                            if (canPerformAction())
                                sendHornAction();
                        }, getThemeColor()));
                this.method_37063(new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 / 2 + 20, 160, 20,
                        class_2561.method_43470(isFr ? "§c§lRetour" : "§c§lBack"),
                        btn -> class_310.method_1551().execute(this::method_25419), getThemeColor()));
                break;
            }
            case "loup":
            case "loup_blanc":
            case "infect_pere": {
                // In infect_pere's own sub-phase, one INFECT button is built for each entry the
                // first pass matched to wolvesTarget; there are none before the victim is known.
                if ("infect_pere".equals(role) && "infect_pere".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
                    int btnW2Infect = 160;
                    int spacing2Infect = 24;
                    final boolean isSingleColumnInfect = currentTargets.size() <= 8;
                    // 'Infect' buttons for the wolves' victim
                    for (int i = 0; i < currentTargets.size(); i++) {
                        LoupGarouState.GamePlayer t = currentTargets.get(i);
                        int col = isSingleColumnInfect ? 0 : (i % 2);
                        int row = isSingleColumnInfect ? i : (i / 2);
                        int bxInfect = isSingleColumnInfect ? this.field_22789 / 2 - btnW2Infect / 2 :
                                     this.field_22789 / 2 + (col == 0 ? -btnW2Infect - 5 : 5);
                        int byInfect = startY + row * spacing2Infect;
                        boolean isFr2 = net.velneza.util.LanguageUtil.isFrench();
                        class_4185 btn = new PremiumButton(bxInfect, byInfect, btnW2Infect, btnH,
                                class_2561.method_43470((isFr2 ? "§5§lINFECTER " : "§5§lINFECT ") + t.username), b -> {
                                    if (canPerformAction())
                                        sendInfectAction(t.uuid);
                                }, getThemeColor());
                        this.targetButtons.add(btn);
                        this.method_37063(btn);
                    }
                    // Skipping sends the infect action with the target skip. It still goes through
                    // canPerformAction, like every other action.
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 90, this.field_22790 - 60, 180, 20,
                            class_2561.method_43470(isFr ? "§c§lPasser l'infection" : "§c§lSkip infection"), btn -> {
                                if (canPerformAction())
                                    sendSkipInfectAction();
                            }, getThemeColor()));

                    // Closes without calling signalDone, so nothing is reported to the server from
                    // this button.
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 90, this.field_22790 - 35, 180, 20,
                            class_2561.method_43470(isFr ? "§7Fermer (Réfléchir)" : "§7Close (Think)"),
                            btn -> this.method_25419(), getThemeColor()));
                } else {
                    int btnW2Wolf = 160;
                    int spacing2Wolf = 24;
                    final int realTargetCountWolf = (int) currentTargets.stream().filter(p -> !"skip-vote".equals(p.uuid)).count();
                    final boolean isSingleColumnWolf = realTargetCountWolf <= 8;
                    
                    for (int i = 0; i < currentTargets.size(); i++) {
                        LoupGarouState.GamePlayer t = currentTargets.get(i);
                        // The skip-vote entry gets no grid button; the dedicated skip button below
                        // sends that value through toggleWolfVote instead.
                        if ("skip-vote".equals(t.uuid)) continue; // Gère le skip séparément
                        int col = isSingleColumnWolf ? 0 : (i % 2);
                        int row = isSingleColumnWolf ? i : (i / 2);
                        int bxWolf = isSingleColumnWolf ? this.field_22789 / 2 - btnW2Wolf / 2 :
                                   this.field_22789 / 2 + (col == 0 ? -btnW2Wolf - 5 : 5);
                        int byWolf = startY + row * spacing2Wolf;
                        class_4185 btn = new PremiumButton(bxWolf, byWolf, btnW2Wolf, btnH, class_2561.method_43470(""), b -> {
                            if (canPerformAction())
                                toggleWolfVote(t.uuid);
                        }, getThemeColor());
                        this.targetButtons.add(btn);
                        this.method_37063(btn);
                    }
                    
                    // ── Bouton "Passer l'attaque" ──
                    boolean isFrSkip = net.velneza.util.LanguageUtil.isFrench();
                    // Wolf controls stack upward from the bottom, 22 pixels apart: close at
                    // field_22790 - 18, skip at -40, claw at -62 and solitary claw at -84.
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 - 40, 160, 20,
                            class_2561.method_43470(isFrSkip ? "§6§l⏩ Passer l'attaque" : "§6§l⏩ Skip attack"), b -> {
                                if (canPerformAction()) {
                                    toggleWolfVote("skip-vote");
                                }
                            }, getThemeColor()));

                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 - 18, 160, 20,
                            class_2561.method_43470(isFr ? "§7Fermer (Réfléchir)" : "§7Close (Think)"),
                            btn -> this.method_25419(), getThemeColor()));

                    // ── Bouton Griffe du Loup ──
                    int wolfPlayerCount = net.velneza.loupgarou.LoupGarouState.getPlayers().size();
                    // The claw appears only when the game lists at least 18 players and
                    // LoupGarouState says this player's claw is unused. A loup_blanc can use it
                    // regardless of wolf points; other wolves need at least one point, and with
                    // zero points the button is built but inactive.
                    int wolfPts = net.velneza.loupgarou.LoupGarouState.getWolfPoints();
                    boolean isMyClawUsed = net.velneza.loupgarou.LoupGarouState.isWolfClawUsed();
                    
                    if (wolfPlayerCount >= 18 && !isMyClawUsed) {
                        boolean isLoupBlanc = "loup_blanc".equals(role);
                        
                        // Label selon capacités
                        String clawLabel;
                        // The label shows the point count, or marks zero points in grey, so the
                        // player can see why the button is disabled.
                        if (isLoupBlanc) {
                            clawLabel = isFr ? "§c§l🐾 GRIFFE" : "§c§l🐾 CLAW";
                        } else if (wolfPts < 1) {
                            clawLabel = isFr ? "§8§l🐾 Griffe §7(0 pts loup)" : "§8§l🐾 Claw §7(0 wolf pts)";
                        } else {
                            clawLabel = isFr ? "§c§l🐾 GRIFFE (" + wolfPts + " pts)" : "§c§l🐾 CLAW (" + wolfPts + " pts)";
                        }
                    
                        class_4185 clawBtn = new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 - 62, 160, 20,
                            class_2561.method_43470(clawLabel),
                            b -> {
                                // The claw strikes the first of this player's current wolf picks,
                                // and with no pick a message asks for one. wolfPts and isLoupBlanc
                                // are captured when the buttons are built, not re-read on click.
                                if (canPerformAction() && (wolfPts >= 1 || isLoupBlanc)) {
                                    if (!myWolfSelectedUuids.isEmpty()) {
                                        sendWolfClawAction(myWolfSelectedUuids.get(0));
                                    } else {
                                        boolean fr = net.velneza.util.LanguageUtil.isFrench();
                                        class_310.method_1551().field_1724.method_7353(
                                                class_2561.method_43470(fr ? "§cSélectionnez d'abord une cible !" : "§cSelect a target first!"),
                                                true);
                                    }
                                }
                            }, getThemeColor());
                            
                        if (wolfPts < 1 && !isLoupBlanc) clawBtn.field_22763 = false;
                        
                        this.method_37063(clawBtn);
                    }

                    // From day 2 on, loup_blanc also gets the solitary claw. The button is
                    // inactive while canUseSolitaryClaw is false, and a click opens the teammate
                    // picker.
                    if ("loup_blanc".equals(role) && net.velneza.loupgarou.LoupGarouState.getDayCount() >= 2) {
                        boolean canUseSolitary = net.velneza.loupgarou.LoupGarouState.canUseSolitaryClaw();
                        String solLabel = canUseSolitary ? (isFr ? "§f§l🐺 GRIFFE DU SOLITAIRE" : "§f§l🐺 SOLITARY CLAW") 
                                                        : (isFr ? "§8§l🐺 Solitaire §7(cooldown)" : "§8§l🐺 Solitary §7(cooldown)");
                        class_4185 solBtn = new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 - 84, 160, 20,
                            class_2561.method_43470(solLabel),
                            b -> {
                                if (canPerformAction() && canUseSolitary) {
                                    openSolitaryClawSelection();
                                }
                            }, getThemeColor());
                        if (!canUseSolitary) solBtn.field_22763 = false;
                        this.method_37063(solBtn);
                    }
                }
                break;
            }
            // Cupidon and joueur_flute share one picker. Selections live in cupidonSelected as
            // cleanUuid values, and handleCupidonClick caps them at two.
            case "cupidon":
            case "joueur_flute": {
                List<LoupGarouState.GamePlayer> targets = players.stream().filter(p -> p.isAlive).toList();
                int btnW2Cupid = 160;
                int spacing2Cupid = 24;
                
                final boolean isSingleColumnCupid = currentTargets.size() <= 8;
                for (int i = 0; i < currentTargets.size(); i++) {
                    LoupGarouState.GamePlayer t = currentTargets.get(i);
                    boolean isSel = cupidonSelected.contains(t.cleanUuid);
                    int col = isSingleColumnCupid ? 0 : (i % 2);
                    int row = isSingleColumnCupid ? i : (i / 2);
                    int bx = isSingleColumnCupid ? this.field_22789 / 2 - btnW2Cupid / 2 :
                             this.field_22789 / 2 + (col == 0 ? -btnW2Cupid - 5 : 5);
                    int by = startY + row * spacing2Cupid;
                    
                    class_4185 btn = new PremiumButton(bx, by, btnW2Cupid, btnH,
                            class_2561.method_43470(""),
                            b -> {
                                if (canPerformAction())
                                    handleCupidonClick(t.cleanUuid);
                            }, getThemeColor());
                    this.targetButtons.add(btn);
                    this.method_37063(btn);
                }

                // The validate button is shown once anything is picked, or permanently (and
                // inactive) for a cupidon whose love is already used.
                if (!cupidonSelected.isEmpty() || (role.equals("cupidon") && loveUsed)) {
                    int rows = isSingleColumnCupid ? currentTargets.size() : Math.min(8, (currentTargets.size() + 1) / 2);
                    boolean isCupidon = role.equals("cupidon");
                    // Cupidon needs exactly two picks and unused love; the flute player needs at
                    // least one. For example, a flute player with one pick sees VALIDATE (1),
                    // active.
                    boolean canValidate = isCupidon ? (!loveUsed && cupidonSelected.size() == 2) : (cupidonSelected.size() > 0);

                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    String btnText;
                    if (isCupidon && loveUsed) {
                        btnText = isFr ? "§c§lDÉJÀ EN COUPLE" : "§c§lALREADY COUPLED";
                    } else {
                        btnText = isCupidon ? (cupidonSelected.size() == 2 ? (isFr ? "§d§lUNIR LES AMOUREUX" : "§d§lUNITE LOVERS")
                                : (isFr ? "§7(Sélectionnez 2)" : "§7(Select 2)"))
                                : (isFr ? "§d§lVALIDER (" : "§d§lVALIDATE (") + cupidonSelected.size() + ")";
                    }

                    class_4185 valBtn = new PremiumButton(this.field_22789 / 2 - 80, this.field_22790 - 60, 160, 20,
                            class_2561.method_43470(btnText),
                            btn -> {
                                if (canPerformAction() && canValidate)
                                    sendCupidonAction();
                            }, getThemeColor());
                    if (!canValidate) valBtn.field_22763 = false;
                    this.method_37063(valBtn);
                }
                // Skip button to back out
                this.addSkipButton();
                break;
            }
            // The sorciere menu has three states: the cards (both mode flags false), the heal list
            // and the poison list. Each list has a Back button that clears its flag and rebuilds.
            case "sorciere": {
                if (!sorciereMode && !sorciereHealMode) {
                    // This geometry must match the card drawing in method_25394: two 73x100 cards
                    // 40 pixels apart, 30 pixels below the panel top. For example, field_22789 400
                    // gives startX 200 - 93 = 107 and places the poison card at 220.
                    int cardW = 73;
                    int cardH = 100;
                    int spacingBetween = 40;
                    int totalW = cardW * 2 + spacingBetween;
                    int startX = this.field_22789 / 2 - totalW / 2;
                    int py = startY - 5; // panel top
                    int btnY = py + 30; // Below the panel header
                
                    // Heal Card
                    this.method_37063(new TransparentButton(startX, btnY, cardW, cardH, class_2561.method_43470(""), btn -> {
                        // The heal card acts only when the heal is unused and a victim is known.
                        // With one victim it heals at once; with several it switches to the heal
                        // list so the sorciere picks one.
                        if (canPerformAction() && !healUsed && !wolvesTargets.isEmpty()) {
                            if (wolvesTargets.size() == 1) {
                                sendHealAction(wolvesTargets.get(0));
                            } else {
                                sorciereHealMode = true;
                                rebuildButtons();
                            }
                        }
                    }));
                
                    // Poison Card
                    this.method_37063(new TransparentButton(startX + cardW + spacingBetween, btnY, cardW, cardH,
                            class_2561.method_43470(""), btn -> {
                        // Poison needs a target, so this click only switches to the poison list.
                        if (canPerformAction() && !poisonUsed) {
                            sorciereMode = true; // Enter poison mode to select player
                            rebuildButtons();
                        }
                    }));
                
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    // Skipping reports completion and then posts the close.
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, btnY + cardH + 12, 120, 20,
                            class_2561.method_43470(isFr ? "§7Passer son tour" : "§7Skip turn"), btn -> {
                                signalDone();
                                class_310.method_1551().execute(this::method_25419);
                            }, getThemeColor()));
                } else if (sorciereHealMode) {
                    // The heal list is a single column of the wolves' victims, labelled by
                    // username; its buttons send cleanUuid, while the poison list sends uuid.
                    List<LoupGarouState.GamePlayer> targets2 = players.stream()
                            .filter(p -> wolvesTargets.contains(p.cleanUuid)).toList();
                    int btnW2Heal = 160;
                    int spacing2Heal = 24;
                    for (int i = 0; i < targets2.size(); i++) {
                        LoupGarouState.GamePlayer t = targets2.get(i);
                        int bx = this.field_22789 / 2 - btnW2Heal / 2;
                        int by = startY + i * spacing2Heal;
                        class_4185 btn = new PremiumButton(bx, by, btnW2Heal, btnH, class_2561.method_43470(t.username),
                            b -> {
                                if (canPerformAction())
                                    sendHealAction(t.cleanUuid);
                            }, getThemeColor());
                        this.targetButtons.add(btn);
                        this.method_37063(btn);
                    }
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, this.field_22790 - 60, 120, 20,
                            class_2561.method_43470(isFr ? "§7Retour" : "§7Back"), btn -> {
                                sorciereHealMode = false;
                                rebuildButtons();
                            }, getThemeColor()));
                } else {
                    // The poison list uses every living player and the standard one- or two-column
                    // grid.
                    List<LoupGarouState.GamePlayer> targets = players.stream().filter(p -> p.isAlive).toList();
                    int btnW2Poison = 160;
                    int spacing2Poison = 24;
                    final boolean isSingleColumnPoison = targets.size() <= 8;
                    
                    for (int i = 0; i < targets.size(); i++) {
                        LoupGarouState.GamePlayer t = targets.get(i);
                        int col = isSingleColumnPoison ? 0 : (i % 2);
                        int row = isSingleColumnPoison ? i : (i / 2);
                        int bx = isSingleColumnPoison ? this.field_22789 / 2 - btnW2Poison / 2 :
                                 this.field_22789 / 2 + (col == 0 ? -btnW2Poison - 5 : 5);
                        int by = startY + row * spacing2Poison;
                        class_4185 btn = new PremiumButton(bx, by, btnW2Poison, btnH, class_2561.method_43470(t.username),
                            b -> {
                                if (canPerformAction())
                                    sendPoisonAction(t.uuid);
                            }, getThemeColor());
                        this.targetButtons.add(btn);
                        this.method_37063(btn);
                    }
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, this.field_22790 - 60, 120, 20,
                            class_2561.method_43470(isFr ? "§7Retour" : "§7Back"), btn -> {
                                sorciereMode = false;
                                rebuildButtons();
                            }, getThemeColor()));
                }
                break;
            }
            // Each offered role becomes one card button. With no offered roles, for example while
            // the night-turn reply is still pending, only the skip button is shown.
            case "tireur_de_carte": {
                if (extraRoles.isEmpty()) {
                    this.addSkipButton();
                    break;
                }
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                for (int i = 0; i < extraRoles.size(); i++) {
                    final String r = extraRoles.get(i);
                    // The card label comes from getRoleDisplayName, which takes !isFr as its
                    // second argument.
                    String label = "§6" + net.velneza.loupgarou.LoupGarouState.getRoleDisplayName(r, !isFr);
                    final int y = startY + i * 24;
                    class_4185 button = new PremiumButton(this.field_22789 / 2 - btnW / 2, y, btnW, 20,
                            class_2561.method_43470((actionSent ? "§a✔ " : "") + label), btn -> {
                                if (canPerformAction())
                                    sendDrawCardAction(r);
                            }, getThemeColor());
                    if (actionSent) button.field_22763 = false;
                    this.method_37063(button);
                }
                this.addSkipButton();
                break;
            }
            case "bouclier":
            case "salvateur": {

                // One shield use per day: when the recorded last-use day is not earlier than the
                // current day count, only the skip button is offered and the method returns.
                // sendShieldAction records that day on success.
                if (net.velneza.loupgarou.LoupGarouState.getLastShieldUseDay() >= net.velneza.loupgarou.LoupGarouState.getDayCount()) {
                    this.addSkipButton();
                    return;
                }

                // Shield targets are every living player, self included, in the standard grid.
                List<LoupGarouState.GamePlayer> ptargets = players.stream().filter(p -> p.isAlive).toList();
                int btnW2Shield = 160;
                int spacing2Shield = 24;
                final boolean isSingleColumnShield = ptargets.size() <= 8;
                
                for (int i = 0; i < ptargets.size(); i++) {
                    LoupGarouState.GamePlayer t = ptargets.get(i);
                    int col = isSingleColumnShield ? 0 : (i % 2);
                    int row = isSingleColumnShield ? i : (i / 2);
                    int bx = isSingleColumnShield ? this.field_22789 / 2 - btnW2Shield / 2 :
                             this.field_22789 / 2 + (col == 0 ? -btnW2Shield - 5 : 5);
                    int by = startY + row * spacing2Shield;
                    this.method_37063(new PremiumButton(bx, by, btnW2Shield, btnH, class_2561.method_43470(t.username), b -> {
                        if (canPerformAction())
                            sendShieldAction(t.uuid);
                    }, getThemeColor()));
                }
                this.addSkipButton();
                break;
            }
            // Roles without a menu get only the skip button.
            default:
                this.addSkipButton();
                break;
        }
    }

    /**
     * Adds a skip button 35 pixels above the bottom edge; it reports completion through signalDone
     * and then closes.
     */
    private void addSkipButton() {
        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
        this.method_37063(new PremiumButton(this.field_22789 / 2 - 90, this.field_22790 - 35, 180, 20,
                class_2561.method_43470(isFr ? "§7Passer / Ne rien faire" : "§7Skip / Do nothing"), btn -> {
                    signalDone();
                    this.method_25419();
                }, getThemeColor()));
    }

    /**
     * Clicking a picked player unpicks it; a new pick is ignored while two are already held. For
     * example, picks [a, b] followed by a click on c leave [a, b].
     */
    private void handleCupidonClick(String uuid) {
        if (cupidonSelected.contains(uuid))
            cupidonSelected.remove(uuid);
        else if (cupidonSelected.size() < 2)
            cupidonSelected.add(uuid);
        rebuildButtons();
    }

    /**
     * Sends love for cupidon and charm otherwise, with the picks comma-joined. When the future
     * completes, with any reply including null, the narrator line is shown, completion is reported
     * and the screen closes.
     */
    private void sendCupidonAction() {
        if (actionSent || cupidonSelected.isEmpty())
            return;
        actionSent = true;
        String action = role.equals("cupidon") ? "love" : "charm";
        String targets = String.join(",", cupidonSelected);

        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, action, targets).thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            String msg = role.equals("cupidon") ? (isFr ? "§d§l💘 Les amoureux ont été choisis !" : "§d§l💘 Lovers have been chosen!") 
                                               : (isFr ? "§d§l🎵 Joueurs charmés !" : "§d§l🎵 Players charmed!");
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(msg, false, "silent");
            
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * On a reply with target_role, the reveal text is stored, the acknowledgement view is built
     * and a timed close is scheduled. Without target_role the turn ends immediately.
     */
    private void sendSeeAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "see", targetUuid).thenAccept(resp -> {
            if (resp != null && resp.has("target_role")) {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                String tRole = resp.get("target_role").getAsString();
                String name = getUsername(targetUuid);
                String roleName = net.velneza.loupgarou.LoupGarouState.getRoleDisplayName(tRole, !isFr);

                revealedRole = "§b" + name + (isFr ? " §7est : §l" : " §7is: §l") + roleName;
                revealedAt = System.currentTimeMillis();

                net.velneza.loupgarou.LoupGarouNarrator.pushMessage((isFr ? "§b§l✨ RÉVÉLATION ✨\n" : "§b§l✨ REVEAL ✨\n") + revealedRole, false, "silent");
                
                class_310.method_1551().execute(this::rebuildButtons);

                // The delayed executor runs after 10000 ms on a background pool. The close is
                // posted through execute and signalDone ignores repeats, so it does no harm if the
                // acknowledgement button already did both.
                CompletableFuture.delayedExecutor(REVEAL_DURATION_MS, TimeUnit.MILLISECONDS).execute(() -> {
                    signalDone();
                    class_310.method_1551().execute(this::method_25419);
                });
            } else {
                signalDone();
                class_310.method_1551().execute(this::method_25419);
            }
        });
    }

/**
 * Two-click vote: clicking a new target adds it, evicting the oldest pick when the list is full,
 * and sends a provisional voteTemp. Clicking a target already picked sends the current picks as
 * locked and closes. For example, with 3 wolf points and picks [A, B], clicking C sends "B,C", and
 * clicking B again locks "B,C".
 */
private void toggleWolfVote(String targetUuid) {
        // Once locked, clicks do nothing; fetchLiveVotes clears the lock if the server reports the
        // vote as unlocked.
        if (isLocked) return;
        if (myWolfSelectedUuids.contains(targetUuid)) {
            isLocked = true;
            String joined = String.join(",", myWolfSelectedUuids);
            net.velneza.loupgarou.LoupGarouClient.voteTemp(gameId, playerUuid, joined.isEmpty() ? null : joined, "loups", true);
            class_310.method_1551().execute(this::method_25419);
        } else {
            // Two picks are allowed with at least 3 wolf points, otherwise one. With one pick
            // allowed, a new click replaces the old pick.
            int maxVotes = net.velneza.loupgarou.LoupGarouState.getWolfPoints() >= 3 ? 2 : 1;
            if (myWolfSelectedUuids.size() >= maxVotes) myWolfSelectedUuids.remove(0);
            myWolfSelectedUuids.add(targetUuid);
            String joined = String.join(",", myWolfSelectedUuids);
            net.velneza.loupgarou.LoupGarouClient.voteTemp(gameId, playerUuid, joined.isEmpty() ? null : joined, "loups", false);
        }
        // Re-reads the table so vote markers reflect what the server recorded.
        fetchLiveVotes();
    }

    /**
     * The reply content is not checked: any completed reply shows the message, reports completion
     * and closes.
     */
    private void sendHealAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "heal", targetUuid).thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§a§l💊 Potion de soin utilisée !" : "§a§l💊 Healing potion used!", false, "silent");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    private void sendPoisonAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "poison", targetUuid).thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§5§l☠ Joueur empoisonné !" : "§5§l☠ Player poisoned!", false, "silent");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * Only a true success flag counts. On success the role is switched locally, the reveal shows
     * the new role, completion is reported at once and the close follows 4000 ms later. On failure
     * actionSent is cleared so another card can be chosen, and the error from the reply, or a
     * default one, is shown.
     */
    private void sendDrawCardAction(String roleId) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "draw_card", roleId).whenComplete((resp, ex) -> {
            if (ex == null && resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                String roleName = net.velneza.loupgarou.LoupGarouState.getRoleDisplayName(roleId, !isFr);

                // Casino sound for success
                net.velneza.loupgarou.LoupGarouSoundManager.playIfExists(net.velneza.sound.ModSounds.CASINO_WIN);

                net.velneza.loupgarou.LoupGarouNarrator.pushMessage(
                        isFr ? "§a§l🃏 CARTE CHOISIE ! §fVous êtes maintenant : §e" + roleName
                                : "§a§l🃏 CARD CHOSEN! §fYou are now: §e" + roleName,
                        true, "local");

                // A missing new_role_image passes an empty string to updateMyRole.
                String newImg = resp.has("new_role_image") ? resp.get("new_role_image").getAsString() : "";
                net.velneza.loupgarou.LoupGarouState.updateMyRole(roleId, newImg);
                // The new role changes how later rebuilds, titles and colours treat this screen.
                // Together with revealedRole, it decides what the rebuild posted below shows.
                this.role = roleId;

                // Show reveal modal
                this.revealedRole = (isFr ? "§6Nouveau rôle : §l" : "§6New role: §l") + roleName;
                this.revealedAt = System.currentTimeMillis();

                signalDone();
                class_310.method_1551().execute(this::rebuildButtons);

                // Close after reading time
                CompletableFuture.delayedExecutor(4000, TimeUnit.MILLISECONDS).execute(() -> {
                    class_310.method_1551().execute(this::method_25419);
                });
            } else {
                // The action buttons become usable again after the rebuild posted below.
                this.actionSent = false; // Allow retry
                String error = (resp != null && resp.has("error")) ? resp.get("error").getAsString()
                        : (net.velneza.util.LanguageUtil.isFrench() ? "Erreur lors du choix de la carte"
                                : "Error while choosing card");
                net.velneza.loupgarou.LoupGarouNarrator.pushMessage("§cError: " + error, true, "silent");
                class_310.method_1551().execute(this::rebuildButtons);
            }
        });
    }

    /**
     * Needs both success and new_role in the reply. The new role and image come from the reply and
     * the stolen player's name from local state; the screen closes 5000 ms after completion is
     * reported.
     */
    private void sendStealRoleAction(String targetUuid) {
        if (actionSent) return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "steal_role", targetUuid)
                .whenComplete((resp, ex) -> {
                    if (ex == null && resp != null && resp.has("success") && resp.get("success").getAsBoolean()
                            && resp.has("new_role")) {
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        String newRole = resp.get("new_role").getAsString();
                        String newImg = resp.has("new_role_image") ? resp.get("new_role_image").getAsString() : "";

                        net.velneza.loupgarou.LoupGarouSoundManager.playIfExists(net.velneza.sound.ModSounds.CASINO_WIN);

                        String targetName = getUsername(targetUuid);
                        String roleName = net.velneza.loupgarou.LoupGarouState.getRoleDisplayName(newRole, !isFr);
                        
                        this.revealedRole = (isFr ? "§6Nouveau rôle : §l" : "§6New role: §l") + roleName;
                        this.revealedAt = System.currentTimeMillis();

                        String successMsg = isFr
                                ? "§6§l🎭 VOL RÉUSSI ! §fVous avez volé §e" + targetName + "§f. Vous êtes maintenant : §e" + roleName
                                : "§6§l🎭 STEAL SUCCESS! §fYou stole §e" + targetName + "§f. You are now: §e" + roleName;
                        net.velneza.loupgarou.LoupGarouNarrator.pushMessage(successMsg, true, "local");

                        net.velneza.loupgarou.LoupGarouState.updateMyRole(newRole, newImg);
                        this.role = newRole;

                        class_310.method_1551().execute(this::rebuildButtons);
                        signalDone();

                        CompletableFuture.delayedExecutor(5000, TimeUnit.MILLISECONDS).execute(() -> {
                            class_310.method_1551().execute(this::method_25419);
                        });
                    } else {
                        String error = (resp != null && resp.has("error")) ? resp.get("error").getAsString()
                                : (net.velneza.util.LanguageUtil.isFrench() ? "Rôle non disponible ou déjà volé."
                                        : "Role not available or already stolen.");
                        net.velneza.loupgarou.LoupGarouNarrator.pushMessage("§cErreur: " + error, true, "action");
                        actionSent = false; // On permet de réessayer si erreur
                        class_310.method_1551().execute(this::rebuildButtons);
                    }
                }).exceptionally(ex -> {
                    // Attached to the future returned by whenComplete, which fails whenever the
                    // request failed or the handler threw. On a failed request, the else branch
                    // above therefore runs first and this handler runs after it.
                    this.actionSent = false; // Failsafe for network failure
                    net.velneza.loupgarou.LoupGarouNarrator.pushMessage("§cErreur réseau lors du vol de rôle.", true, "silent");
                    class_310.method_1551().execute(this::rebuildButtons);
                    return null;
                });
    }

    /**
     * On success, the current day and a cleared item are written to LoupGarouState before
     * completion is reported; that day is what limits the shield to once per day in
     * rebuildButtons. A failed reply re-enables the buttons and shows the error through
     * field_1724.method_7353.
     */
    private void sendShieldAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "shield_protect", targetUuid)
                .whenComplete((resp, ex) -> {
                    if (ex == null && resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§9§l🛡 Joueur protégé !" : "§9§l🛡 Player protected!", true, "action");
                        net.velneza.loupgarou.LoupGarouState.setLastShieldUseDay(net.velneza.loupgarou.LoupGarouState.getDayCount());
                        net.velneza.loupgarou.LoupGarouState.updateMyItem(null);
                        signalDone();
                        class_310.method_1551().execute(this::method_25419);
                    } else {
                        this.actionSent = false;
                        String err = (resp != null && resp.has("error")) ? resp.get("error").getAsString()
                                : (net.velneza.util.LanguageUtil.isFrench() ? "Erreur lors de l'utilisation de l'item"
                                        : "Error using item");
                        // The local player may be gone by the time the posted task runs, so the
                        // task checks for null itself.
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c" + err), true);
                            }
                        });
                        class_310.method_1551().execute(this::rebuildButtons);
                    }
                });
    }

    /**
     * Clicking a picked player unpicks it; a fourth pick is ignored while three are held.
     */
    private void handleRenardClick(String uuid) {
        if (renardSelected.contains(uuid))
            renardSelected.remove(uuid);
        else if (renardSelected.size() < 3)
            renardSelected.add(uuid);
        rebuildButtons();
    }

    /**
     * Sends exactly three comma-joined picks as flare. A found_wolf answer becomes the reveal text
     * for REVEAL_DURATION_MS; any other reply ends the turn at once.
     */
    private void sendRenardAction() {
        if (actionSent || renardSelected.size() != 3)
            return;
        actionSent = true;
        String targets = String.join(",", renardSelected);

        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "flare", targets).thenAccept(resp -> {
            if (resp != null && resp.has("found_wolf")) {
                boolean found = resp.get("found_wolf").getAsBoolean();
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                // The reveal states only whether at least one wolf is among the three, not which
                // one.
                revealedRole = found ? (isFr ? "§c§lOUAF ! §7Il y a au moins un loup ici." : "§c§lWOOF! §7There is at least one wolf here.")
                                     : (isFr ? "§a§lSilence... §7Aucun loup parmi eux." : "§a§lSilence... §7No wolves among them.");
                revealedAt = System.currentTimeMillis();
                net.velneza.loupgarou.LoupGarouNarrator.pushMessage((isFr ? "§6§l🦊 FLAIR DU RENARD 🦊\n" : "§6§l🦊 FOX FLAIR 🦊\n") + revealedRole, false, "silent");
                class_310.method_1551().execute(this::rebuildButtons);
                CompletableFuture.delayedExecutor(REVEAL_DURATION_MS, TimeUnit.MILLISECONDS).execute(() -> {
                    signalDone();
                    class_310.method_1551().execute(this::method_25419);
                });
            } else {
                signalDone();
                class_310.method_1551().execute(this::method_25419);
            }
        });
    }

    /**
     * Like the heal and poison senders, any completed reply shows the narrator line, reports
     * completion and closes.
     */
    private void sendCurseAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "curse", targetUuid).thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§d§l🐦 Le Corbeau a désigné sa cible !" : "§d§l🐦 The Crow has designated its target!", false, "silent");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    private void sendInfectAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "infect", targetUuid).thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§5§l🐺 La victime a été infectée !" : "§5§l🐺 The victim has been infected!", false, "silent");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * Declining uses the same infect action as infecting, with the literal target skip.
     */
    private void sendSkipInfectAction() {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "infect", "skip").thenAccept(resp -> {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            net.velneza.loupgarou.LoupGarouNarrator.pushMessage(isFr ? "§7§l🐺 Vous avez décidé de ne pas infecter." : "§7§l🐺 You decided not to infect.", false, "silent");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * Shows the server's message if there is one, and stores any item_id in the reply as the held
     * item, before reporting completion and closing.
     */
    private void sendShootAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "shoot", targetUuid).thenAccept(resp -> {
            if (resp != null && resp.has("message")) {
                net.velneza.loupgarou.LoupGarouNarrator.pushMessage("§c§l✦ " + resp.get("message").getAsString(), true, "silent");
            }
            if (resp != null && resp.has("item_id")) {
                net.velneza.loupgarou.LoupGarouState.updateMyItem(resp.get("item_id").getAsString());
            }
            if (!role.equals("fusil") && !role.equals("chasseur")) {
            }
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * Sends no target, and clears the held item by storing an empty id, whereas the shield and
     * detector paths store null.
     */
    private void sendHornAction() {
        if (actionSent) return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "vagabond_horn", "").thenAccept(resp -> {
            if (resp != null && resp.has("message")) {
                net.velneza.loupgarou.LoupGarouNarrator.pushMessage("§e§l✦ " + resp.get("message").getAsString(), true, "silent");
            }
            net.velneza.loupgarou.LoupGarouState.updateMyItem("");
            signalDone();
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * Shows the server's message with a Detector prefix, clears the held item and closes.
     */
    private void sendDetectorAction(String targetUuid) {
        if (actionSent)
            return;
        actionSent = true;
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "detecteur", targetUuid).thenAccept(resp -> {
            if (resp != null && resp.has("message")) {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                String prefix = isFr ? "§b§l🔍 [Détecteur] " : "§b§l🔍 [Detector] ";
                net.velneza.loupgarou.LoupGarouNarrator.pushMessage(prefix + resp.get("message").getAsString(), true, "silent");
            }
            net.velneza.loupgarou.LoupGarouState.updateMyItem(null);
            class_310.method_1551().execute(this::method_25419);
        });
    }

    /**
     * The only place nightActionDone is sent. doneSignaled turns every later call into a no-op, so
     * reveal acknowledgements, timed closes and skip paths can all call it.
     */
    private void signalDone() {
        if (this.doneSignaled) return;
        this.doneSignaled = true;
        net.velneza.loupgarou.LoupGarouClient.nightActionDone(gameId, playerUuid);
    }

    /**
     * Roles whose power stops once the elder is dead. Wolf roles and item roles are not in this
     * list, so those menus stay available.
     */
    private boolean isVillagePowerRole(String role) {
        return switch (role) {
            case "voyante", "renard", "sorciere", "corbeau", "cupidon", "voleur",
                 "tireur_de_carte", "salvateur" -> true;
            default -> false;
        };
    }

    /**
     * Finds a display name by comparing uuids without dashes and ignoring case, so dashed and
     * dashless forms match. A null or unknown id gives ???.
     */
    private String getUsername(String uuid) {
        if (uuid == null) return "???";
        String cleanTarget = uuid.replace("-", "").toLowerCase();
        return net.velneza.loupgarou.LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(cleanTarget))
                .map(p -> p.username)
                .findFirst().orElse("???");
    }

    /**
     * Redraws everything on each call: background, narrator, title and subtitle, then either the
     * target panel with buttons, heads and vote markers, or, during a reveal, just the widgets and
     * the modal. It recomputes startY itself, so target buttons are moved here on every call
     * rather than staying where rebuildButtons put them.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Night uses an opaque gradient; other phases use partly transparent colours, with alpha
        // 0xDD at the top and 0xEE at the bottom.
        if ("night".equals(net.velneza.loupgarou.LoupGarouState.getPhase())) {
            ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xFF0A0F1D, 0xFF020408);
        } else {
            ctx.method_25296(0, 0, this.field_22789, this.field_22790, 0xDD0C0F16, 0xEE020408);
        }

        // Narrator messages pushed by the action senders are drawn here, above the background.
        net.velneza.loupgarou.LoupGarouHud.renderNarrator(ctx, this.field_22787, this.field_22789, this.field_22790);

        // --- Select Data ---
        List<LoupGarouState.GamePlayer> players = net.velneza.loupgarou.LoupGarouState.getPlayers();
        
        // --- Recalculate dynamic content bounds for rendering ---
        int contentHeight = 0;
        final int activeSpacing = 24;
        String effectiveRole = role;
        if (net.velneza.loupgarou.LoupGarouState.isInfected()
                && "loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
            effectiveRole = "loup";
        }
        
        // Height here is computed separately from rebuildButtons. For list roles it counts
        // getLivingPlayers and caps two-column counts at 8 rows without halving; for example, 12
        // living players give min(8, 12) = 8 rows and contentHeight 192.
        switch (effectiveRole) {
            case "voyante":
            case "renard":
            case "corbeau":
            case "cupidon":
            case "joueur_flute":
            case "loup":
            case "loup_blanc":
            case "voleur":
            case "chasseur":
            case "fusil":
            case "detecteur": {
                List<LoupGarouState.GamePlayer> targets = net.velneza.loupgarou.LoupGarouState.getLivingPlayers();
                boolean isSingleColumn = targets.size() <= 8;
                int rowsCount = isSingleColumn ? targets.size() : Math.min(8, targets.size());
                contentHeight = rowsCount * activeSpacing;
                break;
            }
            case "infect_pere":
                contentHeight = 2 * activeSpacing;
                break;
            // The card view reserves 170 pixels; the heal and poison lists add one extra row for
            // their Back button.
            case "sorciere":
                if (!sorciereMode && !sorciereHealMode) {
                    contentHeight = 170;
                } else {
                    List<LoupGarouState.GamePlayer> targets = players.stream().filter(p -> p.isAlive).toList();
                    if (sorciereHealMode) targets = players.stream().filter(p -> wolvesTargets.contains(p.cleanUuid)).toList();
                    boolean isSingleColumn = targets.size() <= 8;
                    int rowsCount = isSingleColumn ? targets.size() : Math.min(8, targets.size());
                    contentHeight = (rowsCount + 1) * activeSpacing;
                }
                break;
            case "tireur_de_carte":
                // One row per offered card plus one row for the header.
                contentHeight = (extraRoles.size() + 1) * activeSpacing;
                break;
            case "bouclier":
            case "corne_vagabond": {
                List<LoupGarouState.GamePlayer> targets = net.velneza.loupgarou.LoupGarouState.getLivingPlayers();
                boolean isSingleColumn = targets.size() <= 8;
                int rowsCount = isSingleColumn ? targets.size() : Math.min(8, targets.size());
                contentHeight = (rowsCount + 1) * activeSpacing;
                break;
            }
            default:
                break;
        }
        
        // Same centring and clamp to 40 as rebuildButtons, applied to this call's own height.
        this.startY = (this.field_22790 - contentHeight) / 2 - 10;
        if (this.startY < 40) this.startY = 40;
        int py = startY - 5;

        // --- Title & Subtitle ---
        int titleY = py - 25;
        // The reveal is judged by elapsed time here, separately from method_25393 clearing
        // revealedRole. While it lasts, the title moves to y 15 and the modal takes the centre.
        boolean isRevealing = revealedRole != null && System.currentTimeMillis() - revealedAt < REVEAL_DURATION_MS;
        if (isRevealing)
            titleY = 15;

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(this.field_22789 / 2f, titleY, 0);
        ctx.method_51448().method_22905(1.25f, 1.25f, 1.25f);
        // The title is drawn centred, scaled by 1.25 around the screen's midpoint, in the theme
        // colour.
        ctx.method_27534(this.field_22793, class_2561.method_43470(getTitleForRole(effectiveRole)), 0, 0, getThemeColor());
        ctx.method_51448().method_22909();

        // The sorciere and infect_pere subtitles name the first wolves' victim, or switch to a
        // plural when there are several. Cupidon's text follows the language setting, while the
        // other texts are French only.
        String subtitle = switch (effectiveRole) {
            case "voyante" -> "§7Cliquez sur un joueur pour voir son rôle";
            case "renard" -> "§7Choisissez 3 joueurs à flairer (" + renardSelected.size() + "/3)";
            case "sorciere" -> {
                String victimName = !wolvesTargets.isEmpty() ? getUsername(wolvesTargets.get(0)) : "la victime";
                if (wolvesTargets.size() > 1) victimName = "plusieurs victimes";
                
                String msg = "§fVoulez-vous réanimer " + victimName + " §fet/ou empoisonner quelqu'un ?";
                // Used potions replace the question: both used, heal used and poison used each get
                // their own line.
                if (healUsed && poisonUsed) msg = "§7Vous avez déjà utilisé vos deux potions.";
                else if (healUsed) msg = "§7Potion de vie utilisée. Empoisonner ?";
                else if (poisonUsed) msg = "§7Potion de mort utilisée. Réanimer " + victimName + " §7?";
                yield msg;
            }
            case "cupidon" -> {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                yield loveUsed ? (isFr ? "§cDéjà en couple !" : "§cAlready coupled !") :
                       (cupidonSelected.isEmpty() ? (isFr ? "§7Sélectionnez le 1er amoureux" : "§7Select 1st lover")
                        : (cupidonSelected.size() == 1 ? (isFr ? "§e1er : " + getUsername(cupidonSelected.get(0))
                                + " §7→ Sélectionnez le second" : "§e1st: " + getUsername(cupidonSelected.get(0)) + " §7→ Select second")
                           : (isFr ? "§aPrêt à valider !" : "§aReady to validate !")));
            }
            case "joueur_flute" -> cupidonSelected.isEmpty() ? "§7Sélectionnez la 1ère cible à charmer"
                    : (cupidonSelected.size() == 1 ? "§e1ère : " + getUsername(cupidonSelected.get(0))
                            + " §7→ Sélectionnez la 2ème" : "§aPrêt à valider !");
            case "voleur" -> "§7Choisissez un joueur à qui voler le rôle";
            case "tireur_de_carte" -> "§7Choisissez une carte à tirer";
            case "corbeau" -> "§7Choisissez qui aura +2 votes demain";
            case "infect_pere" -> {
                if ("loups".equals(net.velneza.loupgarou.LoupGarouState.getSubPhase())) {
                    yield "§cQui tuez-vous cette nuit ?";
                }
                String victimName = !wolvesTargets.isEmpty() ? getUsername(wolvesTargets.get(0)) : "la victime";
                yield "§7Voulez-vous infecter §b" + victimName + " §7?";
            }
            case "loup", "loup_blanc" -> "§cQui tuez-vous cette nuit ?";
            case "bouclier" -> "§9§l🛡 Choisissez qui protéger ce soir";
            default -> "";
        };

        ctx.method_25300(this.field_22793, subtitle, (this.field_22789 / 2), (titleY + 16), 0xCBD5E1);

        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
        // --- Extra Roles Header ---
        if ("tireur_de_carte".equals(role) && !extraRoles.isEmpty()) {
            // The card header sits 12 pixels above the first card row.
            ctx.method_25300(this.field_22793,
                    isFr ? "§6§lCARTES PROPOSÉES" : "§6§lPROPOSED CARDS", this.field_22789 / 2,
                    startY - 12, 0xFFFFFF);
        }

        // =====================================================================
        // RENDER THE CENTRAL PANEL (BOX)
        // =====================================================================
        if (!isRevealing) {
            // --- Recalculate dynamic panel height to fit within bounds ---
            final int baseSpacing = 24;
            // The panel is skipped during a reveal, so target rows are neither moved nor painted
            // then.
            final int baseBtnH = 20;
            // Panel width is 200 for one column and 360 for two 160-pixel columns plus the gap.
            // Its height is rows * 24 + 10, clamped to at least 50 and at most the space left
            // above a 65-pixel bottom margin; for example, 5 targets give 130.
            final boolean isSingleColumn = currentTargets.size() <= 8;
            int btnW = 160;
            int panelW = isSingleColumn ? 200 : 360;
            // The card dealer's panel is a single 200-pixel column, with one row per offered card.
            if (role.equals("tireur_de_carte")) panelW = 200;
            
            int rowsCount = isSingleColumn ? currentTargets.size() : Math.min(8, (currentTargets.size() + 1) / 2);
            if (role.equals("tireur_de_carte")) rowsCount = extraRoles.size();
            
            final int maxPanelHeight = this.field_22790 - this.startY - 65;
            int panelH = Math.min(maxPanelHeight, rowsCount * baseSpacing + 10);
            if (panelH < 50) panelH = 50;

            int px = this.field_22789 / 2 - panelW / 2;
            py = startY - 5; // panel top

            // Override dimensions for Sorcerer's Poison/Heal menu specifically
            if (role.equals("sorciere") && !sorciereMode && !sorciereHealMode) {
                // The card view overrides the panel to wrap both cards with 15 pixels of padding:
                // 186 + 30 = 216 wide and 170 high.
                int cardW = 73;
                int cardH = 100;
                int spacingBetween = 40;
                int totalW = cardW * 2 + spacingBetween;
                int startX = this.field_22789 / 2 - totalW / 2;
                
                px = startX - 15; // Slight padding
                py = startY - 5;  // startY is already dynamic
                panelW = totalW + 30;
                panelH = 170;
            }

            // --- UPDATE BUTTON BOUNDS & VISIBILITY ---
            if (!currentTargets.isEmpty()) {
                // Moves each target button to its scrolled row, and hides it when its 20-pixel
                // height falls outside the band py + 5 to py + panelH - 5. Only y is set here, so
                // x stays where rebuildButtons placed it. For example, startY 68, scrollAmount 30
                // and row 2 give y 86.
                for (int i = 0; i < currentTargets.size() && i < targetButtons.size(); i++) {
                    class_4185 btn = targetButtons.get(i);
                    int row = isSingleColumn ? i : (i / 2);
                    int by = (int) (startY + row * baseSpacing - scrollAmount);
                    btn.method_46419(by);
                    btn.field_22764 = (by + baseBtnH >= py + 5 && by <= py + panelH - 5);
                }
            }

            // Persistent Panel Style (Opaque/Rounded)
            int themeCol = getThemeColor();
            // Panel body with rounded corners and a one-pixel border in the theme colour.
            ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 10,
                    0xF20A0D18, themeCol, 1);

            // Header background
            ModernRenderer.drawGlassRect(ctx, px + 1, py + 1, panelW - 2, 28, 9,
                    0x15FFFFFF);
            // The divider keeps the theme colour's RGB with alpha forced to 0x40; for example,
            // 0xFFCF222E becomes 0x40CF222E.
            ctx.method_25294(px + 10, py + 28, px + panelW - 10, py + 29, (themeCol & 0x00FFFFFF) | 0x40000000); // Divider

            // --- SORCERER SPECIFIC DRAWING (BEFORE THE CALL TO SUPER) ---
            if (role.equals("sorciere") && !sorciereMode && !sorciereHealMode) {
                int cardW = 73;
                int cardH = 100;
                int spacingBetween = 40;
                int totalW = cardW * 2 + spacingBetween;
                int startX = this.field_22789 / 2 - totalW / 2;
                int btnY = py + 30;

                // --- LIFE CARD ---
                ctx.method_25290(POTION_VIE, startX, btnY, 0.0F, 0.0F, cardW, cardH, cardW, cardH);
                // Hover is tested by hand because the TransparentButton above draws nothing. The
                // highlight appears only when the heal can actually be used.
                boolean healHovered = mouseX >= startX && mouseX < startX + cardW && mouseY >= btnY
                        && mouseY < btnY + cardH;
                if (healHovered && !healUsed && !wolvesTargets.isEmpty()) {
                    ctx.method_49601(startX - 2, btnY - 2, cardW + 4, cardH + 4, 0xFF4DDB8A);
                    ctx.method_25294(startX, btnY, startX + cardW, btnY + cardH, 0x224DDB8A);
                }

                // Overlays are checked in order: a used heal shows ÉPUISÉE; otherwise a null
                // wolvesTarget shows that there is no victim; otherwise the victim's name is
                // written above the card.
                if (healUsed) {
                    ctx.method_25294(startX, btnY, startX + cardW, btnY + cardH, 0x88000000);
                    ctx.method_25300(this.field_22793, "§c§lÉPUISÉE", startX + cardW / 2, btnY + cardH / 2,
                            0xFFFFFF);
                } else if (wolvesTarget == null) {
                    ctx.method_25294(startX, btnY, startX + cardW, btnY + cardH, 0x88444444);
                    ctx.method_25300(this.field_22793, "§7Aucune victime", startX + cardW / 2,
                            btnY + cardH / 2, 0xFFFFFF);
                } else {
                    String victimName = net.velneza.loupgarou.LoupGarouState.getPlayers().stream()
                            .filter(p -> p.uuid.equals(wolvesTarget)).map(p -> p.username).findFirst().orElse("?");
                    ctx.method_25300(this.field_22793, "§fCible : §e" + victimName, startX + cardW / 2,
                            btnY - 15, 0xFFFFFF);
                }

                // --- POISON CARD ---
                int poisonX = startX + cardW + spacingBetween;
                ctx.method_25290(POTION_MORT, poisonX, btnY, 0.0F, 0.0F, cardW, cardH, cardW, cardH);
                boolean poisonHovered = mouseX >= poisonX && mouseX < poisonX + cardW && mouseY >= btnY
                        && mouseY < btnY + cardH;
                if (poisonHovered && !poisonUsed) {
                    ctx.method_49601(poisonX - 2, btnY - 2, cardW + 4, cardH + 4, 0xFFCF222E);
                    ctx.method_25294(poisonX, btnY, poisonX + cardW, btnY + cardH, 0x22CF222E);
                }
                if (poisonUsed) {
                    ctx.method_25294(poisonX, btnY, poisonX + cardW, btnY + cardH, 0x88000000);
                    ctx.method_25300(this.field_22793, "§c§lÉPUISÉE", poisonX + cardW / 2,
                            btnY + cardH / 2, 0xFFFFFF);
                }
            }

            // --- Render buttons ---
            super.method_25394(ctx, mouseX, mouseY, delta);

            // --- Render Heads and Targets inside ClipRect ---
            ctx.method_44379(px, py + 5, px + panelW, py + panelH - 5);

            // Head and name drawing is clipped to the panel interior by the scissor set just
            // above, so partly scrolled rows are cut at the panel edges. Buttons hidden by the
            // bounds update are skipped.
            for (int i = 0; i < currentTargets.size(); i++) {
                LoupGarouState.GamePlayer t = currentTargets.get(i);
                // Stops when fewer buttons than targets exist, since index i then has no button to
                // draw on.
                if (i >= targetButtons.size()) break;
                class_4185 btn = targetButtons.get(i);
                if (!btn.field_22764) continue;
                
                int bx = btn.method_46426();
                int by = btn.method_46427();

                if (LoupGarouState.isInfected() && "loups".equals(LoupGarouState.getSubPhase())) {
                    effectiveRole = "loup";
                }
                
                // Wolf rows: the player's own picks get a green outline, plus a lock glyph once
                // locked, and the player's own row is marked (Vous).
                if ("loup".equals(effectiveRole) || "loup_blanc".equals(effectiveRole)
                        || "infect_pere".equals(effectiveRole)) {
                    boolean isMeTarget = t.uuid.replace("-", "").toLowerCase()
                            .equals(this.playerUuid.replace("-", "").toLowerCase());
                    boolean amIVotingForThis = myWolfSelectedUuids.contains(t.uuid);

                    if (amIVotingForThis) {
                        ctx.method_49601(bx - 1, by - 1, btnW + 2, baseBtnH + 2, 0xFF00FF00);
                        if (isLocked) {
                            ctx.method_51448().method_22903();
                            ctx.method_51448().method_46416(bx + btnW - 12, by + 4, 100);
                            ctx.method_25303(this.field_22793, "🔒", 0, 0, 0xFFFFFF);
                            ctx.method_51448().method_22909();
                        }
                    }

                    // The skip-vote entry has no skin, so no head is drawn for it.
                    if (!t.uuid.equals("skip-vote")) {
                        drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
                    }

                    String label = isMeTarget ? "§7(Vous) " + t.username : "§f" + t.username;
                    ctx.method_25303(this.field_22793, label, bx + 20, by + 6, 0xFFFFFF);

                    // A voter counts for this row when the target's uuid appears among the
                    // comma-separated targets in that voter's entry.
                    List<String> votersForThis = liveVotes.entrySet().stream()
                            .filter(e -> java.util.Arrays.asList(e.getValue().split(",")).contains(t.uuid))
                            .map(java.util.Map.Entry::getKey).toList();
                    if (votersForThis.size() > 0) {
                        ctx.method_25303(this.field_22793, "§c" + votersForThis.size() + "✗",
                                bx + btnW - 20, by + 6, 0xFF5555);
                    }

                    // Up to four voter heads are right-aligned before the count. For example, with
                    // 3 voters rightAlign is bx + 160 - 28 - 36 = bx + 96, so heads sit at bx +
                    // 96, 108 and 120.
                    int headSpacing = 12;
                    int maxHeadsToShow = Math.min(votersForThis.size(), 4);
                    int rightAlign = bx + btnW - 28 - (maxHeadsToShow * headSpacing);
                    for (int k = 0; k < maxHeadsToShow; k++) {
                        String voterUuid = votersForThis.get(k);
                        LoupGarouState.GamePlayer voter = getPlayer(voterUuid);
                        if (voter != null)
                            drawPlayerHead(ctx, voter.profile, rightAlign + k * headSpacing, by + 5, 10);
                    }
                } else {
                    // Default rendering for investigation/target roles
                    if ("cupidon".equals(role) || "joueur_flute".equals(role)) {
                        // Cupidon and joueur_flute picks get a yellow outline and a heart; fox
                        // picks below get the same outline, with a yellow name.
                        boolean isSelected = cupidonSelected.contains(t.uuid);
                        if (isSelected) ctx.method_49601(bx - 1, by - 1, btnW + 2, baseBtnH + 2, 0xFFFF55);
                        drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
                        ctx.method_25303(this.field_22793, (isSelected ? "§e❤ " : "§f") + t.username, bx + 20, by + 6, 0xFFFFFF);
                    } else if ("sorciere".equals(role)) {
                        drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
                        ctx.method_25303(this.field_22793, "§f" + t.username, bx + 20, by + 6, 0xFFFFFF);
                    } else if ("renard".equals(role)) {
                        boolean isSelected = renardSelected.contains(t.uuid);
                        if (isSelected) ctx.method_49601(bx - 1, by - 1, btnW + 2, baseBtnH + 2, 0xFFFF55);
                        drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
                        ctx.method_25303(this.field_22793, (isSelected ? "§e" : "§f") + t.username, bx + 20, by + 6, 0xFFFFFF);
                    } else {
                        drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
                        ctx.method_25303(this.field_22793, "§f" + t.username, bx + 20, by + 6, 0xFFFFFF);
                    }
                }
            }
            // Ends the clip started before the loop, so later drawing is not cut.
            ctx.method_44380();
        } else {
            // Reveal in progress: only draw the widgets
            super.method_25394(ctx, mouseX, mouseY, delta);
        }

        // =====================================================================
        // REVEAL MODAL
        // =====================================================================
        if (isRevealing) {
            // A 180x70 modal centred horizontally, with its top 40 pixels above the vertical
            // middle. The reveal text is drawn scaled by 1.3 around the centre.
            int boxW = 180, boxH = 70;
            int bx = (this.field_22789 - boxW) / 2;
            int by = this.field_22790 / 2 - 40;
            ctx.method_25294(bx, by, bx + boxW, by + boxH, 0xEE111122);
            ctx.method_49601(bx, by, boxW, boxH, 0xFFAA8833);
            ctx.method_25300(this.field_22793,
                    "§b§l✨ RÉVÉLATION ✨", this.field_22789 / 2, by + 8, 0xFFFFFF);
            ctx.method_25300(this.field_22793,
                    "§7Ce joueur est :", this.field_22789 / 2, by + 25, 0xAAAAAA);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(this.field_22789 / 2f, by + 45, 0);
            ctx.method_51448().method_22905(1.3f, 1.3f, 1.3f);
            ctx.method_27534(this.field_22793, class_2561.method_43470(revealedRole), 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Draws the 8x8 face region at (8, 8), then the outer layer at (40, 8), from the 64x64 skin
     * texture, scaled to size. Any exception while resolving the skin is swallowed, so the row
     * simply has no head.
     */
    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = this.field_22787.method_1582().method_52862(profile);
            class_2960 tex = skin.comp_1626();
            context.method_25293(tex, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            context.method_25293(tex, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same dashless, case-insensitive match as getUsername, but returns the entry or null. uuidStr
     * must not be null.
     */
    private net.velneza.loupgarou.LoupGarouState.GamePlayer getPlayer(String uuidStr) {
        String clean = uuidStr.replace("-", "").toLowerCase();
        return net.velneza.loupgarou.LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(clean))
                .findFirst().orElse(null);
    }

    /**
     * Reinserts hyphens at 8-4-4-4-12, turning a 32-character hex string into the dashed UUID
     * form. Input shorter than 20 characters throws StringIndexOutOfBoundsException.
     */
    private String addDashes(String uuid) {
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
                + uuid.substring(16, 20) + "-" + uuid.substring(20);
    }

    /**
     * Null, empty and unknown give false; otherwise only loup, loup_blanc and infect_pere count.
     */
    private boolean isWolfTeam(String roleId) {
        if (roleId == null || roleId.isEmpty() || "unknown".equals(roleId))
            return false;
        return roleId.equals("loup") || roleId.equals("loup_blanc") || roleId.equals("infect_pere");
    }

    /**
     * The target is normalised to lowercase without dashes before sending. actionSent is set only
     * after a successful reply, so a failed claw leaves the other actions usable and shows the
     * error through method_7353.
     */
    private void sendWolfClawAction(String targetUuid) {
        if (actionSent) return;
        String cleanTarget = targetUuid.replace("-", "").toLowerCase();
        net.velneza.loupgarou.LoupGarouClient.doAction(gameId, playerUuid, "wolf_claw", cleanTarget)
                .thenAccept(resp -> {
                    if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        actionSent = true;
                        net.velneza.loupgarou.LoupGarouState.setWolfClawUsed(true);
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        String msg = resp.has("message") ? resp.get("message").getAsString()
                                : (isFr ? "Griffe utilisée !" : "Claw used!");
                        net.velneza.loupgarou.LoupGarouNarrator.pushMessage(
                            "§c§l🐾 " + msg, true, "action");
                        class_310.method_1551().execute(this::method_25419);
                    } else {
                        String err = resp != null && resp.has("error") ? resp.get("error").getAsString() : "Error";
                        class_310.method_1551().execute(() ->
                            class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c" + err), true));
                    }
                });
    }

    /**
     * Loup Blanc : ouvre un écran de sélection du loup-coéquipier cible (Griffe du solitaire).
     */
    private void openSolitaryClawSelection() {
        // Candidates are living players other than self whose role is loup or infect_pere, or who
        // are infected. Zero candidates shows a message, one is struck directly, and several
        // replace all widgets with a picker whose Cancel button rebuilds the normal menu.
        String myUuid = playerUuid.replace("-", "").toLowerCase();
        java.util.List<net.velneza.loupgarou.LoupGarouState.GamePlayer> wolfTeam =
            net.velneza.loupgarou.LoupGarouState.getPlayers().stream()
                .filter(p -> p.isAlive && !p.cleanUuid.equals(myUuid)
                    && p.role != null && (
                        "loup".equals(p.role)
                        || "infect_pere".equals(p.role)
                        || p.isInfected))
                .toList();

        if (wolfTeam.isEmpty()) {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            class_310.method_1551().field_1724.method_7353(
                class_2561.method_43470(isFr ? "§cAucun autre loup disponible !" : "§cNo other wolf available!"), true);
            return;
        }

        if (wolfTeam.size() == 1) {
            sendSolitaryClawAction(wolfTeam.get(0).cleanUuid);
            return;
        }

        this.method_37067();
        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
        // Centres the picker list. For example, 3 wolves with field_22790 300 give yPos = 150 - 37
        // = 113, with buttons at 113, 138 and 163.
        int yPos = this.field_22790 / 2 - (wolfTeam.size() * 25 / 2);

        for (net.velneza.loupgarou.LoupGarouState.GamePlayer w : wolfTeam) {
            this.method_37063(new PremiumButton(this.field_22789 / 2 - 80, yPos + wolfTeam.indexOf(w) * 25, 160, 20,
                class_2561.method_43470("§c§l🐺 " + w.username),
                b -> sendSolitaryClawAction(w.cleanUuid), getThemeColor()));
        }
        this.method_37063(new PremiumButton(this.field_22789 / 2 - 60, this.field_22790 - 35, 120, 20,
            class_2561.method_43470(isFr ? "§7Annuler" : "§7Cancel"), b -> rebuildButtons(), getThemeColor()));
    }

    /**
     * Same success handling as sendWolfClawAction: actionSent is set only after success, followed
     * by a narrator message and a posted close.
     */
    private void sendSolitaryClawAction(String targetUuid) {
        if (actionSent) return;
        net.velneza.loupgarou.LoupGarouClient.doAction(
            gameId, playerUuid, "solitary_claw", targetUuid)
            .thenAccept(resp -> {
                if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                    actionSent = true;
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    String msg = resp.has("message") ? resp.get("message").getAsString()
                            : (isFr ? "Griffe du solitaire utilisée !" : "Solitary claw used!");
                    net.velneza.loupgarou.LoupGarouNarrator.pushMessage(
                        "§f§l🐺 " + msg, true, "action");
                    class_310.method_1551().execute(this::method_25419);
                } else {
                    String err = resp != null && resp.has("error") ? resp.get("error").getAsString() : "Error";
                    class_310.method_1551().execute(() ->
                        class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c" + err), true));
                }
            });
    }

    /**
     * Acts only while field_22787.field_1755 still refers to this screen, so the delayed and
     * posted closes scheduled by the senders do nothing once another screen is current.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null && this.field_22787.field_1755 == this) {
            super.method_25419();
        }
    }

    /**
     * Opaque ARGB theme colour for the effective role. Unknown and null roles share the corbeau
     * grey.
     */
    private int getThemeColor() {
        String effective = this.role;
        if (LoupGarouState.isInfected() && "loups".equals(LoupGarouState.getSubPhase())) {
            effective = "loup";
        }
        if (effective == null)
            return 0xFF57606A;
        switch (effective) {
            case "voyante":
                return 0xFFE2B13C;
            case "renard":
                return 0xFFD46017;
            case "sorciere":
                return 0xFF9E42F5;
            case "cupidon":
            case "joueur_flute":
                return 0xFFFF66CC;
            case "loup":
            case "loup_blanc":
            case "infect_pere":
            case "griffe":
                return 0xFFCF222E;
            case "voleur":
                return 0xFF319F87;
            case "corbeau":
                return 0xFF57606A;
            case "bouclier":
            case "salvateur":
                return 0xFF0969DA;
            case "chasseur":
            case "fusil":
                return 0xFF8B6B2B;
            case "detecteur":
                return 0xFF3BAFFF;
            case "corne_vagabond":
                return 0xFFF5C842;
            default:
                return 0xFF57606A;
        }
    }
    /**
     * Flat button drawn entirely by this class. Its theme colour is fixed at construction, so a
     * role change shows only after the buttons are rebuilt.
     */
    private static class PremiumButton extends class_4185 {
        private final int themeColor;
        private final int bgBaseColor = 0xEE0D121E;

        public PremiumButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int themeColor) {
            super(x, y, width, height, message, onPress, class_4185.field_40754);
            this.themeColor = themeColor;
        }

        @Override
        public void method_25354(class_1144 soundManager) {
            // Plays ModSounds.BUTTON_CLICK through the given class_1144 in place of the parent's
            // click sound.
            soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F));
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Hidden buttons draw nothing; this is how scrolled-out target rows disappear.
            if (!this.field_22764) return;

            boolean hovered = method_25367() || this.method_49606();
            boolean active = this.field_22763;

            // Inactive buttons get a faint background, a grey border and grey text whether or not
            // they are hovered. Active ones use the full theme colour as border on hover and the
            // theme colour at half brightness otherwise.
            int bg = active ? (hovered ? 0xEE161F30 : bgBaseColor) : 0x55070A0E;
            int border = active ? (hovered ? themeColor : darkenColor(themeColor, 0.5f)) : 0xFF2D333B;

            // Simple clean background
            ctx.method_25294(this.method_46426(), this.method_46427(), this.method_46426() + this.field_22758,
                    this.method_46427() + this.field_22759, bg);
            ctx.method_49601(this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, border);

            // Hovering an active button adds a thin highlight strip along the top and a faded
            // outer outline at quarter alpha.
            if (hovered && active) {
                ctx.method_25294(this.method_46426() + 1, this.method_46427() + 1,
                        this.method_46426() + this.field_22758 - 1, this.method_46427() + 2, 0x33FFFFFF);
                int glowColor = fadeColor(themeColor, 0.25f);
                ctx.method_49601(this.method_46426() - 1, this.method_46427() - 1, this.field_22758 + 2,
                        this.field_22759 + 2, glowColor);
            }

            class_2561 text = this.method_25369();
            // Empty messages are skipped, so target buttons created with empty text show only what
            // method_25394 paints over them.
            if (text != null && !text.getString().isEmpty()) {
                int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : 0xFF64748B;
                ctx.method_27534(class_310.method_1551().field_1772, text,
                        this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
            }
        }

        /**
         * Scales the RGB channels by factor and keeps alpha, treating an alpha of 0 as opaque. For
         * example, 0xFFCF222E at 0.5 gives 0xFF671117.
         */
        private int darkenColor(int color, float factor) {
            int a = (color >> 24) & 0xFF; 
            if (a == 0) a = 255;
            int r = Math.max(0, (int)(((color >> 16) & 0xFF) * factor));
            int g = Math.max(0, (int)(((color >> 8) & 0xFF) * factor));
            int b = Math.max(0, (int)((color & 0xFF) * factor));
            return (a << 24) | (r << 16) | (g << 8) | b;
        }

        /**
         * Scales only alpha; when the result is 0, 255 * alphaFactor is used instead. For example,
         * 0xFFCF222E at 0.25 gives 0x3FCF222E.
         */
        private int fadeColor(int color, float alphaFactor) {
            int a = (int)(((color >> 24) & 0xFF) * alphaFactor);
            if (a == 0) a = (int)(255 * alphaFactor);
            int rgb = color & 0x00FFFFFF;
            return (a << 24) | rgb;
        }
    }

    /**
     * This and method_25421 return false instead of the parent's value.
     */
    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Empty body, so nothing from the parent runs here; method_25394 paints its own full-screen
     * gradient.
     */
    @Override
    public void method_25420(class_332 c, int mx, int my, float f) {
    }
}
