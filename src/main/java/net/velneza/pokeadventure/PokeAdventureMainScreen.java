/*
 * Draws a client-side screen with a left sidebar of player stats and a right area of four tabs,
 * all filled from one status request to the backend. initContent builds the tab, zone and
 * navigation buttons and then calls fetchStatus, whose asynchronous reply is applied on the client
 * thread into playerData, pokemonsData, isLoading and statusMsg. renderContent reads that shared
 * state each frame: while loading it shows a waiting line, after a failed first load (playerData
 * null and not loading) it shows an offline card instead, and otherwise it draws the sidebar and
 * the selected tab. clickContent and method_25404 repeat the same playerData/isLoading test, so
 * the offline card takes every click and key.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpResponse;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * ──────────────────────────────────────────────────────────────────────────────
 *  LEAGUE WAY — PokéAdventure Main Screen
 * ──────────────────────────────────────────────────────────────────────────────
 *
 *  Interface principale du gamemode : sidebar + panneaux.
 *
 *  Layout (sans scroll) :
 *    ┌────────────────────────────────────────────────────┐
 *    │ SIDEBAR GAUCHE (170px) │ ZONE CONTENU (droite)     │
 *    │  - Avatar Mew animé    │  Onglets                  │
 *    │  - Stats joueur        │  Contenu selon l'onglet   │
 *    │  - Navigation          │  actif                    │
 *    └────────────────────────────────────────────────────┘
 *
 *  Onglets : PC/Équipe | Craft/Ferme | Nursery | Quêtes
 * ──────────────────────────────────────────────────────────────────────────────
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureMainScreen extends PokeAdventureMenuScreen {

    /**
     * Screen that the back buttons, ESC and the offline card's quit button return to;
     * renderContent also hands it to renderBackdrop when it is non-null.
     */
    private final class_437 parentScreen;

    // State
    private int selectedTab = 0;
    /**
     * Compared with the loop index of each team card in renderPCTab to choose the selected
     * background; the value -1 matches no card.
     */
    private int selectedSlot = -1;
    /**
     * Safari zone number handed to PokeAdventureSafariScreen; the arrow handlers keep it within
     * 1..10.
     */
    private int selectedZoneId = 1;
    /**
     * Kept so that both arrow handlers can relabel the launch button with the new zone number;
     * reassigned on every buildButtons call.
     */
    private class_4185 launchButton;

    /**
     * Player object from the last successful status reply; null until then, and null together with
     * isLoading false is the test for the offline card in rendering, clicks and keys.
     */
    private JsonObject playerData = null;
    /**
     * Starts as an empty array so renderPCTab can read its size before any reply has arrived.
     */
    private JsonArray pokemonsData = new JsonArray();
    /**
     * Starts true so the first frames show the waiting text rather than the offline card while the
     * request is still in flight.
     */
    private boolean isLoading = true;
    /**
     * Shown both in the centred loading line and in the bottom status bar.
     */
    private String statusMsg = "Chargement...";
    
    // Animation state
    private long animTicks = 0;
    
    /**
     * Texture for the bobbing avatar drawn at the top of the sidebar.
     */
    private static final class_2960 MEW_SHEET = class_2960.method_60655("velneza", "textures/mew_spritesheet.png");
    private static final class_2960 SPRITE_SHEET = class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");

    // Layout constants
    private static final int SIDEBAR_W = 170;
    /**
     * Height of each tab button built in buildButtons.
     */
    private static final int TAB_H = 28;
    /**
     * Index 0 colours the header strip of every team card in renderPCTab.
     */
    private static final int[] TAB_COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFAD5C00};
    /**
     * Its length sets how many tab buttons are built and how wide each is; button i sets
     * selectedTab to i, which the switch in renderContent handles for 0..3.
     */
    private static final String[] TAB_LABELS = {"🖥 PC / Équipe", "🌱 Craft & Ferme", "🥚 Nursery", "📋 Quêtes"};

    /**
     * Passes the title to the base screen; parentScreen may be null, in which case renderContent
     * skips the backdrop.
     */
    public PokeAdventureMainScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Laboratoire"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void initContent() {
        super.initContent();
        // Buttons are built before the fetch starts, so launchButton already exists by the time
        // any arrow handler can run.
        buildButtons();
        fetchStatus();
    }

    private void buildButtons() {
        method_37067();
        int W = this.field_22789; int H = this.field_22790;
        int tabAreaX = SIDEBAR_W + 8;
        int tabY = 8;
        // Space right of the sidebar minus 24 px of margin, shared by the labels; with W = 650
        // this gives (650 - 170 - 24) / 4 = 114 px, and each tab then starts 118 px after the
        // previous one, including the 4 px gap.
        int tabW = (W - SIDEBAR_W - 24) / TAB_LABELS.length;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            // A final copy of the loop index, so that each handler captures its own tab number, as
            // Java lambdas require.
            final int tabIndex = i;
            method_37063(class_4185.method_46430(class_2561.method_43470(TAB_LABELS[tabIndex]), btn -> selectedTab = tabIndex)
                .method_46434(tabAreaX + i * (tabW + 4), tabY, tabW, TAB_H).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"), btn -> {
            // Lowers the zone but never below 1, so pressing at zone 1 leaves it at 1; the launch
            // label is then rewritten to match.
            selectedZoneId = Math.max(1, selectedZoneId - 1);
            launchButton.method_25355(class_2561.method_43470("🌿 Lancer Safari Zone " + selectedZoneId));
        })
            .method_46434(SIDEBAR_W + 8, H - 44, 20, 20).method_46431());
        // The value returned by method_37063 is stored in launchButton, so the arrow handlers can
        // later change its label.
        launchButton = method_37063(class_4185.method_46430(class_2561.method_43470("🌿 Lancer Safari Zone " + selectedZoneId), btn -> {
            // A press does nothing until a status reply has set playerData, which keeps the safari
            // screen from opening during loading or when offline.
            if (this.field_22787 != null && playerData != null) {
                // Falls back to an empty id when there is no player entity.
                String uuid = this.field_22787.field_1724 != null ? this.field_22787.field_1724.method_5845() : "";
                this.field_22787.method_1507(new PokeAdventureSafariScreen(this, uuid, selectedZoneId));
            }
        }).method_46434(SIDEBAR_W + 32, H - 44, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("▶"), btn -> {
            // Raises the zone but never above 10; at zone 10 the label is rewritten with the same
            // number.
            selectedZoneId = Math.min(10, selectedZoneId + 1);
            launchButton.method_25355(class_2561.method_43470("🌿 Lancer Safari Zone " + selectedZoneId));
        })
            .method_46434(SIDEBAR_W + 236, H - 44, 20, 20).method_46431());
        // Placed at W - 130, so its 124 px width ends 6 px from the right edge, in the bottom row
        // under the status bar.
        method_37063(class_4185.method_46430(class_2561.method_43470("◀ Retour Labo"), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
        }).method_46434(W - 130, H - 28, 124, 20).method_46431());
        // Sits at H - 20, under the zone row at H - 44, and opens the apricorn screen with this
        // screen as its argument.
        method_37063(class_4185.method_46430(class_2561.method_43470("⚗ Atelier d'Apricorns"), btn -> {
            if (this.field_22787 != null) this.field_22787.method_1507(new PokeAdventureApricornCraftScreen(this));
        }).method_46434(SIDEBAR_W + 8, H - 20, 180, 18).method_46431());
    }

    /**
     * Sends a single GET to the backend status endpoint, with the player's uuid and name in the
     * query string, and applies the outcome through the future's success and failure handlers.
     */
    private void fetchStatus() {
        // Set first so renderContent shows the waiting text, not the offline card, while the
        // request runs.
        isLoading = true;
        class_310 mc = class_310.method_1551();
        // With no player entity no request is sent and isLoading stays true, so the screen keeps
        // showing the loading text.
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845();
        String username = mc.field_1724.method_5477().getString();
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + uuid + "&username=" + username;
        PokeAdventureHttp.sendAsync(
            PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build(),
            HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            // If field_22787 is null the reply is dropped and isLoading is left as it was.
            if (this.field_22787 == null) return;
            // Field writes are posted through execute instead of being made directly in the HTTP
            // callback, so the state that the render methods read changes on the thread that runs
            // execute.
            this.field_22787.execute(() -> {
                try {
                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                    // A reply with success false clears isLoading and leads to the offline card. A
                    // missing "success" field or a body that is not a JSON object throws and is
                    // caught below, which leads to the offline card.
                    if (obj.get("success").getAsBoolean()) {
                        // Gson returns null for a missing key here, so a successful reply with no
                        // player object still ends on the offline card once isLoading is cleared.
                        playerData = obj.getAsJsonObject("player");
                        pokemonsData = obj.getAsJsonArray("pokemons");
                        // Cleared only after both data fields are assigned, so a frame never sees
                        // isLoading false with only half the reply applied.
                        isLoading = false;
                        statusMsg = "Données chargées.";
                    } else {
                        // No branch here clears playerData, so when a later retry fails after an
                        // earlier success, the old data stays on screen and only the status bar
                        // shows the error.
                        isLoading = false;
                        statusMsg = "Erreur serveur.";
                    }
                } catch (Exception e) {
                    // A null exception message yields the text "Erreur : null" through string
                    // concatenation.
                    statusMsg = "Erreur : " + e.getMessage();
                    isLoading = false;
                }
            });
        }).exceptionally(ex -> {
            // Network failures follow the same path as a parse failure: isLoading is cleared and,
            // with no earlier data, the offline card appears.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                isLoading = false;
                statusMsg = "Erreur réseau.";
            });
            // exceptionally must return a value of the future's type; the null is not used
            // anywhere.
            return null;
        });
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // animTicks counts these calls and drives both the avatar bob in renderSidebar and the
        // icon blink in drawOfflineScreen.
        animTicks++;
    }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        // The backdrop and chat are drawn first, so everything after them paints on top.
        if (parentScreen != null) renderBackdrop(ctx, parentScreen, mx, my, delta);
        renderMenuChat(ctx, mx, my, delta);

        int W = this.field_22789; int H = this.field_22790;

        // ═══ ÉCRAN HORS-LIGNE / ERREUR CONNEXION ═══
        if (playerData == null && !isLoading) {
            // Checked before the background fills, because drawOfflineScreen paints its own
            // full-screen fill and the normal layout is skipped entirely.
            drawOfflineScreen(ctx, mx, my);
            return;
        }

        // Fond général
        ctx.method_25294(0, 0, W, H, 0xFF0A0A14);

        // Sidebar
        ctx.method_25294(0, 0, SIDEBAR_W, H, 0xFF0F0F1E);
        // A 1 px divider along the right edge of the sidebar.
        ctx.method_25294(SIDEBAR_W - 1, 0, SIDEBAR_W, H, 0xFF3D3D60);

        // ═══ SIDEBAR GAUCHE ═══
        renderSidebar(ctx, mx, my);

        // ═══ CONTENU DROIT ═══
        if (isLoading) {
            // Centred in the content area; with W = 650 and H = 300 it lands at x = 170 + 240 =
            // 410, y = 150.
            ctx.method_25300(field_22793, "⏳ " + statusMsg, SIDEBAR_W + (W - SIDEBAR_W) / 2, H / 2, 0xFFFFCA28);
        } else {
            // The tab buttons only ever set 0..3; any other value would leave the content area
            // empty.
            switch (selectedTab) {
                case 0 -> renderPCTab(ctx, mx, my);
                case 1 -> renderCraftTab(ctx, mx, my);
                case 2 -> renderNurseryTab(ctx, mx, my);
                case 3 -> renderQuestsTab(ctx, mx, my);
            }
        }

        // Barre statut en bas
        ctx.method_25294(SIDEBAR_W, H - 22, W, H, 0xFF11111F);
        // Drawn after the tab content, so the status text sits above anything a tab draws near the
        // bottom.
        ctx.method_51433(field_22793, statusMsg, SIDEBAR_W + 6, H - 15, 0xFF888888, false);

        // The base content is drawn last, on top of this screen's own drawing.
        super.renderContent(ctx, mx, my, delta);
    }

    // ════ SIDEBAR MEW + STATS ════════════════════════════════════════════
    private void renderSidebar(class_332 ctx, int mx, int my) {
        int H = this.field_22790;
        // sin(animTicks * 0.1) * 2 stays within -2..2 and the int cast truncates toward zero, so
        // the avatar moves between y 48 and 52 with a period of about 63 ticks.
        int mewY = 50 + (int)(Math.sin(animTicks * 0.1) * 2.0);
        ctx.method_25293(MEW_SHEET, 12, mewY, 64, 64, 0.0F, 0.0F, 256, 256, 1024, 1024);

        if (playerData != null) {
            // Only username has a fallback; every other field here is read without a has check.
            String name = playerData.has("username") ? playerData.get("username").getAsString() : "Dresseur";
            int lvl = playerData.get("player_level").getAsInt();
            int xp = playerData.get("player_xp").getAsInt();
            int gold = playerData.get("pokedollars").getAsInt();
            int energy = playerData.get("energy_natural").getAsInt();
            int stdBalls = playerData.get("pokeballs_standard").getAsInt();
            int supBalls = playerData.get("pokeballs_super").getAsInt();
            int hypBalls = playerData.get("pokeballs_hyper").getAsInt();
            int labLvl = playerData.get("lab_level").getAsInt();
            int slots = playerData.get("unlocked_slots").getAsInt();

            ctx.method_25300(field_22793, "§b" + name, SIDEBAR_W / 2, mewY + 70, 0xFF80CEFA);
            ctx.method_25300(field_22793, "Niv. §e" + lvl + " §7Dresseur", SIDEBAR_W / 2, mewY + 82, 0xFFAAAAAA);

            // XP bar
            int barX = 10; int barY = mewY + 98; int barW = SIDEBAR_W - 20;
            // A level-3 player with 150 XP and a 150 px bar gets 150 / 300 * 150 = 75 px; Math.min
            // caps the fill when XP exceeds the level cap. With level 0 the float division gives
            // Infinity, which the cast turns into Integer.MAX_VALUE and min caps to barW, or NaN
            // when XP is also 0, which the cast turns into 0.
            int xpMax = lvl * 100;
            int xpFill = Math.min(barW, (int)((float)xp / xpMax * barW));
            ctx.method_25294(barX, barY, barX + barW, barY + 6, 0xFF1A1A2E);
            ctx.method_25294(barX, barY, barX + xpFill, barY + 6, 0xFF2979FF);
            ctx.method_51433(field_22793, "XP " + xp + "/" + xpMax, barX, barY + 8, 0xFF555577, false);

            // Stat rows are spaced 14 px apart, starting 22 px below the XP bar.
            int sy = barY + 22;
            drawStatRow(ctx, "💰", gold + " Pokédollars", sy); sy += 14;
            drawStatRow(ctx, "⚡", energy + " Énergie", sy); sy += 14;
            drawStatRow(ctx, "🔴", stdBalls + " PokéBalls", sy); sy += 14;
            drawStatRow(ctx, "🔵", supBalls + " SuperBalls", sy); sy += 14;
            drawStatRow(ctx, "🟣", hypBalls + " HyperBalls", sy); sy += 14;
            sy += 8;
            // A 1 px separator with 8 px of padding on each side, between resources and lab stats.
            ctx.method_25294(6, sy, SIDEBAR_W - 6, sy + 1, 0xFF2A2A4A); sy += 8;
            drawStatRow(ctx, "🧪", "Labo Niv." + labLvl, sy); sy += 14;
            drawStatRow(ctx, "🔒", slots + " slots actifs", sy);
        } else {
            ctx.method_25300(field_22793, "Chargement...", SIDEBAR_W / 2, mewY + 80, 0xFF555577);
        }

        // Bouton Retour (toujours visible)
        int btnY = H - 100;
        // The back control is only painted here; clickContent's sidebar hit test covers H - 100 to
        // H - 84, matching this btnY and the 16 px height.
        ctx.method_51433(field_22793, "NAVIGATION", 8, btnY - 12, 0xFF555577, false);
        ModernRenderer.drawRoundedRect(ctx, 6, btnY, SIDEBAR_W - 12, 16, 4, 0xFF1A1A2E);
        ctx.method_25300(field_22793, "◀ Retour au Laboratoire", SIDEBAR_W / 2, btnY + 4, 0xFF80CEFA);
    }

    private void drawStatRow(class_332 ctx, String icon, String text, int y) {
        // Every stat row starts at x = 8, whatever its icon.
        ctx.method_51433(field_22793, icon + " " + text, 8, y, 0xFFCCCCCC, false);
    }

    // ════ ONGLET 1 : PC / ÉQUIPE ════════════════════════════════════════
    private void renderPCTab(class_332 ctx, int mx, int my) {
        int W = this.field_22789; int H = this.field_22790;
        int cx = SIDEBAR_W + 8;
        int cy = 42;

        ctx.method_25300(field_22793, "═══ PC DU PROFESSEUR — ÉQUIPE ACTIVE ═══",
            (W + SIDEBAR_W) / 2, cy, 0xFF80CEFA);
        cy += 20;

        // The unlocked slot count limits how many entries of pokemonsData are considered for team
        // cards.
        int slots = playerData != null ? playerData.get("unlocked_slots").getAsInt() : 1;
        int slotW = 140; int slotH = 76; int gap = 8;
        // Number of cards per row, never below 1; with W = 650, (650 - 170 - 16) / 148 = 3.
        int rowMax = Math.max(1, (W - SIDEBAR_W - 16) / (slotW + gap));

        // The grid cell comes from the loop index i, not from slot_index, so an entry skipped by
        // the continue below leaves its cell empty.
        for (int i = 0; i < Math.min(pokemonsData.size(), slots); i++) {
            JsonObject p = pokemonsData.get(i).getAsJsonObject();
            int slotIdx = p.get("slot_index").getAsInt();
            if (slotIdx < 0) continue; // réserve = skip ici
            int col = i % rowMax; int row = i / rowMax;
            int bx = cx + col * (slotW + gap); int by = cy + row * (slotH + gap);
            
            boolean sel = selectedSlot == i; 
            // Half-open bounds, so the pixel just past the right or bottom edge of a card does not
            // count as a hover.
            boolean hov = (mx >= bx && mx < bx + slotW && my >= by && my < by + slotH);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, slotW, slotH, 6,
                sel ? 0xFF1A0060 : (hov ? 0xFF1E1E3A : 0xFF141428), 0xFF3A3A6A, 1);
            ctx.method_25294(bx, by, bx + slotW, by + 16, TAB_COLORS[0]);
            // The label shows slot_index + 1, so index 0 reads as SLOT 1.
            ctx.method_51433(field_22793, "SLOT " + (slotIdx + 1), bx + 4, by + 4, 0xFFFFFFFF, false);
            
            String species = p.get("species").getAsString();
            int level = p.get("level").getAsInt();
            String role = p.get("role").getAsString();
            // is_shiny is stored as an integer and only the value 1 counts as shiny.
            boolean shiny = p.get("is_shiny").getAsInt() == 1;
            
            ctx.method_51433(field_22793, (shiny ? "✨ " : "") + species, bx + 4, by + 22, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "Niv. §e" + level, bx + 4, by + 34, 0xFFCCCCCC, false);
            ctx.method_51433(field_22793, "Rôle: §a" + role.toUpperCase(), bx + 4, by + 46, 0xFF81C784, false);
            
            // XP bar
            int xp = p.get("xp").getAsInt();
            int xpMax = level * 100;
            // The bar is slotW - 8 = 132 px wide; level 5 with 250 XP fills 250 / 500 * 132 = 66
            // px.
            int xpFill = Math.min(slotW - 8, (int)((float)xp / xpMax * (slotW - 8)));
            ctx.method_25294(bx + 4, by + 60, bx + slotW - 4, by + 66, 0xFF1A1A2E);
            ctx.method_25294(bx + 4, by + 60, bx + 4 + xpFill, by + 66, 0xFF2979FF);
        }

        // Réserve (slot_index négatif)
        cy += ((Math.min(pokemonsData.size(), slots) / rowMax) + 1) * (slotH + gap) + 10;
        // The count is the size of the whole array, team cards included, not only the reserve
        // lines below it.
        ctx.method_51433(field_22793, "RÉSERVE (" + pokemonsData.size() + " Pokémon au total) :", cx, cy, 0xFF888888, false);
        cy += 14;
        for (int i = 0; i < pokemonsData.size(); i++) {
            JsonObject p = pokemonsData.get(i).getAsJsonObject();
            // Only entries with a negative slot_index are listed, the same ones the card loop
            // skips.
            if (p.get("slot_index").getAsInt() >= 0) continue;
            String line = "• " + p.get("species").getAsString() + " Niv." + p.get("level").getAsInt()
                + " — " + p.get("role").getAsString().toUpperCase();
            ctx.method_51433(field_22793, line, cx, cy, 0xFF888888, false);
            cy += 12;
            // Listing stops once the cursor passes H - 50, keeping the lines above the zone
            // buttons and the status bar.
            if (cy > H - 50) break;
        }
    }

    // ════ ONGLET 2 : CRAFT & FERME ══════════════════════════════════════
    private void renderCraftTab(class_332 ctx, int mx, int my) {
        int cx = SIDEBAR_W + 8;
        int cy = 42;
        int W = this.field_22789;

        ctx.method_25300(field_22793, "═══ CRAFT & FERME ═══", (W + SIDEBAR_W) / 2, cy, 0xFF81C784);
        cy += 20;

        // Without player data only the title is drawn.
        if (playerData == null) return;
        int red = playerData.get("apricorns_red").getAsInt();
        int blue = playerData.get("apricorns_blue").getAsInt();
        int green = playerData.get("apricorns_green").getAsInt();
        int iron = playerData.get("ores_iron").getAsInt();
        int std = playerData.get("pokeballs_standard").getAsInt();
        int sup = playerData.get("pokeballs_super").getAsInt();
        int hyp = playerData.get("pokeballs_hyper").getAsInt();

        // Ressources
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, 280, 70, 6, 0xFF0F1A0F, 0xFF2E7D32, 1);
        ctx.method_51433(field_22793, "🔴 Apricorns Rouges : " + red, cx + 8, cy + 10, 0xFFFF6B6B, false);
        ctx.method_51433(field_22793, "🔵 Apricorns Bleues : " + blue, cx + 8, cy + 24, 0xFF6BB5FF, false);
        ctx.method_51433(field_22793, "🟢 Apricorns Vertes : " + green, cx + 8, cy + 38, 0xFF81C784, false);
        ctx.method_51433(field_22793, "⚙ Minerais de Fer : " + iron, cx + 8, cy + 52, 0xFFBBBBBB, false);
        // The 70 px resource box plus an 8 px gap.
        cy += 78;

        // Recettes principales
        renderRecipeCard(ctx, cx, cy, "🔴 PokéBall Standard", "1x Apricorn Rouge + 1x Fer", std, 0xFF1565C0, mx, my); cy += 74;
        renderRecipeCard(ctx, cx, cy, "🔵 SuperBall", "1x Apricorn Bleue + 2x Fer", sup, 0xFF6A1B9A, mx, my); cy += 74;
        renderRecipeCard(ctx, cx, cy, "🟢 HyperBall", "1x Vert + 1x Bleu + 3x Fer", hyp, 0xFFAD5C00, mx, my);

        // Placed at H - 46, just below the zone row's top edge at H - 44 and above the workshop
        // button at H - 20.
        ctx.method_51433(field_22793, "💡 Ouvrez l'atelier d'apricorns avec le bouton en bas.", cx, this.field_22790 - 46, 0xFFFFB74D, false);
    }

    private void renderRecipeCard(class_332 ctx, int x, int y, String title, String recipe, int stock, int color, int mx, int my) {
        // Hover only changes the background; clickContent has no case for these cards, and the
        // workshop opens through the bottom button instead.
        boolean hov = mx >= x && mx < x + 300 && my >= y && my < y + 66;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, 300, 66, 6, hov ? 0xFF1A1A2E : 0xFF0F0F1E, color, 1);
        ctx.method_25294(x, y, x + 300, y + 18, color);
        ctx.method_51433(field_22793, title, x + 8, y + 5, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, recipe, x + 8, y + 24, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "En stock : " + stock, x + 8, y + 38, 0xFF81C784, false);
        ctx.method_51433(field_22793, "[Utiliser l'Atelier]", x + 8, y + 50, 0xFF555577, false);
    }

    // ════ ONGLET 3 : NURSERY & COSMÉTIQUES ══════════════════════════════
    private void renderNurseryTab(class_332 ctx, int mx, int my) {
        int cx = SIDEBAR_W + 8;
        int cy = 42;
        int W = this.field_22789;

        ctx.method_25300(field_22793, "═══ NURSERY & COSMÉTIQUES ═══", (W + SIDEBAR_W) / 2, cy, 0xFFCE93D8);
        cy += 24;

        // Fixed milestone text; none of it is read from playerData.
        String[][] rewards = {
            {"10 Breeds", "🥚 Œuf Cosmétique Minecraft"},
            {"25 Breeds", "🎩 Skin Exclusif Dresseur"},
            {"50 Breeds", "✨ Aura de Particules Légendaire"},
            {"100 Breeds", "🐉 Monture Exclusive Dracolosse"},
        };
        // Border and header colours, matched to rewards by index.
        int[] cols = {0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A, 0xFFB71C1C};
        for (int i = 0; i < rewards.length; i++) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, 320, 44, 6, 0xFF0F0F1E, cols[i], 1);
            ctx.method_25294(cx, cy, cx + 320, cy + 16, cols[i]);
            ctx.method_51433(field_22793, rewards[i][0], cx + 8, cy + 4, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, rewards[i][1], cx + 8, cy + 22, 0xFFCCCCCC, false);
            // A 44 px card plus an 8 px gap.
            cy += 52;
        }

        cy += 8;
        ctx.method_51433(field_22793, "💡 Utilisez les PNJs du labo pour le Breeding. Récompenses automatiques.", cx, cy, 0xFFFFB74D, false);
    }

    // ════ ONGLET 4 : QUÊTES & PROGRESSION ══════════════════════════════
    private void renderQuestsTab(class_332 ctx, int mx, int my) {
        int cx = SIDEBAR_W + 8;
        int cy = 42;
        int W = this.field_22789;

        ctx.method_25300(field_22793, "═══ QUÊTES & PROGRESSION ═══", (W + SIDEBAR_W) / 2, cy, 0xFFFFCA28);
        cy += 24;

        // Only the first two statuses come from playerData (tutorial_completed equal to 1,
        // lab_level at least 2); the rest are fixed text.
        String[][] quests = {
            {"🌟 Tutoriel : Premier Pokémon", playerData != null && playerData.get("tutorial_completed").getAsInt() == 1 ? "✅ Terminé" : "🔄 En cours"},
            {"⚡ Réparer le Laboratoire", playerData != null && playerData.get("lab_level").getAsInt() >= 2 ? "✅ Terminé" : "🔄 En cours"},
            {"🌿 Première Expédition Safari", "🔒 À débloquer"},
            {"🥚 Faire Éclore un Œuf", "🔒 À débloquer"},
            {"🏆 Vaincre 5 Dresseurs en Arène", "🔒 À débloquer"},
        };
        for (String[] q : quests) {
            // The style is chosen from the first character of the status text, so changing a
            // status prefix also changes its colours.
            boolean done = q[1].startsWith("✅");
            boolean locked = q[1].startsWith("🔒");
            int bgCol = done ? 0xFF0A1A0A : (locked ? 0xFF111111 : 0xFF0A0A1A);
            int borderCol = done ? 0xFF2E7D32 : (locked ? 0xFF333333 : 0xFF1565C0);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, 360, 36, 5, bgCol, borderCol, 1);
            ctx.method_51433(field_22793, q[0], cx + 8, cy + 6, done ? 0xFF81C784 : (locked ? 0xFF444444 : 0xFFFFFFFF), false);
            ctx.method_51433(field_22793, q[1], cx + 8, cy + 18, done ? 0xFF4CAF50 : (locked ? 0xFF333333 : 0xFFFFCA28), false);
            // A 36 px card plus an 8 px gap.
            cy += 44;
        }
    }

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        // ═══ CLICS SUR L'ÉCRAN HORS-LIGNE ═══
        if (playerData == null && !isLoading) {
            // This geometry must match drawOfflineScreen; with H = 300 the card starts at y = 80
            // and the buttons at y = 178.
            int cx = this.field_22789 / 2;
            int cy = this.field_22790 / 2;
            int cardH = 140;
            int cardY = cy - cardH / 2;
            int btnW = 90; int btnH = 20;
            int btnY = cardY + 98;
            int btn1X = cx - btnW - 10;
            int btn2X = cx + 10;

            // Bouton Réessayer
            if (mx >= btn1X && mx < btn1X + btnW && my >= btnY && my < btnY + btnH) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null)
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0F), 1.0F);
                // Clearing the offline state first means the next frame shows the loading text,
                // and statusMsg carries this message until a reply replaces it.
                isLoading = true;
                statusMsg = "Chargement des données...";
                fetchStatus();
                return true;
            }
            // Bouton Quitter
            if (mx >= btn2X && mx < btn2X + btnW && my >= btnY && my < btnY + btnH) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null)
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0F, 1.0F);
                if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
                return true;
            }
            // Clicks anywhere else on the offline card are consumed, so nothing beneath it reacts.
            return true; // Consommer tous les clics sur cet écran
        }

        // Bouton Retour sidebar
        if (mx < SIDEBAR_W && my >= this.field_22790 - 100 && my < this.field_22790 - 84) {
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            return true;
        }
        // Every other click goes to the base screen.
        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ═══ TOUCHES SUR L'ÉCRAN HORS-LIGNE ═══
        if (playerData == null && !isLoading) {
            if (keyCode == 256) { // ESC
                if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
                return true;
            }
            return true; // Consommer toutes les autres touches
        }
        
        // ESC returns to parentScreen before the chat helper or the base class can see the key.
        if (keyCode == 256) { // ESC
            if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
            return true;
        }
        
        // Handle general chat navigation too
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() { return false; }

    // ════ ÉCRAN HORS-LIGNE / ERREUR CONNEXION ══════════════════════════
    private void drawOfflineScreen(class_332 context, int mouseX, int mouseY) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Fond
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A10);

        // Carte centrale
        int cardW = 280; int cardH = 140;
        int cardX = cx - cardW / 2; int cardY = cy - cardH / 2;
        // The 0xEE alpha leaves the card slightly translucent over the fill drawn above.
        ModernRenderer.drawRoundedRectWithBorder(context, cardX, cardY, cardW, cardH, 8,
            0xEE120A0A, 0xFFE53935, 1);

        // Icône de déconnexion clignotante (pas d'image)
        String icon = "🔌";
        // (animTicks / 10) % 2 flips every 10 ticks: ticks 0 to 9 draw red, 10 to 19 orange, and
        // so on.
        long pulse = (animTicks / 10) % 2;
        int iconColor = pulse == 0 ? 0xFFFF5252 : 0xFFFFB74D;
        context.method_25300(this.field_22793, "§l" + icon, cx, cardY + 16, iconColor);

        // Titre
        context.method_25300(this.field_22793, "§c§lCONNEXION IMPOSSIBLE", cx, cardY + 36, 0xFFE53935);

        // Sous-titre
        context.method_25300(this.field_22793, "§7Le serveur Poké-Adventure est hors-ligne", cx, cardY + 54, 0xFFB0BEC5);
        context.method_25300(this.field_22793, "§8Vérifiez votre connexion ou réessayez.", cx, cardY + 68, 0xFF78909C);

        // Boutons
        int btnW = 90; int btnH = 20;
        int btnY = cardY + 98;
        // With W = 400 the buttons start at x = 100 and x = 210, 20 px apart around the centre;
        // clickContent repeats these numbers for its hit tests.
        int btn1X = cx - btnW - 10;
        int btn2X = cx + 10;

        // Bouton Réessayer
        boolean hov1 = mouseX >= btn1X && mouseX < btn1X + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(context, btn1X, btnY, btnW, btnH, 4,
            hov1 ? 0xFF388E3C : 0xFF2E7D32, 0xFF1B5E20, 1);
        context.method_25300(this.field_22793, "🔄 Réessayer", btn1X + btnW / 2, btnY + 6, 0xFFFFFFFF);

        // Bouton Quitter
        boolean hov2 = mouseX >= btn2X && mouseX < btn2X + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(context, btn2X, btnY, btnW, btnH, 4,
            hov2 ? 0xFFD32F2F : 0xFFC62828, 0xFF7F0000, 1);
        context.method_25300(this.field_22793, "🚪 Quitter", btn2X + btnW / 2, btnY + 6, 0xFFFFFFFF);
    }

    /**
     * An empty override, so the base implementation is not run; renderContent and
     * drawOfflineScreen paint their own backgrounds.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
