/*
 * Turns a crate reward into a one-off DressingItem and shows it enlarged in a centered 250x238
 * panel, with its name in the rarity colour, its category, and a back button. The constructor
 * derives the item's id, category and rarity from the reward's string fields through static
 * helpers that treat null fields as empty and trim them. Callers can use supports() to check that
 * a reward looks cosmetic before opening the screen. Closing hands control back to the screen it
 * was opened from.
 */
package net.velneza.dressing.gui;

import java.util.Arrays;
import java.util.Locale;

import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class CosmeticRewardPreviewScreen extends class_437 {
    private static final int PANEL_W = 250;
    private static final int PANEL_H = 238;

    private final class_437 parent;
    private final DressingItem item;

    /**
     * A null reward still works: the id becomes "unknown", the category HAT, and the rarity
     * whatever fromApi gives for "". The texture path flattens ':' and '/' in the id, so
     * "velneza:hat/red" becomes "textures/gui/dressing/velneza_hat_red.png".
     */
    public CosmeticRewardPreviewScreen(class_437 parent, BackendSync.CrateItem reward) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Cosmetic preview" : "Aperçu du cosmétique"));
        this.parent = parent;
        var id = rewardTemplateId(reward);
        var category = categoryOf(reward);
        var rarity = rarityOf(reward);
        this.item = new DressingItem(
                id,
                reward != null && reward.name != null ? reward.name : id,
                category,
                rarity,
                class_2960.method_60655("velneza", "textures/gui/dressing/" + id.replace(':', '_').replace('/', '_') + ".png"),
                "",
                "VelneZa",
                reward != null ? value(reward.template_type) : "",
                false,
                true,
                false,
                -1
        );
    }

    @Override
    protected void method_25426() {
        // The same centering is recomputed in method_25394, so the button stays on the panel after
        // a resize; 70 + 110 + 70 = 250 centers it horizontally.
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish() ? "Back" : "Retour"), button -> this.method_25419())
                .method_46434(x + 70, y + PANEL_H - 28, 110, 20)
                .method_46431());
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = (this.field_22790 - PANEL_H) / 2;
        ctx.method_25294(x, y, x + PANEL_W, y + PANEL_H, 0xF209101E);
        ctx.method_49601(x, y, PANEL_W, PANEL_H, 0xFF4B6EF5);
        ctx.method_25296(x + 1, y + 1, x + PANEL_W - 1, y + 30, 0xAA18366D, 0x0018366D);
        ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "LARGE PREVIEW" : "APERÇU AGRANDI", this.field_22789 / 2, y + 10, 0xFF8DA7FF);

        // The item is drawn at size 64 and then scaled 2x to fill the 128 px box; translating
        // first lets renderItemPreview draw at local (0,0). The push/pop pair keeps the scale from
        // reaching the text below. The time value wraps every 200 s; for example, 1,234,567 ms
        // gives 34,567 / 50 = 691.34.
        int size = 128;
        int px = this.field_22789 / 2 - size / 2;
        int py = y + 42;
        ctx.method_25294(px - 4, py - 4, px + size + 4, py + size + 4, 0xFF060B14);
        ctx.method_49601(px - 4, py - 4, size + 8, size + 8, 0xFF2A4C88);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(px, py, 0.0f);
        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
        DressingScreen.renderItemPreview(ctx, this.field_22793, this.item, 0, 0, 64, (System.currentTimeMillis() % 200_000L) / 50.0f);
        ctx.method_51448().method_22909();

        // 230 px leaves a 10 px margin on each side of the 250 px panel.
        String name = this.field_22793.method_27523(this.item.getDisplayName(), 230);
        ctx.method_25300(this.field_22793, name, this.field_22789 / 2, y + 181, this.item.getRarity().color);
        ctx.method_25300(this.field_22793, this.item.getCategory().getDisplayName(), this.field_22789 / 2, y + 196, 0xFF9BA8C7);
        // Called last so the back button paints over the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Lowercases and joins three fields, then matches substrings, so "Pets", "HATS" or
     * "weapon_skin" all count; the French stems "compagn", "arme", "outil" and "particul" cover
     * French labels. A null reward returns false.
     */
    public static boolean supports(BackendSync.CrateItem reward) {
        if (reward == null) return false;
        String joined = (value(reward.template_category) + " " + value(reward.template_type) + " " + value(reward.dressing_category)).toLowerCase(Locale.ROOT);
        return joined.contains("cosmetic")
                || joined.contains("pet")
                || joined.contains("compagn")
                || joined.contains("hat")
                || joined.contains("wing")
                || joined.contains("body")
                || joined.contains("particul")
                || joined.contains("trail")
                || joined.contains("trainer")
                || joined.contains("weapon")
                || joined.contains("arme")
                || joined.contains("tool")
                || joined.contains("outil");
    }

    /**
     * The first matching test wins, so order matters. Replacing '_' with a space lets
     * "TRAINER_SPRITE" match "trainer sprite" before the broader "trainer" test, which would
     * otherwise pick TRAINER. Anything unmatched, or a null reward, falls back to HAT.
     */
    private static DressingCategory categoryOf(BackendSync.CrateItem reward) {
        if (reward == null) return DressingCategory.HAT;
        String joined = (value(reward.dressing_category) + " " + value(reward.template_type) + " " + value(reward.template_category)).toLowerCase(Locale.ROOT).replace('_', ' ');
        if (joined.contains("trainer sprite")) return DressingCategory.TRAINER_SPRITE;
        if (joined.contains("pet") || joined.contains("compagn")) return DressingCategory.PET;
        if (joined.contains("hat") || joined.contains("chapeau")) return DressingCategory.HAT;
        if (joined.contains("wing") || joined.contains("body") || joined.contains("aile")) return DressingCategory.BODY;
        if (joined.contains("particul")) return DressingCategory.PARTICULES;
        if (joined.contains("weapon") || joined.contains("arme")) return DressingCategory.ARMES;
        if (joined.contains("tool") || joined.contains("outil")) return DressingCategory.OUTILS;
        if (joined.contains("trail") || joined.contains("trainer")) return DressingCategory.TRAINER;
        return DressingCategory.HAT;
    }

    private static DressingItem.Rarity rarityOf(BackendSync.CrateItem reward) {
        if (reward == null) return DressingItem.Rarity.fromApi("");
        // A blank template_rarity falls back to tier.
        String raw = value(reward.template_rarity).isBlank() ? value(reward.tier) : value(reward.template_rarity);
        return DressingItem.Rarity.fromApi(raw);
    }

    /**
     * A non-blank template_id wins. Otherwise item_id is used with "item:" removed and a trailing
     * all-digit segment dropped, but only when there is more than one segment:
     * "item:velneza:hat_red:3" becomes "velneza:hat_red", while "42" stays "42". Case is kept, and
     * a blank result becomes "unknown".
     */
    private static String rewardTemplateId(BackendSync.CrateItem reward) {
        if (reward == null) return "unknown";
        String id = value(reward.template_id);
        if (!id.isBlank()) return id;
        id = value(reward.item_id);
        if (id.startsWith("item:")) id = id.substring("item:".length());
        String[] parts = id.split(":");
        if (parts.length > 1 && parts[parts.length - 1].matches("\\d+")) {
            id = String.join(":", Arrays.copyOf(parts, parts.length - 1));
        }
        return id.isBlank() ? "unknown" : id;
    }

    private static String value(String value) {
        return value == null ? "" : value.trim();
    }
}
