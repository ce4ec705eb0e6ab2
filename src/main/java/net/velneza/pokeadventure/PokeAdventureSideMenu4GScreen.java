/*
 * Shows a slide-in menu on the right, over the previous screen, with seven section rows and a Back
 * row; each row opens by click or by number key. Building the rows also starts an asynchronous
 * team request, and the first species it returns goes into a shared static leader name that the
 * party row reads on demand. Rendering draws the parent first, then the animated panel. Selecting
 * a row hands control to that section's screen with this menu as its parent, and quitting passes
 * through a confirmation.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;

/**
 * Compact slide-in side menu listing the adventure's sections.
 */
public final class PokeAdventureSideMenu4GScreen extends PokeAdventureRefreshScreen {

    private final class_437 parentScreen;
    private long openTime;
    /**
     * Indexed in step with the labels built in method_25426, so both must keep the same row order.
     */
    private static final String[] ICONS = {"party", "bag", "pokedex", "journal", "multiplayer", "options", "quit"};

    /**
     * Static, so the last known leader carries over between menu instances until a new value
     * arrives.
     */
    private static String leaderSpecies = null;

    public static void setLeaderSpecies(String species) {
        // Null or blank input is ignored, keeping any earlier species.
        if (species != null && !species.isBlank()) leaderSpecies = species;
    }

    public PokeAdventureSideMenu4GScreen(class_437 parent) {
        super(class_2561.method_43470("Pok\u00e9Adventure"));
        this.parentScreen = parent;
    }

    private String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void method_25426() {
        PokeAdventureMusicSession.enter();
        openTime = System.currentTimeMillis();
        // The callback runs whenever the request completes, possibly after the buttons exist; the
        // party button still shows it because it reads leaderSpecies through a supplier.
        PokeAdventureHttp.json("/team", null).thenAccept(response -> {
            if (response == null || !response.has("team")) return;
            JsonArray arr = response.getAsJsonArray("team");
            if (!arr.isEmpty()) {
                JsonObject first = arr.get(0).getAsJsonObject();
                if (first.has("species")) leaderSpecies = first.get("species").getAsString();
            }
        }).exceptionally(err -> null);

        int panel = PokeAdventurePauseLayout.panelWidth(this.field_22789);
        // Right-aligned with a 10-pixel margin; method_25394 repeats this arithmetic, so both must
        // change together or buttons drift off the drawn panel.
        int x = this.field_22789 - panel - 10;
        int h = PokeAdventurePauseLayout.rowHeight(this.field_22790);
        String[] labels = {
                tr("\u00c9quipe active", "Pok\u00e9mon party"),
                tr("Sac", "Bag"),
                "Pok\u00e9dex",
                "Journal",
                tr("Multijoueur", "Multiplayer"),
                "Options",
                tr("Quitter l\u2019aventure", "Quit adventure")
        };
        for (int index = 0; index < labels.length; index++) {
            int entry = index;
            // The suffix shows the row's 1-based number, matching the keys handled in
            // method_25404.
            String icon = ICONS[index]; String labelWithKey = labels[index] + "  \u00a77[" + (index + 1) + "]";
            if (entry == 0) {
                // Rows stack with a 2-pixel gap: with h of 20, row 0 sits at y 50 and row 6 at
                // 182.
                method_37063(PokeAdventureMenuChrome.pokemonButton(this.field_22793, labelWithKey, () -> leaderSpecies, x + 12, 50 + index * (h + 2), panel - 24, h, () -> open(entry)));
            } else {
                method_37063(PokeAdventureMenuChrome.button(this.field_22793, labelWithKey, icon, x + 12, 50 + index * (h + 2), panel - 24, h, () -> open(entry)));
            }
        }
        // Placed as an eighth row (index 7), e.g. y 204 when h is 20.
        method_37063(PokeAdventureMenuChrome.button(this.field_22793, tr("Retour \u00b7 \u00c9chap", "Back \u00b7 Esc"), "back", x + 12, 50 + 7 * (h + 2), panel - 24, h, this::method_25419));
    }

    /** Opens the section for the given row; the last row asks for confirmation before quitting. */
    private void open(int entry) {
        if (this.field_22787 == null) return;
        // Rows 1 and 2 open the same screen type, told apart by the boolean; row 6 has no case and
        // falls to null, which leads to the confirmation below.
        class_437 next = switch (entry) {
            case 0 -> new PokeAdventurePartyOverviewScreen(this);
            case 1 -> new PokeAdventureCollectionScreen(this, false);
            case 2 -> new PokeAdventureCollectionScreen(this, true);
            case 3 -> new PokeAdventureJournalIndexScreen(this);
            case 4 -> new PokeAdventureMultiplayerScreen(this);
            case 5 -> new PokeAdventureOptionsScreen(this);
            default -> null;
        };
        if (next != null) { this.field_22787.method_1507(next); return; }
        this.field_22787.method_1507(new class_410(
                yes -> {
                    // Declining reopens this same menu instance.
                    if (!yes) { this.field_22787.method_1507(this); return; }
                    // Music stops and the screen clears only after the group leave completes its
                    // callback.
                    PokeAdventureGroupClient.leave(() -> { PokeAdventureMusicSession.stop(); this.field_22787.method_1507(null); });
                },
                class_2561.method_43470(tr("Quitter Pok\u00e9Adventure ?", "Quit Pok\u00e9Adventure?")),
                class_2561.method_43470(tr("Votre sauvegarde et votre exp\u00e9dition sont conserv\u00e9es.", "Your save and expedition are preserved."))));
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (parentScreen != null) {
            // Mouse coordinates of -1 keep the parent from reacting to the real cursor.
            parentScreen.method_25394(ctx, -1, -1, 0.0f);
            ctx.method_51452();
        }
        // Matched by the final method_22909; the inner pair opened below wraps only the sliding
        // panel.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 300.0f);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 1963463195);
        int panel = PokeAdventurePauseLayout.panelWidth(this.field_22789);
        int x = this.field_22789 - panel - 10;
        // 160 ms slide-in from the right with a cubic ease-out.
        float progress = Math.min(1.0f, (System.currentTimeMillis() - openTime) / 160f);
        float eased = 1f - (float) Math.pow(1f - progress, 3);
        // Example: with panel 200, at 80 ms progress is 0.5, eased is 0.875 and slide is
        // round(0.125 × 220) = 28; at 0 ms the full 220 pushes the panel past the right edge.
        int slide = Math.round((1f - eased) * (panel + 20));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(slide, 0, 0);

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, 14, panel, this.field_22790 - 28, 8, -920080, -10716786, 3);
        ModernRenderer.drawRoundedOutline(ctx, x + 2, 16, panel - 4, this.field_22790 - 32, 6, -3483938, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 3, 17, panel - 6, 28, 6, -14988958, -14130047);
        ctx.method_25294(x + 3, 44, x + panel - 3, 46, -1720232);
        ctx.method_25294(x + 3, 46, x + panel - 3, 47, -7442136);
        PokeAdventureMenuChrome.drawPokeball(ctx, x + 18, 31, 7);
        ctx.method_51433(this.field_22793, "POK\u00c9ADVENTURE", x + 30, 27, -5455, true);
        // The footer goes one row below Back, at row index 8.
        int h = PokeAdventurePauseLayout.rowHeight(this.field_22790); int footerY = 50 + 8 * (h + 2);
        // With h of 20, footerY is 226, so the hint appears only when the height exceeds 252.
        if (footerY + 12 < this.field_22790 - 14) {
            String hint = tr("[1-7] Acc\u00e8s direct", "[1-7] Quick access");
            ctx.method_25300(this.field_22793, hint, x + panel / 2, footerY + 2, -10322544);
        }
        // The mouse x is shifted back by the slide so hover checks line up with the translated
        // widgets.
        super.method_25394(ctx, mx - slide, my, delta);
        ctx.method_51448().method_22909();
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Either of these two codes closes the menu like the Back row does.
        if (key == 88 || key == 256) { method_25419(); return true; }
        // Codes 49 to 55 map to rows 0 to 6, so 51 opens row 2, the Pokédex view.
        if (key >= 49 && key <= 55) { open(key - 49); return true; }
        return super.method_25404(key, scan, modifiers);
    }

    // No own background; the parent screen is drawn underneath instead.
    @Override public void method_25420(class_332 ctx, int x, int y, float delta) {}
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Returns to the screen this menu was opened from; a null parent is passed on as is.
        if (this.field_22787 != null) this.field_22787.method_1507(parentScreen);
    }
}
