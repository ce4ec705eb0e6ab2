/*
 * Registers once with the HUD render callback and draws a panel on each render for the campaign
 * run tied to the in-progress attempt, using run data held by StructureCampaignState.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** HUD panel showing the active campaign run's name and current stage. */
public final class StructureCampaignHud {
    private static boolean registered;

    private StructureCampaignHud() {
    }

    /**
     * The flag stops repeated calls from adding a second render callback.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        HudRenderCallback.EVENT.register(StructureCampaignHud::render);
    }

    private static void render(class_332 ctx, class_9779 ticks) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1690.field_1842 || !ArenaAttemptState.current.inProgress
                || ArenaAttemptState.current.campaignRunId.isBlank()) {
            return;
        }
        JsonObject run = StructureCampaignState.active();
        // Draws nothing when the stored run has a run id other than the attempt's.
        if (run == null || !ArenaAttemptState.current.campaignRunId.equals(
                StructureCampaignState.str(run, "run_id"))) {
            return;
        }
        boolean en = LanguageUtil.isEnglish();
        String name = StructureCampaignState.str(
                run,
                en ? "campaign_name_en" : "campaign_name_fr"
        );
        JsonObject target = run.has("target") && run.get("target").isJsonObject()
                ? run.getAsJsonObject("target")
                : null;
        String stage = StructureCampaignState.str(
                target,
                en ? "label_en" : "label_fr"
        );
        // The counter shows the stage being worked on: done + 1, capped at total, with total at
        // least 1. Two of five done shows (3/5), five of five shows (5/5), and missing counts show
        // (1/1).
        int done = integer(run, "completed_nodes");
        int total = Math.max(1, integer(run, "total_nodes"));
        int width = 250;
        // The panel is 250 pixels wide and 34 tall, placed 10 pixels from the right edge of the
        // window at y 62, with a 3-pixel accent strip on its left.
        int x = mc.method_22683().method_4486() - width - 10;
        int y = 62;
        ctx.method_25294(x, y, x + width, y + 34, 0xC0101622);
        ctx.method_25294(x, y, x + 3, y + 34, 0xFF55C7FF);
        ctx.method_25303(
                mc.field_1772,
                "§b§l" + (name.isBlank() ? (en ? "Campaign" : "Campagne") : name)
                        + " §7(" + Math.min(total, done + 1) + "/" + total + ")",
                x + 10,
                y + 7,
                0xFFFFFFFF
        );
        ctx.method_25303(mc.field_1772, "§f" + stage, x + 10, y + 20, 0xFFFFFFFF);
    }

    /**
     * Missing, null or non-numeric values read as 0.
     */
    private static int integer(JsonObject value, String key) {
        try {
            return value.get(key).getAsInt();
        } catch (Exception ignored) {
            return 0;
        }
    }
}
