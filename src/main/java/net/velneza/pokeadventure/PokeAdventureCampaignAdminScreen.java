/*
 * Lists the campaign stages from /admin/campaign, one text line per stage, inside a clipped and
 * scrollable area. initContent adds the back and refresh buttons and then starts the first load;
 * refresh reuses load. The load callbacks pass their changes to field_22787.execute, so stages and
 * status are written only inside those tasks. status doubles as the frame's message for the
 * loading, empty and error states.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Admin view of the PokéAdventure campaign: its stages in order, as /admin/campaign serves them
 * (kind, name and map of each stage).
 */
public final class PokeAdventureCampaignAdminScreen extends PokeAdventureMenuScreen {
    private final class_437 parent;
    /**
     * Starts empty, so a render before the first answer draws no lines.
     */
    private JsonArray stages = new JsonArray();
    private String status = "";
    /**
     * Pixel offset into the list, kept within 0..max(0, stages × 14 − 40) by scrollContent.
     */
    private int scroll;

    public PokeAdventureCampaignAdminScreen(class_437 parent) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("ADMIN — CAMPAGNE", "ADMIN — CAMPAIGN")));
        this.parent = parent;
    }

    private static String tr(String fr, String en) {
        return PokeAdventureMenuChrome.tr(fr, en);
    }

    @Override
    protected void initContent() {
        super.initContent();
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793, tr("Retour", "Back"), "back",
                this.field_22789 - 106, this.field_22790 - 62, 80, 22, this::method_25419));
        this.method_37063(PokeAdventureMenuChrome.button(this.field_22793, "↻", "refresh",
                this.field_22789 - 134, this.field_22790 - 62, 24, 22, this::load));
        load();
    }

    private void load() {
        status = tr("Chargement…", "Loading…");
        PokeAdventureHttp.json("/admin/campaign", null).thenAccept(response -> {
            // When field_22787 is null the answer is dropped; a response without "stages" shows as
            // an empty campaign.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                stages = response.has("stages") ? response.getAsJsonArray("stages") : new JsonArray();
                status = stages.isEmpty() ? tr("Aucune étape de campagne.", "No campaign stage.") : "";
            });
        }).exceptionally(e -> {
            if (this.field_22787 != null) this.field_22787.execute(() ->
                    status = "§c" + (e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
            return null;
        });
    }

    private static String line(int index, JsonObject stage) {
        // The "en" or "fr" name is chosen through LanguageUtil.isEnglish; a stage without names,
        // or with a blank one, is labelled by its id, e.g. "1. §6BATTLE §fstage_a §8(map_a)".
        String name = stage.has("names")
                ? PokeAdventureUi.getString(stage.getAsJsonObject("names"), LanguageUtil.isEnglish() ? "en" : "fr") : "";
        return (index + 1) + ". §6" + PokeAdventureUi.getString(stage, "kind") + " §f"
                + (name.isBlank() ? PokeAdventureUi.getString(stage, "id") : name)
                + " §8(" + PokeAdventureUi.getString(stage, "map_id") + ")";
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    @Override
    protected void renderContent(class_332 context, int mouseX, int mouseY, float delta) {
        PokeAdventureMenuChrome.frame(context, this.field_22793, this.field_22789, this.field_22790,
                this.field_22785.getString(), status);
        clip(context, 26, 58, this.field_22789 - 26, this.field_22790 - 70);
        // Lines start 6 px below the clip top, move up by scroll and take 14 px each.
        int y = 64 - scroll;
        for (int index = 0; index < stages.size(); index++) {
            context.method_51433(this.field_22793, line(index, stages.get(index).getAsJsonObject()),
                    32, y, 0xFF304F60, false);
            y += 14;
        }
        // This runs after the list and before super.renderContent, matching the clip call above.
        context.method_44380();
        super.renderContent(context, mouseX, mouseY, delta);
    }

    @Override
    protected boolean scrollContent(double mouseX, double mouseY, double horizontal, double vertical) {
        // One notch (vertical 1.0) moves 14 px, one line, and positive vertical lowers the offset;
        // the limit is lines × 14 − 40, so 10 stages allow 100 px.
        scroll = Math.max(0, Math.min(Math.max(0, stages.size() * 14 - 40), scroll - (int) (vertical * 14.0)));
        return true;
    }
}
