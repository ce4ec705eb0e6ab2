/*
 * Admin screen for the quiz backend that grants or removes creator rights by player name, shows
 * the spending ceilings and lists up to twelve recent sessions. Its init step lays out a centered
 * modal, adds the widgets and then calls load(), which fetches sessions and policy asynchronously
 * and stores them on the client thread. Clicking a session row records its id in selected, and the
 * reward and control buttons then open screens for that id. The drawing code and the click handler
 * use the same row geometry, so a change to one must be made in the other too.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.arena.gui.ArenaModernButton;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizAdminScreen extends class_437 {
    private final class_437 parent;
    /**
     * Starts empty so the list draws nothing until the sessions request completes.
     */
    private JsonArray sessions = new JsonArray();
    /**
     * Stays null until the policy request succeeds, and while null the ceilings line is not drawn.
     */
    private JsonObject policy;
    private class_342 player;
    /**
     * Empty means no session is picked, and the reward and control buttons then do nothing.
     */
    private String selected = "";
    private int panelX, panelY, panelW, panelH;

    public PokeQuizAdminScreen(class_437 parent) {
        super(class_2561.method_43470("Administration PokéQuiz"));
        this.parent = parent;
    }

    @Override protected void method_25426() {
        this.method_37067();
        // Panel geometry is recomputed on every init, so the widgets below follow the current
        // window size.
        this.panelW = PokeQuizUi.modalW(this.field_22789); this.panelH = PokeQuizUi.modalH(this.field_22790);
        this.panelX = PokeQuizUi.modalX(this.field_22789, panelW); this.panelY = PokeQuizUi.modalY(this.field_22790, panelH);

        this.player = new class_342(this.field_22793, panelX + 18, panelY + 36, 170, 20, class_2561.method_43470("Joueur"));
        this.player.method_47404(class_2561.method_43470("Pseudo créateur")); this.player.method_1880(40);
        this.method_25429(player);
        this.method_37063(new ArenaModernButton(panelX + 194, panelY + 36, 84, 20, class_2561.method_43470("Autoriser"), b -> grant(true), 0));
        this.method_37063(new ArenaModernButton(panelX + 282, panelY + 36, 76, 20, class_2561.method_43470("Retirer"), b -> grant(false), 2));

        // The bottom button row sits 28 pixels above the panel's lower edge, below the session
        // list, which stops 36 pixels above it.
        int btnY = panelY + panelH - 28;
        this.method_37063(new ArenaModernButton(panelX + 16, btnY, 100, 20, class_2561.method_43470("Récompenses"), b -> { if (!selected.isBlank()) this.field_22787.method_1507(new PokeQuizRewardEditorScreen(this, selected)); }, 0));
        this.method_37063(new ArenaModernButton(panelX + 120, btnY, 86, 20, class_2561.method_43470("Plafonds"), b -> this.field_22787.method_1507(new PokeQuizPolicyScreen(this, policy)), 1));
        this.method_37063(new ArenaModernButton(panelX + 210, btnY, 90, 20, class_2561.method_43470("Contrôler"), b -> { if (!selected.isBlank()) this.field_22787.method_1507(new PokeQuizLiveScreen(this, selected, true)); }, 1));
        this.method_37063(new ArenaModernButton(panelX + panelW - 86, btnY, 70, 20, class_2561.method_43470("Fermer"), b -> this.method_25419(), 2));
        // Runs last, after the widgets exist, and sends fresh requests each time init runs.
        load();
    }

    /**
     * A blank name sends nothing, and the field is cleared only when the store's callback runs.
     */
    private void grant(boolean active) { if (player.method_1882().isBlank()) return; PokeQuizStore.get().adminCreator(player.method_1882(), active, v -> player.method_1852("")); }

    private void load() {
        // A failed request skips thenAccept, so sessions keeps its previous value, and the update
        // goes through execute so the field is only written on the client thread.
        PokeQuizApi.get("/admin/sessions").thenAccept(value -> { if (this.field_22787 != null) this.field_22787.execute(() -> sessions = PokeQuizStore.array(value, "sessions")); });
        PokeQuizApi.get("/admin/policy").thenAccept(value -> { if (this.field_22787 != null) this.field_22787.execute(() -> policy = value); });
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, this.field_22789, this.field_22790); PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        PokeQuizUi.drawHeader(ctx, this.field_22793, "§b§lADMINISTRATION POKÉQUIZ", "Gestion des créateurs, sessions et plafonds", panelX, panelY, panelW, mx, my);
        player.method_25394(ctx, mx, my, delta);
        // Each ceiling is read with PokeQuizStore.number from the policy object.
        if (policy != null) ctx.method_51433(this.field_22793, "§7Plafonds : §f" + PokeQuizStore.number(policy, "max_xp") + " XP §8• §f" + PokeQuizStore.number(policy, "max_keys_per_category") + " clés/catégorie §8• §f" + PokeQuizStore.number(policy, "max_lwrc") + " LWRC", panelX + 18, panelY + 62, 0xFF94A3B8, false);
        // The heading is at panelY + 78 and the first row at panelY + 92, the same start the click
        // handler uses.
        int y = panelY + 78; ctx.method_25303(this.field_22793, "§f§lSessions récentes", panelX + 18, y, 0xFFF8FAFC); y += 14;
        // Clips the rows to the space above the bottom buttons, so any rows past that height are
        // hidden rather than drawn over them.
        int listH = panelY + panelH - 36 - y; ctx.method_44379(panelX + 12, y, panelX + panelW - 12, y + listH);
        for (int i = 0; i < Math.min(12, sessions.size()); i++) {
            JsonObject row = sessions.get(i).getAsJsonObject(); boolean active = selected.equals(PokeQuizStore.string(row, "id"));
            // The highlight spans y - 2 to y + 14, the same 16-pixel box the click handler tests.
            if (active) ctx.method_25294(panelX + 16, y - 2, panelX + panelW - 16, y + 14, 0x4038BDF8);
            // Ids are cut to their first eight characters, and the round is shown as current_round
            // + 1, so a stored 0 reads as round 1.
            ctx.method_51433(this.field_22793, "§b" + PokeQuizStore.string(row, "id").substring(0, Math.min(8, PokeQuizStore.string(row, "id").length())) + " §8• §f" + PokeQuizStore.string(row, "status") + " §8• §7round " + (PokeQuizStore.number(row, "current_round") + 1L), panelX + 22, y, 0xFFF8FAFC, false); y += 16;
        }
        ctx.method_44380(); super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Empty so this hook draws nothing, and the backdrop comes from PokeQuizUi.background in
     * method_25394.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public boolean method_25402(double mx, double my, int button) {
        // The close control is checked before the rows so it wins over any overlap.
        if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { this.method_25419(); return true; }
        // Only the left button selects a row. The my check ignores clicks below the clipped list,
        // so rows hidden by the scissor cannot be picked. For example, a click at panelY + 100
        // falls in row 0's box (panelY + 90 to panelY + 106) and selects the first session.
        if (button == 0) { int y = panelY + 92; for (int i = 0; i < Math.min(12, sessions.size()); i++) { if (my < panelY + panelH - 36 && PokeQuizUi.inside(mx, my, panelX + 16, y - 2, panelW - 32, 16)) { selected = PokeQuizStore.string(sessions.get(i).getAsJsonObject(), "id"); return true; } y += 16; } }
        return super.method_25402(mx, my, button);
    }

    /**
     * Closing returns to the screen that opened this one instead of leaving the client with no
     * screen.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
}
