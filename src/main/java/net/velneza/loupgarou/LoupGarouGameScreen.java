/*
 * Shows one Loup-Garou game in a fixed 350x280 panel centred on the screen, listing up to twelve
 * players as clickable cards and offering vote or night-action buttons chosen by the phase and
 * role held in LoupGarouState. On init it lays out buttons from whatever state is already there,
 * then asks LoupGarouClient for the game details and the player's role. Both replies are applied
 * through field_22787.execute, which updates the shared state, rebuilds the player buttons and may
 * remove action buttons. Clicking a card stores its index in selectedPlayerIndex, and castVote and
 * doNightAction use that index to pick a target UUID from the same player list. Each request
 * reports its outcome through statusMessage, which the render method draws every frame.
 */
package net.velneza.loupgarou;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;
import net.minecraft.class_8685;

/**
 * Game screen for Loup-Garou.
 * Fancy modernized UI with Night/Day phase adaptive themes and player avatar icons.
 */
public class LoupGarouGameScreen extends class_437 {
    /**
     * Panel size in pixels. Init centres the panel by halving the spare space, so an 854-wide
     * window gives x = (854 - 350) / 2 = 252.
     */
    private static final int SCREEN_WIDTH = 350;
    private static final int SCREEN_HEIGHT = 280;

    /**
     * Top-left corner of the panel, set in init. Every button position and drawing offset is
     * computed from it when the button or drawing is made.
     */
    private int x, y;
    private String gameId;
    /**
     * Last request outcome or prompt, drawn centred near the bottom of the panel. Null hides the
     * line, and each new action overwrites it.
     */
    private String statusMessage = null;

    // Selected target for actions
    private int selectedPlayerIndex = -1;

    // Buttons
    private class_4185 startButton;
    /**
     * Only created in the day phase. It is set back to null when the role reply shows the player
     * is not in the game's player list.
     */
    private class_4185 voteButton;
    /**
     * Holds the most recent action button built in initActionButtons. Only this button and
     * voteButton are removed for non-participants; the witch's heal and poison buttons are not
     * kept in a field.
     */
    private class_4185 actionButton;
    private class_4185 leaveButton;

    // Player selection buttons
    private final List<class_4185> playerButtons = new ArrayList<>();

    /**
     * One GameProfile per UUID string, so drawPlayerHead reuses the same profile every frame
     * instead of building a new one. Entries are never removed while this screen exists.
     */
    private final Map<String, GameProfile> PROFILE_CACHE = new HashMap<>();

    /**
     * Set in init from LanguageUtil and used to pick English rather than French for every label
     * and message.
     */
    private boolean isEnglish = false;

    /**
     * gameId is sent with every request this screen makes.
     */
    public LoupGarouGameScreen(String gameId) {
        super(class_2561.method_43470("Loup-Garou - Partie"));
        this.gameId = gameId;
    }

    /**
     * The start and action button checks read LoupGarouState as it stands before the fetch
     * returns. The fetch callbacks only rebuild player buttons and may remove vote or action
     * buttons; they never add any.
     */
    @Override
    protected void method_25426() {
        this.x = (this.field_22789 - SCREEN_WIDTH) / 2;
        this.y = (this.field_22790 - SCREEN_HEIGHT) / 2;
        // Read again on each init, so the labels follow the language in effect when the widgets
        // are built.
        this.isEnglish = LanguageUtil.isEnglish();

        // Leave button
        this.leaveButton = class_4185.method_46430(class_2561.method_43470("✕ " + (isEnglish ? "Leave" : "Quitter")), btn -> leaveGame())
                .method_46434(x + SCREEN_WIDTH - 80, y + 10, 70, 18)
                .method_46431();
        method_37063(leaveButton);

        // Start button (if host and waiting)
        if (LoupGarouState.isHost() && LoupGarouState.getPhase().equals("waiting")) {
            this.startButton = class_4185.method_46430(class_2561.method_43470(isEnglish ? "Start Game" : "Démarrer"), btn -> startGame())
                    .method_46434(x + SCREEN_WIDTH / 2 - 50, y + SCREEN_HEIGHT - 50, 100, 20)
                    .method_46431();
            method_37063(startButton);
        }

        // Action buttons (if playing)
        if (LoupGarouState.isParticipant()) {
            initActionButtons();
        }

        // Fetch game state
        fetchGameDetails();
    }

    /**
     * A day phase gets a vote button. A night phase gets either the witch's heal and poison pair,
     * or one role action from getActionLabel, and roles mapped to null get nothing. Separately, a
     * dead hunter gets a Last Shot button on the right in any phase, which sends "shoot".
     */
    private void initActionButtons() {
        String phase = LoupGarouState.getPhase();

        // Vote button (for day phase)
        if (phase.equals("day")) {
            voteButton = class_4185.method_46430(class_2561.method_43470(isEnglish ? "Vote (Mayor/Elimination)" : "Voter (Maire/Éliminer)"), btn -> castVote())
                    .method_46434(x + 20, y + SCREEN_HEIGHT - 50, 140, 20)
                    .method_46431();
            method_37063(voteButton);
        }
        // Night actions
        else if (phase.equals("night")) {
            String role = LoupGarouState.getPlayerRole();
            // The witch is checked before the label lookup because getActionLabel has no case for
            // "sorciere" and would return null.
            if (role != null && role.equals("sorciere")) {
                // Witch has both heal and poison
                class_4185 healBtn = class_4185.method_46430(class_2561.method_43470(isEnglish ? "Heal" : "Soigner"), btn -> doNightAction("heal"))
                        .method_46434(x + 20, y + SCREEN_HEIGHT - 50, 60, 20)
                        .method_46431();
                class_4185 poisonBtn = class_4185.method_46430(class_2561.method_43470(isEnglish ? "Poison" : "Empoisonner"), btn -> doNightAction("poison"))
                        .method_46434(x + 90, y + SCREEN_HEIGHT - 50, 80, 20)
                        .method_46431();
                method_37063(healBtn);
                method_37063(poisonBtn);
            } else {
                String actionLabel = getActionLabel(role);
                if (actionLabel != null) {
                    // Passing null makes doNightAction derive the action type from the role.
                    actionButton = class_4185.method_46430(class_2561.method_43470(actionLabel), btn -> doNightAction(null))
                            .method_46434(x + 20, y + SCREEN_HEIGHT - 50, 100, 20)
                            .method_46431();
                    method_37063(actionButton);
                }
            }
        }

        // Hunter death shot
        String role = LoupGarouState.getPlayerRole();
        // This check sits after the phase branches, so it runs whatever the phase is.
        if (role != null && role.equals("chasseur") && !LoupGarouState.isAlive()) {
            actionButton = class_4185.method_46430(class_2561.method_43470(isEnglish ? "Last Shot" : "Dernier Tir"), btn -> doNightAction("shoot"))
                    .method_46434(x + SCREEN_WIDTH - 120, y + SCREEN_HEIGHT - 50, 100, 20)
                    .method_46431();
            method_37063(actionButton);
        }
    }

    /**
     * Null or unlisted roles return null, which means no action button. The role cases mirror the
     * switch in doNightAction, which maps the same roles to action types, so a role added here
     * needs a matching case there.
     */
    private String getActionLabel(String role) {
        if (role == null) return null;
        return switch (role) {
            case "loup", "loup_blanc" -> isEnglish ? "Kill" : "Tuer";
            case "voyante" -> isEnglish ? "See Role" : "Voir un Rôle";
            case "cupidon" -> isEnglish ? "Link" : "Lier";
            case "voleur" -> isEnglish ? "Steal" : "Voler";
            case "petite_fille" -> isEnglish ? "Spy" : "Espionner";
            case "chasseur" -> isEnglish ? "Shoot" : "Tirer";
            default -> null;
        };
    }

    /**
     * Sends two requests. The role is handled only once the game details are queued on the client
     * thread, so the participant check reads this game's players.
     */
    private void fetchGameDetails() {
        // The details future completes when this callback returns, which is after the handling
        // task has been handed to execute.
        CompletableFuture<Void> details = LoupGarouClient.getGame(gameId).thenAccept(response -> {
            field_22787.execute(() -> {
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    // The state is parsed before the buttons are rebuilt because
                    // updatePlayerButtons reads the freshly parsed player list.
                    LoupGarouState.parseGameDetails(response);
                    updatePlayerButtons();
                } else {
                    // On failure the server's error text is used, or a generic word if the reply
                    // has no error field. The player buttons keep their previous layout.
                    statusMessage = LoupGarouClient.formatErrorMessage(
                            response.has("error") ? response.get("error").getAsString() : (isEnglish ? "Error" : "Erreur"));
                }
            });
        });

        // Also fetch our role
        String uuid = class_310.method_1551().field_1724.method_5667().toString();
        // thenCombine waits for both the role reply and the details stage, then passes on only the
        // role reply. If either stage fails exceptionally, the combined stage fails too and this
        // handler does not run.
        LoupGarouClient.getRole(gameId, uuid).thenCombine(details, (response, queued) -> response).thenAccept(response -> {
            field_22787.execute(() -> {
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    LoupGarouState.parseRole(response);

                    // Verify if we are a participant. If not, clean up buttons.
                    boolean isMeParticipant = LoupGarouState.getPlayers().stream()
                            .anyMatch(p -> p.uuid.replace("-", "").toLowerCase().equals(
                                    uuid.replace("-", "").toLowerCase()));

                    // The UUIDs are compared without dashes and case, so "AB-cd" matches "abcd".
                    // Only the vote and action buttons are removed here.
                    if (!isMeParticipant) {
                        if (voteButton != null) {
                            method_37066(voteButton);
                            voteButton = null;
                        }
                        if (actionButton != null) {
                            method_37066(actionButton);
                            actionButton = null;
                        }
                    }
                }
            });
        });
    }

    /**
     * Removing the previous set first keeps repeated fetches from stacking layers of invisible
     * buttons over the cards.
     */
    private void updatePlayerButtons() {
        // Remove old buttons
        for (class_4185 btn : playerButtons) {
            method_37066(btn);
        }
        playerButtons.clear();

        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        int btnY = y + 76;

        // At most 12 rows, 18 px apart. This cap, the first row and the row spacing must match the
        // card loop in the render method, so that each button lies on its card. The buttons are
        // drawn fully transparent, over the cards.
        for (int i = 0; i < players.size() && i < 12; i++) {
            // The loop counter is copied into a final local so each lambda keeps its own row; the
            // third button, for example, sets index 2.
            final int index = i;
            class_4185 btn = class_4185.method_46430(class_2561.method_43470(""), b -> {
                selectedPlayerIndex = index;
                playClickSound();
            })
                    .method_46434(x + 20, btnY, 150, 16)
                    .method_46431();
            btn.method_25350(0.0f);
            method_37063(btn);
            playerButtons.add(btn);
            btnY += 18;
        }
    }

    /**
     * A null or empty UUID draws nothing. Any exception, such as UUID.fromString rejecting a
     * malformed string, draws a grey square instead. A malformed UUID throws before its entry is
     * cached, so it is tried again every frame.
     */
    private void drawPlayerHead(class_332 context, String uuidStr, String username, int x, int y, int size) {
        if (uuidStr == null || uuidStr.isEmpty()) return;
        try {
            // The profile is keyed by the UUID string alone, so the username from the first call
            // is the one kept.
            GameProfile profile = PROFILE_CACHE.computeIfAbsent(uuidStr,
                    k -> new GameProfile(UUID.fromString(uuidStr), username));
            class_8685 textures = field_22787.method_1582().method_52862(profile);

            // Draw the face
            context.method_25293(textures.comp_1626(),
                    x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);

            // Draw the hat layer (overlay)
            context.method_25293(textures.comp_1626(),
                    x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Exception e) {
            // Fallback if the skin fails to render
            context.method_25294(x, y, x + size, y + size, 0xFF555555);
        }
    }

    /**
     * On success the details are fetched again, which rebuilds the player cards. The start button
     * stays on screen because init does not run again here.
     */
    private void startGame() {
        String uuid = class_310.method_1551().field_1724.method_5667().toString();
        statusMessage = isEnglish ? "Starting game..." : "Démarrage...";

        LoupGarouClient.startGame(gameId, uuid).thenAccept(response -> {
            field_22787.execute(() -> {
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    statusMessage = isEnglish ? "Game started!" : "Partie démarrée!";
                    fetchGameDetails();
                } else {
                    statusMessage = LoupGarouClient.formatErrorMessage(
                            response.has("error") ? response.get("error").getAsString() : (isEnglish ? "Error" : "Erreur"));
                }
            });
        });
    }

    /**
     * A vote needs a selection. An index beyond the current list, which can happen if a later
     * fetch shrank the list, returns without any message.
     */
    private void castVote() {
        if (selectedPlayerIndex < 0) {
            statusMessage = isEnglish ? "Select a player first" : "Sélectionnez un joueur";
            return;
        }

        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        if (selectedPlayerIndex >= players.size()) return;

        // The target is whoever now sits at the stored index, so if the list is reordered between
        // the click and the vote, the vote follows the index rather than the player.
        String targetUuid = players.get(selectedPlayerIndex).uuid;
        String myUuid = class_310.method_1551().field_1724.method_5667().toString();

        LoupGarouClient.vote(gameId, myUuid, targetUuid).thenAccept(response -> {
            field_22787.execute(() -> {
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    statusMessage = isEnglish ? "Vote registered!" : "Vote enregistré!";
                } else {
                    statusMessage = LoupGarouClient.formatErrorMessage(
                            response.has("error") ? response.get("error").getAsString() : (isEnglish ? "Error" : "Erreur"));
                }
            });
        });
    }

    /**
     * The "petite_fille" role may act with no target. A forced action such as heal, poison or
     * shoot takes priority over the role switch, and unknown roles send "none".
     */
    private void doNightAction(String forcedAction) {
        if (selectedPlayerIndex < 0 && !LoupGarouState.getPlayerRole().equals("petite_fille")) {
            statusMessage = isEnglish ? "Select a target" : "Sélectionnez une cible";
            return;
        }

        String role = LoupGarouState.getPlayerRole();
        String actionType = forcedAction != null ? forcedAction : switch (role) {
            case "loup", "loup_blanc" -> "kill";
            case "voyante" -> "see";
            case "cupidon" -> "love";
            case "voleur" -> "steal";
            case "petite_fille" -> "spy";
            case "chasseur" -> "shoot";
            default -> "none";
        };

        // Stays empty when there is no valid selection, which is the case for a "petite_fille"
        // action sent without a target.
        String targetUuid = "";
        if (selectedPlayerIndex >= 0 && selectedPlayerIndex < LoupGarouState.getPlayers().size()) {
            targetUuid = LoupGarouState.getPlayers().get(selectedPlayerIndex).uuid;
        }

        String myUuid = class_310.method_1551().field_1724.method_5667().toString();

        LoupGarouClient.doAction(gameId, myUuid, actionType, targetUuid).thenAccept(response -> {
            field_22787.execute(() -> {
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    // A reply carrying target_role, as after a "see" action, shows the revealed
                    // role name instead of the generic success message.
                    if (response.has("target_role")) {
                        String seenRole = response.get("target_role").getAsString();
                        String roleName = LoupGarouState.getRoleDisplayName(seenRole, isEnglish);
                        statusMessage = (isEnglish ? "Role seen: " : "Rôle vu : ") + roleName;
                    } else {
                        statusMessage = isEnglish ? "Action performed!" : "Action effectuée!";
                    }
                } else {
                    statusMessage = LoupGarouClient.formatErrorMessage(
                            response.has("error") ? response.get("error").getAsString() : (isEnglish ? "Error" : "Erreur"));
                }
            });
        });
    }

    /**
     * Spectators clear the game and close the screen at once. Participants send the leave request
     * first and then clear and close whether or not the server reports success.
     */
    private void leaveGame() {
        String uuid = class_310.method_1551().field_1724.method_5667().toString();

        // Check local participant flag to avoid sending API request if we are just a spectator
        boolean isMeParticipant = LoupGarouState.isParticipant();
        if (!isMeParticipant) {
            LoupGarouState.clearGame();
            method_25419();
            return;
        }

        LoupGarouClient.leaveGame(gameId, uuid).thenAccept(response -> {
            field_22787.execute(() -> {
                LoupGarouState.clearGame();
                method_25419();
            });
        });
    }

    /**
     * Guarded because field_22787 may be null, and in that case the sound is skipped.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                    class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Everything is drawn from LoupGarouState on every frame. Participant status is recomputed
     * here by UUID comparison, separately from the isParticipant flag that init and leaveGame use.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Do not call renderBackground to keep game view

        // Main window background card
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, 10,
                0xF20A0D18, 0xFF24344D, 1);

        // Header with Glassmorphism gradient & color custom
        String phase = LoupGarouState.getPhase();
        // Any phase other than "night", including "waiting", gets the warm day colours.
        int topColor = phase.equals("night") ? 0xFF141F36 : 0xFF2D1E0F;
        int bottomColor = phase.equals("night") ? 0xFF0E1626 : 0xFF170F08;
        int accentColor = phase.equals("night") ? 0xFF38BDF8 : 0xFFFFB830;

        ModernRenderer.drawVerticalGradient(context, x + 1, y + 1, SCREEN_WIDTH - 2, 32, 9, topColor, bottomColor);
        ModernRenderer.drawGlassRect(context, x + 1, y + 1, SCREEN_WIDTH - 2, 32, 9, 0x15FFFFFF);
        // The mask keeps the accent's RGB and sets its alpha to 0x40, so 0xFF38BDF8 becomes
        // 0x4038BDF8 for a faint divider line.
        context.method_25294(x + 12, y + 32, x + SCREEN_WIDTH - 12, y + 33, accentColor & 0x00FFFFFF | 0x40000000);

        // An unknown phase string shows "✦ ?" instead of failing.
        String phaseText = switch (phase) {
            case "waiting" -> isEnglish ? "✦ WAITING FOR PLAYERS..." : "✦ EN ATTENTE DE JOUEURS...";
            case "day" -> (isEnglish ? "✦ ☀ DAY " : "✦ ☀ JOUR ") + LoupGarouState.getDayCount();
            case "night" -> (isEnglish ? "✦ ☾ NIGHT " : "✦ ☾ NUIT ") + LoupGarouState.getDayCount();
            default -> "✦ ?";
        };
        context.method_25300(field_22793, phaseText, x + SCREEN_WIDTH / 2, y + 12, accentColor);

        // Check Participant status
        boolean isParticipant = false;
        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        // The player's own UUID is normalised once, outside the loop, in the same way as each
        // entry.
        String myUuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
        for (LoupGarouState.GamePlayer p : players) {
            if (p.uuid.replace("-", "").toLowerCase().equals(myUuid)) {
                isParticipant = true;
                break;
            }
        }

        // Player list cards
        int btnY = y + 76;
        // The 12-row cap, the y + 76 start and the 18-pixel step must match updatePlayerButtons so
        // that each click lands on the card it covers.
        for (int i = 0; i < players.size() && i < 12; i++) {
            LoupGarouState.GamePlayer p = players.get(i);
            boolean isSelected = (selectedPlayerIndex == i);

            // Premium Card backdrop styling
            int cardBg = isSelected ? 0xFF1E2D44 : 0xFF151D2E;
            int cardBorder = isSelected ? 0xFF38BDF8 : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(context, x + 20, btnY, 150, 16, 4, cardBg, cardBorder, 1);

            // Draw Minecraft Player Head
            drawPlayerHead(context, p.uuid, p.username, x + 24, btnY + 2, 12);

            // Render player text
            String name = (p.isAlive ? "§f" : "§7§m") + p.username;
            // The § prefix draws living players in white and dead players in grey with
            // strikethrough.
            context.method_25303(field_22793, name, x + 40, btnY + 4, 0xFFFFFFFF);
            btnY += 18;
        }

        // Action Side Panels
        String role = LoupGarouState.getPlayerRole();
        // A participant whose role is still null gets no role box at all; spectators get the grey
        // Spectator box.
        if (isParticipant && role != null) {
            String roleDisplay = LoupGarouState.getRoleDisplayName(role, isEnglish);
            int color = LoupGarouState.getRoleColor(role);
            ModernRenderer.drawRoundedRectWithBorder(context, x + 10, y + 40, 140, 20, 5, 0xFF151D2E, color, 1);
            context.method_25303(field_22793, (isEnglish ? "Rôle: " : "Rôle: ") + roleDisplay, x + 16, y + 46, color);
        } else if (!isParticipant) {
            ModernRenderer.drawRoundedRectWithBorder(context, x + 10, y + 40, 140, 20, 5, 0xFF151D2E, 0xFF24344D, 1);
            context.method_25303(field_22793, (isEnglish ? "Mode: " : "Mode: ") + (isEnglish ? "Spectator" : "Spectateur"),
                    x + 16, y + 46, 0xFF94A3B8);
        }

        // Is dead overlay
        if (isParticipant && !LoupGarouState.isAlive()) {
            // The death banner is drawn only for participants, so a spectator never sees it.
            ModernRenderer.drawRoundedRectWithBorder(context, x + 10, y + SCREEN_HEIGHT - 90, SCREEN_WIDTH - 20, 20, 6,
                    0x88EF4444, 0xFFEF4444, 1);
            context.method_25300(field_22793, isEnglish ? "☠ YOU ARE DEAD" : "☠ VOUS ÊTES MORT", x + SCREEN_WIDTH / 2, y + SCREEN_HEIGHT - 84, 0xFFFFFFFF);
        }

        // Status message
        if (statusMessage != null) {
            context.method_25300(field_22793, statusMessage, x + SCREEN_WIDTH / 2, y + SCREEN_HEIGHT - 32, 0xFF94A3B8);
        }

        // Display selected target
        if (isParticipant && selectedPlayerIndex >= 0 && selectedPlayerIndex < players.size()) {
            // The index is bounds-checked in the condition above, because the list can shrink
            // after a fetch while the index is kept.
            String selected = players.get(selectedPlayerIndex).username;
            context.method_25303(field_22793, (isEnglish ? "Cible: " : "Cible: ") + "§e" + selected,
                    x + 190, y + 46, 0xFFFFB830);
        }

        // Render standard children widgets
        super.method_25394(context, mouseX, mouseY, delta);
    }

    // Disable the built-in screen darkening background
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }

    @Override
    public boolean method_25421() {
        return false;
    }
}
