/*
 * Shows a top-centre banner announcing global XP or trainer boosts. `show` and `showTrainer` queue
 * notices and drop any whose key was already seen. A HUD render callback, added once by
 * `register`, takes notices off the queue one at a time and draws each for six seconds. The queue,
 * the seen-key set and the active notice are static state. `show` holds the class lock while it
 * changes them, and `render` holds it while it picks or expires the active notice, so notices can
 * be offered from another thread than the one drawing.
 */
package net.velneza.client.gui;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

public final class GlobalXpBoostAnnouncementHud {

    public enum BoostCategory { XP, TRAINER }

    /**
     * One queued announcement; `key` only serves deduplication, and the other fields are already
     * normalized by `show` before the record is built.
     */
    private record Notice(String key, String player, double multiplier, int durationSeconds, BoostCategory category, String scope) {}

    /**
     * FIFO of pending notices, capped at MAX_QUEUE by discarding the oldest entry when full.
     */
    private static final Queue<Notice> QUEUE = new ArrayDeque<>();
    private static final int MAX_QUEUE = 16;
    /**
     * Keys already accepted, in insertion order so the oldest is evicted first; only the latest
     * 128 are kept, so an old key can be announced again once 128 newer ones have arrived.
     */
    private static final Set<String> SEEN = new LinkedHashSet<>();
    private static Notice active;
    /**
     * Wall-clock time at which `active` was taken off the queue; the fade and the six-second
     * lifetime are measured from it.
     */
    private static long activeSince;
    private static boolean registered;

    private GlobalXpBoostAnnouncementHud() {
    }

    /**
     * Idempotent so the callback is added at most once; a second registration would draw every
     * banner twice per frame.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        HudRenderCallback.EVENT.register(GlobalXpBoostAnnouncementHud::render);
    }

    public static synchronized void show(String key, String player, double multiplier, int durationSeconds) {
        show(key, player, multiplier, durationSeconds, BoostCategory.XP, "ALL");
    }

    public static synchronized void showTrainer(String key, String player, String scope, double multiplier, int durationSeconds) {
        show(key, player, multiplier, durationSeconds, BoostCategory.TRAINER, scope != null ? scope : "ALL");
    }

    /**
     * A blank or null key is replaced by one built from the fields, e.g. "XP:Ash:2.0:3600:ALL", so
     * two identical boosts sent without keys still count as duplicates.
     */
    public static synchronized void show(String key, String player, double multiplier, int durationSeconds, BoostCategory category, String scope) {
        if (key == null || key.isBlank()) {
            key = (category != null ? category.name() : "XP") + ":" + player + ":" + multiplier + ":" + durationSeconds + ":" + scope;
        }
        // A repeated key is ignored even if its earlier notice has long finished showing.
        if (!SEEN.add(key)) {
            return;
        }
        while (SEEN.size() > 128) {
            SEEN.remove(SEEN.iterator().next());
        }
        // Trimming before the offer keeps the queue at 16 entries or fewer.
        while (QUEUE.size() >= MAX_QUEUE) {
            QUEUE.poll();
        }
        // Null player becomes "", a negative duration becomes 0, and a null category or scope
        // falls back to XP and "ALL".
        QUEUE.offer(new Notice(key, player == null ? "" : player, multiplier, Math.max(0, durationSeconds), category != null ? category : BoostCategory.XP, scope != null ? scope : "ALL"));
    }

    private static final class_2960 TEX_BADGE_XP_BOOST = class_2960.method_60655("velneza", "textures/gui/badges/xp_boost.png");
    private static final class_2960 TEX_BADGE_EVENT_DEFAULT = class_2960.method_60655("velneza", "textures/gui/badges/event_default.png");

    public static void render(class_332 ctx, class_9779 ignored) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn in these states, but activeSince is wall-clock time, so a notice
        // already active keeps ageing and can expire without being seen.
        if (mc.field_1724 == null || mc.field_1690.field_1842 || CombatHudVisibility.isBattleActive(mc)) {
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (GlobalXpBoostAnnouncementHud.class) {
            if (active == null) {
                active = QUEUE.poll();
                activeSince = now;
            }
            if (active == null) {
                return;
            }
            // An expired notice is cleared and the next one is only picked on the following frame.
            if (now - activeSince >= 6000L) {
                active = null;
                return;
            }
        }

        // Fade-in over 300 ms, fade-out over the last 600 ms: elapsed 150 gives alpha 0.5, elapsed
        // 5700 gives (6000-5700)/600 = 0.5.
        long elapsed = now - activeSince;
        float alpha;
        if (elapsed < 300L) {
            alpha = elapsed / 300F;
        } else if (elapsed > 5400L) {
            alpha = (6000L - elapsed) / 600F;
        } else {
            alpha = 1F;
        }
        alpha = Math.max(0f, Math.min(1f, alpha));

        boolean isEn = LanguageUtil.isEnglish();
        boolean isTrainer = active.category == BoostCategory.TRAINER;
        class_2561 title;
        class_2561 line;
        if (isTrainer) {
            // Scope matching is case-insensitive; any value other than SAFARI or WILD uses the
            // "all" translation keys.
            String upperScope = active.scope != null ? active.scope.trim().toUpperCase(java.util.Locale.ROOT) : "ALL";
            String titleKey = switch (upperScope) {
                case "SAFARI" -> "velneza.global_trainer.banner.title.safari";
                case "WILD" -> "velneza.global_trainer.banner.title.wild";
                default -> "velneza.global_trainer.banner.title.all";
            };
            String lineKey = switch (upperScope) {
                case "SAFARI" -> "velneza.global_trainer.banner.line.safari";
                case "WILD" -> "velneza.global_trainer.banner.line.wild";
                default -> "velneza.global_trainer.banner.line.all";
            };
            title = class_2561.method_43471(titleKey);
            line = class_2561.method_43469(lineKey, active.player);
        } else {
            title = class_2561.method_43471("velneza.global_xp.banner.title");
            line = class_2561.method_43469("velneza.global_xp.banner.line", active.player);
        }

        // Whole multipliers drop the decimal, e.g. 2.0 shows "×2", while 1.5 shows "×1.5".
        String mult = Math.rint(active.multiplier) == active.multiplier
                ? String.format(java.util.Locale.ROOT, "×%.0f", active.multiplier)
                : String.format(java.util.Locale.ROOT, "×%.1f", active.multiplier);
        // Durations under a minute, including 0, show as "1 min"; 3600 s gives 60 min and so "1
        // h", while 5400 s stays "90 min".
        int mins = Math.max(1, active.durationSeconds / 60);
        String duration;
        if (mins >= 60 && mins % 60 == 0) {
            duration = (mins / 60) + " h";
        } else {
            duration = mins + " min";
        }

        String scopeDesc;
        if (isTrainer) {
            if ("SAFARI".equalsIgnoreCase(active.scope)) {
                scopeDesc = isEn ? "Safari Zone" : "Zone Safari";
            } else if ("WILD".equalsIgnoreCase(active.scope)) {
                scopeDesc = isEn ? "Wilderness (Wild)" : "Monde Sauvage (Wild)";
            } else {
                scopeDesc = isEn ? "Safari & Wild (General)" : "Safari & Wild (Général)";
            }
        } else {
            scopeDesc = isEn ? "Server-wide active" : "Actif pour tout le serveur";
        }

        int textLineWidth = mc.field_1772.method_1727(line.getString());
        // Width follows the text line plus 64 px for pod and margins, clamped to 280–370 px.
        int w = Math.min(370, Math.max(280, textLineWidth + 64));
        int h = 48;
        int x = (mc.method_22683().method_4486() - w) / 2;
        int targetY = 16;
        // The banner slides down into place as it fades in: at alpha 0 it sits 20 px above
        // targetY, at alpha 1 on it.
        int y = targetY - Math.round((1f - alpha) * 20f);

        // Alpha values go into the top byte of each ARGB colour; alpha 0.5 gives fullA 128 for
        // text and a = 110 for the background.
        int fullA = Math.round(alpha * 255f);
        int a = Math.round(alpha * 220f);
        int textA = fullA << 24;

        int accentColor = isTrainer ? 0xF59E0B : 0x00E5FF;
        int bgColor = (a << 24) | 0x080E18;
        int borderCol = (Math.round(alpha * 96f) << 24) | accentColor;
        int accentPill = (fullA << 24) | accentColor;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, bgColor, borderCol, 1);
        int glossA = Math.round(alpha * 32f);
        ModernRenderer.drawVerticalGradient(ctx, x + 2, y + 1, w - 4, 12, (glossA << 24) | 0xFFFFFF, 0x00FFFFFF);

        int podX = x + 8;
        int podY = y + 8;
        int podSize = 32;

        int podBg = (Math.round(alpha * 80f) << 24);
        int podBorder = (Math.round(alpha * 64f) << 24) | accentColor;
        ModernRenderer.drawRoundedRectWithBorder(ctx, podX, podY, podSize, podSize, 6, podBg, podBorder, 1);

        boolean drewSkin = false;
        if (active.player != null && !active.player.isBlank()) {
            class_8685 skin = SocialPlayerSkinResolver.resolve(mc, null, active.player);
            if (skin != null) {
                // Draws the 8x8 regions at (8,8) and (40,8) of the 64x64 skin texture, scaled to
                // 24x24 — the face and its overlay layer.
                ctx.method_25293(skin.comp_1626(), podX + 4, podY + 4, 24, 24, 8.0f, 8.0f, 8, 8, 64, 64);
                ctx.method_25293(skin.comp_1626(), podX + 4, podY + 4, 24, 24, 40.0f, 8.0f, 8, 8, 64, 64);
                drewSkin = true;
            }
        }

        // Without a skin the pod gets an icon instead: the trainer boost item scaled 1.5x (16 px →
        // 24 px) or, failing that, a badge texture.
        if (!drewSkin) {
            if (isTrainer) {
                String itemId = net.velneza.client.gui.LeagueEventHud.getTrainerBoostItemId(active.scope);
                net.minecraft.class_1799 stack = net.velneza.client.gui.LeagueEventHud.getItemStack(itemId);
                if (!stack.method_7960()) {
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(podX + 4, podY + 4, 0.0f);
                    ctx.method_51448().method_22905(1.5f, 1.5f, 1.0f);
                    ctx.method_51427(stack, 0, 0);
                    ctx.method_51448().method_22909();
                } else {
                    ctx.method_25293(TEX_BADGE_EVENT_DEFAULT, podX + 4, podY + 4, 24, 24, 0, 0, 256, 256, 256, 256);
                }
            } else {
                ctx.method_25293(TEX_BADGE_XP_BOOST, podX + 4, podY + 4, 24, 24, 0, 0, 256, 256, 256, 256);
            }
        } else if (isTrainer) {
            String itemId = net.velneza.client.gui.LeagueEventHud.getTrainerBoostItemId(active.scope);
            net.minecraft.class_1799 stack = net.velneza.client.gui.LeagueEventHud.getItemStack(itemId);
            if (!stack.method_7960()) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(0.0f, 0.0f, 100.0f);
                
                int overlaySize = 15;
                int overlayX = podX + 15;
                int overlayY = podY + 15;
                int overlayBg = (Math.round(alpha * 208f) << 24) | 0x0E1420;
                int overlayBorder = (Math.round(alpha * 96f) << 24) | accentColor;
                ModernRenderer.drawRoundedRectWithBorder(ctx, overlayX, overlayY, overlaySize, overlaySize, 4, overlayBg, overlayBorder, 1);
                
                // This translation adds to the earlier one inside the same push, so the item ends
                // at a larger z than its badge background.
                ctx.method_51448().method_46416(overlayX + 0.5f, overlayY + 0.5f, 100.0f);
                ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
                ctx.method_51427(stack, 0, 0);
                ctx.method_51448().method_22909();
            }
        }

        int contentX = podX + podSize + 8;
        // Content width is what remains right of the pod, minus an 8 px right margin.
        int contentW = w - (contentX - x) - 8;

        ctx.method_51439(mc.field_1772, title, contentX, y + 7, textA | 0xF5C842, true);

        int pillW = mc.field_1772.method_1727(mult) + 10;
        int pillX = x + w - pillW - 8;
        ModernRenderer.drawRoundedRect(ctx, pillX, y + 6, pillW, 12, 4, (Math.round(alpha * 53f) << 24) | accentColor);
        ctx.method_25300(mc.field_1772, mult, pillX + (pillW / 2), y + 8, textA | accentColor);

        // The line is limited to contentW, since w stops growing at 370 px for long text.
        String lineStr = mc.field_1772.method_27523(line.getString(), contentW);
        ctx.method_51433(mc.field_1772, lineStr, contentX, y + 20, textA | 0xF1F5F9, true);
        
        // The § colour codes set the visible colours; the passed colour mainly carries the fade
        // alpha.
        String infoLine = "§b⏱ " + duration + "  §7·  §e" + scopeDesc;
        ctx.method_51433(mc.field_1772, infoLine, contentX, y + 32, textA | 0x94A3B8, true);

        int bottomPillW = w - 24;
        int bottomPillX = x + 12;
        // Thin accent bar along the bottom edge, drawn at the full fade alpha.
        int bottomPillY = y + h - 2;
        ModernRenderer.drawRoundedRect(ctx, bottomPillX, bottomPillY, bottomPillW, 2, 1, accentPill);
    }
}
