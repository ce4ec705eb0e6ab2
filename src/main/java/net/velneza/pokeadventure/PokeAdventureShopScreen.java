/*
 * Lists the plans the backend offers and lets the player buy each one. initContent starts an
 * asynchronous load of /merchant/plans and builds the buttons at once. Every answer is handed back
 * to the client thread, which replaces the catalogue, clears the busy flag and rebuilds the
 * buttons. Loading and buying share the busy flag, so no click can start a purchase while either
 * request runs. A completed purchase triggers a reload, which turns the bought plan green. Rows
 * and buttons use the same vertical step, so the drawn text and the widgets line up.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Blueprint shop of a laboratory NPC: the plans of /merchant/plans, which the workshop needs to
 * craft, each bought once through /merchant/plans/buy. Costs are checked by the server.
 */
public final class PokeAdventureShopScreen extends PokeAdventureMenuScreen {
    /**
     * Screen shown again when this one closes.
     */
    private final class_437 parent;
    /**
     * Sent as "shop" in each purchase request.
     */
    private final String shopKind;
    /**
     * Last /merchant/plans answer; while it is empty, the rows and owned checks see no plans.
     */
    private JsonObject catalogue = new JsonObject();
    /**
     * Starts true, so the buttons built before the first answer are off.
     */
    private boolean busy = true;
    /**
     * Text drawn under the list; a leading "§c" marks an error.
     */
    private String status = "";

    public PokeAdventureShopScreen(class_437 parent, String shopKind) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("BOUTIQUE — PLANS", "SHOP — BLUEPRINTS")));
        this.parent = parent;
        this.shopKind = shopKind;
    }

    private static String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        super.initContent();
        // load only starts the request, so this build runs with the catalogue already held and the
        // buttons off; the answer triggers another build.
        load();
        build();
    }

    private JsonArray plans() {
        return catalogue.has("plans") ? catalogue.getAsJsonArray("plans") : new JsonArray();
    }

    /**
     * Scans the "owned" string array one entry at a time; a missing array means nothing is owned.
     */
    private boolean owned(String key) {
        if (!catalogue.has("owned")) return false;
        for (JsonElement element : catalogue.getAsJsonArray("owned")) {
            if (key.equals(element.getAsString())) return true;
        }
        return false;
    }

    private static String name(JsonObject plan) {
        // Picks the "en" or "fr" label from names; a blank or missing label falls back to the plan
        // key.
        String label = plan.has("names")
                ? PokeAdventureUi.getString(plan.getAsJsonObject("names"), LanguageUtil.isEnglish() ? "en" : "fr") : "";
        return label.isBlank() ? PokeAdventureUi.getString(plan, "key") : label;
    }

    private static PokeAdventureUi.MachineCost cost(JsonObject plan) {
        // A plan without a cost gets an empty cost object rather than null.
        return PokeAdventureUi.MachineCost.of(plan.has("cost") ? plan.getAsJsonObject("cost") : new JsonObject());
    }

    /** One row per plan; the buy button of an owned plan, or of any plan while busy, is off. */
    private void build() {
        this.method_37067();
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793, tr("◀ Retour", "◀ Back"),
                this.field_22789 - 105, this.field_22790 - 28, 90, 18, this::method_25419));
        JsonArray plans = plans();
        // Capped by rows(), so buttons never run below the area the panel reserves; plans past the
        // cap get neither a row nor a button.
        for (int index = 0; index < plans.size() && index < rows(); index++) {
            JsonObject plan = plans.get(index).getAsJsonObject();
            String key = PokeAdventureUi.getString(plan, "key");
            var button = PokeAdventureMenuChrome.button(this.field_22793, tr("Acheter", "Buy"),
                    this.field_22789 - 170, 80 + index * 24, 90, 20, () -> buy(key));
            // Every change of busy is followed by a build, so this flag follows the latest request
            // state.
            button.field_22763 = !busy && !owned(key);
            this.method_37063(button);
        }
    }

    /** Rows that fit between the header and the status line. */
    private int rows() {
        // For example, a height of 290 gives (290 - 170) / 24 = 5 rows; any height under 194 still
        // gives one row.
        return Math.max(1, (this.field_22790 - 170) / 24);
    }

    private void load() {
        busy = true;
        status = tr("Chargement…", "Loading…");
        PokeAdventureHttp.json("/merchant/plans", null).thenAccept(response -> {
            // Skipped when no client is present; otherwise the catalogue and widgets change only
            // on the client thread.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                catalogue = response;
                busy = false;
                // A purchase message set meanwhile stays shown.
                if (status.equals(tr("Chargement…", "Loading…"))) status = "";
                build();
            });
        }).exceptionally(e -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                busy = false;
                // When the failure arrives wrapped, the message of its cause is shown instead.
                status = "§c" + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                build();
            });
            return null;
        });
    }

    private void buy(String key) {
        // Blocks a second click made before the first request's rebuild has turned the buttons
        // off.
        if (busy) return;
        busy = true;
        status = tr("Achat…", "Buying…");
        // Rebuilding now turns every buy button off while the request runs.
        build();
        JsonObject body = new JsonObject();
        body.addProperty("shop", shopKind);
        body.addProperty("plan_key", key);
        // A new random id is made for every purchase attempt.
        body.addProperty("request_id", UUID.randomUUID().toString());
        PokeAdventureHttp.json("/merchant/plans/buy", body).thenAccept(response -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                if (this.field_22787.field_1724 != null)
                    this.field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(0.80f), 1.15f);
                busy = false;
                // load sets busy again and the loading text; setting the bought message right
                // after replaces that text, so the reload's answer leaves it shown.
                load();
                status = tr("Plan acheté.", "Blueprint bought.");
            });
        }).exceptionally(e -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                // On failure the buttons come back on and the catalogue is left as it was.
                busy = false;
                status = "§c" + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                build();
            });
            return null;
        });
    }

    @Override
    public void method_25419() {
        // Shows parent again; the Back button leads here too.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override
    protected void renderContent(class_332 gfx, int mouseX, int mouseY, float partialTick) {
        renderBackdrop(gfx, parent, mouseX, mouseY, partialTick);
        // Panel geometry; the cost column starts at its middle, x + w / 2.
        int x = 70, y = 45, w = this.field_22789 - 140, h = this.field_22790 - 100;
        ModernRenderer.drawRoundedRectWithBorder(gfx, x, y, w, h, 10, 0xF0141B24, 0xFFE5B85C, 2);
        gfx.method_25300(this.field_22793, this.field_22785.getString(), this.field_22789 / 2, y + 12, 0xFFFFD879);
        JsonArray plans = plans();
        for (int index = 0; index < plans.size() && index < rows(); index++) {
            JsonObject plan = plans.get(index).getAsJsonObject();
            int ry = 80 + index * 24;
            boolean owned = owned(PokeAdventureUi.getString(plan, "key"));
            // The name is cut to w / 2 - 20 so that it ends before the cost column.
            gfx.method_51433(this.field_22793, this.field_22793.method_27523(name(plan), w / 2 - 20),
                    x + 12, ry + 6, owned ? 0xFF71E39B : 0xFFFFFFFF, false);
            gfx.method_51433(this.field_22793, owned ? tr("Acquis", "Owned") : cost(plan).summary(),
                    x + w / 2, ry + 6, owned ? 0xFF71E39B : 0xFFE8D6A5, false);
        }
        // Shown only when loading has finished with no plans and no message, so an error takes the
        // place of this notice.
        if (!busy && plans.isEmpty() && status.isBlank())
            gfx.method_25300(this.field_22793, tr("Aucun plan en vente.", "No blueprint for sale."),
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFADB8C6);
        // Status text that starts with "§c" is drawn red, and any other text is drawn green.
        if (!status.isBlank())
            gfx.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 70,
                    status.startsWith("§c") ? 0xFFFF7777 : 0xFFB9F6CA);
        // Called after the panel and rows, so whatever it draws appears above them.
        super.renderContent(gfx, mouseX, mouseY, partialTick);
    }
}
