/*
 * Shows one showcase slot, a card or a cosmetic, in a centred panel over a scrim, with its label,
 * an optional rarity and a localized description; closing returns to the parent screen. The slot's
 * section, referenceId and a copy of its value are captured at construction. Each frame calls
 * renderCard when the section is card and renderCosmetic otherwise, and draws the section icon
 * when the chosen renderer returns false. Layout is recomputed from the current size both for the
 * buttons and for drawing.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import net.velneza.client.carddex.CardDexPreviewRenderer;
import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Windowed preview for cards and cosmetics.
 *
 * Cards use CardDexPreviewRenderer. Cosmetics use the DressingScreen
 * item preview renderer.
 */
public final class ShowcaseAssetPreviewScreen extends class_437 {
    private final class_437 parent;
    private final String section;
    private final String referenceId;
    private final JsonObject value;

    public ShowcaseAssetPreviewScreen(class_437 parent, ShowcaseData.Slot slot) {
        super(class_2561.method_43470("Showcase preview"));
        this.parent = parent;
        this.section = slot == null ? "" : ShowcaseData.canonicalSection(slot.section());
        this.referenceId = slot == null ? "" : slot.referenceId();
        // A null slot gives an empty section, an empty reference and an empty value object. The
        // copy keeps later edits to the slot's JSON out of this screen.
        this.value = slot == null || slot.value() == null ? new JsonObject() : slot.value().deepCopy();
    }

    private boolean en() { return LanguageUtil.isEnglish(); }

    @Override
    protected void method_25426() {
        super.method_25426();
        Layout layout = layout();
        // Both buttons call method_25419, which returns to parent.
        method_37063(new LeagueButton(layout.x + layout.w - 30, layout.y + 9, 20, 18,
                class_2561.method_43470("×"), button -> method_25419(), 1));
        method_37063(new LeagueButton(layout.x + 14, layout.y + layout.h - 29, 92, 19,
                class_2561.method_43470(en() ? "Back" : "Retour"), button -> method_25419(), 2));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);

        Layout layout = layout();
        LeagueUI.panel(ctx, layout.x, layout.y, layout.w, layout.h, 1.0F);
        String title = "card".equals(section)
                ? (en() ? "OBTAINED CARD" : "CARTE OBTENUE")
                : (en() ? "COSMETIC" : "COSMÉTIQUE");
        LeagueUI.header(ctx, field_22793, layout.x, layout.y, layout.w, title,
                ShowcaseUi.label(value, referenceId, en()), 1.0F);

        // Preview side is fitted to the panel and clamped to 88..154; e.g. a 390x360 panel gives
        // min(348, 244) → 154, and a 250x245 panel gives min(208, 129) = 129.
        int previewSize = Math.max(88, Math.min(154, Math.min(layout.w - 42, layout.h - 116)));
        int px = layout.x + (layout.w - previewSize) / 2;
        int py = layout.y + 45;

        LeagueUI.card(ctx, px - 7, py - 7, previewSize + 14, previewSize + 14, false, 1.0F);
        boolean rendered = "card".equals(section)
                ? renderCard(ctx, px, py, previewSize)
                : renderCosmetic(ctx, px, py, previewSize);
        // The section icon stands in when no card or cosmetic could be drawn.
        if (!rendered) {
            ctx.method_25300(field_22793, ShowcaseUi.sectionIcon(section),
                    px + previewSize / 2, py + previewSize / 2 - 4, 0xFF7DD3FC);
        }

        int textY = py + previewSize + 12;
        String label = field_22793.method_27523(ShowcaseUi.label(value, referenceId, en()), layout.w - 30);
        ctx.method_25300(field_22793, label, layout.x + layout.w / 2, textY, 0xFFFFFFFF);

        String rarity = ShowcaseUi.string(value, "", "rarity", "card_rarity");
        if (!rarity.isBlank()) {
            ctx.method_25300(field_22793,
                    (en() ? "Rarity: " : "Rareté : ") + rarity,
                    layout.x + layout.w / 2, textY + 15, 0xFFFFB830);
        }

        // The key is chosen by language, and no line is drawn when the result is blank.
        String description = ShowcaseUi.string(value, "", en() ? "description_en" : "description_fr", "description");
        if (!description.isBlank()) {
            description = field_22793.method_27523(description, layout.w - 30);
            ctx.method_25300(field_22793, description,
                    layout.x + layout.w / 2, textY + 30, 0xFF94A3B8);
        }
        // Called last so the buttons added in method_25426 are drawn over the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private boolean renderCard(class_332 ctx, int x, int y, int size) {
        String icon = ShowcaseUi.string(value, referenceId,
                "icon", "card_icon", "model", "reference_id");
        // Rarity falls back to COMMON and grade to 0 when the value lacks them.
        String rarity = ShowcaseUi.string(value, "COMMON", "rarity", "card_rarity");
        int grade = ShowcaseUi.integer(value, 0, "grade", "best_grade");
        return CardDexPreviewRenderer.draw(ctx, icon, rarity, grade, x, y, size);
    }

    private boolean renderCosmetic(class_332 ctx, int x, int y, int size) {
        DressingItem item = ShowcaseUi.dressingItem(section, referenceId, value, en());
        if (item == null) return false;

        // The preview is drawn at a fixed 64 px and then scaled; e.g. size 154 gives a scale of
        // 2.40625. method_22903 and method_22909 are paired around the translate and scale.
        float scale = size / 64.0F;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        DressingScreen.renderItemPreview(ctx, field_22793, item, 0, 0, 64,
                (System.currentTimeMillis() % 200_000L) / 50.0F);
        ctx.method_51448().method_22909();
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to parent; does nothing while field_22787 is null.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The scrim is drawn in method_25394.
    }

    private Layout layout() {
        // The panel is 250..390 wide and 245..360 tall, then capped at the screen size minus 4,
        // with a floor of 1; e.g. screen width 200 gives 196.
        int panelW = Math.max(250, Math.min(390, field_22789 - 16));
        int panelH = Math.max(245, Math.min(360, field_22790 - 12));
        panelW = Math.min(panelW, Math.max(1, field_22789 - 4));
        panelH = Math.min(panelH, Math.max(1, field_22790 - 4));
        return new Layout((field_22789 - panelW) / 2, (field_22790 - panelH) / 2, panelW, panelH);
    }

    private record Layout(int x, int y, int w, int h) {}
}
