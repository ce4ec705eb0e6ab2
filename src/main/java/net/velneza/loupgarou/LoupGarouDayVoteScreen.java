/*
 * Shows the day-phase village vote as a scrollable panel with one button per living player plus a
 * skip entry, and lets the local player pick a target and then lock it. Setup builds the target
 * list and buttons, and each frame the buttons are moved by the scroll offset and hidden outside
 * the view. Every 100 ticks, and after each click, the screen fetches live votes from the server
 * on a background future and swaps the vote maps in on the client thread. The screen closes itself
 * once the sub-phase is no longer "vote", and it rebuilds when the number of living players
 * changes.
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
import java.util.stream.Collectors;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public class LoupGarouDayVoteScreen extends class_437 {
    /**
     * Read once at construction, so every vote and fetch on this screen targets the game that was
     * current when it opened.
     */
    private final String gameId;
    /**
     * Falls back to an empty string when there is no local player, so no target compares equal to
     * "me".
     */
    private final String playerUuid;
    private List<LoupGarouState.GamePlayer> targets;
    /**
     * Maps each voter to their target, with both UUIDs stripped of dashes and lower-cased as they
     * are parsed from the server response.
     */
    private Map<String, String> liveVotes = new HashMap<>();
    /**
     * Holds the normalized UUIDs of voters whose vote the server reports as locked.
     */
    private Set<String> lockedVoters = new HashSet<>();
    /**
     * Kept in the same form as the matching entry's uuid in targets, not normalized, because the
     * render compares it with t.uuid by plain equals.
     */
    private String mySelectedUuid = null;
    private boolean isLocked = false;
    private int tickCounter = 0;
    /**
     * Allows only one live-vote request in flight, so clicks and the 100-tick poll cannot stack
     * requests.
     */
    private boolean fetchingVotes = false;

    /**
     * Pixel offset subtracted from every button's y, kept between 0 and the limit computed in the
     * scroll handler.
     */
    private double scrollAmount = 0;
    /**
     * Parallel to targets by index, and the render loops rely on both lists having the same
     * length.
     */
    private final List<class_4185> targetButtons = new ArrayList<>();

    private int startY;

    public LoupGarouDayVoteScreen() {
        super(class_2561.method_43470(LanguageUtil.isFrench() ? "⚖ Vote du Village" : "⚖ Village Vote"));
        this.gameId = LoupGarouState.getCurrentGameId();
        this.playerUuid = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_5667().toString()
                : "";
    }

    @Override
    protected void method_25426() {
        boolean isFr = LanguageUtil.isFrench();
        // Only living players can be voted for, and the copy into an ArrayList lets the skip entry
        // be appended.
        this.targets = new ArrayList<>(LoupGarouState.getPlayers().stream().filter(p -> p.isAlive).collect(Collectors.toList()));
        // The synthetic "skip-vote" uuid is matched by string in the render so that no head is
        // drawn for it.
        this.targets.add(new LoupGarouState.GamePlayer("skip-vote", isFr ? "⏩ Passer le vote" : "⏩ Skip vote", true, false, false));

        int btnW = 160;
        int btnH = 20;
        int spacing = 24;
        int rows = Math.min(targets.size(), 8);
        // This is only the first placement: the render loop resets each button's y every frame
        // from the panel layout and scroll offset, so only x from here lasts.
        int startY = (this.field_22790 - (rows * spacing)) / 2;

        // Up to eight entries go in one centered column, and more go in two columns 5 px either
        // side of center, alternating left and right by index.
        boolean isSingleColumn = targets.size() <= 8;
        targetButtons.clear();

        for (int i = 0; i < targets.size(); i++) {
            final LoupGarouState.GamePlayer t = targets.get(i);
            boolean isMe = t.uuid.replace("-", "").toLowerCase().equals(playerUuid.replace("-", "").toLowerCase());
            int col = isSingleColumn ? 0 : (i % 2);
            int row = isSingleColumn ? i : (i / 2);
            int bx;
            if (isSingleColumn) {
                bx = this.field_22789 / 2 - btnW / 2;
            } else {
                bx = this.field_22789 / 2 + (col == 0 ? -btnW - 5 : 5);
            }
            int by = startY + row * spacing;

            // The click is ignored unless voting is open and time remains, and t is captured per
            // button so each one toggles its own target.
            class_4185 btn = class_4185.method_46430(class_2561.method_43470(""), b -> {
                if (canVoteDay()) {
                    toggleVote(t.uuid);
                }
            }).method_46434(bx, by, btnW, btnH).method_46431();

            targetButtons.add(btn);
            method_37063(btn);
        }

        method_37063(class_4185.method_46430(class_2561.method_43470(isFr ? "§7Fermer le menu" : "§7Close menu"), btn -> method_25419())
                .method_46434(this.field_22789 / 2 - 80, this.field_22790 - 25, 160, 20).method_46431());

        // Loads the current votes right away so existing selections and lock marks show without
        // waiting for the first poll.
        fetchLiveVotes();
    }

    /**
     * The first click on a target selects it unlocked, and a second click on the same target locks
     * it. Once locked, all clicks are ignored on this client until a fetch reports it unlocked.
     */
    private void toggleVote(String targetUuid) {
        if (isLocked) return;

        // Clicking the already selected target locks the vote
        if (targetUuid.equals(mySelectedUuid)) {
            isLocked = true;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "day", true);
        } else {
            mySelectedUuid = targetUuid;
            isLocked = false;
            LoupGarouClient.voteTemp(gameId, playerUuid, targetUuid, "day", false);
        }
        // Refetches so the panel reflects the server's view of the new vote, though the refetch is
        // skipped if a request is already running.
        fetchLiveVotes();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Leaving the vote sub-phase closes the screen before any polling, which also stops the
        // periodic fetches.
        if (!"vote".equals(LoupGarouState.getSubPhase())) {
            method_25419();
            return;
        }

        tickCounter++;
        // Polls every 100th call, for example on counts 100, 200 and 300.
        if (tickCounter % 100 == 0) {
            fetchLiveVotes();
            refreshTargets();
        }
    }

    private void refreshTargets() {
        List<LoupGarouState.GamePlayer> currentPlayers = LoupGarouState.getPlayers().stream()
                .filter(p -> p.isAlive)
                .toList();
        // The + 1 accounts for the skip entry. Only the count is compared, so a swap of players
        // with the same total does not rebuild the buttons.
        if (currentPlayers.size() + 1 != targets.size()) {
            // Re-running setup at the current size rebuilds targets and buttons, which clears
            // targetButtons first, and triggers a new fetch.
            method_25423(class_310.method_1551(), this.field_22789, this.field_22790);
        }
    }

    private boolean canVoteDay() {
        return LoupGarouState.canVote() && LoupGarouState.getTimer() > 0;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int spacing = 26;
        boolean isSingleColumn = targets.size() <= 8;
        int totalRows = isSingleColumn ? targets.size() : (targets.size() + 1) / 2;
        int maxVisibleRows = Math.min(totalRows, 7);
        // Caps visible rows by the space left once 55 px of margin, the 34 px header and 6 px are
        // taken off. For example, a height of 240 gives 145 / 26 = 5 rows, with at least 1.
        maxVisibleRows = Math.max(1, Math.min(maxVisibleRows, (this.field_22790 - 55 - 34 - 6) / spacing));
        if (totalRows > maxVisibleRows) {
            // At most seven rows show at once, fewer when the panel height is capped. Example: 20
            // entries in two columns make 10 rows, so the scroll limit is 3 * 26 + 10 = 88. Each
            // wheel step moves 14 px, clamped to between 0 and that limit.
            double maxScroll = (totalRows - maxVisibleRows) * spacing + 10;
            scrollAmount = Math.max(0, Math.min(maxScroll, scrollAmount - verticalAmount * 14.0));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void fetchLiveVotes() {
        if (fetchingVotes) return;
        fetchingVotes = true;

        LoupGarouClient.liveVotes(gameId, "day")
                .thenAccept(resp -> {
                    try {
                        // A missing or unsuccessful response leaves the current votes untouched,
                        // while the finally block still clears the in-flight flag.
                        if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                            Map<String, String> newVotes = new HashMap<>();
                            Set<String> newLocked = new HashSet<>();

                            for (JsonElement e : resp.getAsJsonArray("votes")) {
                                JsonObject v = e.getAsJsonObject();
                                String voter = v.get("voter_uuid").getAsString().replace("-", "").toLowerCase();
                                String target = v.get("target_uuid").getAsString().replace("-", "").toLowerCase();
                                // Treats the lock as set only when is_locked is present and equals
                                // 1.
                                boolean locked = v.has("is_locked") && v.get("is_locked").getAsInt() == 1;
                                newVotes.put(voter, target);
                                if (locked) {
                                    newLocked.add(voter);
                                }
                            }

                            // The shared maps and selection fields are written only on the client
                            // thread, since this callback runs on the future's thread.
                            class_310.method_1551().execute(() -> {
                                // Leaves the maps alone when nothing changed, and otherwise clears
                                // and refills them in place.
                                if (!liveVotes.equals(newVotes) || !lockedVoters.equals(newLocked)) {
                                    liveVotes.clear();
                                    liveVotes.putAll(newVotes);
                                    lockedVoters.clear();
                                    lockedVoters.addAll(newLocked);
                                }

                                String cleanMe = playerUuid.replace("-", "").toLowerCase();
                                if (liveVotes.containsKey(cleanMe)) {
                                    String serverTarget = liveVotes.get(cleanMe);
                                    // Converts the server's normalized target back to the matching
                                    // entry's original uuid so the selection highlight matches. If
                                    // no entry matches, it keeps the normalized form, and then
                                    // nothing highlights.
                                    mySelectedUuid = targets.stream()
                                            .map(p -> p.uuid)
                                            .filter(u -> u.replace("-", "").toLowerCase().equals(serverTarget))
                                            .findFirst()
                                            .orElse(serverTarget);
                                    isLocked = lockedVoters.contains(cleanMe);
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
        // Formats seconds as minutes and seconds, so 125 gives " (02:05)", and a timer of 0 or
        // below shows nothing.
        String timerStr = timer > 0 ? String.format(" (%02d:%02d)", timer / 60, timer % 60) : "";

        boolean isSingleColumn = targets.size() <= 8;
        int btnW = 160;
        int btnH = 20;
        int spacing = 26;

        int totalRows = isSingleColumn ? targets.size() : (targets.size() + 1) / 2;
        int maxVisibleRows = Math.min(totalRows, 7);
        int panelW = isSingleColumn ? 220 : 380;
        int headerH = 34;
        // Example with five entries in one column: 34 + 5 * 26 + 12 = 176 px. The height is capped
        // at 55 px less than the screen so the close button stays clear.
        int panelH = headerH + maxVisibleRows * spacing + 12;
        int maxAllowedH = this.field_22790 - 55;
        if (panelH > maxAllowedH) {
            panelH = maxAllowedH;
        }
        int px = this.field_22789 / 2 - panelW / 2;
        // Centers the panel in the space above the close button, but never less than 12 px from
        // the top.
        int py = (this.field_22790 - 25 - panelH) / 2;
        if (py < 12) py = 12;

        startY = py + headerH + 6;

        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 10, 0xF20A0D18, 0xFF24344D, 1);
        ModernRenderer.drawVerticalGradient(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0xFF0E2214, 0xFF08140B);
        ModernRenderer.drawGlassRect(ctx, px + 1, py + 1, panelW - 2, headerH, 9, 0x15FFFFFF);
        ctx.method_25294(px + 10, py + headerH, px + panelW - 10, py + headerH + 1, 0x4010B981);
        ctx.method_25300(this.field_22793, (isFr ? "✦ ⚖ VOTE DU VILLAGE" : "✦ ⚖ VILLAGE VOTE") + timerStr, this.field_22789 / 2, py + 7, 0xFF10B981);
        ctx.method_25300(this.field_22793, isFr ? "Le vote sera validé à la fin du temps imparti !" : "The vote will be confirmed when time runs out!", this.field_22789 / 2, py + 19, 0xFF94A3B8);

        int viewTop = py + headerH + 2;
        int viewBottom = py + panelH - 4;
        // With the 176 px example, the view spans from py + 36 to py + 172, which gives (136) / 26
        // = 5 rows.
        int visibleRows = Math.max(1, (viewBottom - viewTop) / spacing);

        // Position the buttons by scroll offset and hide those outside the visible area
        for (int i = 0; i < targets.size(); i++) {
            class_4185 btn = targetButtons.get(i);
            int row = isSingleColumn ? i : (i / 2);
            int by = (int) (startY + row * spacing - scrollAmount);
            btn.method_46419(by);
            // A button counts as visible only if it lies fully inside the view, give or take 2 px.
            // The later loop skips hidden buttons, so their overlay is not drawn either.
            btn.field_22764 = (by >= viewTop - 2 && by + btnH <= viewBottom + 2);
        }

        super.method_25394(ctx, mouseX, mouseY, delta);

        // Clips the overlays to the list area so partly scrolled rows do not spill over the header
        // or footer.
        ctx.method_44379(px, viewTop, px + panelW, viewBottom);
        for (int i = 0; i < targets.size(); i++) {
            LoupGarouState.GamePlayer t = targets.get(i);
            class_4185 btn = targetButtons.get(i);
            if (!btn.field_22764) continue;

            int bx = btn.method_46426();
            int by = btn.method_46427();
            boolean isMeTarget = t.uuid.replace("-", "").toLowerCase().equals(playerUuid.replace("-", "").toLowerCase());
            boolean amIVotingForThis = t.uuid.equals(mySelectedUuid);

            int btnBg = amIVotingForThis ? 0xFF1E3A24 : 0xFF151D2E;
            int btnBorder = amIVotingForThis ? 0xFF10B981 : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, btnW, btnH, 5, btnBg, btnBorder, 1);

            if (!t.uuid.equals("skip-vote")) {
                drawPlayerHead(ctx, t.profile, bx + 4, by + 4, 12);
            }

            String youStr = isFr ? "(Vous) " : "(You) ";
            // The local player's own entry is grey and prefixed with "(You)", and the selected
            // entry overrides this with green bold.
            String label = isMeTarget ? "§7" + youStr + t.username : "§f" + t.username;
            if (amIVotingForThis) label = "§a§l" + (isMeTarget ? youStr : "") + t.username;

            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx + 21, by + 7, 0);
            ctx.method_51448().method_22905(0.85f, 0.85f, 0.85f);
            ctx.method_25303(this.field_22793, label, 0, 0, 0xFFFFFF);
            ctx.method_51448().method_22909();

            String targetUuidClean = t.uuid.replace("-", "").toLowerCase();
            // Collects normalized voter UUIDs whose target equals this entry's normalized uuid.
            // Skip votes match because "skip-vote" has no dashes and is already lower case.
            List<String> votersForThis = liveVotes.entrySet().stream()
                    .filter(e -> e.getValue().equals(targetUuidClean))
                    .map(Map.Entry::getKey)
                    .toList();

            // The mayor's vote counts double
            int weightedVoteCount = 0;
            for (String voterUuid : votersForThis) {
                weightedVoteCount += isPlayerMayor(voterUuid) ? 2 : 1;
            }

            String corbeauTarget = LoupGarouState.getCorbeauTargetUuid();
            boolean isCorbeauTarget = corbeauTarget != null &&
                    corbeauTarget.replace("-", "").toLowerCase().equals(targetUuidClean);
            if (isCorbeauTarget) {
                // The crow bonus adds 2 to its target even with no voters. For example, a mayor
                // and one other voter plus the crow mark give 2 + 1 + 2 = 5.
                weightedVoteCount += 2;
            }

            if (weightedVoteCount > 0) {
                String voteCountStr = "§a" + weightedVoteCount + "✗";
                if (isCorbeauTarget) {
                    voteCountStr += (isFr ? " §d(+2 Corbeau)" : " §d(+2 Crow)");
                }
                // The count shifts 60 px further left when the crow note is appended, so the
                // longer text fits.
                ctx.method_25303(this.field_22793, voteCountStr, bx + btnW - 20 - (isCorbeauTarget ? 60 : 0), by + 7, 0xFF17D42D);
            }

            int headSize = 10;
            int headSpacing = 12;
            int maxHeadsToShow = Math.min(votersForThis.size(), 4);
            // Right-aligns up to four voter heads at 12 px steps. With four heads the first starts
            // at bx + 160 - 28 - 48 = bx + 84.
            int rightAlign = bx + btnW - 28 - (maxHeadsToShow * headSpacing);

            for (int k = 0; k < maxHeadsToShow; k++) {
                String voterUuid = votersForThis.get(k);
                String voterName = getUsername(voterUuid);
                drawPlayerHead(ctx, voterUuid, voterName, rightAlign + k * headSpacing, by + 6, headSize);

                if (lockedVoters.contains(voterUuid)) {
                    ctx.method_51448().method_22903();
                    // Places the lock mark on the head's lower-right corner with a forward depth
                    // offset, so it is drawn above the head texture.
                    ctx.method_51448().method_46416(rightAlign + k * headSpacing + headSize - 4, by + 6 + headSize - 4, 400);
                    ctx.method_51448().method_22905(0.6f, 0.6f, 1.0f);
                    ctx.method_25303(this.field_22793, "§c🔒", 0, 0, 0xFFFFFF);
                    ctx.method_51448().method_22909();
                }

                if (isPlayerMayor(voterUuid)) {
                    ctx.method_51448().method_22903();
                    // Places the mayor mark just above and left of the head, also with a depth
                    // offset.
                    ctx.method_51448().method_46416(rightAlign + k * headSpacing - 2, by + 6 - 2, 110.0f);
                    ctx.method_51448().method_22905(0.5f, 0.5f, 1.0f);
                    ctx.method_25303(this.field_22793, "§6M", 0, 0, 0xFFFFFF);
                    ctx.method_51448().method_22909();
                }
            }
            if (votersForThis.size() > 4) {
                // Counts voters beyond the four heads shown, so six voters show "+2".
                ctx.method_25303(this.field_22793, "§7+" + (votersForThis.size() - 4), bx + btnW - 26, by + 7, 0xAAAAAA);
            }
        }
        ctx.method_44380();

        // The scrollbar appears only when there are more rows than fit, and its thumb is at least
        // 14 px tall. Its position is scrollAmount as a fraction of that overflow times 26 plus
        // 10, clamped to between 0 and 1.
        if (totalRows > visibleRows) {
            int trackX = px + panelW - 7;
            int trackY = viewTop + 4;
            int trackH = viewBottom - viewTop - 8;
            ctx.method_25294(trackX, trackY, trackX + 3, trackY + trackH, 0x33FFFFFF);
            double maxScroll = (totalRows - visibleRows) * spacing + 10;
            float ratio = Math.min(1.0f, (float) visibleRows / totalRows);
            int thumbH = Math.max(14, (int) (trackH * ratio));
            int thumbY = trackY + (int) ((trackH - thumbH) * Math.min(1.0, Math.max(0, scrollAmount / maxScroll)));
            ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, 3, thumbH, 1, 0xFF10B981);
        }

        ctx.method_25300(this.field_22793, isFr ? "§8Le vote sera validé à la fin du temps imparti !" : "§8The vote will be confirmed when time runs out!", this.field_22789 / 2, py + panelH + 5, 0x666666);
    }

    /**
     * Resolves a UUID in any dash or case form to a name from the current player list, or "?" if
     * there is none.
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
     * Reports false for UUIDs not in the player list, so unknown voters are weighted 1.
     */
    private boolean isPlayerMayor(String uuidStr) {
        String clean = uuidStr.replace("-", "").toLowerCase();
        return LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid.replace("-", "").toLowerCase().equals(clean))
                .findFirst()
                .map(p -> p.isMayor)
                .orElse(false);
    }

    /**
     * Prefers the profile held on the player-list entry, and asks the state for a profile by UUID
     * and name only when no entry matches.
     */
    private void drawPlayerHead(class_332 context, String uuidStr, String name, int x, int y, int size) {
        String cleanUuid = uuidStr != null ? uuidStr.replace("-", "").toLowerCase() : "";
        GameProfile profile = LoupGarouState.getPlayers().stream()
                .filter(p -> p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(cleanUuid))
                .map(p -> p.profile)
                .findFirst()
                .orElseGet(() -> LoupGarouState.getProfile(uuidStr, name));
        drawPlayerHead(context, profile, x, y, size);
    }

    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = field_22787.method_1582().method_52862(profile);
            // Face layer, then hat layer on top
            context.method_25293(skin.comp_1626(), x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            context.method_25293(skin.comp_1626(), x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Exception e) {
        }
    }

    private String addDashes(String uuid) {
        return uuid.substring(0, 8) + "-" +
                uuid.substring(8, 12) + "-" +
                uuid.substring(12, 16) + "-" +
                uuid.substring(16, 20) + "-" +
                uuid.substring(20);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}
}
