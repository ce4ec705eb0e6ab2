/*
 * Shows a tiered pickaxe workbench fetched from the `/mining` endpoint and lets the player craft
 * the next tier. On opening, `load` requests the pickaxe list, the owned resources and the current
 * tier, and then `build` rebuilds the buttons from that state. `craft` posts to
 * `/mining/craft-pickaxe` and replaces the same three fields from the reply. The `busy` and
 * `status` fields are shared by the request callbacks, `build` and `renderContent`, and they gate
 * both the craft button and the loading text.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PokeAdventureMiningScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    private JsonArray pickaxes = new JsonArray();
    private JsonObject resources = new JsonObject();
    private int currentTier;
    /**
     * Starts true so that no craft button appears and the loading text shows until the first
     * response arrives.
     */
    private boolean busy = true;
    private String status = "";

    public PokeAdventureMiningScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("ÉQUIPEMENT MINIER", "MINING EQUIPMENT")));
        this.parent = parent;
    }

    private static String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        super.initContent();
        load();
        build();
    }

    private void build() {
        // Clears the existing widgets first, because `build` runs again after every state change
        // and would otherwise stack duplicate buttons.
        this.method_37067();
        this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("◀ Retour", "◀ Back")),
                b -> { if (this.field_22787 != null) this.field_22787.method_1507(this.parent); })
                .method_46434(this.field_22789 - 105, this.field_22790 - 28, 90, 18).method_46431());

        // While a request is in flight, or after a failed first load left `pickaxes` empty, only
        // the back button is offered.
        if (busy || pickaxes.isEmpty()) return;
        // Only the next tier up gets a craft button
        for (JsonElement item : pickaxes) {
            JsonObject row = item.getAsJsonObject();
            int tier = row.get("tier").getAsInt();
            if (tier != currentTier + 1) continue;
            // A tier is affordable only if every cost key is present in `resources` with at least
            // the required amount. For example, a cost of `ores_iron:10` against 7 owned disables
            // the button, while an empty cost stays affordable.
            boolean affordable = true;
            JsonObject cost = row.getAsJsonObject("cost");
            for (Map.Entry<String, JsonElement> e : cost.entrySet())
                if (!(resources.has(e.getKey())
                        && resources.get(e.getKey()).getAsInt() >= e.getValue().getAsInt()))
                    affordable = false;
            class_4185 button = class_4185.method_46430(class_2561.method_43470(tr("Fabriquer la pioche T", "Craft pickaxe T") + tier),
                    b -> craft(tier)).method_46434(this.field_22789 / 2 - 74, this.field_22790 - 57, 148, 20).method_46431();
            // The button is still added when the tier is unaffordable, but disabled, so the player
            // can see which tier is next.
            button.field_22763 = affordable;
            this.method_37063(button);
            // At most one tier can match `currentTier + 1`, so scanning stops at the first match.
            break;
        }
    }

    private void load() {
        busy = true;
        status = tr("Chargement…", "Loading…");
        // The state fields are only written inside `field_22787.execute` rather than directly in
        // the completion callback. If `field_22787` is null, the result is dropped.
        PokeAdventureHttp.json("/mining", null).thenAccept(response -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                pickaxes = response.getAsJsonArray("pickaxes");
                resources = response.getAsJsonObject("resources");
                currentTier = response.get("current_pickaxe_tier").getAsInt();
                busy = false;
                status = "";
                build();
            });
        }).exceptionally(e -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                busy = false;
                // On failure the previous `pickaxes` stay, and they are empty on first open. The
                // message is prefixed with `§c`, which `renderContent` uses to pick the red
                // colour.
                status = "§c" + e.getMessage();
                build();
            });
            return null;
        });
    }

    private void craft(int tier) {
        // Ignores repeat clicks while a request is pending. Calling `build` with `busy` set also
        // removes the craft button until the reply arrives.
        if (busy) return;
        busy = true;
        status = tr("Fabrication…", "Crafting…");
        build();
        JsonObject body = new JsonObject();
        body.addProperty("tier", tier);
        // A fresh random id is sent with each craft attempt, so two separate clicks never share an
        // id.
        body.addProperty("request_id", UUID.randomUUID().toString());
        PokeAdventureHttp.json("/mining/craft-pickaxe", body).thenAccept(response -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                if (this.field_22787.field_1724 != null)
                    this.field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(0.80f), 1.15f);
                pickaxes = response.getAsJsonArray("pickaxes");
                resources = response.getAsJsonObject("resources");
                // The reply carries the full updated state, which replaces the local copy rather
                // than being merged into it.
                currentTier = response.get("current_pickaxe_tier").getAsInt();
                busy = false;
                status = tr("Pioche fabriquée et équipée.", "Pickaxe crafted and equipped.");
                build();
            });
        }).exceptionally(e -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                busy = false;
                // Prefers the message of the wrapped cause when there is one, falling back to the
                // exception's own message.
                status = "§c" + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                build();
            });
            return null;
        });
    }

    private static class_1799 icon(int tier) {
        // Tiers 1 to 4 have their own item, and any other tier, including 0 or 5 and above, falls
        // back to the default item.
        return switch (tier) {
            case 1 -> new class_1799(class_1802.field_8647);
            case 2 -> new class_1799(class_1802.field_8403);
            case 3 -> new class_1799(class_1802.field_8335);
            case 4 -> new class_1799(class_1802.field_8377);
            default -> new class_1799(class_1802.field_22024);
        };
    }

    private String name(JsonObject row) {
        JsonObject names = row.getAsJsonObject("names");
        // Reads the `en` or `fr` entry of `names` depending on the client language.
        return names.get(LanguageUtil.isEnglish() ? "en" : "fr").getAsString();
    }

    private String cost(JsonObject row) {
        JsonObject cost = row.getAsJsonObject("cost");
        // An empty cost map is shown as the free tutorial tool instead of an empty string.
        if (cost.size() == 0)
            return tr("Gratuite — outil du tutoriel", "Free — tutorial tool");
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : cost.entrySet()) {
            if (!value.isEmpty()) value.append(" · ");
            int owned = resources.has(entry.getKey()) ? resources.get(entry.getKey()).getAsInt() : 0;
            // Each entry becomes `owned/required name`, green when enough is owned and red
            // otherwise, joined by ` · `. For example, 7 owned of 10 `ores_iron` gives `§c7/10
            // iron`.
            value.append(owned >= entry.getValue().getAsInt() ? "§a" : "§c")
                    .append(owned).append('/').append(entry.getValue().getAsInt())
                    .append(' ').append(entry.getKey().replace("ores_", ""));
        }
        return value.toString();
    }

    @Override
    protected void renderContent(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        renderBackdrop(gfx, parent, mouseX, mouseY, partialTick);
        // The panel is inset 70 px on each side and 55 px from the top, leaving 70 px below it for
        // the craft button and the status line.
        int x = 70, y = 55, w = this.field_22789 - 140, h = this.field_22790 - 125;
        ModernRenderer.drawRoundedRectWithBorder(gfx, x, y, w, h, 10,
                0xF0141B24, 0xFFE5B85C, 2);
        gfx.method_25300(this.field_22793, tr("⛏ PIOCHES DE L’ÉTABLI", "⛏ WORKBENCH PICKAXES"),
                this.field_22789 / 2, y + 12, 0xFFFFD879);
        gfx.method_25300(this.field_22793,
                tr("Les coûts et prérequis sont validés par le serveur.", "Costs and requirements are server validated."),
                this.field_22789 / 2, y + 27, 0xFFADB8C6);

        // The width is sized for five cards: 8 px of left margin plus four 5 px gaps. With `w` =
        // 500, `cardW` = 92 and the fifth card ends at `x` + 488.
        int cardW = (w - 36) / 5;
        for (int index = 0; index < pickaxes.size(); index++) {
            JsonObject row = pickaxes.get(index).getAsJsonObject();
            int tier = row.get("tier").getAsInt();
            int cx = x + 8 + index * (cardW + 5), cy = y + 45;
            // Tiers up to `currentTier` count as owned, and only the immediate next tier is
            // highlighted with a gold border of width 2.
            boolean owned = tier <= currentTier, next = tier == currentTier + 1;
            int border = owned ? 0xFF52C878 : (next ? 0xFFFFD166 : 0xFF465267);
            ModernRenderer.drawRoundedRectWithBorder(gfx, cx, cy, cardW, h - 64,
                    6, owned ? 0xFF173226 : 0xFF1B2432, border, next ? 2 : 1);
            gfx.method_51427(icon(tier), cx + cardW / 2 - 8, cy + 13);
            gfx.method_25300(this.field_22793, "T" + tier, cx + cardW / 2, cy + 34, border);
            // Names are clipped to the card width minus 8 px so they stay inside the card.
            gfx.method_25300(this.field_22793, this.field_22793.method_27523(name(row), cardW - 8),
                    cx + cardW / 2, cy + 48, 0xFFFFFFFF);
            if (owned)
                gfx.method_25300(this.field_22793, tr("Acquise", "Owned"), cx + cardW / 2, cy + 65, 0xFF71E39B);
            else if (next) {
                gfx.method_25300(this.field_22793, this.field_22793.method_27523(cost(row), cardW - 8),
                        cx + cardW / 2, cy + 65, 0xFFE8D6A5);
                // Only the next tier shows its cost and the required `atelier_level`.
                gfx.method_25300(this.field_22793, tr("Établi niv. ", "Workshop lvl. ") + row.get("atelier_level").getAsInt(),
                        cx + cardW / 2, cy + 78, 0xFF9FB3C8);
            } else
                gfx.method_25300(this.field_22793, tr("Palier précédent requis", "Previous tier required"),
                        cx + cardW / 2, cy + 65, 0xFF7E8998);
        }
        if (busy)
            gfx.method_25300(this.field_22793, tr("Chargement…", "Loading…"), this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
        // Success messages show in green. Any status starting with `§c` shows in red.
        if (!status.isBlank())
            gfx.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 82,
                    status.startsWith("§c") ? 0xFFFF7777 : 0xFFB9F6CA);
        // The parent renderer is called last, after the panel and cards have been drawn.
        super.renderContent(gfx, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape returns to the parent screen
        if (keyCode == 256) {
            if (this.field_22787 != null)
                this.field_22787.method_1507(this.parent);
            return true;
        }
        // Every key other than 256 is passed through to the parent handler.
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
