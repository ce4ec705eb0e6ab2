/*
 * Shows the wolves' shared vote panel. method_25426 builds the living players plus a skip entry,
 * with one button per entry, and every button click goes through toggleVote, which sends a
 * temporary vote and then re-polls. fetchLiveVotes loads all wolves' votes asynchronously,
 * normalizes UUIDs to lowercase without dashes, and swaps the results into liveVotes and
 * lockedVoters on the client thread. The render method reads those maps every frame to draw
 * counts, voter heads and lock icons, and repositions the buttons from startY and scrollAmount.
 * The tick method closes the screen once the sub-phase leaves vote_loup or the player dies, and
 * every 100 ticks it re-polls and rebuilds if the number of living players changed.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8685;

/**
 * Interface de vote pour la meute des loups.
 *
 * ─── Layout ────────────────────────────────────────────────────────────────
 * Chaque ligne joueur contient :
 *   [TÊTE 12px] [Nom du joueur] ........... [mini-têtes votants · 3✗]
 *
 * ─── Mise à jour des votes ─────────────────────────────────────────────────
 * Les votes sont récupérés à l'ouverture, après chaque vote et toutes les
 * 100 ticks, puis stockés dans une Map locale. L'affichage des têtes est
 * actualisé à chaque frame.
 */
public class LoupGarouWolfVoteScreen extends class_437 {

    /**
     * Captured once at construction, so every vote and poll uses this game id even if the current
     * game changes later.
     */
    private final String gameId;
    /**
     * Dashed UUID text of the local player, or empty when no player existed at construction; it is
     * always compared after stripping dashes and lowercasing.
     */
    private final String playerUuid;

    /**
     * Rebuilt on each init; index i here matches index i in targetButtons, which both render loops
     * rely on.
     */
    private List<LoupGarouState.GamePlayer> targets;

    /** voterUuid → targetUuid (mis à jour par polling) */
    private Map<String, String> liveVotes = new HashMap<>();

    /** voterUuid (normalisés) ayant verrouillé leur vote */
    private Set<String> lockedVoters = new HashSet<>();

    /** targetUuid sélectionné par ce joueur */
    private String mySelectedUuid = null;

    /** Boolean indicating if the current vote is locked */
    private boolean isLocked = false;

    /**
     * Never reset, including when the screen re-inits, so polls keep firing on every multiple of
     * 100 ticks.
     */
    private int tickCounter    = 0;
    /**
     * Prevents overlapping requests; it is cleared in the finally block of the async callback, so
     * a failed or unsuccessful response still allows the next poll.
     */
    private boolean fetchingVotes = false;

    /** Scroll state */
    private double scrollAmount = 0;

    /** Boutons de vote par cible */
    private final List<class_4185> targetButtons = new ArrayList<>();
    /**
     * Keyed by the UUID string exactly as passed in, and holds profiles only for voters not found
     * in the player list.
     */
    private final Map<String, GameProfile> PROFILE_CACHE = new HashMap<>();
    /**
     * Set in init for the first layout, then recomputed every frame in render from the panel
     * position.
     */
    private int startY;

    public LoupGarouWolfVoteScreen() {
        super(class_2561.method_43470(LanguageUtil.isFrench()
                ? "🐺 Vote des Loups-Garous"
                : "🐺 Werewolf Vote"));
        this.gameId     = LoupGarouState.getCurrentGameId();
        // With no player, this stays empty, so no target ever matches as the local player.
        this.playerUuid = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667().toString() : "";
    }

    @Override
    protected void method_25426() {
        method_37067();

        boolean isFr = LanguageUtil.isFrench();
        // Copied into an ArrayList because the skip entry is appended next, and Collectors.toList
        // does not promise a mutable list.
        this.targets = new ArrayList<>(
                LoupGarouState.getPlayers().stream()
                        .filter(p -> p.isAlive)
                        .collect(Collectors.toList())
        );

        // Add skip option
        targets.add(new LoupGarouState.GamePlayer("skip-vote",
                isFr ? "⏩ Passer le vote" : "⏩ Skip vote",
                true, false, false)); // profil factice

        // Layout responsive to screen space
        int btnW    = 170;
        int btnH    = 22;
        int spacing = 26;
        
        // At most 8 rows are used for centering; with 5 targets and a height of 240, startY = (240
        // - 130) / 2 + 10 = 65.
        int rows      = Math.min(targets.size(), 8);
        startY        = (field_22790 - rows * spacing) / 2 + 10;
        // The skip entry counts too, so a single column holds at most 7 living players.
        boolean isSingleColumn = targets.size() <= 8;

        targetButtons.clear();

        for (int i = 0; i < targets.size(); i++) {
            LoupGarouState.GamePlayer t = targets.get(i);
            boolean isMe = t.uuid.replace("-","").toLowerCase()
                    .equals(playerUuid.replace("-","").toLowerCase());

            // Une seule colonne si moins de 9 entrées, sinon deux colonnes.
            int col = isSingleColumn ? 0 : (i % 2);
            // In two columns, entries pair left then right; index 5 goes to col 1, row 2.
            int row = isSingleColumn ? i : (i / 2);

            int bx;
            if (isSingleColumn) {
                bx = field_22789 / 2 - btnW / 2;
            } else {
                // The two columns sit 5 px either side of center, 2 * 170 + 10 = 350 px wide,
                // inside the 380 px panel drawn by render.
                bx = field_22789 / 2 + (col == 0 ? -btnW - 5 : 5);
            }
            int by = startY + row * spacing;

            // The label is left empty because render draws the name, heads and counts over the
            // button itself.
            class_4185 btn = class_4185.method_46430(
                    class_2561.method_43470(""),
                    b -> {
                        // Permission is checked at click time, so clicks after the timer reaches
                        // zero do nothing.
                        if (canVote()) toggleVote(t.uuid);
                    })
                    .method_46434(bx, by, btnW, btnH)
                    .method_46431();
            targetButtons.add(btn);
            method_37063(btn);
        }

        // "Fermer" minimal
        method_37063(class_4185.method_46430(
                class_2561.method_43470(isFr ? "§7Fermer le menu" : "§7Close menu"),
                b -> method_25419()
        ).method_46434(field_22789 / 2 - 80, field_22790 - 25, 160, 20).method_46431());

        fetchLiveVotes();
    }

    /**
     * The first click on a target sends an unlocked vote and selects it; a second click on the
     * same target sends a locked vote. After that every click is ignored unless a poll reports the
     * vote unlocked.
     */
    private void toggleVote(String targetUuid) {
        if (isLocked) return;

        // mySelectedUuid holds the uuid in the same form as targets because fetchLiveVotes maps it
        // back, so a repeat click matches here.
        if (targetUuid.equals(mySelectedUuid)) {
            // Lock!
            isLocked = true;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "loup", true);
        } else {
            // Select / change
            mySelectedUuid = targetUuid;
            isLocked = false;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "loup", false);
        }

        // Re-polls so the counts show the new vote; this is skipped if a poll is already in
        // flight.
        fetchLiveVotes();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        
        // Auto-close when the night ends for the wolf
        if (!"vote_loup".equals(LoupGarouState.getSubPhase()) || !LoupGarouState.isAlive()) {
            method_25419();
            return;
        }

        // At 100 ticks per refresh, the first poll after opening comes from init, and later ones
        // come from this counter.
        tickCounter++;
        // Refresh every 5 seconds (100 ticks) instead of continuous
        if (tickCounter % 100 == 0) {
            fetchLiveVotes();
            // If the number of players changes (due to deaths or refreshes), reinitialize
            refreshTargets();
        }
    }

    /**
     * Compares the living count plus one for the skip entry with targets.size(). With 6 living and
     * 7 targets nothing happens; after a death, 5 + 1 ≠ 7 triggers a full re-init through
     * method_25423. mySelectedUuid, isLocked and scrollAmount survive the rebuild because init
     * does not touch them. Only counts are compared, so a change that keeps the same number of
     * players goes unnoticed.
     */
    private void refreshTargets() {
        List<LoupGarouState.GamePlayer> currentPlayers = LoupGarouState.getPlayers().stream()
                .filter(p -> p.isAlive).toList();
        // Verify if the number of targets must be updated
        if (currentPlayers.size() + 1 != targets.size()) {
            method_25423(class_310.method_1551(), field_22789, field_22790);
        }
    }

    /**
     * Both the game state's permission and a positive timer are required.
     */
    private boolean canVote() {
        return LoupGarouState.canVote() && LoupGarouState.getTimer() > 0;
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 ctx, int mx, int my, float d) {
        // Fully transparent; the panel draws its own background
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Mirrors the panel-height math in render so the scroll range matches what is drawn.
        int spacing = 26;
        boolean isSingleColumn = targets.size() <= 8;
        int totalRows  = isSingleColumn ? targets.size() : (targets.size() + 1) / 2;
        // panelH minus 40 equals viewBottom minus viewTop in render (header 34, top gap 2, bottom
        // gap 4). With 16 targets there are 8 rows: min(8,7) gives 34 + 182 + 12 = 228, and (228 -
        // 40) / 26 = 7 visible rows.
        int maxVisibleRows = Math.max(1, (Math.min(34 + Math.min(totalRows, 7) * spacing + 12, field_22790 - 55) - 40) / spacing);
        // The wheel is consumed only when rows overflow; otherwise it passes to the parent.
        if (totalRows > maxVisibleRows) {
            // In the 16-target case, (8 - 7) * 26 + 10 = 36 px of scroll, and each wheel step of 1
            // moves 14 px.
            double maxScroll = (totalRows - maxVisibleRows) * spacing + 10;
            this.scrollAmount = Math.max(0, Math.min(maxScroll, this.scrollAmount - verticalAmount * 14));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The response is parsed on the callback thread into fresh collections, and the fields are
     * changed only inside the task posted to the client thread.
     */
    private void fetchLiveVotes() {
        if (fetchingVotes) return;
        fetchingVotes = true;
        LoupGarouClient.liveVotes(gameId, "loup").thenAccept(resp -> {
            try {
                // Without success set to true, the previous votes are kept unchanged.
                if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                    Map<String, String> newVotes = new HashMap<>();
                    Set<String> newLocked = new HashSet<>();
                    for (JsonElement e : resp.getAsJsonArray("votes")) {
                        JsonObject v = e.getAsJsonObject();
                        // Keys and targets are normalized so they match targets and player uuids
                        // compared the same way.
                        String voter  = v.get("voter_uuid").getAsString().replace("-","").toLowerCase();
                        String target = v.get("target_uuid").getAsString().replace("-","").toLowerCase();
                        // A vote counts as locked only when is_locked is present and equals 1.
                        boolean locked = v.has("is_locked") && v.get("is_locked").getAsInt() == 1;
                        // If one voter appears twice, the later entry wins.
                        newVotes.put(voter, target);
                        if (locked) newLocked.add(voter);
                    }
                    class_310.method_1551().execute(() -> {
                        // Both collections are replaced together, and only when either one
                        // differs.
                        if (!liveVotes.equals(newVotes) || !lockedVoters.equals(newLocked)) {
                            liveVotes = new HashMap<>(newVotes);
                            lockedVoters = new HashSet<>(newLocked);
                        }
                        
                        // Update our own vote locally if the server reports one
                        String cleanMe = playerUuid.replace("-","").toLowerCase();
                        // When the server has no vote from this player, the local selection and
                        // lock are kept.
                        if (liveVotes.containsKey(cleanMe)) {
                            String mine = liveVotes.get(cleanMe);
                            // Maps the normalized target back to the form stored in targets, so
                            // the equality checks in render and toggleVote succeed; it falls back
                            // to the normalized value if no target matches.
                            mySelectedUuid = targets.stream().map(t -> t.uuid)
                                    .filter(u -> u.replace("-","").toLowerCase().equals(mine))
                                    .findFirst().orElse(mine);
                            // The local lock follows the server, which can unlock a vote locked by
                            // a click.
                            isLocked = lockedVoters.contains(cleanMe);
                        }
                    });
                }
            } finally { fetchingVotes = false; }
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        boolean isFr = LanguageUtil.isFrench();
        int timer = LoupGarouState.getTimer();
        // A timer of 125 shows as " (02:05)"; at zero or below, no time is shown.
        String timerStr = timer > 0
                ? String.format(" (%02d:%02d)", timer/60, timer%60) : "";

        boolean isSingleColumn = targets.size() <= 8;
        int btnW       = 170;
        int btnH       = 22;
        int spacing    = 26;
        // Nine targets in two columns give (9 + 1) / 2 = 5 rows.
        int totalRows  = isSingleColumn ? targets.size() : (targets.size() + 1) / 2;
        int maxVisibleRows = Math.min(totalRows, 7);

        int panelW = isSingleColumn ? 220 : 380;
        int headerH = 34;
        // Five rows give 34 + 130 + 12 = 176 px, then the height is capped at the screen height
        // minus 55.
        int panelH  = headerH + maxVisibleRows * spacing + 12;
        
        int maxAllowedH = field_22790 - 55;
        if (panelH > maxAllowedH) panelH = maxAllowedH;

        int px = field_22789 / 2 - panelW / 2;
        // The panel is centered in the space above the 25 px close-button strip, and never starts
        // above y = 12.
        int py = (field_22790 - 25 - panelH) / 2;
        if (py < 12) py = 12;

        // Rows start 6 px below the header; the scroll handler and the button positions both
        // depend on this value.
        this.startY = py + headerH + 6;

        // ── Panel Container ────────────────────────────────────────────────
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 10, 0xF20A0D18, 0xFFEF4444, 1);
        net.velneza.client.phone.rendering.ModernRenderer.drawVerticalGradient(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0xFF2D0D12, 0xFF17080B);
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0x15FFFFFF);
        ctx.method_25294(px + 10, py + headerH, px + panelW - 10, py + headerH + 1, 0x40EF4444);

        ctx.method_25300(field_22793,
                (isFr ? "✦ 🐺 VOTE DES LOUPS-GAROUS" : "✦ 🐺 WEREWOLF VOTE") + timerStr,
                field_22789 / 2, py + 7, 0xFFEF4444);
        ctx.method_25300(field_22793,
                isFr ? "Le vote est partagé entre tous les loups !" : "The vote is shared between all wolves!",
                field_22789 / 2, py + 19, 0xFF94A3B8);

        // ── Scrollable List Area ──────────────────────────────────────────
        int viewTop = py + headerH + 2;
        int viewBottom = py + panelH - 4;
        // This gives the same visible-row count as the scroll handler, and the scrollbar below
        // uses it.
        int visibleRows = Math.max(1, (viewBottom - viewTop) / spacing);

        for (int i = 0; i < targets.size(); i++) {
            class_4185 btn = targetButtons.get(i);
            int row = isSingleColumn ? i : (i / 2);
            int by = (int)(startY + row * spacing - scrollAmount);
            
            btn.method_46419(by);
            // A 2 px tolerance keeps edge rows visible; buttons outside the view are hidden, and
            // the custom draw loop skips them.
            btn.field_22764 = (by >= viewTop - 2) && (by + btnH <= viewBottom + 2);
        }

        // The parent draws the widgets only after their positions and visibility have been set for
        // this frame.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // ── Enable Scissor / Clipping ─────────────────────────────────────
        ctx.method_44379(px, viewTop, px + panelW, viewBottom);

        // ── Draw dark theme buttons with player profiles and customized counts ──
        for (int i = 0; i < targets.size(); i++) {
            LoupGarouState.GamePlayer t = targets.get(i);
            class_4185 btn = targetButtons.get(i);
            if (!btn.field_22764) continue;

            // Layout bounds
            int bx = btn.method_46426();
            int by = btn.method_46427();

            boolean isMeTarget = t.uuid.replace("-", "").toLowerCase().equals(playerUuid.replace("-", "").toLowerCase());
            // This compares the raw uuid, which works because fetchLiveVotes stores mySelectedUuid
            // in the form used by targets.
            boolean amIVotingForThis = t.uuid.equals(mySelectedUuid);

            // Red background if we are targeting this
            int btnBg = amIVotingForThis ? 0xFF351419 : 0xFF151D2E;
            int btnBorder = amIVotingForThis ? 0xFFEF4444 : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, btnW, btnH, 5, btnBg, btnBorder, 1);

            // ── Draw target character head ──
            if (!t.uuid.equals("skip-vote")) {
                drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
            }

            // ── Draw target username label ──
            String youStr = isFr ? "(Vous) " : "(You) ";
            // The label is grey for the player's own row and white for others; the selected target
            // turns bold red.
            String label = isMeTarget ? "§7" + youStr + t.username : "§f" + t.username;
            if (amIVotingForThis) {
                label = "§c§l" + (isMeTarget ? youStr : "") + t.username;
            }
            // The name is drawn at 85% scale around bx + 21, by + 7, inside a pushed matrix so the
            // scale does not leak.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx + 21, by + 7, 0);
            ctx.method_51448().method_22905(0.85f, 0.85f, 0.85f);
            ctx.method_25303(field_22793, label, 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();

            // ── Render how many votes this target has got ──
            String targetUuidClean = t.uuid.replace("-", "").toLowerCase();
            List<String> votersForThis = liveVotes.entrySet().stream()
                    .filter(e -> e.getValue().equals(targetUuidClean))
                    .map(Map.Entry::getKey)
                    .toList();
            
            int myVoteCount = votersForThis.size();
            if (myVoteCount > 0) {
                String voteCountStr = "§c" + myVoteCount + "✗";
                ctx.method_25303(field_22793, voteCountStr, bx + btnW - 20, by + 7, 0xFF5555);
            }

            // ── Render small miniheads of voters on top ──
            int headSize = 10;
            int headSpacing = 12;
            int maxHeadsToShow = Math.min(votersForThis.size(), 4);
            // With 3 voters, heads start at bx + 170 - 4 - 36 - 24 = bx + 106, leaving about 24 px
            // on the right for the count.
            int rightAlign = bx + btnW - 4 - (maxHeadsToShow * headSpacing) - 24;
            
            for (int k = 0; k < maxHeadsToShow; k++) {
                String voterUuid = votersForThis.get(k);
                String voterName = getUsername(voterUuid);
                drawPlayerHead(ctx, voterUuid, voterName, rightAlign + (k * headSpacing), by + 6, headSize);

                // If this specific voter has confirmed and locked their decision
                if (lockedVoters.contains(voterUuid)) {
                    ctx.method_51448().method_22903();
                    // The lock icon is placed at the head's lower corner with a raised z so it
                    // draws above the head.
                    ctx.method_51448().method_46416(rightAlign + (k * headSpacing) + headSize - 4, by + 6 + headSize - 4, 200);
                    ctx.method_51448().method_22905(0.5f, 0.5f, 1.0f);
                    ctx.method_25303(field_22793, "§c§l🔒", 0, 0, 0xFFFFFF);
                    ctx.method_51448().method_22909();
                }
            }

            // Only 4 heads are drawn; 6 voters add "+2".
            if (votersForThis.size() > 4) {
                ctx.method_25303(field_22793, "§7+" + (votersForThis.size() - 4), bx + btnW - 26, by + 7, 0xAAAAAA);
            }
        }

        // Disable Scissor / Clipping
        ctx.method_44380();

        // ── Custom scroll bar on the right ────────────────────────────────
        if (totalRows > visibleRows) {
            int trackX = px + panelW - 7;
            int trackY = viewTop + 4;
            int trackH = viewBottom - viewTop - 8;

            ctx.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0x33FFFFFF);
            // This is the same range as the scroll handler's maxScroll, so the thumb reaches the
            // track end at full scroll.
            double maxScroll = (totalRows - visibleRows) * spacing + 10;
            float ratio = Math.min(1.0f, (float)visibleRows / totalRows);
            // With 8 rows and 7 visible, the thumb is 7/8 of the track, but never shorter than 14
            // px.
            int thumbH = Math.max(14, (int)(trackH * ratio));
            // The scroll fraction is clamped to 0–1, keeping the thumb inside the track.
            int thumbY = trackY + (int)((trackH - thumbH) * Math.min(1.0, Math.max(0.0, scrollAmount / maxScroll)));
            
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, 3, thumbH, 1, 0xFFEF4444);
        }

        // The footer is drawn just below the panel, outside the clipped area.
        ctx.method_25300(field_22793,
                isFr ? "§8Le vote sera comptabilisé à la fin du temps imparti" : "§8The vote will be counted when the time runs out",
                field_22789 / 2, py + panelH + 5, 0x666666);
    }

    /**
     * Returns "?" when no player has this uuid in either form.
     */
    private String getUsername(String uuidStr) {
        String clean = uuidStr.replace("-", "").toLowerCase();
        return LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(clean))
                .findFirst()
                .map(p -> p.username)
                .orElse("?");
    }

    /**
     * A profile from the player list is preferred. Otherwise one is built and cached under the raw
     * uuidStr, so the same voter is not rebuilt every frame.
     */
    private void drawPlayerHead(class_332 context, String uuidStr, String name, int x, int y, int size) {
        String cleanUuid = uuidStr != null ? uuidStr.replace("-", "").toLowerCase() : "";
        
        GameProfile profile = LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(cleanUuid))
                .map(p -> p.profile)
                .findFirst()
                .orElseGet(() -> PROFILE_CACHE.computeIfAbsent(uuidStr, k -> {
                    try {
                        // 32 characters are split 8-4-4-4-12, so "0123…" becomes "01234567-89ab-…"
                        // before UUID.fromString parses it.
                        String fmt = k.length() == 32
                                ? k.substring(0, 8) + "-" + k.substring(8, 12) + "-" + k.substring(12, 16) + "-" + k.substring(16, 20) + "-" + k.substring(20)
                                : k;
                        return new GameProfile(UUID.fromString(fmt), name);
                    } catch (IllegalArgumentException e) {
                        // Unparseable text gets a random UUID; because it is cached, the same key
                        // keeps the same profile.
                        return new GameProfile(UUID.randomUUID(), name);
                    }
                }));

        drawPlayerHead(context, profile, x, y, size);
    }

    /**
     * Draws the 8×8 face region at (8,8) of the 64×64 skin and then the overlay region at (40,8)
     * on top, both scaled to size. Any exception leaves the head undrawn.
     */
    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = field_22787.method_1582().method_52862(profile);
            context.method_25293(skin.comp_1626(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
            context.method_25293(skin.comp_1626(), x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
        } catch (Exception ignored) {
            // ignore missing skins
        }
    }

    // Inserts dashes into a 32-character UUID string
    private String addDashes(String uuid) {
        // Splits a 32-character string 8-4-4-4-12; shorter input throws
        // StringIndexOutOfBoundsException.
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" +
               uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20);
    }
}
