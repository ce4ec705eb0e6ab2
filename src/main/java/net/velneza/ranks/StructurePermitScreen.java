/*
 * Lists structure permits fetched through RankApi, with a buy button for each permit and the LWC
 * and LWRC balances. The permit JSON is kept in data. method_25426 requests it and adds buy
 * buttons once it arrives, render draws one card per permit at the same 44-pixel row spacing, and
 * a purchase refreshes data. status holds the last purchase message, drawn above the bottom
 * buttons, and until data arrives only a loading line is drawn.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueStructureManagementScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructurePermitScreen extends class_437 {
    private final class_437 parent;
    /**
     * Null until the first fetch returns, then replaced wholesale by later fetches.
     */
    private JsonObject data;
    private String status = "";

    public StructurePermitScreen(class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Structures & Permits" : "Structures & Permis"));
        this.parent = parent;
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    @Override
    protected void method_25426() {
        // The panel is at most 620 by 360, centred, and keeps margins of 20 on each side and 18
        // top and bottom in smaller windows.
        int w = Math.min(620, this.field_22789 - 40), h = Math.min(360, this.field_22790 - 36);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        method_37063(new LeagueButton(x + 14, y + h - 30, 115, 20, class_2561.method_43470(en() ? "← Back" : "← Retour"), b -> this.field_22787.method_1507(parent), 2));
        // Opens the management screen with argument 0 instead of returning to this one.
        method_37063(new LeagueButton(x + w - 184, y + h - 30, 170, 20, class_2561.method_43470(en() ? "Manage structures" : "Gérer les structures"), b -> this.field_22787.method_1507(new LeagueStructureManagementScreen(0)), 0));

        // Buttons wait for the response, since their count and labels come from the payload. x and
        // y are captured from this layout pass.
        RankApi.fetchPermits(json -> {
            data = json;
            rebuildBuyButtons(x, y);
        });
    }

    private void rebuildBuyButtons(int x, int y) {
        if (data == null || !data.has("permits")) return;
        int index = 0;
        for (JsonElement element : data.getAsJsonArray("permits")) {
            JsonObject permit = element.getAsJsonObject();
            // Rows start 62 below the panel top and step by 44, matching the cards drawn in
            // render. For example, the third permit's button sits at y+157.
            int by = y + 62 + index * 44;
            LeagueButton button = method_37063(new LeagueButton(x + 430, by + 7, 145, 20,
                    class_2561.method_43470((en() ? "Buy — " : "Acheter — ") + permit.get("price_lwc").getAsInt() + " LWC"),
                    b -> buy(permit.get("type").getAsString()), 0));
            // Purchasable only once the required grade is reached
            button.field_22763 = permit.has("unlocked") && permit.get("unlocked").getAsBoolean();
            index++;
        }
    }

    private void buy(String type) {
        // Set before the request so the message shows while it is pending; the callback overwrites
        // it.
        status = en() ? "Purchasing permit…" : "Achat du permis…";
        RankApi.buyPermit(type, json -> {
            if (json.has("success") && json.get("success").getAsBoolean()) {
                status = en() ? "Permit purchased." : "Permis acheté.";
                // Only data is replaced here; the buy buttons are not rebuilt.
                RankApi.fetchPermits(updated -> data = updated);
            } else {
                // Without an error field the code reads network_error. insufficient_lwc gets its
                // own text, and any other code is shown raw after the prefix.
                String error = json.has("error") ? json.get("error").getAsString() : "network_error";
                status = "insufficient_lwc".equals(error)
                        ? (en() ? "Insufficient LWC + LWRC balance." : "Solde LWC + LWRC insuffisant.")
                        : (en() ? "Purchase refused: " : "Achat refusé : ") + error;
            }
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25420(ctx, mouseX, mouseY, delta);
        int w = Math.min(620, this.field_22789 - 40), h = Math.min(360, this.field_22790 - 36);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        LeagueUI.panel(ctx, x, y, w, h, 1f);
        LeagueUI.header(ctx, field_22793, x, y, w, en() ? "STRUCTURES & PERMITS" : "STRUCTURES & PERMIS", en() ? "Permits never increase your Grade slot limit" : "Un permis n’augmente jamais la limite du Grade", 1f);
        if (data == null || !data.has("permits")) {
            ctx.method_25300(field_22793, en() ? "Loading…" : "Chargement…", this.field_22789 / 2, this.field_22790 / 2, 0xFF94A3B8);
        } else {
            // Locale.ROOT keeps a dot as the decimal separator. A missing balance reads as 0.00,
            // and 12.5 shows as 12.50.
            String balances = String.format(Locale.ROOT, "LWC %.2f + LWRC %.2f",
                    data.has("lwc_balance") ? data.get("lwc_balance").getAsDouble() : 0.0,
                    data.has("lwrc_balance") ? data.get("lwrc_balance").getAsDouble() : 0.0);
            ctx.method_51433(field_22793, field_22793.method_27523(balances, 180), x + w - 205, y + 14, 0xFFFFB830, false);

            JsonArray permits = data.getAsJsonArray("permits");
            int i = 0;
            for (JsonElement element : permits) {
                JsonObject permit = element.getAsJsonObject();
                int ry = y + 62 + i * 44;
                LeagueUI.card(ctx, x + 20, ry, w - 40, 36, false, 1f);
                String name = permit.get(en() ? "name_en" : "name_fr").getAsString();
                ctx.method_51433(field_22793, "§l" + name, x + 32, ry + 8, 0xFFFFFFFF, false);
                // The line is green for unlocked permits and grey for locked ones.
                ctx.method_51433(field_22793, (en() ? "Grade " : "Grade ") + permit.get("minTier").getAsInt() + " minimum",
                        x + 32, ry + 21,
                        permit.get("unlocked").getAsBoolean() ? 0xFF10B981 : 0xFF64748B, false);
                i++;
            }
        }

        if (!status.isBlank()) {
            ctx.method_25300(field_22793, status, this.field_22789 / 2, y + h - 47, 0xFF94A3B8);
        }
        // Widgets are drawn last so the buttons sit on top of the cards.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Left empty so the base render does not draw the background again over the panel; the render
     * method draws it once, first.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
