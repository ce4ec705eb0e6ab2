/*
 * Edits the XP, LWRC, key and item rewards of each PokéQuiz session tier, then sends them back to
 * the server. The session's reward_config is fetched once and deep-copied into config, and that
 * JSON is the working copy. The text fields and the items map show only the current tier.
 * storeTier writes them back before the tier changes or a save, and loadItems plus a rebuild of
 * the widgets reads the next tier. The reward catalog is fetched once and feeds the item picker.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizRewardEditorScreen extends class_437 {

    /**
     * Tier keys used in the config's tiers object; they share an index with LABELS, so both arrays
     * must stay the same length and order.
     */
    private static final String[] TIERS = {"first", "second", "third", "participation"};
    private static final String[] LABELS = {"1er", "2e", "3e", "Participation"};

    private final class_437 parent;
    private final String sessionId;
    private int tierIndex;
    private JsonObject config = new JsonObject();
    private JsonObject catalog;

    private class_342 xp;
    private class_342 lwrc;
    private class_342 keys;

    /**
     * Item quantities for the current tier only, keyed by template_id; insertion order is the
     * order written to JSON and drawn on screen.
     */
    private final Map<String, Integer> items = new LinkedHashMap<>();
    private String status = "";
    /**
     * Set only after the session GET succeeds; save refuses to PUT until then, so an empty config
     * is never sent.
     */
    private boolean sessionLoaded;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public PokeQuizRewardEditorScreen(class_437 parent, String sessionId) {
        super(class_2561.method_43470("Récompenses PokéQuiz"));
        this.parent = parent;
        this.sessionId = sessionId;
    }

    @Override
    protected void method_25426() {
        // This method runs again on each tier switch and after the session loads, so the widgets
        // are rebuilt from the tier JSON each time.
        this.method_37067();
        // tier() below fills the config, so check for a not yet loaded session first
        boolean needsSession = config.size() == 0;
        // Panel is 75% of the screen, clamped to 460–650 wide and 260–360 high; e.g. an
        // 800-pixel-wide screen gives 600, and a 1000-pixel one gives 650.
        panelW = Math.max(460, Math.min(650, (int) (this.field_22789 * 0.75f)));
        panelH = Math.max(260, Math.min(360, (int) (this.field_22790 * 0.75f)));
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        int fx = panelX + 20;
        int y = panelY + 38;
        var tier = tier();
        xp = field(fx, y, 100, "XP", PokeQuizStore.number(tier, "xp"));
        lwrc = field(fx + 108, y, 100, "LWRC", PokeQuizStore.number(tier, "lwrc"));
        keys = field(fx + 216, y, panelW - 246, "Clés: default:1,special:1", 0);
        keys.method_1852(keysText(PokeQuizStore.object(tier, "keys")));

        y += 30;
        method_37063(new ArenaModernButton(fx, y, 130, 20,
                class_2561.method_43470("◀ " + LABELS[tierIndex] + " ▶"), b -> {
                    // Order matters: the typed values go into the old tier before the index moves,
                    // then the new tier's items are loaded before the rebuild.
                    storeTier();
                    // Cycles first → second → third → participation → first.
                    tierIndex = (tierIndex + 1) % TIERS.length;
                    loadItems();
                    method_25426();
                }, 1));
        method_37063(new ArenaModernButton(fx + 138, y, 130, 20, class_2561.method_43470("＋ Objet Backpack"),
                b -> pickItem(), 0));
        method_37063(new ArenaModernButton(fx + 276, y, 100, 20, class_2561.method_43470("Vider objets"),
                b -> {
                    // Clears only the map; the tier JSON gets the empty list at the next
                    // storeTier.
                    items.clear();
                }, 2));

        y = panelY + panelH - 28;
        method_37063(new ArenaModernButton(fx, y, 110, 20, class_2561.method_43470("✓ Appliquer"), b -> save(), 0));
        method_37063(new ArenaModernButton(panelX + panelW - 86, y, 70, 20, class_2561.method_43470("Annuler"),
                b -> method_25419(), 2));

        if (catalog == null) {
            // The callback is handed to the client thread before it touches screen state. A failed
            // fetch leaves catalog null, so the item picker does nothing.
            PokeQuizApi.get("/admin/reward-catalog").thenAccept(value -> field_22787.execute(() -> {
                catalog = value;
                status = "Catalogue chargé";
            }));
        }
        if (needsSession) loadSession();
    }

    private class_342 field(int x, int y, int w, String placeholder,
                            long value) {
        var f = new class_342(field_22793, x, y, w, 20,
                class_2561.method_43470(placeholder));
        f.method_47404(class_2561.method_43470(placeholder));
        f.method_1880(500);
        // A zero is left blank so the placeholder shows.
        if (value > 0) f.method_1852(String.valueOf(value));
        method_25429(f);
        return f;
    }

    private void loadSession() {
        PokeQuizApi.get("/admin/sessions/" + sessionId).thenAccept(value -> field_22787.execute(() -> {
            JsonObject c = PokeQuizStore.object(value, "reward_config");
            // Copied so later edits to config don't change the response object; with no
            // reward_config, the tiers already filled in by tier() stay.
            if (c != null) config = c.deepCopy();
            sessionLoaded = true;
            loadItems();
            method_25426();
        })).exceptionally(error -> {
            field_22787.execute(() -> status = "Erreur: " + error.getMessage());
            return null;
        });
    }

    private JsonObject tiers() {
        JsonObject t = PokeQuizStore.object(config, "tiers");
        // Creates tiers on first use, so callers can always add to it.
        if (t == null) {
            t = new JsonObject();
            config.add("tiers", t);
        }
        return t;
    }

    private JsonObject tier() {
        JsonObject t = PokeQuizStore.object(tiers(), TIERS[tierIndex]);
        // A missing tier is added with zero XP and LWRC and empty keys and items, so reading
        // fields from it never finds null.
        if (t == null) {
            t = new JsonObject();
            t.addProperty("xp", 0);
            t.addProperty("lwrc", 0);
            t.add("keys", new JsonObject());
            t.add("items", new JsonArray());
            tiers().add(TIERS[tierIndex], t);
        }
        return t;
    }

    private long val(class_342 f) {
        try {
            // Blank or non-numeric text gives 0; negative numbers are kept as they are.
            return Long.parseLong(f.method_1882().trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void storeTier() {
        // Does nothing before the first init has built the fields.
        if (xp == null) return;
        JsonObject t = tier();
        t.addProperty("xp", val(xp));
        t.addProperty("lwrc", val(lwrc));
        JsonObject keyJson = new JsonObject();
        // Parses text like "default:1,special:2;astral:x": tokens split on comma or semicolon.
        // "astral:x" fails to parse and is skipped, negatives become 0, and a repeated key keeps
        // its last value.
        for (String token : keys.method_1882().split("[,;]")) {
            String[] p = token.trim().split(":");
            if (p.length == 2) {
                try {
                    keyJson.addProperty(p[0].trim(), Math.max(0, Integer.parseInt(p[1].trim())));
                } catch (Exception ignored) {
                }
            }
        }
        // Replaces the old keys object outright, so keys deleted from the text are removed.
        t.add("keys", keyJson);
        JsonArray lines = new JsonArray();
        for (var e : items.entrySet()) {
            JsonObject line = new JsonObject();
            line.addProperty("template_id", e.getKey());
            line.addProperty("quantity", e.getValue());
            lines.add(line);
        }
        t.add("items", lines);
    }

    private void loadItems() {
        items.clear();
        // Each entry must be a JSON object; a repeated template_id keeps its last quantity, and
        // quantities below 1 are raised to 1.
        for (JsonElement e : PokeQuizStore.array(tier(), "items")) {
            JsonObject item = e.getAsJsonObject();
            items.put(PokeQuizStore.string(item, "template_id"),
                    (int) Math.max(1, PokeQuizStore.number(item, "quantity")));
        }
    }

    private String keysText(JsonObject o) {
        if (o == null) return "";
        List<String> parts = new ArrayList<>();
        // Writes the same name:count format that storeTier parses, so the text survives a round
        // trip.
        for (var e : o.entrySet()) parts.add(e.getKey() + ":" + e.getValue().getAsInt());
        return String.join(",", parts);
    }

    private void pickItem() {
        if (catalog == null) return;
        List<LibrarySelectionScreen.SelectionItem> rows = new ArrayList<>();
        for (JsonElement e : PokeQuizStore.array(catalog, "items")) {
            JsonObject i = e.getAsJsonObject();
            rows.add(new LibrarySelectionScreen.SelectionItem(
                    PokeQuizStore.string(i, "template_id"),
                    PokeQuizStore.string(i, LanguageUtil.isEnglish() ? "name_en" : "name"),
                    PokeQuizStore.string(i, "rarity")));
        }
        field_22787.method_1507(new AdminSelectionScreen(this, "Objet récompense", rows,
                id -> items.put(id, Math.min(64, items.getOrDefault(id, 0) + 1))));
    }

    private void save() {
        if (!sessionLoaded) {
            status = "Session non chargée";
            return;
        }
        // Puts the current field values into config first, or edits to the shown tier would be
        // missing from the PUT.
        storeTier();
        PokeQuizApi.put("/admin/sessions/" + sessionId + "/rewards", config)
                .thenAccept(value -> field_22787.execute(() -> {
                    JsonObject l = PokeQuizStore.object(value, "liability");
                    // If the server returns a liability object, the maximum XP and LWRC payout is
                    // shown; otherwise a plain saved message.
                    status = l == null ? "Enregistré"
                            : "Responsabilité max: " + PokeQuizStore.number(l, "xp") + " XP · "
                            + PokeQuizStore.number(l, "lwrc") + " LWRC";
                })).exceptionally(error -> {
                    field_22787.execute(() -> status = "Erreur: " + error.getMessage());
                    return null;
                });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, field_22789, field_22790);
        PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        PokeQuizUi.drawHeader(ctx, field_22793, "§b§lRÉCOMPENSES ADMIN §8• §f" + LABELS[tierIndex],
                "Configuration des gains pour cette session",
                panelX, panelY, panelW, mx, my);

        xp.method_25394(ctx, mx, my, delta);
        lwrc.method_25394(ctx, mx, my, delta);
        keys.method_25394(ctx, mx, my, delta);

        int y = panelY + 98;
        ctx.method_25303(field_22793, "§fObjets du tier :", panelX + 22, y, 0xFFF8FAFC);
        y += 14;
        for (var e : items.entrySet()) {
            ctx.method_51433(field_22793, "§b• §f" + e.getKey() + " §8×§e" + e.getValue(),
                    panelX + 30, y, 0xFFF8FAFC, false);
            y += 13;
            // Stops before the footer text; e.g. with a 260-pixel panel, rows are drawn from +112
            // to +190, seven in all.
            if (y > panelY + panelH - 58) break;
        }
        ctx.method_51433(field_22793, "§7Catégories clés: default, special, astral, pets",
                panelX + 22, panelY + panelH - 46, 0xFF94A3B8, false);
        if (!status.isBlank()) {
            PokeQuizUi.centered(ctx, field_22793, "§e" + status, field_22789 / 2, panelY + panelH - 36, 0xFFFBBF24);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The panel's close button is checked before the widgets get the click.
        if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) {
            method_25419();
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25419() {
        // Goes back to the screen that opened this one without saving.
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
