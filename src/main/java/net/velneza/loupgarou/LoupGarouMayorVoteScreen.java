/*
 * Shows a panel where the local player picks and then confirms a mayor vote, with one button per
 * living player plus a skip entry, and shows everyone's current votes beside each entry. Setup
 * builds the target list and its buttons from LoupGarouState and starts a vote fetch. The periodic
 * method closes the screen once the sub-phase is no longer "vote_maire", and every 100 calls it
 * refetches votes and rebuilds if the number of living players changed. The fetch runs
 * asynchronously through LoupGarouClient.liveVotes and applies the parsed result through the
 * client's execute call. Drawing repositions the buttons by the scroll offset on every frame, then
 * paints labels, counts and voter heads over them. UUIDs are always compared after stripping
 * dashes and lowercasing, because the fetched votes are stored in that form.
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
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public class LoupGarouMayorVoteScreen extends class_437 {
    private static final class_2960 TEX_CROWN = class_2960.method_60655("minecraft", "textures/item/gold_ingot.png");

    private final String gameId;
    /**
     * Empty when no local player entity exists, so isMeTarget then matches no real player.
     */
    private final String playerUuid;
    private List<LoupGarouState.GamePlayer> targets;

    /**
     * Voter UUID to target UUID, both normalized; a later vote from the same voter overwrites the
     * earlier one, so each voter counts once.
     */
    private final Map<String, String> liveVotes = new HashMap<>();
    /**
     * Normalized voter UUIDs whose vote the server reports as locked.
     */
    private final Set<String> lockedVoters = new HashSet<>();
    /**
     * May hold a raw UUID from a click or a normalized one from the server, hence the normalized
     * comparisons wherever it is read.
     */
    private String mySelectedUuid = null;
    private boolean isLocked = false;

    private int tickCounter = 0;
    /**
     * Keeps at most one request in flight; cleared in the callback's finally block even when
     * parsing throws.
     */
    private boolean fetchingVotes = false;
    /**
     * Pixel offset subtracted from each button's y in the draw method and clamped to zero or more
     * by the scroll handler.
     */
    private double scrollAmount = 0;
    /**
     * Parallel to targets by index; the draw loops read both lists with the same i.
     */
    private final List<class_4185> targetButtons = new ArrayList<>();

    /**
     * Keyed by the raw UUID string, so the same player with and without dashes gets two entries.
     */
    private final Map<String, GameProfile> PROFILE_CACHE = new HashMap<>();
    /**
     * Seeds the first layout, but the draw method recomputes it from the panel position every
     * frame.
     */
    private int startY;
    private float pulseAnim = 0f;

    public LoupGarouMayorVoteScreen() {
        super(class_2561.method_43470(LanguageUtil.isFrench() ? "👑 Élection du Maire" : "👑 Mayor Election"));
        this.gameId = LoupGarouState.getCurrentGameId();
        this.playerUuid = class_310.method_1551().field_1724 != null ? class_310.method_1551().field_1724.method_5667().toString() : "";
    }

    @Override
    protected void method_25426() {
        super.method_37067();

        boolean isFr = LanguageUtil.isFrench();

        // Copied into a mutable list so the skip entry can be appended.
        this.targets = new ArrayList<>(LoupGarouState.getPlayers().stream()
                .filter(p -> p.isAlive)
                .collect(Collectors.toList()));

        // The skip entry always sits last and is sent to the server like any player UUID; the draw
        // loop draws no head for it.
        this.targets.add(new LoupGarouState.GamePlayer("skip-vote", isFr ? "⏩ Passer l'élection" : "⏩ Skip election", true, false, false));

        int btnW = 170;
        int btnH = 22;
        int spacing = 26;

        int rows = Math.min(targets.size(), 8);
        // Example: 5 targets at spacing 26 give 130 px of rows; with a height of 240, startY =
        // (240 - 130) / 2 + 10 = 65.
        this.startY = (this.field_22790 - (rows * spacing)) / 2 + 10;

        // Up to 8 targets form one column; beyond that, entries alternate between a left and a
        // right column.
        boolean isSingleColumn = targets.size() <= 8;

        targetButtons.clear();
        for (int i = 0; i < targets.size(); i++) {
            LoupGarouState.GamePlayer t = targets.get(i);
            final boolean isMeTarget = t.uuid.replace("-", "").toLowerCase().equals(this.playerUuid.replace("-", "").toLowerCase());

            int col = isSingleColumn ? 0 : (i % 2);
            int row = isSingleColumn ? i : (i / 2);

            // Two columns leave a 10 px gap, e.g. width 400 puts left buttons at x 25 and right
            // ones at x 205.
            int bx = isSingleColumn ? (this.field_22789 / 2 - btnW / 2) : (this.field_22789 / 2 + (col == 0 ? -btnW - 5 : 5));
            int by = startY + (row * spacing);

            // The label is left empty because the draw method paints its own text; canVote is
            // checked again on every click.
            class_4185 btn = class_4185.method_46430(class_2561.method_43470(""), b -> {
                if (canVote()) {
                    toggleVote(t.uuid);
                }
            }).method_46434(bx, by, btnW, btnH).method_46431();

            targetButtons.add(btn);
            this.method_37063(btn);
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470(isFr ? "§7Fermer le menu" : "§7Close menu"), btn -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 80, this.field_22790 - 25, 160, 20).method_46431());

        // Loads existing votes at once so earlier choices and locks show before the first periodic
        // refresh.
        fetchLiveVotes();
    }

    private void toggleVote(String targetUuid) {
        // After a lock, every further click is ignored for as long as this screen instance stays
        // open.
        if (isLocked) return;

        // A second click on the currently selected target locks the vote. A click on any other
        // target replaces the selection and sends it unlocked.
        if (mySelectedUuid != null && targetUuid.replace("-", "").toLowerCase().equals(mySelectedUuid.replace("-", "").toLowerCase())) {
            isLocked = true;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "mayor", true);
        } else {
            mySelectedUuid = targetUuid;
            isLocked = false;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "mayor", false);
        }

        // Refetches right away so the new vote shows without waiting for the periodic refresh.
        fetchLiveVotes();
    }

    @Override
    public void method_25393() {
        super.method_25393();

        // Closes the screen as soon as the game leaves the mayor-vote sub-phase, whatever the
        // timer says.
        if (!"vote_maire".equals(LoupGarouState.getSubPhase())) {
            this.method_25419();
            return;
        }

        tickCounter++;
        // Maps the sine wave from the range -1 to 1 onto 0 to 1.
        pulseAnim = (float) (Math.sin(tickCounter * 0.08f) * 0.5 + 0.5);

        // Vote and target refreshes run on every 100th call, not on every call.
        if (tickCounter % 100 == 0) {
            fetchLiveVotes();
            refreshTargets();
        }
    }

    private void refreshTargets() {
        List<LoupGarouState.GamePlayer> currentPlayers = LoupGarouState.getPlayers().stream()
                .filter(p -> p.isAlive)
                .toList();
        // The +1 accounts for the skip entry. Only the count is compared, so a rebuild happens
        // only when players die or appear.
        if (currentPlayers.size() + 1 != targets.size()) {
            // Re-runs the screen setup at its current size, which recreates targets and buttons
            // and fetches votes again.
            method_25423(class_310.method_1551(), this.field_22789, this.field_22790);
        }
    }

    private boolean canVote() {
        return LoupGarouState.canVote() && LoupGarouState.getTimer() > 0;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int spacing = 26;
        boolean isSingleColumn = targets.size() <= 8;
        // Example: 11 targets use two columns, giving ceil(11 / 2) = 6 rows.
        int totalRows = isSingleColumn ? targets.size() : (int) Math.ceil((double) targets.size() / 2.0);
        int maxVisibleRows = Math.min(totalRows, 7);
        // At most 7 rows, and no more than fit in the height minus 95 px of chrome. A height of
        // 240 allows (240 - 95) / 26 = 5 rows.
        maxVisibleRows = Math.max(1, Math.min(maxVisibleRows, (this.field_22790 - 55 - 34 - 6) / spacing));

        if (totalRows > maxVisibleRows) {
            // Example: 8 rows with 5 visible gives maxScroll = 3 * 26 + 10 = 88 px; each wheel
            // unit moves 14 px, and a negative amount scrolls down.
            double maxScroll = (totalRows - maxVisibleRows) * spacing + 10;
            this.scrollAmount = Math.max(0, Math.min(maxScroll, this.scrollAmount - verticalAmount * 14));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void fetchLiveVotes() {
        if (fetchingVotes) return;
        fetchingVotes = true;
        LoupGarouClient.liveVotes(gameId, "mayor").thenAccept(resp -> {
            try {
                // A missing response, a missing flag or a false success flag leaves the current
                // votes untouched.
                if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                    Map<String, String> newVotes = new HashMap<>();
                    Set<String> newLocked = new HashSet<>();
                    for (JsonElement e : resp.getAsJsonArray("votes")) {
                        JsonObject v = e.getAsJsonObject();
                        String voter = v.get("voter_uuid").getAsString().replace("-", "").toLowerCase();
                        String target = v.get("target_uuid").getAsString().replace("-", "").toLowerCase();
                        // The lock flag arrives as a number; only the value 1 counts as locked.
                        boolean locked = v.has("is_locked") && v.get("is_locked").getAsInt() == 1;
                        newVotes.put(voter, target);
                        if (locked) newLocked.add(voter);
                    }
                    // The collections and selection fields are written only inside this task,
                    // which the client runs through its execute call, not on the callback thread.
                    class_310.method_1551().execute(() -> {
                        // Replaces the contents in place only when they differ from what is shown.
                        if (!liveVotes.equals(newVotes) || !lockedVoters.equals(newLocked)) {
                            liveVotes.clear();
                            liveVotes.putAll(newVotes);
                            lockedVoters.clear();
                            lockedVoters.addAll(newLocked);
                        }
                        String cleanMe = playerUuid.replace("-", "").toLowerCase();
                        // Restores the player's own pick and lock from the server, e.g. after
                        // reopening the screen; if the server has no vote from them, the local
                        // selection stays.
                        if (liveVotes.containsKey(cleanMe)) {
                            this.mySelectedUuid = liveVotes.get(cleanMe);
                            this.isLocked = lockedVoters.contains(cleanMe);
                        }
                    });
                }
            } finally {
                fetchingVotes = false;
            }
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        boolean isFr = LanguageUtil.isFrench();
        int timer = LoupGarouState.getTimer();
        // Example: 125 seconds gives " (02:05)"; a timer at zero or below shows nothing.
        String timerStr = timer > 0 ? String.format(" (%02d:%02d)", timer / 60, timer % 60) : "";

        boolean isSingleColumn = targets.size() <= 8;
        int btnW = 170;
        int btnH = 22;
        int spacing = 26;

        int totalRows = isSingleColumn ? targets.size() : (int) Math.ceil((double) targets.size() / 2.0);
        int maxVisibleRows = Math.min(totalRows, 7);

        int panelW = isSingleColumn ? 220 : 380;
        int headerH = 34;
        // Example: 5 visible rows give 34 + 130 + 12 = 176 px, which is then capped at the height
        // minus 55.
        int panelH = headerH + (maxVisibleRows * spacing) + 12;

        int maxAllowedH = this.field_22790 - 55;
        if (panelH > maxAllowedH) panelH = maxAllowedH;

        int px = this.field_22789 / 2 - panelW / 2;
        // Centers the panel in the space above the 25 px strip that holds the close button, but
        // never closer than 12 px to the top.
        int py = (this.field_22790 - 25 - panelH) / 2;
        if (py < 12) py = 12;

        this.startY = py + headerH + 6;

        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 10, 0xF20A0D18, 0xFFFFB830, 1);
        ModernRenderer.drawVerticalGradient(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0xFF2D1E08, 0xFF170F04);
        ModernRenderer.drawGlassRect(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0x15FFFFFF);
        ctx.method_25294(px + 10, py + headerH, px + panelW - 10, py + headerH + 1, 0x40FFB830);

        ctx.method_25300(this.field_22793, (isFr ? "✦ 👑 ÉLECTION DU MAIRE" : "✦ 👑 MAYOR ELECTION") + timerStr, this.field_22789 / 2, py + 7, 0xFFFFB830);
        ctx.method_25300(this.field_22793, isFr ? "Votez pour celui qui dirigera le village !" : "Vote for who will lead the village!", this.field_22789 / 2, py + 19, 0xFF94A3B8);

        int viewTop = py + headerH + 2;
        int viewBottom = py + panelH - 4;
        // Derived from the viewport height, so this can be smaller than maxVisibleRows when the
        // panel was capped.
        int visibleRows = Math.max(1, (viewBottom - viewTop) / spacing);

        for (int i = 0; i < targets.size(); i++) {
            class_4185 btn = targetButtons.get(i);
            int row = targets.size() <= 8 ? i : (i / 2);
            int by = (int) (startY + (row * spacing) - scrollAmount);
            btn.method_46419(by);
            // A button counts as visible only if it lies fully inside the viewport, with 2 px of
            // slack; the overlay loop skips hidden ones.
            btn.field_22764 = by >= viewTop - 2 && by + btnH <= viewBottom + 2;
        }

        // Draws the widgets at their updated positions before the overlays below are painted on
        // top of them.
        super.method_25394(ctx, mouseX, mouseY, delta);

        // Bounds the per-row drawing to the list area between viewTop and viewBottom; the call
        // after the loop ends it.
        ctx.method_44379(px, viewTop, px + panelW, viewBottom);

        for (int i = 0; i < targets.size(); i++) {
            LoupGarouState.GamePlayer t = targets.get(i);
            class_4185 btn = targetButtons.get(i);
            if (!btn.field_22764) continue;

            int bx = btn.method_46426();
            int by = btn.method_46427();
            boolean isMeTarget = t.uuid.replace("-", "").toLowerCase().equals(this.playerUuid.replace("-", "").toLowerCase());
            boolean amIVotingForThis = this.mySelectedUuid != null && t.uuid.replace("-", "").toLowerCase().equals(this.mySelectedUuid.replace("-", "").toLowerCase());

            int btnBg = amIVotingForThis ? 0xFF352610 : 0xFF151D2E;
            int btnBorder = amIVotingForThis ? 0xFFFFB830 : 0xFF24344D;

            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, btnW, btnH, 5, btnBg, btnBorder, 1);

            if (!t.uuid.equals("skip-vote")) {
                drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
            }

            String youStr = isFr ? "(Vous) " : "(You) ";
            String label = isMeTarget ? "§7" + youStr + t.username : "§f" + t.username;
            // The selected row's label overrides both label forms above and keeps the "(You)"
            // prefix when the player votes for themselves.
            if (amIVotingForThis) label = "§e§l" + (isMeTarget ? youStr : "") + t.username;

            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx + 21, by + 7, 0f);
            // Draws the label at 85% scale, starting 21 px in, just right of the 12 px head at
            // offset 4.
            ctx.method_51448().method_22905(0.85f, 0.85f, 0.85f);
            ctx.method_25303(this.field_22793, label, 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();

            final String cleanTarget = t.uuid.replace("-", "").toLowerCase();
            // Compared against the normalized target, so the skip entry matches votes stored as
            // "skipvote".
            int myVoteCount = (int) liveVotes.values().stream().filter(v -> v.equals(cleanTarget)).count();
            if (myVoteCount > 0) {
                String voteCountStr = "§6" + myVoteCount + "✗";
                ctx.method_25303(this.field_22793, voteCountStr, bx + btnW - 20, by + 7, 0xFFD700);
            }

            List<String> votersForThis = liveVotes.entrySet().stream()
                    .filter(e -> e.getValue().equals(cleanTarget))
                    .map(Map.Entry::getKey)
                    .toList();

            int headSize = 10;
            int headSpacing = 12;
            int maxHeadsToShow = Math.min(votersForThis.size(), 4);
            // Right-aligns up to 4 heads before the count. Example: 3 voters give bx + 170 - 28 -
            // 36 = bx + 106, so heads sit at +106, +118 and +130.
            int rightAlign = bx + btnW - 28 - (maxHeadsToShow * headSpacing);

            for (int k = 0; k < maxHeadsToShow; k++) {
                String voterUuid = votersForThis.get(k);
                String voterName = getUsername(voterUuid);
                drawPlayerHead(ctx, voterUuid, voterName, rightAlign + (k * headSpacing), by + 6, headSize);

                if (lockedVoters.contains(voterUuid)) {
                    ctx.method_51448().method_22903();
                    // Places a half-size lock at the head's lower-right corner, raised in z so it
                    // draws above the head.
                    ctx.method_51448().method_46416(rightAlign + (k * headSpacing) + headSize - 4, by + 6 + headSize - 4, 100.0f);
                    ctx.method_51448().method_22905(0.5f, 0.5f, 1.0f);
                    ctx.method_25303(this.field_22793, "🔒", 0, 0, 0xFFFFFF);
                    ctx.method_51448().method_22909();
                }
            }

            // More than 4 voters adds a "+n" marker for the ones without a head.
            if (votersForThis.size() > 4) {
                ctx.method_25303(this.field_22793, "§7+" + (votersForThis.size() - 4), bx + btnW - 26, by + 7, 0xAAAAAA);
            }
        }

        ctx.method_44380();

        if (totalRows > visibleRows) {
            int trackX = px + panelW - 7;
            int trackY = viewTop + 4;
            int trackH = viewBottom - viewTop - 8;
            ctx.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0x33FFFFFF);

            // Uses the viewport-based row count, so the thumb's range can differ from the scroll
            // handler's maxScroll.
            double maxScroll = (totalRows - visibleRows) * spacing + 10;
            float ratio = Math.min(1f, (float) visibleRows / totalRows);
            int thumbH = Math.max(14, (int) (trackH * ratio));
            // Example: trackH 100 and 5 of 8 rows give thumbH 62; at scroll 44 of 88 the thumb
            // sits (100 - 62) * 0.5 = 19 px down the track.
            int thumbY = trackY + (int) ((trackH - thumbH) * Math.min(1.0, Math.max(0.0, scrollAmount / maxScroll)));
            ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, 3, thumbH, 1, 0xFFFFB830);
        }

        // Drawn just below the panel, outside the clipped list area.
        ctx.method_25300(this.field_22793, isFr ? "§8Le vote sera comptabilisé à la fin du temps imparti" : "§8The vote will be counted when the time runs out", this.field_22789 / 2, py + panelH + 5, 0x666666);
    }

    private String getUsername(String uuidStr) {
        String clean = uuidStr.replace("-", "").toLowerCase();
        // Returns "?" when no player in the current state matches, e.g. a voter who has left.
        return LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(clean))
                .findFirst().map(p -> p.username).orElse("?");
    }

    private void drawPlayerHead(class_332 context, String uuidStr, String name, int x, int y, int size) {
        String cleanUuid = uuidStr != null ? uuidStr.replace("-", "").toLowerCase() : "";
        // Prefers the live profile from the player list and falls back to a cached profile built
        // from the UUID and name.
        GameProfile profile = LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(cleanUuid))
                .map(p -> p.profile)
                .findFirst()
                .orElseGet(() -> PROFILE_CACHE.computeIfAbsent(uuidStr, k -> {
                    try {
                        // Server UUIDs arrive without dashes, so 32-character keys get the
                        // 8-4-4-4-12 dashes back before parsing.
                        String fmt = k.length() == 32
                                ? k.substring(0, 8) + "-" + k.substring(8, 12) + "-"
                                + k.substring(12, 16) + "-" + k.substring(16, 20) + "-"
                                + k.substring(20)
                                : k;
                        return new GameProfile(UUID.fromString(fmt), name);
                    } catch (IllegalArgumentException e) {
                        // An unparsable key gets a random UUID; since the result is cached, it
                        // stays the same for that key.
                        return new GameProfile(UUID.randomUUID(), name);
                    }
                }));
        drawPlayerHead(context, profile, x, y, size);
    }

    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = this.field_22787.method_1582().method_52862(profile);
            // Draws the face area of a 64x64 skin, then the overlay layer from (40, 8) on top of
            // it at the same spot.
            context.method_25293(skin.comp_1626(), x, y, size, size, 8.0f, 8f, 8, 8, 64, 64);
            context.method_25293(skin.comp_1626(), x, y, size, size, 40.0f, 8f, 8, 8, 64, 64);
        } catch (Exception e) {
            // Ignore
        }
    }

    private String addDashes(String uuid) {
        // Rebuilds the 8-4-4-4-12 layout; input shorter than 20 characters throws
        // StringIndexOutOfBoundsException.
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12)
                + "-" + uuid.substring(12, 16) + "-"
                + uuid.substring(16, 20) + "-" + uuid.substring(20);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }
}
