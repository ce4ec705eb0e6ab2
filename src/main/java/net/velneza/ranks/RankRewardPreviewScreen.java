/*
 * Shows a modal preview of one grade reward over its parent screen. It draws the reward's
 * localized name in its color, its placeholder item scaled up inside a framed box, and two fixed
 * caption lines. The reward JSON is copied at construction, so later changes to the caller's
 * object do not show. Closing, through the Back button or method_25419, reopens the parent.
 */
package net.velneza.ranks;

import com.google.gson.JsonObject;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

final class RankRewardPreviewScreen extends class_437 {
    private final class_437 parent;
    private final JsonObject reward;

    RankRewardPreviewScreen(class_437 parent, JsonObject reward) {
        super(class_2561.method_43470("Grade reward preview"));
        this.parent = parent;
        // A null reward becomes an empty object, so every lookup returns an empty string or the
        // default color.
        this.reward = reward == null ? new JsonObject() : reward.deepCopy();
    }

    private boolean en() { return LanguageUtil.isEnglish(); }

    @Override
    protected void method_25426() {
        // Uses the same geometry as the render pass. The button sits at y+205 inside the 244-high
        // panel, inset 60 on each side.
        int w = Math.min(350, field_22789 - 30), x = (field_22789 - w) / 2, y = Math.max(18, field_22790 / 2 - 120);
        method_37063(new LeagueButton(x + 60, y + 205, w - 120, 22, class_2561.method_43470(en() ? "Back" : "Retour"), b -> method_25419(), 0));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The parent is drawn underneath with the pointer placed far off-screen so none of its
        // widgets react to the mouse. method_51452 then flushes that drawing before the overlay.
        if (parent != null) { parent.method_25394(ctx, -999, -999, delta); ctx.method_51452(); }
        // Pushed 400 along z so the scrim and panel draw in front of the parent. It is popped at
        // the end of render.
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 400);
        LeagueUI.scrim(ctx, field_22789, field_22790);
        int w = Math.min(350, field_22789 - 30), h = 244, x = (field_22789 - w) / 2, y = Math.max(18, field_22790 / 2 - 120);
        LeagueUI.panel(ctx, x, y, w, h, 1f);
        // The color defaults to 0xFFD166FF when it is absent or not numeric.
        String name = string(en() ? "name_en" : "name_fr"); int color = integer("color", 0xFFD166FF);
        ctx.method_27534(field_22793, class_2561.method_43470("§l" + name), field_22789 / 2, y + 20, color);
        int frame = 112, fx = field_22789 / 2 - frame / 2, fy = y + 48;
        ctx.method_25294(fx, fy, fx + frame, fy + frame, 0xE00B1220); ctx.method_49601(fx, fy, frame, frame, color);
        // Unknown or missing items fall back to a barrier icon
        class_2960 id = class_2960.method_12829(string("placeholder_item")); if (id == null || !class_7923.field_41178.method_10250(id)) id = class_2960.method_60656("barrier");
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id));
        // Translating by 32 and then scaling 3x makes the 16-pixel icon 48 wide, spanning 32 to 80
        // inside the 112 frame, which centres it.
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(fx + 32, fy + 32, 0); ctx.method_51448().method_22905(3f, 3f, 1f); ctx.method_51427(stack, 0, 0); ctx.method_51448().method_22909();
        ctx.method_27534(field_22793, class_2561.method_43470(en() ? "Permanent • non-tradeable • model slot pre-registered" : "Permanent • non échangeable • emplacement modèle pré-enregistré"), field_22789 / 2, y + 169, 0xFF94A3B8);
        ctx.method_27534(field_22793, class_2561.method_43470(en() ? "The final 3D asset can replace this preview without changing ownership." : "Le modèle 3D final remplacera cet aperçu sans modifier la possession."), field_22789 / 2, y + 184, 0xFF94A3B8);
        super.method_25394(ctx, mouseX, mouseY, delta);
        ctx.method_51452(); ctx.method_51448().method_22909();
    }

    private String string(String key) { try { return reward.has(key) ? reward.get(key).getAsString() : ""; } catch (Exception e) { return ""; } }
    private int integer(String key, int fallback) { try { return reward.has(key) ? reward.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; } }

    /**
     * Left empty so the base class draws no background over the parent already rendered.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
