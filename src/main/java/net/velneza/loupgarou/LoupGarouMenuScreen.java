/*
 * Draws and drives a fixed 320x240 Loup-Garou menu with three pages: a lobby (sidebar plus player
 * list), a rules browser and a personal statistics page, chosen by the showRules and showStats
 * flags. Server calls go through LoupGarouClient, and their results are handed back through
 * field_22787.execute before they touch LoupGarouState or this screen. refreshUI then rebuilds the
 * clickable CustomButton lists from that shared state. Polling runs from method_25393, throttled
 * by the static lastFetchTime and isFetching pair, in the chain fetchInitialData, then
 * fetchGameDetails or fetchWaitingGames, then refreshUI. The static updateTick polls game details
 * only while no menu instance is registered in activeInstance.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.sound.ModSounds;
import net.velneza.sound.MusicManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6880;
import net.minecraft.class_8685;

/**
 * Modern menu for Loup-Garou.
 * Left side: Compact floating buttons (Rules, Stats).
 * Right side: Lobby list with Player Heads.
 */
public class LoupGarouMenuScreen extends class_437 {

    /**
     * Fixed panel size in GUI units. Every region, button and scissor box below is an offset from
     * the panel's top-left corner (x, y), so changing these moves the whole layout.
     */
    private static final int SCREEN_WIDTH = 320; 
    private static final int SCREEN_HEIGHT = 240; 

    /**
     * Top-left corner of the panel, set in method_25426. refreshUI reads them when it creates
     * buttons, so buttons only pick up a new position after refreshUI runs again.
     */
    private int x, y;
    /**
     * Text shown in the bottom row by method_25394. Null hides it. A message containing "..."
     * never expires on its own and is cleared by fetchInitialData; any other message is dropped 5
     * seconds after statusMessageTime.
     */
    private String statusMessage = null;
    private long statusMessageTime = 0;

    /**
     * Page selection. The buttons keep at most one of the two true, but the constructor can set
     * both; method_25394 then shows stats, and the Back button clears showStats first.
     */
    private boolean showStats = false;
    private boolean showRules = false;
    /**
     * Holds a raw key from ruleCategories, not a display name. renderRules converts it with
     * getCategoryDisplayName before comparing it with button labels.
     */
    private String selectedRuleCategory = "Règlement";
    /**
     * Scroll offsets in pixels, subtracted from row positions when drawing. method_25401 only
     * clamps them at zero, in steps of 15 per wheel unit.
     */
    private float ruleCategoryScrollY = 0;
    private float ruleContentScrollY = 0;
    private float lobbyScrollY = 0;
    private float statsScrollY = 0;
    /**
     * Role id to image URL, filled from the LoupGarouState cache or the roles endpoint. While it
     * stays empty, method_25393 asks for it again on later ticks.
     */
    private final Map<String, String> rolesConfig = new HashMap<>();

    /**
     * Comes from the session UUID in its dashed toString form. Every comparison below strips
     * dashes and lowercases both sides, so dashed and undashed forms match.
     */
    private String playerUuid;
    private String playerName;
    /**
     * Local mirror of this player's ready flag. fetchGameDetails resyncs it from the player list,
     * and toggleReady changes it only after the server reports success.
     */
    private boolean isReady = false;
    /**
     * Set just before switching to the game screen. It stops tick polling and skips the leave
     * checks in method_25426 and method_25432, so opening the game does not drop the player from
     * it.
     */
    private boolean isTransitioning = false;
    /**
     * When true, the close and Back buttons open LoupGarouLauncherScreen instead of calling
     * method_25419.
     */
    private boolean fromLauncher = false;

    // Eviter les appels API infinis
    private static volatile long lastFetchTime = 0;
    /**
     * Static, so the throttle and in-flight guard are shared across menu instances. isFetching is
     * set by fetchInitialData and cleared in the fetch callbacks; method_25426 resets both so a
     * flag left by an earlier instance cannot block the new one.
     */
    private static volatile boolean isFetching = false;
    /**
     * Per instance, so running method_25426 again on the same screen does not repeat the initial
     * fetches or reset the shared throttle.
     */
    private boolean hasInitialized = false;

    /**
     * Minimal clickable box: method_25402 runs action on a left click when the button is visible,
     * active and under the cursor, and render draws it with hover and disabled colours.
     */
    private static class CustomButton {
        int x, y, width, height;
        String label;
        boolean active = true, visible = true;
        Runnable action;
        int color;

        CustomButton(int x, int y, int width, int height, String label, int color, Runnable action) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            this.label = label; this.color = color; this.action = action;
        }

        /**
         * Edges are inclusive: a button at x = 10 with width 80 reacts from mx = 10 through mx =
         * 90.
         */
        boolean isHovered(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        void render(class_332 context, class_327 tr, int mx, int my) {
            if (!visible) return;
            boolean hovered = isHovered(mx, my);
            // An inactive button keeps the dim border and text whether hovered or not, which is
            // how the selected rule category looks disabled.
            int borderColor = active ? (hovered ? 0xFF38BDF8 : color) : 0xFF24344D;
            int bgColor = hovered && active ? 0xFF1E2D44 : 0xFF151D2E;
            ModernRenderer.drawRoundedRectWithBorder(context, x, y, width, height, 5, bgColor, borderColor, 1);
            int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : 0xFF64748B;
            
            // Auto-scale long labels (especially for French)
            int len = label.length();
            // Scale from label length, counting the § formatting characters. "§b§lACCÉDER AU JEU"
            // has 18 characters, so it gets 0.85; "§aREJOINDRE" has 11 and stays at 1.0; anything
            // over 18 drops to 0.65.
            float scale = 1.0f;
            if (len > 18) scale = 0.65f;
            else if (len >= 14) scale = 0.85f;

            // Scaled labels are drawn around a translated origin at the button centre. The y of -4
            // centres the 8-pixel text line vertically, and the pop restores the matrix for later
            // drawing.
            if (scale < 1.0f) {
                context.method_51448().method_22903();
                context.method_51448().method_46416(x + width / 2.0f, y + height / 2.0f, 0);
                context.method_51448().method_22905(scale, scale, 1.0f);
                context.method_25300(tr, label, 0, -4, textColor);
                context.method_51448().method_22909();
            } else {
                // Unscaled labels are centred directly. With height 22 the text starts at y + 7,
                // which leaves 7 pixels above and below the 8-pixel line.
                context.method_25300(tr, label, x + width / 2, y + (height - 8) / 2, textColor);
            }
        }
    }

    /**
     * buttons holds the page's main controls; method_25394 draws them and method_25402 tests them
     * first. ruleButtons holds the category list, which renderRules draws inside a scissor box and
     * method_25402 tests only within that box.
     */
    private final List<CustomButton> buttons = new ArrayList<>();
    private final List<CustomButton> ruleButtons = new ArrayList<>();

    /**
     * Opens on the lobby page, with the flags at their field defaults.
     */
    public LoupGarouMenuScreen() {
        super(class_2561.method_43470("Loup-Garou"));
    }

    public LoupGarouMenuScreen(boolean showRules, boolean showStats) {
        this(showRules, showStats, false);
    }

    /**
     * Opens directly on a sub-page. fromLauncher makes close and Back return to the launcher
     * screen.
     */
    public LoupGarouMenuScreen(boolean showRules, boolean showStats, boolean fromLauncher) {
        this();
        this.showRules = showRules;
        this.showStats = showStats;
        this.fromLauncher = fromLauncher;
    }

    @Override
    protected void method_25426() {
        // Registering this instance makes the static updateTick skip its own game poll while the
        // menu is open; method_25432 clears it.
        activeInstance = this;
        // Centres the panel horizontally. For example, a field_22789 of 427 gives x = (427 - 320)
        // / 2 = 53.
        this.x = (this.field_22789 - SCREEN_WIDTH) / 2;
        // Décalage léger vers le haut pour harmoniser avec le timer flottant en bas
        this.y = (this.field_22790 - SCREEN_HEIGHT) / 2 - 12;

        if (this.field_22787 != null) {
            // Identity used for every server call and for matching this player in LoupGarouState's
            // player list.
            this.playerUuid = this.field_22787.method_1548().method_44717().toString(); 
            this.playerName = this.field_22787.method_1548().method_1676();
            
            // Leave the current game unless we are a participant of a waiting or running game
            if (!isTransitioning && this.field_22787.field_1724 != null && LoupGarouState.isInGame() && !LoupGarouState.getPlayers().isEmpty()) {
                // The player stays only if they are listed as a participant and the game status is
                // "waiting" or "playing". Otherwise the leftover game is left, for example a
                // finished game or one the player was only browsing.
                boolean isParticipant = LoupGarouState.isParticipant(playerUuid);
                String status = LoupGarouState.getGameStatus();
                boolean isActive = "waiting".equals(status) || "playing".equals(status);
                
                if (!isParticipant || !isActive) {
                    LoupGarouClient.leaveGameIfInGame(this.field_22787);
                }
            }
        }

        // Charger les données UNE SEULE FOIS à l'init
        if (!hasInitialized) {
            // Marked before the connectivity check, so a screen opened while disconnected does not
            // retry these initial fetches on a later method_25426. Zeroing lastFetchTime makes the
            // first tick's 8-second check pass at once.
            hasInitialized = true;
            lastFetchTime = 0;
            isFetching = false;
            // Buttons are only built by refreshUI, which runs from fetch callbacks. After this
            // return the panel has no buttons until the session validates and a tick-driven fetch
            // completes.
            if (!SessionManager.isValidated() || LoupGarouClient.isBackendUnreachable()) {
                return; // On évite de bloquer le rendu si déconnecté
            }
            // Lobby state first. Stats only when the screen opened on the stats page. The roles
            // config is fetched here too because the rules page needs its image URLs.
            fetchInitialData();
            if (showStats) fetchStats();
            fetchRolesConfig();
        }
    }

    /**
     * Check status at most every 8 seconds to avoid API polling spam.
     * Throttled to prevent flooding the game thread.
     */
    @Override
    public void method_25393() {
        // Runs on every tick but exits early while disconnected, while a lobby fetch is in flight,
        // or after switching to the game screen, so at most one polling chain is running.
        if (!SessionManager.isValidated() || LoupGarouClient.isBackendUnreachable()) return;
    

        // Protection anti-polling : ne pas fetch si déjà en cours ou si on quitte
        if (isFetching || isTransitioning) return;

        long now = System.currentTimeMillis();
        // Lobby refresh at most every 8 seconds. A lastFetchTime of 0, as set in method_25426,
        // passes immediately.
        if (now - lastFetchTime > 8000) {
            fetchInitialData();
        }

        // Refresh stats seulement si la page stats est ouverte, max toutes les 30s
        if (showStats && now - LoupGarouState.getLastStatsFetchTime() > 30000) {
            // fetchStats repeats the 30-second check and also skips while a stats request is
            // already loading, so calling it here from every qualifying tick issues at most one
            // request.
            fetchStats();
        }

        // Charger la config des rôles si nécessaire
        if (rolesConfig.isEmpty()) {
            // Re-runs while the map is empty, so a roles config that failed or arrived late is
            // picked up on a later tick.
            fetchRolesConfig();
        }
    }

    /**
     * Copies the roles config from the LoupGarouState cache if it is there. Otherwise it requests
     * it, builds id to image_url pairs, stores them in both the shared cache and this screen, and
     * rebuilds the buttons.
     */
    private void fetchRolesConfig() {
        // Vérifier si déjà en cache via LoupGarouState
        if (!LoupGarouState.getRolesConfig().isEmpty()) {
            this.rolesConfig.putAll(LoupGarouState.getRolesConfig());
            return;
        }

        // The callback is only chained with thenAccept, so it runs only when the request future
        // completes normally.
        LoupGarouClient.getRolesConfig().thenAccept(response -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    if (response.has("success") && response.get("success").getAsBoolean()) {
                        JsonArray roles = response.getAsJsonArray("roles");
                        Map<String, String> newConfig = new HashMap<>();
                        for (JsonElement el : roles) {
                            JsonObject r = el.getAsJsonObject();
                            String id = r.get("id").getAsString();
                            // A role without image_url maps to an empty string. renderRuleContent
                            // treats that as no URL and falls back to loading by the role key.
                            String img = r.has("image_url") ? r.get("image_url").getAsString() : "";
                            newConfig.put(id, img);
                        }
                        LoupGarouState.updateRolesConfig(newConfig);
                        this.rolesConfig.putAll(newConfig);
                        // Rebuilding here matters on the rules page, where the content pane looks
                        // up rolesConfig on every frame.
                        refreshUI();
                    }
                });
            }
        });
    }

    /**
     * Discards and recreates every button from the current flags and LoupGarouState. The lambdas
     * capture values such as the waiting-game list and the ready label at build time, so any
     * change that affects a button must be followed by another refreshUI.
     */
    private void refreshUI() {
        this.buttons.clear();
        this.ruleButtons.clear();
        boolean isFr = LanguageUtil.isFrench();

        if (!showRules && !showStats) {
            // Buttons Layout
            // Left column - Info buttons
            int sideBtnY = y + SCREEN_HEIGHT - 55;
            // The Rules and Stats buttons stack at y + 185 and y + 207 in the sidebar. Each resets
            // its page's scroll offsets and rebuilds the buttons for the sub-page.
            buttons.add(new CustomButton(x + 10, sideBtnY, 80, 18, isFr ? "§bRègles" : "§bRules", 0xFF00AAFF, () -> {
                this.showRules = true;
                this.showStats = false;
                this.ruleCategoryScrollY = 0;
                this.ruleContentScrollY = 0;
                refreshUI();
            }));
            buttons.add(new CustomButton(x + 10, sideBtnY + 22, 80, 18, isFr ? "§6Stats" : "§6Stats", 0xFFFFAA00, () -> {
                this.showStats = true;
                this.showRules = false;
                this.statsScrollY = 0;
                // fetchStats runs before refreshUI so that isLoadingStats is already set, and
                // renderStats shows "Loading..." when no cached stats exist.
                fetchStats(); 
                refreshUI();
            }));
            
            // Right column - Matchmaking buttons
            int btnWidth = 90;
            // Right-aligned action row: with width 90 the main button sits at x + 220 and y + 210,
            // flush against a 10-pixel right margin.
            int btnX = x + SCREEN_WIDTH - btnWidth - 10;
            int btnY = y + SCREEN_HEIGHT - 30;

            List<LoupGarouState.GamePlayer> playerList = LoupGarouState.getPlayers();
            String myCleanUuid = playerUuid != null ? playerUuid.replace("-", "").toLowerCase() : "";
            // Participation is decided from LoupGarouState's player list rather than isReady. The
            // normalised UUID comparison matches the one in fetchGameDetails and renderLobby.
            boolean isMeParticipant = playerList.stream().anyMatch(p -> p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(myCleanUuid));
            
            // A non-participant gets JOIN for the first waiting game. games and hasGame are
            // captured now, so a click uses the list from the last refresh, and with no game it
            // only plays the click sound.
            if (!isMeParticipant) {
                List<LoupGarouState.WaitingGame> games = LoupGarouState.getWaitingGames();
                boolean hasGame = !games.isEmpty();
                buttons.add(new CustomButton(btnX, btnY, btnWidth, 22, isFr ? "§aREJOINDRE" : "§aJOIN", 0xFF00AA00, () -> {
                    if (hasGame) joinGame(games.get(0).id);
                }));
            } else {
                // A participant whose phase is set and is not "waiting" sees the game-access
                // button. A null phase falls through to the Leave and Ready pair.
                if (!"waiting".equals(LoupGarouState.getPhase()) && LoupGarouState.getPhase() != null) {
                    // Shifted 30 left and widened to 120, so the button spans x + 190 to x + 310
                    // and keeps the same right edge as the single buttons.
                    buttons.add(new CustomButton(btnX - 30, btnY, 120, 22, isFr ? "§b§lACCÉDER AU JEU" : "§b§lACCESS GAME", 0xFF0055AA, () -> {
                        // Set before the screen switch so that this screen's method_25432 skips
                        // its auto-leave check and the tick polling stops.
                        isTransitioning = true;
                        field_22787.method_1507(new LoupGarouGameScreen(LoupGarouState.getCurrentGameId()));
                    }));
                } else {
                    // LEAVE sits at x + 165 with width 50, ending at x + 215 and leaving a 5-pixel
                    // gap before the ready button at x + 220.
                    buttons.add(new CustomButton(btnX - 55, btnY, 50, 22, isFr ? "§cQUITTER" : "§cLEAVE", 0xFFAA0000, () -> leaveGame()));
                    // The label and colour reflect isReady at build time. After a toggle they
                    // change only when toggleReady's success callback has updated isReady and a
                    // later refreshUI runs.
                    String label = isReady ? (isFr ? "§6§lPRÊT !" : "§6§lREADY !") : (isFr ? "§7PAS PRÊT" : "§7NOT READY");
                    buttons.add(new CustomButton(btnX, btnY, btnWidth, 22, label, isReady ? 0xFFFFAA00 : 0xFF444444, () -> toggleReady()));
                }
            }

            // Close X button
            buttons.add(new CustomButton(x + SCREEN_WIDTH - 20, y + 6, 14, 14, "§7X", 0xFF444444, () -> {
                // The close box at the top-right corner returns to the launcher when opened from
                // there, and otherwise closes through method_25419.
                if (fromLauncher) {
                    field_22787.method_1507(new LoupGarouLauncherScreen());
                } else {
                    this.method_25419();
                }
            }));
        } else {
            // Sub-page Navigation
            buttons.add(new CustomButton(x + 10, y + SCREEN_HEIGHT - 25, 75, 20, isFr ? "§c← Retour" : "§c← Back", 0xFFAA0000, () -> {
                // Sub-page Back button. From the launcher it returns there directly. Otherwise it
                // clears showStats before showRules, the same priority method_25394 uses to pick
                // the page.
                if (fromLauncher) {
                    if (this.field_22787 != null) this.field_22787.method_1507(new LoupGarouLauncherScreen());
                } else {
                    if (showStats) { showStats = false; refreshUI(); } 
                    else if (showRules) { showRules = false; refreshUI(); }
                    else this.method_25419();
                }
            }));

            // Category buttons exist only while the rules page is shown, so leaving that page
            // empties ruleButtons through the clear at the top.
            if (showRules) {
                buildRuleButtons();
            }
        }
    }
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here. Main buttons are tested before category buttons, and the
        // first match runs its action and consumes the click.
        if (button == 0) {
            // Check custom buttons first
            for (CustomButton btn : buttons) {
                if (btn.visible && btn.active && btn.isHovered(mouseX, mouseY)) {
                    playClickSound();
                    btn.action.run();
                    return true;
                }
            }

            // Check rule category buttons
            if (showRules) {
                // These bounds match the scissor box renderRules uses for the category column (y +
                // 40 to y + 205, x + 10 to x + 100). A category button scrolled outside the
                // visible column cannot be clicked.
                int listYStart = y + 40;
                int listYEnd = y + SCREEN_HEIGHT - 35;
                
                if (mouseY >= listYStart && mouseY <= listYEnd && mouseX >= x + 10 && mouseX <= x + 100) {
                    for (CustomButton btn : ruleButtons) {
                        if (btn.visible && btn.active && btn.isHovered(mouseX, mouseY)) {
                            playClickSound();
                            btn.action.run();
                            return true;
                        }
                    }
                }
            }
        }
        // Unhandled clicks and other mouse buttons go to the superclass.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Each wheel unit moves the region under the cursor by 15 pixels. A positive verticalAmount
     * reduces the offset, so one unit of -1 scrolls the content up by 15.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (showRules) {
            // LEFT: Ruletype/Category scrolling
            if (mouseX >= x + 10 && mouseX <= x + 100) {
                // Category positions are baked into the button objects, so this scroll has to
                // rebuild them through refreshUI.
                this.ruleCategoryScrollY -= verticalAmount * 15.0f;
                if (this.ruleCategoryScrollY < 0) this.ruleCategoryScrollY = 0;
                refreshUI(); // Refreshes buttons' positions
                return true;
            }
            // RIGHT: Rule content scrolling
            if (mouseX >= x + 105 && mouseX <= x + SCREEN_WIDTH - 10) {
                // The content pane reads ruleContentScrollY on every frame, so no rebuild is
                // needed here.
                this.ruleContentScrollY -= verticalAmount * 15.0f;
                if (this.ruleContentScrollY < 0) this.ruleContentScrollY = 0;
                return true;
            }
        } else if (showStats) {
            // STATS: Scrolling
            this.statsScrollY -= verticalAmount * 15.0f;
            // The stats page scrolls from anywhere on the screen, with no region check.
            if (this.statsScrollY < 0) this.statsScrollY = 0;
            return true;
        } else {
            // LOBBY: Lobby list scrolling (Limited to lobby area)
            int listY = y + 45;
            // Lobby scrolling only reacts inside x + 15 to x + 305 and y + 45 to y + 160. Outside
            // that band the event goes to the superclass.
            if (mouseX >= x + 15 && mouseX <= x + SCREEN_WIDTH - 15 && mouseY >= listY && mouseY <= listY + 115) {
                this.lobbyScrollY -= verticalAmount * 15.0f;
                if (this.lobbyScrollY < 0) this.lobbyScrollY = 0;
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Draw order: panel background, page content, status text, then the main buttons last so they
     * sit on top. The rule category buttons are drawn inside renderRules instead.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Custom background
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, 10, 0xF20A0D18, 0xFF24344D, 1);
        
        // The language is read on each frame, so a language change shows up on the next frame for
        // drawn text. Button labels change only at the next refreshUI.
        boolean isFr = LanguageUtil.isFrench();
        if (showStats) {
            renderHeader(context, isFr ? "§6§lVOS STATISTIQUES" : "§6§lYOUR STATISTICS");
            renderStats(context);
        } else if (showRules) {
            renderHeader(context, isFr ? "§b§lRÈGLES ET RÔLES" : "§b§lRULES & ROLES");
            renderRules(context, mouseX, mouseY);
        } else {
            renderSidebar(context);
            renderLobby(context);
        }
        
        if (statusMessage != null) {
            // Auto-clear status message after 5 seconds, UNLESS it's a "..." loading message
            if (statusMessageTime > 0 && !statusMessage.contains("...") && System.currentTimeMillis() - statusMessageTime > 5000) {
                // Expiry is done while rendering, so an old message disappears on the first frame
                // after its 5 seconds pass.
                statusMessage = null;
            } else {
                int sideW = 100; // Sidebar width
                // Space between the sidebar and the right-hand button: 320 - 100 - 105 = 115
                // pixels.
                int availW = SCREEN_WIDTH - sideW - 105;
                int textW = field_22793.method_1727(statusMessage);
                
                float scale = 1.0f;
                if (textW > availW && availW > 40) {
                    // Shrinks the text to fit but never below 0.65. For example, a 150-pixel
                    // message gets 115 / 150 ≈ 0.77, and a 200-pixel one would need 0.575 and is
                    // held at 0.65.
                    scale = Math.max(0.65f, (float)availW / textW);
                }

                // The anchor is x + 167, centred in the 115-pixel gap, and y + 221, which lines up
                // with the 22-pixel bottom button row that starts at y + 210.
                int centerX = x + sideW + 10 + availW / 2;
                int centerY = y + SCREEN_HEIGHT - 19; // Exactly in the middle of the 22-height button row

                // Push matrix to center on the button row and apply dynamic scaling
                context.method_51448().method_22903();
                context.method_51448().method_46416(centerX, centerY, 0);
                if (scale < 1.0f) {
                    context.method_51448().method_22905(scale, scale, 1.0f);
                }

                // Draw text centered relative to the new origin
                context.method_25300(field_22793, statusMessage, 0, -4, 0x55FFFF);
                
                context.method_51448().method_22909();
            }
        }

        // Buttons are drawn after the content so that their backgrounds cover anything scrolled
        // beneath them.
        for (CustomButton btn : buttons) btn.render(context, field_22793, mouseX, mouseY);
    }

    /**
     * Left empty, so the panel drawn in method_25394 is the only backdrop this screen adds.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Do nothing
    }

    /**
     * Title band used by the sub-pages: a 34-pixel gradient, a glass overlay and a thin divider at
     * y + 34. The subtitle on the second line is skipped when null or empty.
     */
    private void renderHeader(class_332 context, String subtitle) {
        boolean isFr = LanguageUtil.isFrench();
        ModernRenderer.drawVerticalGradient(context, x + 1, y + 1, SCREEN_WIDTH - 2, 34, 9, 0xFF260D12, 0xFF14080B);
        ModernRenderer.drawGlassRect(context, x + 1, y + 1, SCREEN_WIDTH - 2, 34, 9, 0x15FFFFFF);
        context.method_25294(x + 12, y + 34, x + SCREEN_WIDTH - 12, y + 35, 0x40EF4444);
        context.method_25300(field_22793, isFr ? "✦ 🐺 VELNEZA LOUP-GAROU" : "✦ 🐺 VELNEZA WEREWOLF", x + SCREEN_WIDTH / 2, y + 8, 0xFFFFB830);
        if (subtitle != null && !subtitle.isEmpty()) {
            context.method_25300(field_22793, subtitle, x + SCREEN_WIDTH / 2, y + 20, 0xFFFFFF);
        }
    }

    /**
     * Left 100-pixel column of the lobby page: title, player count and a status box. The Rules and
     * Stats buttons from refreshUI are drawn over its lower part.
     */
    private void renderSidebar(class_332 context) {
        boolean isFr = LanguageUtil.isFrench();
        int sideW = 100;
        ModernRenderer.drawRoundedRect(context, x + 4, y + 4, sideW - 4, SCREEN_HEIGHT - 8, 8, 0xFF101624);
        context.method_25294(x + sideW - 1, y + 8, x + sideW, y + SCREEN_HEIGHT - 8, 0x2238BDF8);

        context.method_25300(field_22793, isFr ? "✦ LOUP-GAROU" : "✦ WEREWOLF", x + sideW / 2, y + 18, 0xFFFFB830);
        context.method_25300(field_22793, "v0.5.3", x + sideW / 2, y + 32, 0xFF94A3B8);
        context.method_25294(x + 15, y + 44, x + sideW - 15, y + 45, 0x2238BDF8);

        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        List<LoupGarouState.WaitingGame> waitingGames = LoupGarouState.getWaitingGames();
        // The capacity shown is the first waiting game's maxPlayers, or 32 when there is no
        // waiting game.
        int maxPlayers = waitingGames.isEmpty() ? 32 : waitingGames.get(0).maxPlayers;

        // Player Count
        int infoY = y + 60;
        // Counts the entries in LoupGarouState's player list, for example "5/12".
        context.method_25303(field_22793, "§b👤 §f" + players.size() + "§7/" + maxPlayers, x + 15, infoY, 0xFFFFFF);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + 15, infoY + 12, 0);
        context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
        context.method_25303(field_22793, isFr ? "§7Joueurs Connectés" : "§7Players Online", 0, 0, 0x888888);
        context.method_51448().method_22909();

        // Status Box
        int statusY = y + 105;
        // The status box follows this priority: a "playing" first waiting game, then the
        // "lobby_countdown" sub-phase with its timer, then the player count test.
        boolean isPlaying = !waitingGames.isEmpty() && "playing".equals(waitingGames.get(0).status);
        context.method_25294(x + 10, statusY - 5, x + sideW - 10, statusY + 25, 0x33FFFFFF);
        
        if (isPlaying) {
            context.method_25300(field_22793, isFr ? "§bEN COURS" : "§bPLAYING", x + sideW / 2, statusY + 5, 0x55FFFF);
        } else if ("lobby_countdown".equals(LoupGarouState.getSubPhase())) {
            context.method_25300(field_22793, "§6⏱ " + LoupGarouState.getTimer() + "s", x + sideW / 2, statusY, 0xFFAA00);
            context.method_51448().method_22903();
            context.method_51448().method_46416(x + sideW / 2, statusY + 12, 0);
            context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
            context.method_25300(field_22793, isFr ? "§eLANCEMENT" : "§eSTARTING", 0, 0, 0xAAAAAA);
            context.method_51448().method_22909();
        } else {
            // The 4-player minimum only changes this label. It does not gate joining or readiness
            // anywhere in this screen.
            if (players.size() < 4) {
                context.method_25300(field_22793, isFr ? "§eATTENTE" : "§eWAITING", x + sideW / 2, statusY, 0xFFFF00);
                context.method_51448().method_22903();
                context.method_51448().method_46416(x + sideW / 2, statusY + 12, 0);
                context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                context.method_25300(field_22793, isFr ? "§c(MIN 4)" : "§c(MIN 4)", 0, 0, 0xFF5555);
                context.method_51448().method_22909();
            } else {
                context.method_25300(field_22793, isFr ? "§a§lJEU PRÊT" : "§a§lGAME READY", x + sideW / 2, statusY, 0x55FF55);
                context.method_51448().method_22903();
                context.method_51448().method_46416(x + sideW / 2, statusY + 12, 0);
                context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
                context.method_25300(field_22793, isFr ? "§e(LANCEMENT POSSIBLE)" : "§e(START POSSIBLE)", 0, 0, 0xAAAAAA);
                context.method_51448().method_22909();
            }
        }
    }

    /**
     * Player list on the right of the lobby page: a 200x170 box at x + 110, y + 25. Rows are 18
     * pixels apart and shifted up by lobbyScrollY.
     */
    private void renderLobby(class_332 context) {
        boolean isFr = LanguageUtil.isFrench();
        int sideW = 100;
        int listX = x + sideW + 10;
        int listY = y + 25;
        int listW = SCREEN_WIDTH - sideW - 20;
        int listH = 170;

        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        context.method_25303(field_22793, isFr ? "§lLISTE DES JOUEURS" : "§lPLAYER LIST", listX, listY - 12, 0xFFFFFF);
        context.method_25294(listX, listY - 2, listX + listW, listY - 1, 0xFFAA0000);

        // List background
        context.method_25294(listX, listY, listX + listW, listY + listH, 0x44000000);
        context.method_49601(listX, listY, listW, listH, 0xFF444444);

        if (players.isEmpty()) {
            context.method_25300(field_22793, isFr ? "§8(Aucun joueur)" : "§8(No players)", listX + listW / 2, listY + listH / 2 - 4, 0x888888);
        } else {
            // Clip to the inside of the list area
            context.method_44379(listX, listY + 1, listX + listW, listY + listH - 1);
            // Scissored to the inside of the box, so rows that are partly scrolled out are cut at
            // the border.
            for (int i = 0; i < players.size(); i++) {
                LoupGarouState.GamePlayer p = players.get(i);
                // Row position example: the third player (i = 2) with a scroll of 10 lands at
                // listY + 5 + 36 - 10 = listY + 31.
                int py = listY + 5 + (i * 18) - (int)this.lobbyScrollY;
                // Rows far outside the box are skipped entirely. The 15-pixel allowance above
                // keeps a row that is only partly hidden at the top.
                if (py <= listY + listH && py >= listY - 15) {
                    // The local player's row gets a highlight bar and a bold name, using the same
                    // dash-insensitive UUID match as refreshUI.
                    boolean isMe = p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(playerUuid != null ? playerUuid.replace("-", "").toLowerCase() : "");
                    if (isMe) {
                        context.method_25294(listX + 2, py - 2, listX + listW - 2, py + 14, 0x3300AAFF);
                    }

                    // The 12-pixel head sits one pixel above the text baseline row.
                    drawPlayerHead(context, p.profile, listX + 5, py - 1, 12);
                    String nameText = (isMe ? "§b§l" : "§f") + p.username;
                    context.method_25303(field_22793, nameText, listX + 22, py + 1, 0xFFFFFF);

                    String statusIcon = p.isReady ? "§a§l✔" : "§7○";
                    String statusText = p.isReady ? (isFr ? "§a§lPRÊT" : "§a§lREADY") : (isFr ? "§8Attente..." : "§8Waiting...");
                    // The icon is drawn at full size 65 pixels from the right edge. The status
                    // word follows at 0.8 scale 10 pixels further right.
                    context.method_25303(field_22793, statusIcon, listX + listW - 65, py + 1, 0xFFFFFF);

                    // Statut texte, légèrement réduit
                    context.method_51448().method_22903();
                    context.method_51448().method_46416(listX + listW - 55, py + 2, 0);
                    context.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                    context.method_25303(field_22793, statusText, 0, 0, 0xFFFFFF);
                    context.method_51448().method_22909();
                }
            }
            // Closes the scissor opened above. Both calls are inside the non-empty branch, so they
            // always come in pairs.
            context.method_44380();
        }
    }

    /**
     * Per-instance flag. It blocks duplicate stats requests and lets renderStats show "Loading..."
     * when there is no cached data; it is cleared only inside the response callback.
     */
    private boolean isLoadingStats = false;

    /**
     * Needs a known player UUID. It skips the request when a stats object younger than 30 seconds
     * exists in LoupGarouState. It uses whenComplete, so failures also reach the callback and
     * clear isLoadingStats.
     */
    private void fetchStats() {
        if (playerUuid == null || isLoadingStats) return;
        // Si déjà chargé il y a moins de 30s, ne pas re-fetch
        if (LoupGarouState.getGlobalStats() != null && System.currentTimeMillis() - LoupGarouState.getLastStatsFetchTime() < 30000) return;
        
        isLoadingStats = true;
        LoupGarouClient.getStats(playerUuid).whenComplete((response, ex) -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    isLoadingStats = false;
                    if (ex == null && response != null && response.has("success") && response.get("success").getAsBoolean()) {
                        LoupGarouState.GlobalStats data = new LoupGarouState.GlobalStats();
                        JsonObject s = response.getAsJsonObject("stats");
                        data.totalGames = s.has("total_games") ? s.get("total_games").getAsInt() : 0;
                        data.totalWins = s.has("total_wins") ? s.get("total_wins").getAsInt() : 0;
                        data.totalLosses = s.has("total_losses") ? s.get("total_losses").getAsInt() : 0;
                        // The win rate is derived locally rather than read from the server. 7 wins
                        // in 20 games gives 7 / 20 * 100 = 35.0, and zero games gives 0 instead of
                        // dividing by zero.
                        data.winRate = data.totalGames > 0 ? (double)data.totalWins / data.totalGames * 100.0 : 0;
                        // Per-camp rates are kept as the server's strings and default to "N/A"
                        // when absent.
                        data.villageWinrate = s.has("village_winrate") ? s.get("village_winrate").getAsString() : "N/A";
                        data.wolfWinrate = s.has("wolf_winrate") ? s.get("wolf_winrate").getAsString() : "N/A";
                        data.specialWinrate = s.has("special_winrate") ? s.get("special_winrate").getAsString() : "N/A";
                        // Each top_roles entry is read with role_id, played and won, and each
                        // recent_games entry with date, role and won.
                        if (s.has("top_roles") && s.get("top_roles").isJsonArray()) {
                            for (JsonElement e : s.getAsJsonArray("top_roles")) {
                                JsonObject r = e.getAsJsonObject();
                                data.topRoles.add(new LoupGarouState.GlobalStats.RoleStat(r.get("role_id").getAsString(), r.get("played").getAsInt(), r.get("won").getAsInt()));
                            }
                        }
                        if (s.has("recent_games") && s.get("recent_games").isJsonArray()) {
                            for (JsonElement e : s.getAsJsonArray("recent_games")) {
                                JsonObject r = e.getAsJsonObject();
                                data.recentGames.add(new LoupGarouState.GlobalStats.RecentGame(r.get("date").getAsString(), r.get("role").getAsString(), r.get("won").getAsBoolean()));
                            }
                        }
                        // Publishing through LoupGarouState lets the 30-second freshness checks
                        // here and in method_25393 see the new data.
                        LoupGarouState.setGlobalStats(data);
                        refreshUI();
                    } else {
                        // Même en cas d'erreur, on refresh pour afficher "Aucune donnée"
                        refreshUI();
                    }
                });
            }
        });
    }

    /**
     * Stats page layout: a 220-pixel column centred at x + 50, with a 165-pixel scrolled view
     * starting at y + 40 that holds the cards, camp rates, top roles and recent games.
     */
    private void renderStats(class_332 context) {
        boolean isFr = LanguageUtil.isFrench();
        int contentW = 220;
        int contentX = x + (SCREEN_WIDTH - contentW) / 2;
        int contentY = y + 40;
        int viewH = SCREEN_HEIGHT - 75;

        // Background pour la page Statistiques
        context.method_25294(contentX - 10, y + 38, contentX + contentW + 10, y + SCREEN_HEIGHT - 32, 0xAA000000);
        context.method_49601(contentX - 10, y + 38, contentW + 20, viewH + 5, 0xFFFFAA00);
        context.method_25294(contentX, y + 36, contentX + contentW, y + 37, 0xFFFFAA00);

        // "Loading..." appears only with no cached stats. If older stats exist, they stay on
        // screen while a refresh is loading.
        if (isLoadingStats && LoupGarouState.getGlobalStats() == null) {
            context.method_25300(field_22793, isFr ? "Chargement..." : "Loading...", x + SCREEN_WIDTH / 2, y + 120, 0xAAAAAA);
            return;
        }

        LoupGarouState.GlobalStats stats = LoupGarouState.getGlobalStats();
        // Reached after a failed first load, since the error path still calls refreshUI but leaves
        // the stats unset.
        if (stats == null) {
            context.method_25300(field_22793, isFr ? "§7Aucune donnée disponible." : "§7No data available.", x + SCREEN_WIDTH / 2, y + 120, 0x888888);
            return;
        }

        // ACTIVATION DU CISEAU pour le défilement
        context.method_44379(contentX - 5, contentY, contentX + contentW + 5, contentY + viewH);

        // Content flows downward from this cursor, and every block below advances it by its own
        // height, so sections never need fixed positions.
        int currY = contentY + 5 - (int)this.statsScrollY;
        
        // Ligne 1: Main Stats Overview
        int cardW = (contentW - 10) / 3;
        // Three cards of (220 - 10) / 3 = 70 pixels each, at offsets 0, 75 and 150 with 5-pixel
        // gaps.
        int cardH = 35;
        
        renderStatCard(context, contentX, currY, cardW, cardH, isFr ? "Parties" : "Games", String.valueOf(stats.totalGames), 0xFF555555);
        renderStatCard(context, contentX + cardW + 5, currY, cardW, cardH, isFr ? "Victoires" : "Wins", String.valueOf(stats.totalWins), 0xFF55FF55);
        
        // Win-rate colour thresholds: 50 and above is green, 40 up to 50 is yellow, below 40 is
        // red. For example, 45.0 is yellow.
        int wrColor = stats.winRate >= 50 ? 0xFF55FF55 : (stats.winRate >= 40 ? 0xFFFFFF55 : 0xFFFF5555);
        // String.format uses the default locale, so the decimal separator follows it. For example,
        // 35.0 may show as "35,0%".
        renderStatCard(context, contentX + (cardW + 5) * 2, currY, cardW, cardH, "Winrate", String.format("%.1f%%", stats.winRate), wrColor);
        
        // Next row: the 35-pixel card height plus a 7-pixel gap.
        currY += cardH + 7;

        // Ligne 2: Camp Winrates
        int campW = (contentW - 10) / 3;
        // Same 70-pixel width and spacing as the cards above, so the two rows line up.
        renderSmallStat(context, contentX, currY, campW, isFr ? "Village" : "Village", stats.villageWinrate, 0xFFAAAAAA);
        renderSmallStat(context, contentX + campW + 5, currY, campW, isFr ? "Loup" : "Wolf", stats.wolfWinrate, 0xFFFF5555);
        renderSmallStat(context, contentX + (campW + 5) * 2, currY, campW, isFr ? "Spécial" : "Special", stats.specialWinrate, 0xFFFF55FF);
        
        currY += 25;

        // Section: Top Roles
        context.method_25303(field_22793, isFr ? "§eRôles Favoris" : "§eFavorite Roles", contentX, currY, 0xFFFFFF);
        currY += 12;
        
        // An empty list still takes one 12-pixel line with a dash, so the next section starts at a
        // consistent offset.
        if (stats.topRoles.isEmpty()) {
            context.method_25303(field_22793, "§8-", contentX + 5, currY, 0x888888);
            currY += 12;
        } else {
            for (int i = 0; i < stats.topRoles.size(); i++) {
                LoupGarouState.GlobalStats.RoleStat rs = stats.topRoles.get(i);
                context.method_25294(contentX, currY, contentX + contentW, currY + 16, 0x22FFFFFF);
                context.method_49601(contentX, currY, contentW, 16, 0x33FFFFFF);
                
                // The second argument is true for English, the same convention as
                // getCategoryDisplayName.
                String roleName = LoupGarouState.getRoleDisplayName(rs.roleId, !isFr);
                context.method_25303(field_22793, "§f" + roleName, contentX + 5, currY + 4, 0xFFFFFF);
                
                String detail = isFr ? "§7Jouées: §f" + rs.played + " §7| §aW: §f" + rs.won : "§7Played: §f" + rs.played + " §7| §aW: §f" + rs.won;
                int detailW = field_22793.method_1727(detail);
                // Right-aligned: the detail text ends 5 pixels before the column's right edge,
                // whatever its measured width.
                context.method_25303(field_22793, detail, contentX + contentW - detailW - 5, currY + 4, 0xFFFFFF);
                currY += 18;
            }
        }
        
        currY += 10;
        
        // Section: Recent History
        context.method_25303(field_22793, isFr ? "§eDernières Parties" : "§eRecent Games", contentX, currY, 0xFFFFFF);
        currY += 12;
        
        if (stats.recentGames.isEmpty()) {
            context.method_25303(field_22793, isFr ? "§8(Historique vide)" : "§8(History empty)", contentX + 5, currY, 0x888888);
            currY += 12;
        } else {
            // Each recent game is a 14-pixel band stepped by 16, showing date, translated role and
            // a WIN or LOSS tag.
            for (LoupGarouState.GlobalStats.RecentGame rg : stats.recentGames) {
                context.method_25294(contentX, currY, contentX + contentW, currY + 14, 0x11FFFFFF);
                String result = rg.won ? "§aWIN" : "§cLOSS";
                String roleName = LoupGarouState.getRoleDisplayName(rg.role, !isFr);
                String line = "§7" + rg.date + " §8| §f" + roleName + " §8| " + result;
                context.method_25303(field_22793, line, contentX + 5, currY + 2, 0xFFFFFF);
                currY += 16;
            }
        }
        
        // DÉSACTIVATION DU CISEAU ICI
        context.method_44380();
    }

    /**
     * Card with a small uppercase title at 0.7 scale near the top and the value enlarged to 1.2,
     * both centred on the card. The x and y parameters here shadow the panel fields.
     */
    private void renderStatCard(class_332 context, int x, int y, int w, int h, String title, String value, int valColor) {
        context.method_25294(x, y, x + w, y + h, 0x44000000);
        context.method_49601(x, y, w, h, 0xFF555555);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + w / 2, y + 8, 0);
        context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
        context.method_25300(field_22793, "§7" + title.toUpperCase(), 0, 0, 0xAAAAAA);
        context.method_51448().method_22909();

        context.method_51448().method_22903();
        context.method_51448().method_46416(x + w / 2, y + 18, 0);
        context.method_51448().method_22905(1.2f, 1.2f, 1.0f);
        context.method_25300(field_22793, value, 0, 0, valColor);
        context.method_51448().method_22909();
    }

    /**
     * Label and value are drawn in the same 0.75-scaled space. The label's measured width
     * therefore places the value directly after it, plus a 2-unit gap and a leading space.
     */
    private void renderSmallStat(class_332 context, int x, int y, int w, String label, String value, int color) {
        context.method_25294(x, y, x + w, y + 14, 0x22000000);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x + 4, y + 4, 0);
        context.method_51448().method_22905(0.75f, 0.75f, 1.0f);
        context.method_25303(field_22793, "§7" + label + ":", 0, 0, 0xAAAAAA);
        int labelW = field_22793.method_1727(label + ":");
        context.method_25303(field_22793, " " + value, labelW + 2, 0, color);
        context.method_51448().method_22909();
    }

    /**
     * Looks up the profile's skin through field_22787, then draws the face and its overlay layer
     * scaled to size. Any exception on the way is caught and a grey square is drawn instead.
     */
    private void drawPlayerHead(class_332 context, GameProfile profile, int x, int y, int size) {
        try {
            class_8685 skin = this.field_22787.method_1582().method_52862(profile);
            class_2960 tex = skin.comp_1626();

            // Dessiner le corps de la tête (8, 8 - 16, 16 de la texture 64x64)
            context.method_25293(tex, x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            // Dessiner la couche 2 (chapeau/overlay) (40, 8 - 48, 16 de la texture 64x64)
            context.method_25293(tex, x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Exception e) {
            // Fallback silencieux : rectangle gris si skin non chargé
            context.method_25294(x, y, x + size, y + size, 0xFF555555);
        }
    }
    /**
     * Inserts dashes after characters 8, 12, 16 and 20 of a 32-character UUID string, giving the
     * 8-4-4-4-12 form. A shorter input makes substring throw.
     */
    private String addDashes(String uuid) {
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20);
    }
    /**
     * Static and shared by all menu instances, like the throttle pair above.
     */
    private static long lastGlobalTimerUpdate = 0;
    /**
     * Non-null exactly between this screen's method_25426 and method_25432. updateTick uses it to
     * avoid overwriting game state while a menu is open.
     */
    private static LoupGarouMenuScreen activeInstance = null;

    /**
     * Static background poll for game details: every 30 seconds while in a game, otherwise every
     * 10. The timestamp is taken before the activeInstance check, so a skipped poll still uses up
     * its window.
     */
    public static void updateTick() {
        if (!SessionManager.isValidated() || LoupGarouClient.isBackendUnreachable()) return;
        long throttle = LoupGarouState.isInGame() ? 30000 : 10000;
        if (System.currentTimeMillis() - lastGlobalTimerUpdate > throttle) {
            lastGlobalTimerUpdate = System.currentTimeMillis();
            // Ne pas écraser l'état du jeu si l'utilisateur regarde le menu !
            if (activeInstance == null && LoupGarouState.isInGame()) {
                // A success reply replaces the game details. A reply whose error contains "not
                // found" clears the game. Any other reply leaves the state untouched.
                LoupGarouClient.getGame(LoupGarouState.getCurrentGameId()).thenAccept(response -> {
                    if (class_310.method_1551() != null) {
                        class_310.method_1551().execute(() -> {
                            if (response.has("success") && response.get("success").getAsBoolean()) {
                                LoupGarouState.parseGameDetails(response);
                            } else if (response.has("error") && response.get("error").getAsString().contains("not found")) {
                                LoupGarouState.clearGame();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void method_25432() {
        // Unregistered first, so updateTick resumes its own polling once this screen is gone.
        activeInstance = null;
        // Auto-leave if exiting menu while browsing a waiting lobby.
        // Pas si on passe à l'écran de jeu (flag `isTransitioning`).
        if (!isTransitioning && LoupGarouState.isInGame() && !LoupGarouState.isParticipant()) {
            // Only a waiting game is left automatically. A non-participant looking at a game in
            // another status keeps that state on close.
            String status = LoupGarouState.getGameStatus();
            if ("waiting".equals(status)) {
                VelneZaDiagnostics.info("[LoupGarou] Auto-leaving browsing session on screen close.");
                leaveGame();
            }
        }
        // Superclass cleanup runs after the optional leave has started. The leave's callback only
        // refetches if field_22787 is still non-null.
        super.method_25432();
    }

    /**
     * Lobby refresh chain. It claims the shared isFetching flag, asks the server which game the
     * player is in, and then loads that game or the waiting list. isFetching and lastFetchTime are
     * reset in whichever callback ends the first request.
     */
    private void fetchInitialData() {
        if (isFetching) return;
        isFetching = true;

        // Si le joueur vient de quitter manuellement, on utilise le cache pour éviter de le "re-joindre" 
        // via l'API avant que le backend ne soit officiellement propre.
        if (LoupGarouState.wasRecentlyLeft()) {
            // After a manual leave, the player-game lookup is skipped, and fetchWaitingGames's
            // callback releases isFetching.
            fetchWaitingGames();
            return;
        }

        LoupGarouClient.getPlayerGame(playerUuid).whenComplete((resp, ex) -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    isFetching = false;
                    // The throttle is stamped when the reply arrives rather than when the request
                    // was sent, so the next poll comes 8 seconds after the previous response.
                    lastFetchTime = System.currentTimeMillis();
                    if (ex == null && resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        String activeGameId = null;
                        
                        // Support des deux formats ('gameId' racine ou 'game.id')
                        if (resp.has("gameId") && !resp.get("gameId").isJsonNull()) {
                            activeGameId = resp.get("gameId").getAsString();
                        } else if (resp.has("game") && !resp.get("game").isJsonNull()) {
                            JsonObject gameObj = resp.getAsJsonObject("game");
                            if (gameObj.has("id")) {
                                activeGameId = gameObj.get("id").getAsString();
                            }
                        }

                        // An empty id counts as not in a game, so the chain goes on to the waiting
                        // list instead.
                        if (activeGameId != null && !activeGameId.isEmpty()) {
                            LoupGarouState.setInGame(activeGameId);
                            fetchGameDetails(activeGameId);
                        } else {
                            fetchWaitingGames();
                        }
                    } else {
                        // Network errors and unsuccessful replies both fall back to the waiting
                        // list rather than leaving the lobby stale.
                        fetchWaitingGames();
                    }
                });
            }
        });

        // Clear stuck "loading" status messages
        if (statusMessage != null && statusMessage.contains("...")) {
            // Runs right after the request is sent, not after the reply. A "Connecting..." message
            // from joinGame therefore stays until the next lobby fetch starts, up to 8 seconds
            // later.
            statusMessage = null;
            refreshUI();
        }
    }

    /**
     * Loads the waiting games. If any exist, it loads the first one's details. An empty list
     * clears the current game and rebuilds the buttons. A failure only rebuilds, keeping the old
     * state.
     */
    private void fetchWaitingGames() {
        LoupGarouClient.getGames().whenComplete((response, ex) -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    isFetching = false;
                    lastFetchTime = System.currentTimeMillis();
                    if (ex == null && response != null && response.has("success") && response.get("success").getAsBoolean()) {
                        LoupGarouState.parseWaitingGames(response);
                        List<LoupGarouState.WaitingGame> games = LoupGarouState.getWaitingGames();
                        if (!games.isEmpty()) {
                            fetchGameDetails(games.get(0).id);
                        } else {
                            LoupGarouState.clearGame();
                            refreshUI();
                        }
                    } else {
                        refreshUI();
                    }
                });
            }
        });
    }

    /**
     * Loads one game's details into LoupGarouState and resyncs isReady from the matching player
     * entry. A null or empty id returns without rebuilding the buttons.
     */
    private void fetchGameDetails(String gameId) {
        if (gameId == null || gameId.isEmpty()) return;
        LoupGarouClient.getGame(gameId).thenAccept(response -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    // The response is parsed whether or not it reports success, unlike updateTick,
                    // which checks the success flag first.
                    LoupGarouState.parseGameDetails(response);
                    // Sync ready status
                    if (LoupGarouState.isInGame()) {
                        String myCleanUuid = playerUuid != null ? playerUuid.replace("-", "").toLowerCase() : "";
                        // isReady becomes true only if this player's entry exists and is marked
                        // ready, so a missing entry resets it to false.
                        isReady = LoupGarouState.getPlayers().stream()
                                .anyMatch(p -> p.uuid != null && p.uuid.replace("-", "").toLowerCase().equals(myCleanUuid) && p.isReady);
                    }
                    refreshUI();
                });
            }
        });
    }

    /**
     * Shows a connecting status, then asks the server to add this player. On success it records
     * the game, sends the welcome message, plays the howl and starts the game music, then loads
     * details and polls narrator events. On failure it shows the formatted error.
     */
    private void joinGame(String gameId) {
        boolean isFr = LanguageUtil.isFrench();
        setStatus(isFr ? "§eConnexion..." : "§eConnecting...");
        
        LoupGarouClient.joinGame(gameId, playerUuid, playerName).thenAccept(response -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    if (response.has("success") && response.get("success").getAsBoolean()) {
                        LoupGarouState.setInGame(gameId);
                        LoupGarouChatHandler.sendWelcomeMessage();
                        
                        // Sound feedback & Music
                        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.LG_WEREWOLF_HOWL, 1.0f));
                        MusicManager.playArenaOST(ModSounds.LG_OST);
                        
                        fetchGameDetails(gameId);
                        LoupGarouNarrator.pollEvents();
                    } else {
                        // Falls back to the fixed text "Erreur !" when the reply has no error
                        // field.
                        String rawErr = response != null && response.has("error") ? response.get("error").getAsString() : "Erreur !";
                        String errMsg = "§c" + LoupGarouClient.formatErrorMessage(rawErr);
                        setStatus(errMsg);
                    }
                });
            }
        });
    }

    /**
     * Leaves the current game. It returns at once when there is no game id. The local state is
     * cleared before the server call, so the lobby redraws as not joined immediately.
     */
    private void leaveGame() {
        String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null) {
            return;
        }

        boolean isFr = LanguageUtil.isFrench();
        // The "..." suffix keeps this status from expiring on its own until the next
        // fetchInitialData clears it.
        setStatus(isFr ? "§eDépart..." : "§eLeaving...");

        // Clear state immediately
        // IMPORTANT: Register manual leave FIRST so polls know to ignore
        LoupGarouState.registerManualLeave();
        LoupGarouState.clearGame();
        isReady = false;
        refreshUI();

        // Uses gameId captured before clearGame, since the state no longer holds it at this point.
        // The reply's content is ignored and the lobby is simply refetched.
        LoupGarouClient.leaveGame(gameId, playerUuid).thenAccept(response -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    // Always refresh to check if actually out, but state is already clear
                    fetchInitialData();
                });
            }
        });
    }

    /**
     * Requests the opposite of the current local flag. isReady changes only on a success reply,
     * and a failed reply leaves it and the label unchanged without any message.
     */
    private void toggleReady() {
        boolean nextReady = !isReady;
        LoupGarouClient.setReady(LoupGarouState.getCurrentGameId(), playerUuid, nextReady).thenAccept(response -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    if (response.has("success") && response.get("success").getAsBoolean()) {
                        isReady = nextReady;
                        // If a lobby fetch is already in flight, this call returns at once, and
                        // the label updates when that fetch's chain reaches refreshUI.
                        fetchInitialData();
                    }
                });
            }
        });
    }

    /**
     * Stamping the time starts the 5-second expiry checked in method_25394. The refresh keeps the
     * buttons in step with any state changed alongside the message.
     */
    private void setStatus(String msg) {
        this.statusMessage = msg;
        this.statusMessageTime = System.currentTimeMillis();
        refreshUI();
    }

    /**
     * Played for every handled left click, before the button's action runs.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }
    /**
     * Category order is the button order. "Règlement" and "Rates" have their own pages, entries
     * with the "Item: " prefix are item pages, and all other entries are role ids passed to
     * getRoleDisplayName and getRoleRuleDescription. The 23 entries at 22 pixels each need 506
     * pixels, far more than the 165-pixel column, hence the scroll.
     */
    private final String[] ruleCategories = {
        "Règlement", "Rates", "villageois", "loup", "voyante", "sorciere", "cupidon", 
        "petite_fille", "voleur", "tireur_de_carte", "chasseur", "joueur_flute", 
        "ange", "ancien", "loup_blanc", "corbeau", "infect_pere", "renard", "montreur_ours", "Item: Fusil", "Item: Bouclier", "Item: Détecteur", "Item: Corne du Vagabond"
    };

    /**
     * Category buttons are stacked 22 pixels apart from y + 40 and shifted by the scroll offset.
     * For example, i = 3 with a scroll of 30 sits at y + 40 + 66 - 30 = y + 76. Each lambda
     * captures its own raw key.
     */
    private void buildRuleButtons() {
        this.ruleButtons.clear();
        int listYStart = y + 40;
        int btnWidth = 80;

        for (int i = 0; i < ruleCategories.length; i++) {
            String cat = ruleCategories[i];
            String displayName = getCategoryDisplayName(cat);
            int btnY = listYStart + (i * 22) - (int)this.ruleCategoryScrollY;

            ruleButtons.add(new CustomButton(x + 10, btnY, btnWidth, 20, displayName, 0xFF444444, () -> {
                this.selectedRuleCategory = cat;
                this.ruleContentScrollY = 0; // Reset content scroll on category change
                refreshUI();
            }));
        }
    }

    /**
     * Maps a raw category key to its button and title text. Item names are translated for English,
     * the two special pages have fixed names, and role keys are delegated to LoupGarouState.
     */
    private String getCategoryDisplayName(String cat) {
        boolean isFr = LanguageUtil.isFrench();
        if (cat.startsWith("Item: ")) {
            // Removes the "Item: " prefix so the name can be translated. Names without a
            // translation keep their French text.
            String name = cat.replace("Item: ", "");
            if (!isFr) {
                if (name.equals("Fusil")) name = "Rifle";
                else if (name.equals("Bouclier")) name = "Shield";
                else if (name.equals("Détecteur")) name = "Detector";
                else if (name.equals("Corne du Vagabond")) name = "Vagabond Horn";
            }
            // Both languages share the "Item: " prefix.
            return (isFr ? "Item: " : "Item: ") + name;
        }
        if (cat.equals("Règlement")) return isFr ? "Règlement" : "Rules";
        if (cat.equals("Rates")) return isFr ? "Taux & Chances" : "Rates & Chances";
        return LoupGarouState.getRoleDisplayName(cat, !isFr);
    }

    /**
     * Two scissored columns: the category buttons in a 90x165 box at x + 10, and the content in a
     * 205x165 box at x + 105. Both boxes start at y + 40 and have darker backgrounds drawn 2
     * pixels larger.
     */
    private void renderRules(class_332 context, int mouseX, int mouseY) {
        int leftX = x + 10;
        int leftY = y + 40;
        int leftW = 90;
        int leftH = SCREEN_HEIGHT - 75;

        int rightX = leftX + leftW + 5;
        int rightY = leftY;
        int rightW = SCREEN_WIDTH - leftW - 25;
        int rightH = leftH;

        // 1. Fonds des deux colonnes
        context.method_25294(leftX - 2, leftY - 2, leftX + leftW + 2, leftY + leftH + 2, 0x88000000);
        context.method_25294(rightX - 2, rightY - 2, rightX + rightW + 2, rightY + rightH + 2, 0x88000000);

        // 2. Dessiner les boutons de la colonne de gauche avec scissor
        context.method_44379(leftX, leftY, leftX + leftW, leftY + leftH);
        for (CustomButton btn : ruleButtons) {
            // The button for the selected category is made inactive, so it renders dimmed and
            // ignores clicks. Matching is by display name, so the check follows the current
            // language.
            btn.active = !btn.label.equals(getCategoryDisplayName(selectedRuleCategory));
            btn.render(context, this.field_22793, mouseX, mouseY);
        }
        context.method_44380();

        // 3. Dessiner le contenu de droite avec scissor
        context.method_44379(rightX, rightY, rightX + rightW, rightY + rightH);
        // The content pane gets its own scissor, so wrapped text scrolled past either edge is cut
        // at the column border.
        renderRuleContent(context, selectedRuleCategory, rightX, rightY, rightW, rightH);
        context.method_44380();
    }

    /**
     * Draws one category's page starting at the pane top minus ruleContentScrollY: the rules text,
     * the rates text, an item page with a scaled icon, or a role page with its image and
     * description. Every body line is stepped 12 pixels.
     */
    private void renderRuleContent(class_332 context, String cat, int rx, int ry, int rw, int rh) {
        int contentY = ry + 5 - (int)this.ruleContentScrollY;
        boolean isFr = LanguageUtil.isFrench();

        if (cat.equals("Règlement")) {
            context.method_25300(field_22793, isFr ? "§e§lLe Règlement" : "§e§lRules", rx + rw / 2, contentY, 0xFFFFFF);
            contentY += 20;
            String text = isFr ? 
                "Le Loup-Garou est un jeu de déduction sociale.\nChaque joueur reçoit un rôle et une maison aléatoire au début.\n\n" +
                "§c§lLa Nuit§r\nLe village s'endort. Les Loups-Garous peuvent sortir pendant leur tour pour voter au centre du village. Les villageois doivent rester chez eux.\n\n" +
                "§e§lLe Jour§r\nTout le monde se réveille. Le §6Repas§r est obligatoire en maison. Puis les joueurs discutent et votent pour exiler un suspect.\n\n" +
                "§a§lQuartier Libre§r\nUn objet unique parmi §664 items§r peut spawner en ville (60% de chances). Trouvez-le !\n\n" +
                "§4§lINTERDIT§r\nMinimap, Freecam et parler sans chuchoter (vocal) sont interdits la journée ou quand vous êtes éveillés. Il est également §c§lSTRICTEMENT INTERDIT§r de parler ou de chuchoter pendant que vous dormez (écran noir)."
                : 
                "Werewolf is a game of social deduction.\nEach player receives a role and a random house at the start.\n\n" +
                "§c§lThe Night§r\nThe village falls asleep. Werewolves can go out during their turn to vote in the center. Villagers must stay at home.\n\n" +
                "§e§lThe Day§r\nEveryone wakes up. The §6Meal§r is mandatory at home. Then players discuss and vote to exile a suspect.\n\n" +
                "§a§lFree Time§r\nOne unique object among §664 items§r can spawn in town (60% chance). Find it!\n\n" +
                "§4§lFORBIDDEN§r\nMinimap, Freecam and talking without whispering (voice) are forbidden during the day or when awake. It is also §c§lSTRICTLY FORBIDDEN§r to talk or whisper while you sleep (black screen).";
            // The text is laid out for a width of rw - 10, which is 195 in the usual 205-pixel
            // pane, and drawn from a 5-pixel left margin.
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(text), rw - 10);
            for (class_5481 line : lines) {
                context.method_35720(field_22793, line, rx + 5, contentY, 0xDDDDDD);
                contentY += 12;
            }
        } else if (cat.equals("Rates")) {
            context.method_25300(field_22793, isFr ? "§e§lTaux & Probabilités" : "§e§lRates & Chances", rx + rw / 2, contentY, 0xFFFFFF);
            contentY += 20;
            String text = isFr ? 
                "§6§lDistribution des Rôles :§r\n\n" +
                "§cLoups-Garous§r : ~25% des joueurs (ex: 3 loups pour 12 joueurs).\n" +
                "§eRôles Spéciaux§r : 1 exemplaire unique de chaque rôle sélectionné par partie.\n" +
                "§aVillageois§r : Reste des joueurs (variable selon l'effectif).\n\n" +
                "§6§lProbabilités d'Apparition des Objets (Items) :§r\n\n" +
                "§6Taux d'Apparition§r : 60% de chance chaque jour.\n" +
                "§bRépartition des Items§r : 25% Fusil, 25% Bouclier, 25% Détecteur, 25% Corne.\n\n" +
                "§6§lSystème de Maisons & Rôles :§r\n\n" +
                "§dRôles & Maisons§r : 100% Aléatoire.\n" +
                "§9Répartition des Maisons§r : Les joueurs sont répartis aléatoirement par §6binômes (minimum 2 par maison)§r dès le début de la partie pour encourager la coopération ou la suspicion immédiate."
                : 
                "§6§lRole Distribution:§r\n\n" +
                "§cWerewolves§r: ~25% of players (ex: 3 wolves for 12 players).\n" +
                "§eSpecial Roles§r: 1 unique copy of each selected role per game.\n" +
                "§aVillagers§r: Remaining players (variable depending on player count).\n\n" +
                "§6§lObject Spawn Probabilities (Items):§r\n\n" +
                "§6Spawn Rate§r: 60% chance each day.\n" +
                "§bItem Distribution§r: 25% Gun, 25% Shield, 25% Detector, 25% Horn.\n\n" +
                "§6§lHouse & Role System:§r\n\n" +
                "§dRoles & Houses§r: 100% Random.\n" +
                "§9House Distribution§r: Players are randomly assigned in §6pairs (minimum 2 per house)§r at the start of the game to encourage cooperation or immediate suspicion.";
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(text), rw - 10);
            for (class_5481 line : lines) {
                context.method_35720(field_22793, line, rx + 5, contentY, 0xDDDDDD);
                contentY += 12;
            }
        } else if (cat.startsWith("Item: ")) {
            // substring(6) drops exactly the six characters of "Item: ", leaving the French item
            // name used for both the icon and the description.
            String item = cat.substring(6);
            context.method_25300(field_22793, "§e§l" + item, rx + rw / 2, contentY, 0xFFFFFF);
            contentY += 20;
            
            // Icone
            class_1799 stack = class_1799.field_8037;
            // The icon is chosen by French item name. Any other name keeps the initial stack, and
            // the method_7960 check then skips drawing it and the 40-pixel advance.
            if (item.equals("Fusil")) stack = new class_1799(class_1802.field_8102);
            else if (item.equals("Bouclier")) stack = new class_1799(class_1802.field_8255);
            else if (item.equals("Détecteur")) stack = new class_1799(class_1802.field_8251);
            else if (item.equals("Corne du Vagabond")) stack = new class_1799(class_1802.field_39057);
            
            if (!stack.method_7960()) {
                context.method_51448().method_22903();
                // The icon is placed 16 pixels left of the pane centre and drawn at scale 2 in its
                // own pushed matrix.
                context.method_51448().method_46416(rx + rw / 2 - 16, contentY, 0);
                context.method_51448().method_22905(2.0f, 2.0f, 2.0f);
                context.method_51427(stack, 0, 0);
                context.method_51448().method_22909();
                contentY += 40;
            }

            String desc;
            if (isFr) {
                // Fusil, Détecteur and Corne du Vagabond are matched by name. Every other item
                // falls to the last text, which is the one written for Bouclier.
                desc = item.equals("Fusil") ? "Objet Unique.\n\nPermet de tirer sur n'importe quel joueur (la Nuit ou de Jour) pour l'éliminer instantanément.\n\nUtilisable avec la touche [F]. Usage unique." :
                       item.equals("Détecteur") ? "Objet Unique.\n\nRévèle instantanément si le joueur ciblé est un Loup-Garou (ou infecté).\n\nUtilisable avec la touche [F] en visant un joueur. Usage unique." :
                       item.equals("Corne du Vagabond") ? "Objet Unique.\n\nFait retentir une corne mystique qui mélange instantanément les maisons de tous les habitants encore en vie. Très utile pour semer la confusion ou briser des alliances suspectes.\n\nUtilisable avec la touche [F]. Usage unique." :
                       "Objet Unique.\n\nFonctionne comme un Salvateur. Protège automatiquement contre n'importe quelle attaque (Loup-Garou, Fusil, ou autre).\n\nUtilisable avec la touche [F] pour choisir qui protéger. Se brise après avoir absorbé le coup (1 proc / Usage unique).";
            } else {
                desc = item.equals("Fusil") ? "Unique Item.\n\nAllows you to shoot any player (at Night or Day) to eliminate them instantly.\n\nUsable with the [F] key. Single use." :
                       item.equals("Détecteur") ? "Unique Item.\n\nInstantly reveals if the targeted player is a Werewolf (or infected).\n\nUsable with the [F] key while aiming at a player. Single use." :
                       item.equals("Corne du Vagabond") ? "Unique Item.\n\nSounds a mystic horn that instantly shuffles the houses of all living residents. Very useful to spread confusion or break suspicious alliances.\n\nUsable with the [F] key. Single use." :
                       "Unique Item.\n\nWorks like a Bodyguard. Automatically protects against any attack (Werewolf, Gun, or other).\n\nUsable with the [F] key to choose who to protect. Breaks after absorbing the blow (1 proc / Single use).";
            }
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(desc), rw - 10);
            for (class_5481 line : lines) {
                context.method_35720(field_22793, line, rx + 5, contentY, 0xDDDDDD);
                contentY += 12;
            }
        } else {
            // Affichage du rôle
            context.method_25300(field_22793, "§e§l" + getCategoryDisplayName(cat), rx + rw / 2, contentY, 0xFFFFFF);
            contentY += 15;

            // Get image URL from config or cache
            String imageUrl = rolesConfig.get(cat);
            class_2960 roleTex = null;
            if (imageUrl != null && !imageUrl.isEmpty()) roleTex = LoupGarouTextureCache.getOrLoad(imageUrl);
            if (roleTex == null) roleTex = LoupGarouTextureCache.getOrLoad(cat);
            
            if (roleTex != null) {
                // The image is drawn at 70x93, centred with a 35-pixel offset. The 100-pixel
                // advance below is applied with or without an image, so the description always
                // starts at the same place.
                context.method_25290(roleTex, rx + rw / 2 - 35, contentY, 0.0f, 0.0f, 70, 93, 70, 93);
            } else {
                context.method_25300(field_22793, isFr ? "§7(Pas d'image)" : "§7(No image)", rx + rw / 2, contentY + 40, 0x777777);
            }
            contentY += 100;

            String desc = getRoleRuleDescription(cat);
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(desc), rw - 10);
            for (class_5481 line : lines) {
                context.method_35720(field_22793, line, rx + 5, contentY, 0xDDDDDD);
                contentY += 12;
            }
        }
    }

    /**
     * Fixed description per role key, in French or English. Keys not listed, including any role
     * the server adds later, get the "no description" text.
     */
    private String getRoleRuleDescription(String role) {
        boolean isFr = LanguageUtil.isFrench();
        if (isFr) {
            // French descriptions, keyed by the same raw ids as ruleCategories.
            return switch (role) {
                case "villageois" -> "Objectif : Éliminer tous les Loups.\n\nVous n'avez aucun pouvoir particulier. Votre seule arme est la déduction et votre vote inestimable de jour.\n\n§6§lDistribution :§r §aGaranti§r (100%).";
                case "loup" -> "Objectif : Éliminer le village.\n\nChaque nuit, vous vous réveillez avec les loups pour choisir une victime à dévorer. Gagnez des points en détruisant des items trouvés (1 pt par item). À 3 points, les loups peuvent voter 2 fois la nuit suivante.\n\n§6§lDistribution :§r §aGaranti§r (1 pour 4 joueurs).";
                case "loup_blanc" -> "Objectif : Gagner SEUL.\n\nVous vous réveillez avec la meute pour tuer un villageois, mais votre but ultime est d'être le SEUL survivant. Vous avez le droit d'éliminer un joueur (même un Loup) la nuit lorsqu'il n'y a pas beaucoup de monde.\n\n§6§lDistribution :§r 35% dès 11 joueurs.";
                case "voyante" -> "Objectif : Éliminer les Loups.\n\nChaque nuit, vous espionnez un joueur de votre choix dans le village et découvrez le rôle imprimé sur sa carte secrète.\n\n§6§lDistribution :§r §aGaranti§r dès 4 joueurs (1/3 de chance d'être Bavarde).";
                case "sorciere" -> "Objectif : Éliminer les Loups.\n\nVous possédez 2 potions à usage unique :\n- Potion de vie: annule l'attaque des loups sur une cible.\n- Potion de mort: tue un autre joueur pendant la nuit de votre choix.\n\n§6§lDistribution :§r §aGaranti§r dès 5 joueurs.";
                case "cupidon" -> "Objectif : Éliminer les Loups.\n\nLa toute première nuit, vous liez 2 joueurs ensemble. S'ils sont de camps opposés, ils doivent tuer tous les autres pour gagner ! Si l'un meurt, l'autre se suicide directement de chagrin.\n\n§6§lDistribution :§r §aGaranti§r dès 6 joueurs.";
                case "petite_fille" -> "Objectif : Éliminer les Loups.\n\nLa nuit, vous ne dormez pas ! Vous n'avez pas l'écran noir et pouvez observer ce qui se passe et potentiellement griller un loup ! Soyez discrète...\n\n§6§lDistribution :§r §aGaranti§r dès 7 joueurs.";
                case "tireur_de_carte" -> "Objectif : Gagner avec son nouveau camp.\n\nLa première nuit, on vous propose 2 cartes non distribuées dans la partie. Choisissez en une pour changer de rôle et rejoindre son clan ! (Vous pouvez aussi refuser si les deux rôles sont inintéressants !)\n\n§6§lDistribution :§r 50% entre 10-13 joueurs, §aGaranti§r dès 14.";
                case "voleur" -> "Objectif : Gagner avec son nouveau camp.\n\nLa première nuit, vous pouvez choisir de voler le rôle d'un autre joueur. Vous prenez alors son rôle (et son camp), et votre cible devient un simple Villageois !\n\n§6§lDistribution :§r 50% entre 6-9 joueurs, §aGaranti§r dès 10.";
                case "chasseur" -> "Objectif : Éliminer les Loups.\n\nÀ votre mort (que ce soit de jour ou par l'attaque des loups), vous déclenchez lors de votre dernier souffle un tir pour abattre un dernier joueur ou loup et l'emporter dans la tombe.\n\n§6§lDistribution :§r §aGaranti§r dès 6 joueurs.";
                case "joueur_flute" -> "Objectif : Gagner SEUL.\n\nÀ chaque nuit, vous distribuez une mélodie à plusieurs joueurs pour les charmer. Vous remportez la victoire dès lors que TOUS les autres joueurs restants en vie sont sous le charme de votre musique !\n\n§6§lDistribution :§r 25% entre 12-17 joueurs, 50% entre 18-21 joueurs, §aGaranti§r dès 22.";
                case "infect_pere" -> "Objectif : Éliminer le village.\n\nSe réveille avec les loups et désigne une victime. Une fois par partie, il peut infecter cette victime et la transformer en loup-garou. La personne garde ses pouvoirs mais rejoint le camp des loups.\n\n§6§lDistribution :§r §aGaranti§r dès 16 joueurs (remplace un loup).";
                case "renard" -> "Objectif : Éliminer les Loups.\n\nChoisit 3 personnes. S'il y a au moins un loup-garou parmi elles, il conserve son pouvoir et sait qu'un loup est présent. S'il n'y a aucun loup, il perd définitivement son pouvoir.\n\n§6§lDistribution :§r §aGaranti§r dès 10 joueurs.";
                case "ancien" -> "Objectif : Éliminer les Loups.\n\nSurvit une première fois à l'attaque des loups. En revanche, s'il est éliminé par le vote des villageois, tous les habitants perdent leurs pouvoirs et deviennent de simples villageois.\n\n§6§lDistribution :§r §aGaranti§r dès 16 joueurs.";
                case "corbeau" -> "Objectif : Éliminer les Loups.\n\nChaque nuit, il désigne un joueur. Le lendemain, ce joueur aura automatiquement deux voix de pénalité contre lui lors du vote du village.\n\n§6§lDistribution :§r §aGaranti§r dès 14 joueurs.";
                case "ange" -> "Objectif : Se faire ÉLIMINER au 1er tour.\n\nVotre but est de mourir dès le premier jour (vote du village) ou la première nuit (loups). Si vous réussissez, vous gagnez INSTANTANÉMENT. Si vous survivez au premier tour, vous perdez vos ailes et devenez un simple Villageois.\n\n§6§lDistribution :§r §aGaranti§r dès 12 joueurs.";
                case "montreur_ours" -> "Objectif : Éliminer les Loups.\n\nAu réveil de chaque jour, si un Loup-Garou (ou un infecté) se trouve dans la même maison que le montreur d'ours, son ours grogne bruyamment pour prévenir le village d'un danger imminent.\n\n§6§lDistribution :§r 50% entre 10-14 joueurs, §aGaranti§r dès 15.";
                default -> "Aucune description disponible.";
            };
        } else {
            // English descriptions, with the same key set as the French switch.
            return switch (role) {
                case "villageois" -> "Objective: Eliminate all Wolves.\n\nYou have no special power. Your only weapon is deduction and your invaluable day vote.\n\n§6§lDistribution:§r §aGuaranteed§r (100%).";
                case "loup" -> "Objective: Eliminate the village.\n\nEach night, you wake up with the wolves to choose a victim to devour. Earn points by destroying found items (1 pt per item). At 3 points, wolves can vote twice the next night.\n\n§6§lDistribution:§r §aGuaranteed§r (1 per 4 players).";
                case "loup_blanc" -> "Objective: Win ALONE.\n\nYou wake up with the pack to kill a villager, but your ultimate goal is to be the SOLE survivor. You have the right to eliminate a player (even a Wolf) at night when there aren't many people left.\n\n§6§lDistribution:§r 35% from 11 players.";
                case "voyante" -> "Objective: Eliminate the Wolves.\n\nEach night, you spy on a player of your choice in the village and discover the role printed on their secret card.\n\n§6§lDistribution:§r §aGuaranteed§r from 4 players (1/3 chance to be Noisy).";
                case "sorciere" -> "Objective: Eliminate the Wolves.\n\nYou possess 2 single-use potions:\n- Life potion: cancels the wolves' attack on a target.\n- Death potion: kills another player during the night of your choice.\n\n§6§lDistribution:§r §aGuaranteed§r from 5 players.";
                case "cupidon" -> "Objective: Eliminate the Wolves.\n\nThe very first night, you link 2 players together. If they are from opposing sides, they must kill everyone else to win! If one dies, the other commits suicide immediately from grief.\n\n§6§lDistribution:§r §aGuaranteed§r from 6 players.";
                case "petite_fille" -> "Objective: Eliminate the Wolves.\n\nAt night, you don't sleep! You don't have the black screen and can observe what's happening and potentially catch a wolf! Be discreet...\n\n§6§lDistribution:§r §aGuaranteed§r from 7 players.";
                case "tireur_de_carte" -> "Objective: Win with your new team.\n\nThe first night, you are offered 2 unassigned cards. Choose one to change your role and join its clan! (You can also refuse if both roles are uninteresting!)\n\n§6§lDistribution:§r 50% between 10-13 players, §aGuaranteed§r from 14.";
                case "voleur" -> "Objective: Win with your new team.\n\nThe first night, you can choose to steal the role of another player. You then take their role (and team), and your target becomes a simple Villager!\n\n§6§lDistribution:§r 50% between 6-9 players, §aGuaranteed§r from 10.";
                case "chasseur" -> "Objective: Eliminate the Wolves.\n\nUpon your death (whether by day vote or wolf attack), you trigger with your last breath a shot to take down one last player or wolf and carry them to the grave.\n\n§6§lDistribution:§r §aGuaranteed§r from 6 players.";
                case "joueur_flute" -> "Objective: Win ALONE.\n\nEach night, you distribute a melody to several players to charm them. You win once ALL other remaining living players are under your music's spell!\n\n§6§lDistribution:§r 25% between 12-17 players, 50% between 18-21 players, §aGuaranteed§r from 22.";
                case "infect_pere" -> "Objective: Eliminate the village.\n\nWakes up with the wolves and designates a victim. Once per game, he can infect this victim and turn them into a werewolf. The person keeps their powers but joins the wolves' side.\n\n§6§lDistribution:§r §aGuaranteed§r from 16 players (replaces a wolf).";
                case "renard" -> "Objective: Eliminate the Wolves.\n\nChooses 3 people. If there is at least one werewolf among them, he keeps his power and knows a wolf is present. If there are no wolves, he permanently loses his power.\n\n§6§lDistribution:§r §aGuaranteed§r from 10 players.";
                case "ancien" -> "Objective: Eliminate the Wolves.\n\nSurvives a wolf attack for the first time. However, if eliminated by the villagers' vote, all residents lose their powers and become simple villagers.\n\n§6§lDistribution:§r §aGuaranteed§r from 16 players.";
                case "corbeau" -> "Objective: Eliminate the Wolves.\n\nEach night, he designates a player. The next day, this player will automatically have two penalty votes against them during the village vote.\n\n§6§lDistribution:§r §aGuaranteed§r from 14 players.";
                case "ange" -> "Objective: Get ELIMINATED in the 1st round.\n\nYour goal is to die on the first day (village vote) or the first night (wolves). If you succeed, you win INSTANTLY. If you survive the first round, you lose your wings and become a simple Villager.\n\n§6§lDistribution:§r §aGuaranteed§r from 12 players.";
                case "montreur_ours" -> "Objective: Eliminate the Wolves.\n\nAt wake-up each day, if a Werewolf (or an infected) is in the same house as the bear tamer, his bear growls loudly to warn the village of an imminent danger.\n\n§6§lDistribution:§r §aGuaranteed§r from 18 players.";
                default -> "No description available.";
            };
        }
    }
}
