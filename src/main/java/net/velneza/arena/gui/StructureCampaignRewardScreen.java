/*
 * Lets an admin set a campaign's one-time final XP reward and its verified flag, then saves both
 * through StructureCampaignApi.setReward. The screen edits a deep copy of the campaign JSON. It
 * keeps the verified toggle in a field that the button flips. Save parses the XP box, waits for
 * the asynchronous response on the client thread, and then either tells the parent builder screen
 * to reload and returns to it, or stores the server's error for the render pass to draw.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import net.velneza.arena.StructureCampaignApi;
import net.velneza.arena.StructureCampaignState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructureCampaignRewardScreen extends class_437 {
    private final StructureCampaignBuilderScreen parent;
    /**
     * campaign is replaced by the server's copy after a successful save; verified holds the
     * unsaved toggle state, while xp is read only at save time.
     */
    private JsonObject campaign; private class_342 xp; private boolean verified;
    private int px, py; private String error = "";
    private static final int W = 460, H = 260;

    public StructureCampaignRewardScreen(StructureCampaignBuilderScreen parent, JsonObject campaign) {
        super(class_2561.method_43470("Campaign Reward"));
        // The JSON is deep-copied so this screen never mutates the parent's object; verified
        // starts false when the key is missing or is not a boolean.
        this.parent = parent; this.campaign = campaign.deepCopy(); this.verified = bool(campaign, "verified");
    }

    @Override protected void method_25426() {
        method_37067();
        // Centres the fixed 460×260 panel, e.g. a 960-wide screen gives px = (960 − 460) / 2 =
        // 250; every widget and draw call is offset from px/py.
        px = (field_22789 - W) / 2; py = (field_22790 - H) / 2;
        boolean en = LanguageUtil.isEnglish();

        xp = new class_342(this.field_22793, px + 175, py + 80, 240, 22, class_2561.method_43470("Final XP"));
        // Input is capped at six characters, so the largest typed value is 999999; the box is
        // prefilled from final_xp, or 0 when that is absent or unreadable.
        xp.method_47404(class_2561.method_43470("Ex: 5000")); xp.method_1880(6);
        xp.method_1852(String.valueOf(integer(campaign, "final_xp", 0)));
        this.method_37063(xp);

        // The toggle only flips the local field and rewrites its own label; the language flag is
        // captured here, so a language change shows up only after the screen is initialised again.
        this.method_37063(new ArenaModernButton(px + 175, py + 115, 240, 22, class_2561.method_43470(verified ? (en ? "👑 Verified Campaign: YES" : "👑 Campagne Vérifiée : OUI") : (en ? "🛡 Verified Campaign: NO" : "🛡 Campagne Vérifiée : NON")), b -> {
            verified = !verified;
            b.method_25355(class_2561.method_43470(verified ? (en ? "👑 Verified Campaign: YES" : "👑 Campagne Vérifiée : OUI") : (en ? "🛡 Verified Campaign: NO" : "🛡 Campagne Vérifiée : NON")));
        }, 2));

        this.method_37063(new ArenaModernButton(px + 25, py + H - 35, 100, 22, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419(), 2));
        this.method_37063(new ArenaModernButton(px + W - 145, py + H - 35, 120, 22, class_2561.method_43470(en ? "💾 Save" : "💾 Sauvegarder"), b -> save(), 0));
    }

    private void save() {
        // Blank or non-numeric text is sent as -1; no other client-side check is made before the
        // request.
        int xpVal; try { xpVal = Integer.parseInt(xp.method_1882()); } catch (Exception ignored) { xpVal = -1; }
        // The campaign revision goes with the request, defaulting to 1 when the key is missing or
        // not an integer.
        StructureCampaignApi.setReward(str(campaign, "campaign_id"), integer(campaign, "revision", 1), verified, xpVal)
                .thenAccept(response -> class_310.method_1551().execute(() -> {
                    // Success is signalled only by a "campaign" object in the response; in that
                    // case the parent reloads and the screen closes, otherwise the error string is
                    // kept and drawn above the buttons.
                    if (response.has("campaign")) { campaign = response.getAsJsonObject("campaign"); parent.reloadCampaign(); method_25419(); }
                    else error = str(response, "error");
                }));
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -301462246);
        boolean en = LanguageUtil.isEnglish();
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, W, H, 14, -16052199, 809025016, 1);

        ctx.method_25303(this.field_22793, "§6👑 §f§l" + (en ? "FINAL CAMPAIGN REWARD & VERIFICATION" : "RÉCOMPENSE FINALE & VÉRIFICATION ADMIN"), px + 15, py + 14, -1);
        ModernRenderer.drawGlassRect(ctx, px + 25, py + 38, W - 50, 32, 6, 536870912);
        ctx.method_51440(this.field_22793, class_2561.method_43470("§8ℹ " + (en ? "Global admin setting: grant one-time final campaign XP and official verified badge." : "Réglage admin : octroi d'XP finale unique et badge vérifié officiel.")), px + 33, py + 45, W - 66, -3418655);

        ctx.method_51433(this.field_22793, "§7" + (en ? "Final Reward XP:" : "XP Finale Unique :"), px + 25, py + 86, -3418655, false);
        ctx.method_51433(this.field_22793, "§7" + (en ? "Official Status:" : "Statut Officiel :"), px + 25, py + 120, -3418655, false);

        if (!error.isBlank()) ctx.method_51433(this.field_22793, "§c⚠ " + error, px + 25, py + H - 55, -1, false);
        // Widgets are drawn after the panel so they sit on top of it.
        super.method_25394(ctx, mx, my, delta);
    }

    private static String str(JsonObject value, String key) { return StructureCampaignState.str(value, key); }
    /**
     * Any failure, including a missing key, a null value or a non-numeric value, returns the
     * fallback instead of throwing.
     */
    private static int integer(JsonObject value, String key, int fallback) { try { return value.get(key).getAsInt(); } catch (Exception ignored) { return fallback; } }
    private static boolean bool(JsonObject value, String key) { try { return value.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    /**
     * Left empty because render paints its own full-screen dim fill.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean method_25421() { return false; }
}
