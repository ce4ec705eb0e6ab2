/*
 * Draws a panel for the tracked quest in the top-right corner of the HUD on every frame, once
 * register() has hooked it into the render event. onHudRender returns early when the HUD is
 * hidden, a screen is open, a game mode is running, no quest is tracked, or the current step is
 * internal. Otherwise it picks localized texts and measures each piece to size the frame. It then
 * draws the frame, title, step, description and footer pills under one scaled matrix. A second
 * scaled matrix draws either an instance warning or a compass at the top center. The static
 * animation timer and the description-wrap cache persist across frames.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.quest.EphemeralQuestPalette;
import net.velneza.client.session.SessionManager;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.pokevent.PokeventState;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_7833;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class LeagueQuestHud implements HudRenderCallback {
    
    // Animation variable
    private static float animationTimer = 0.0f;
    /**
     * Last string wrapped by wrappedDescription, paired with its lines below. It starts as null
     * and the method never passes null, so the first call always wraps. Being static, this is a
     * single-entry cache shared by every instance, and a new description replaces it.
     */
    private static String cachedDescription = null;
    private static List<class_5481> cachedDescriptionLines = List.of();
    
    /**
     * Each call registers another instance, so the panel is drawn once per call, and nothing
     * renders until this runs.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(new LeagueQuestHud());
    }
    
    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        
        if (client.field_1690.field_1842) return; // F1
        if (client.field_1755 != null) return; // Menus

        // Individual masks for in-game modes
        if (client.field_1724 != null) {
            // Each mode check sits in its own try, so a Throwable from one mode's state only skips
            // that mask and leaves the HUD render running.
            try { if (LoupGarouState.isInGame()) return; } catch (Throwable ignored) {}
            try { if (PokeventState.hasJoined) return; } catch (Throwable ignored) {}
            // The player's name string is the participant key for the battle lookup.
            try { if (PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString())) return; } catch (Throwable ignored) {}
        }

        QuestManager.Quest tracked = QuestManager.getTrackedQuest();
        if (tracked == null) return;

        // Advances 0.05 per rendered frame, so animation speed follows the frame rate rather than
        // ticks; tickCounter is never read.
        animationTimer += 0.05f;
        
        class_327 tr = client.field_1772;
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        
        // Dynamic scaling adjusted for modern HUD elements
        float scaleFactor = 0.67f;
        // Taller windows get a smaller factor: 1080 to 1439 uses 0.43, 900 to 1079 uses 0.50, and
        // anything below 900 keeps 0.67.
        if (height >= 1440) scaleFactor = 0.40f;
        else if (height >= 1080) scaleFactor = 0.43f;
        else if (height >= 900) scaleFactor = 0.50f;

        // --- Theme & Colors (Modern Dark Glassmorphism) ---
        boolean isEphemeral = EphemeralQuestPalette.isEphemeral(tracked.questType);
        
        // Logic Display
        QuestManager.Step step = tracked.getCurrentStep();
        
        // Quick validation
        if (step != null) {
            // A blank step name hides the whole panel, not only the step line.
            if (step.name == null || step.name.trim().isEmpty()) {
                return;
            }
            String sNameLower = step.name.trim().toLowerCase();
            // The check runs on the trimmed, lower-cased name and includes the French accented
            // spelling; matching steps also hide the whole panel.
            if (sNameLower.startsWith("trigger") || sNameLower.startsWith("zone") || sNameLower.startsWith("cinematic") || sNameLower.startsWith("cinématique")) {
                return;
            }
        }
        
        boolean isEn = LanguageUtil.isEnglish();
        // nameEn is used only when English is active and it is non-blank; otherwise name is used,
        // and if that is null, a localized placeholder.
        String questName = (isEn && tracked.nameEn != null && !tracked.nameEn.isBlank()) ? tracked.nameEn : (tracked.name != null ? tracked.name : (isEn ? "Unknown Quest" : "Quête inconnue"));
        String stepName, stepDesc;
        
        if (step != null) {
            stepName = step.name;
            // Literal backslash-n sequences in stored text become real line breaks, which
            // wrappedDescription later splits on.
            stepDesc = (step.description != null) ? step.description.replace("\\n", "\n") : "";
        } else {
            // With no current step, the quest is shown as a counter: progress 3 and goal 10 gives
            // the line "Objective: 3 / 10" in its colour codes.
            if (tracked.isCompleted()) {
                stepName = (isEn ? "§a✓ Objective Completed! §7(" : "§a✓ Objectif terminé ! §7(") + tracked.progress + "/" + tracked.goal + ")";
            } else {
                stepName = (isEn ? "§fObjective: §e" : "§fObjectif : §e") + tracked.progress + " §7/ §f" + tracked.goal;
            }
            String rawDesc = (isEn && tracked.descriptionEn != null && !tracked.descriptionEn.isBlank()) ? tracked.descriptionEn : (tracked.description != null ? tracked.description : "");
            stepDesc = rawDesc.replace("\\n", "\n");
        }

        // Warning instance (Not in instance or wrong instance)
        String warning = null;
        // Instance checks apply only when the step names an instance type.
        if (step != null && step.instanceType != null && !step.instanceType.isEmpty()) {
            String currentType = SessionManager.getCurrentInstanceType();
            Integer currentNum = SessionManager.getCurrentInstanceNumber();
            // equalsIgnoreCase returns false for a null current type, so being outside any
            // instance counts as the wrong type.
            boolean wrongType = !step.instanceType.equalsIgnoreCase(currentType);
            // The number matters only when the step sets one: a step for type dungeon, number 2,
            // seen from dungeon 3 yields the warning "dungeon 2".
            boolean wrongNum = step.instanceNumber != null && !Objects.equals(step.instanceNumber, currentNum);
            
            if (wrongType || wrongNum) {
                warning = step.instanceType + (step.instanceNumber != null ? " " + step.instanceNumber : "");
            }
        }

        // Remaining time, quest type and reward pills
        String timePill = null;
        String typePill = null;
        String rewardPill = null;
        
        // Time, type and reward pills are built only for quests with no current step.
        if (step == null) {
            String timeLeft = QuestManager.getRemainingTimeStr(tracked.questType, !isEn);
            // A null or blank time string, or one containing 00:00, gets no pill.
            if (timeLeft != null && !timeLeft.isBlank() && !timeLeft.contains("00:00")) {
                timePill = "⏳ " + timeLeft;
            }
            
            // Type matching ignores case; any other type gets no type pill.
            if ("daily".equalsIgnoreCase(tracked.questType)) typePill = isEn ? "DAILY" : "JOURNALIÈRE";
            else if ("weekly".equalsIgnoreCase(tracked.questType)) typePill = isEn ? "WEEKLY" : "HEBDOMADAIRE";
            else if ("monthly".equalsIgnoreCase(tracked.questType)) typePill = isEn ? "MONTHLY" : "MENSUELLE";
            
            if (tracked.xpReward > 0) rewardPill = "✦ +" + tracked.xpReward + " XP";
        }

        // Ephemeral types take their colour from the palette, with teal as the fallback. Otherwise
        // exactly "main" is gold and every other type is teal. The accent below follows the same
        // split, using amber and cyan, and feeds borders, brackets, gradients and segments.
        int themeColor = isEphemeral ? EphemeralQuestPalette.color(tracked.questType, 0xFF5EEAD4) : 
                         "main".equals(tracked.questType) ? 0xFFFFD700 : // Yellow for main
                         0xFF5EEAD4; // Teal for secondary

        // Sleek Dark Aesthetic algorithm
        int accentColor = isEphemeral ? themeColor :
                         "main".equals(tracked.questType) ? 0xFFF59E0B : 
                         0xFF22D3EE;

        // --- Calculate Dimensions Dynamically ---
        int padding = 12;
        // Because of the cache, a description is wrapped once and then reused on every frame while
        // it stays the same.
        List<class_5481> descLines = wrappedDescription(tr, stepDesc);

        // Location text
        String locText = null;
        if (step != null && step.hasLocation()) {
            // Rounded to whole blocks for display only; the compass uses the unrounded
            // coordinates.
            int locX = (int) Math.round(step.x);
            int locY = (int) Math.round(step.y);
            int locZ = (int) Math.round(step.z);
            locText = locX + ", " + locY + ", " + locZ;
        }

        // Width Calculation
        int titleTextW = tr.method_1727("§l" + questName.toUpperCase());
        // The extra 20 and 10 allow for the title symbol and margins. The footer estimate adds 20
        // or 16 per pill, while the drawn pills take text width plus 12 and a 6-pixel gap.
        int titleW = titleTextW + 20; 
        int stepW = tr.method_1727(stepName) + 10;
        int maxContentW = Math.max(titleW, stepW);
        
        // Badges and pills width
        int footerW = 0;
        if (locText != null) footerW += tr.method_1727("📍 " + locText) + 20;
        if (warning != null) footerW += tr.method_1727("⚠ " + warning) + 20;
        if (timePill != null) footerW += tr.method_1727(timePill) + 16;
        if (typePill != null) footerW += tr.method_1727(typePill) + 16;
        if (rewardPill != null) footerW += tr.method_1727(rewardPill) + 16;
        
        maxContentW = Math.max(maxContentW, footerW);
        // The frame is never narrower than 180; content 200 wide gives 200 + 24 = 224.
        int frameW = Math.max(180, maxContentW + padding * 2);
        
        // Height Calculation
        int headerH = 24;
        boolean hasFooter = locText != null || warning != null || timePill != null || typePill != null || rewardPill != null;
        // Roughly follows the drawing steps: 22 for the step line plus separator, 8 for the
        // progress bar, 10 per description line plus 10, and 18 for the footer. A step with three
        // lines and a location gives 22 + 40 + 18 = 80, so frameH = 24 + 80 + 12 = 116.
        int bodyH = 22 + (step == null ? 8 : 0) + (descLines.isEmpty() ? 0 : (descLines.size() * 10 + 10)) + (hasFooter ? 18 : 0);
        int frameH = headerH + bodyH + padding;

        // Position (Top Right, shifted towards the corner with small padding)
        int fx = width - frameW - 10;
        int fy = 10;

        // Every draw up to the matching pop uses this scaled matrix, so all coordinates below are
        // in scaled units.
        ctx.method_51448().method_22903(); // Push Matrix

        // None of the chosen factors is 1, so this branch always runs. Positions become scaled
        // units, so the right edge still lands 10 screen pixels from the side: width 960 at 0.5
        // gives fx = 950 / 0.5 - frameW = 1900 - frameW.
        if (scaleFactor != 1.0f) {
            ctx.method_51448().method_22905(scaleFactor, scaleFactor, 1.0f);
            fx = (int) ((width - 10) / scaleFactor - frameW);
            fy = (int) (10 / scaleFactor);
        }

        // --- Draw Background Interface ---
        // Main body background (Deep space blue-grey)
        int baseCol = 0xB0060914;
        int borderCol = ModernRenderer.addAlpha(accentColor, 100);

        // Outer stylized contour drawing
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx, fy, frameW, frameH, 12, baseCol, borderCol, 1);
        
        // Futuristic Bracket Corners Effect (like sci-fi HUDs)
        int bracketCol = ModernRenderer.addAlpha(accentColor, 200);
        // Each corner is an L of two 1-pixel lines, b pixels long, drawn over the rounded border.
        int b = 8;
        // Top-left
        ctx.method_25294(fx, fy, fx + b, fy + 1, bracketCol);
        ctx.method_25294(fx, fy, fx + 1, fy + b, bracketCol);
        // Top-right
        ctx.method_25294(fx + frameW - b, fy, fx + frameW, fy + 1, bracketCol);
        ctx.method_25294(fx + frameW - 1, fy, fx + frameW, fy + b, bracketCol);
        // Bottom-left
        ctx.method_25294(fx, fy + frameH - 1, fx + b, fy + frameH, bracketCol);
        ctx.method_25294(fx, fy + frameH - b, fx + 1, fy + frameH, bracketCol);
        // Bottom-right
        ctx.method_25294(fx + frameW - b, fy + frameH - 1, fx + frameW, fy + frameH, bracketCol);
        ctx.method_25294(fx + frameW - 1, fy + frameH - b, fx + frameW, fy + frameH, bracketCol);

        // Header background gradient
        int headColorStart = ModernRenderer.addAlpha(accentColor, 40);
        int headColorEnd = ModernRenderer.addAlpha(accentColor, 5);
        // Inset one pixel on each side so the gradient leaves the border visible.
        ModernRenderer.drawHorizontalGradient(ctx, fx + 1, fy + 1, frameW - 2, headerH + 2, headColorStart, headColorEnd);

        // Animated Side Accents (pulsing segments along the right edge)
        float pulse = (float) Math.sin(animationTimer * 2.0f) * 0.5f + 0.5f;
        int segmentCount = 6;
        // Six bars with 2-pixel gaps, never thinner than 2: frameH 116 gives (92 / 6) - 2 = 13.
        int segHeight = Math.max(2, (frameH - 24) / segmentCount - 2);
        for (int s = 0; s < segmentCount; s++) {
            int sy = fy + 12 + s * (segHeight + 2);
            // Each segment lags the previous one by 0.4 radians, so the brightness wave travels
            // down the edge while alpha swings between 100 and 255.
            float segPulse = (float) Math.sin(animationTimer * 2.5f - (s * 0.4f)) * 0.5f + 0.5f;
            int segColor = ModernRenderer.addAlpha(accentColor, (int)(100 + segPulse * 155));
            ctx.method_25294(fx + frameW - 3, sy, fx + frameW - 1, sy + segHeight, segColor);
        }

        // --- Header 1: Quest Title ---
        String symbol = isEphemeral ? "⏳  " : "main".equals(tracked.questType) ? "✦  " : "⚡  ";
        ctx.method_51433(tr, "§l" + symbol + questName.toUpperCase(), fx + 8, fy + 11, themeColor, true);

        // --- Body: Objective Step & description ---
        int currentY = fy + headerH + 8;

        // Objective header
        ctx.method_51433(tr, stepName, fx + padding, currentY, 0xFFFFFFFF, false);
        currentY += 12;

        // The progress bar appears only for step-less quests and spans the width between the
        // paddings.
        if (step == null) {
            ModernRenderer.drawProgressBar(ctx, fx + padding, currentY, frameW - padding * 2, 3, tracked.getPercent(), themeColor, 0x20FFFFFF);
            currentY += 8;
        }

        // Instruction separator
        int lineStart = ModernRenderer.addAlpha(accentColor, 120);
        int lineEnd = ModernRenderer.addAlpha(accentColor, 10);
        ModernRenderer.drawHorizontalGradient(ctx, fx + padding, currentY, frameW - padding * 2, 1, lineStart, lineEnd);
        currentY += 10;

        // Objective desc line wrapping automatic
        if (!descLines.isEmpty()) {
            for (class_5481 line : descLines) {
                ctx.method_51430(tr, line, fx + padding, currentY, 0xFFD1D5DB, false);
                currentY += 10;
            }
            // Trailing gap before the footer pills.
            currentY += 6;
        }

        // --- Footer: Metadata Pills ---
        int footerX = fx + padding;
        // Pills are laid left to right, in the same order as the width estimate, each advancing
        // footerX by its width plus 6.
        if (locText != null) {
            int pW = tr.method_1727("📍 " + locText) + 12;
            int pillBg = 0x25FFFFFF;
            int pillBorder = ModernRenderer.addAlpha(accentColor, 50);
            ModernRenderer.drawRoundedRectWithBorder(ctx, footerX, currentY, pW, 14, 7, pillBg, pillBorder, 1);
            ctx.method_51433(tr, "§6📍 §f" + locText, footerX + 6, currentY + 3, 0xFFFFFFFF, false);
            footerX += pW + 6;
        }

        if (warning != null) {
            int pW = tr.method_1727("⚠ " + warning) + 12;
            // The alpha byte is 0x40 OR'd with pulse * 64, so it varies with the pulse: pulse 0.5
            // gives 32, and 0x40 | 0x20 = 0x60.
            int warningBg = 0x40ef4444 | ((int)(pulse * 64) << 24);
            int warningBorder = 0x80ef4444;
            ModernRenderer.drawRoundedRectWithBorder(ctx, footerX, currentY, pW, 14, 7, warningBg, warningBorder, 1);
            ctx.method_51433(tr, "§c⚠ §f" + warning, footerX + 6, currentY + 3, 0xFFFFFFFF, false);
            footerX += pW + 6;
        }

        if (timePill != null) {
            int pW = tr.method_1727(timePill) + 12;
            ModernRenderer.drawRoundedRectWithBorder(ctx, footerX, currentY, pW, 14, 7, 0x25FFFFFF, ModernRenderer.addAlpha(accentColor, 60), 1);
            ctx.method_51433(tr, timePill, footerX + 6, currentY + 3, 0xFFFFFFFF, false);
            footerX += pW + 6;
        }

        if (typePill != null) {
            int pW = tr.method_1727(typePill) + 12;
            ModernRenderer.drawRoundedRectWithBorder(ctx, footerX, currentY, pW, 14, 7, 0x20000000, ModernRenderer.addAlpha(accentColor, 120), 1);
            ctx.method_51433(tr, typePill, footerX + 6, currentY + 3, themeColor, false);
            footerX += pW + 6;
        }

        if (rewardPill != null) {
            int pW = tr.method_1727(rewardPill) + 12;
            ModernRenderer.drawRoundedRectWithBorder(ctx, footerX, currentY, pW, 14, 7, 0x20000000, 0x60FFD700, 1);
            ctx.method_51433(tr, rewardPill, footerX + 6, currentY + 3, 0xFFFFD700, false);
            footerX += pW + 6;
        }

        // Closes the panel matrix; the top-center overlay below pushes its own.
        ctx.method_51448().method_22909(); // pop matrix for standard HUD

        // --- DRAW ARROW / INSTANCE WARNING AT TOP ---

        ctx.method_51448().method_22903(); 
        if (scaleFactor != 1.0f) {
            ctx.method_51448().method_22905(scaleFactor, scaleFactor, 1.0f);
        }

        // Dividing by the scale puts these at the screen center and 5 pixels down once the scale
        // is applied.
        int centerX = (int) (width / 2f / scaleFactor);
        int topY = (int) (5f / scaleFactor);

        // The instance warning takes priority, so the compass shows only when there is no warning.
        if (warning != null) {
            // Alert warning for instance in panic
            String msg = isEn ? "§e⚠ Join §6" + warning : "§e⚠ Rejoignez le §6" + warning;
            int msgW = tr.method_1727(msg);
            
            int boxBg = 0xB03F1E1E;
            int boxBorder = 0xFFEF4444;
            
            // The box is centered on centerX, with 8 pixels of margin either side of the text.
            ModernRenderer.drawRoundedRectWithBorder(ctx, centerX - msgW / 2 - 8, topY, msgW + 16, 18, 9, boxBg, boxBorder, 1);
            ctx.method_25300(tr, msg, centerX, topY + 5, 0xFFFFFFFF);

        } else if (step != null && step.hasLocation()) {
            // Dynamic Compass Radar compass rendering
            double dx = step.x - client.field_1724.method_23317();
            double dz = step.z - client.field_1724.method_23321();
            double distance = Math.sqrt(dx * dx + dz * dz);

            // atan2 measures from the X axis, and subtracting 90 aligns it with yaw: a target
            // straight along +Z (dx 0, dz 10) gives 90 - 90 = 0.
            float angleToTarget = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90;
            float playerYaw = client.field_1724.method_36454();
            // Java's % keeps the dividend's sign, so the result lies in (-360, 360), and the two
            // checks fold it into -180 to 180. For example, -270 becomes 90.
            float relativeAngle = (angleToTarget - playerYaw) % 360;
            if (relativeAngle < -180) relativeAngle += 360;
            if (relativeAngle > 180) relativeAngle -= 360;

            // Truncated to whole metres.
            String distText = (int)distance + "m";
            
            // Sleek Radar Badge Circle Background
            int compassBg = 0xB0080C1E;
            int compassBorder = ModernRenderer.addAlpha(accentColor, 100);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, centerX - 28, topY, 56, 26, 13, compassBg, compassBorder, 1);

            // Direction sights accent
            ctx.method_25294(centerX - 31, topY + 12, centerX - 29, topY + 14, compassBorder);
            ctx.method_25294(centerX + 29, topY + 12, centerX + 31, topY + 14, compassBorder);

            ctx.method_51448().method_22903();
            // Moves to the arrow's spot in the badge and rotates by relativeAngle, so the glyph
            // drawn at the origin points toward the target. The inner push/pop keeps the rotation
            // from reaching the distance text.
            ctx.method_51448().method_46416(centerX, topY + 8, 0);
            ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(relativeAngle));
            ctx.method_25300(tr, "▲", 0, -4, themeColor);
            ctx.method_51448().method_22909();

            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(centerX, topY + 15, 0);
            // Shrinks the distance text to 0.8 inside its own push/pop.
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            ctx.method_25300(tr, distText, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }

        // Pairs with the overlay push; every early return in this method happens before the first
        // push.
        ctx.method_51448().method_22909(); // pop matrix
    }

    /**
     * Splits the text on line breaks and wraps each part to 160 units with method_1728, returning
     * an unmodifiable list. Null counts as empty and yields an empty list. The cache key is the
     * exact string; the renderer is not part of it.
     */
    private static List<class_5481> wrappedDescription(class_327 renderer, String description) {
        String value = description == null ? "" : description;
        if (value.equals(cachedDescription)) return cachedDescriptionLines;

        List<class_5481> lines = new ArrayList<>();
        if (!value.isEmpty()) {
            // split drops trailing empty strings, so a final line break adds nothing, but empty
            // lines in the middle are kept and wrapped.
            for (String line : value.split("\n")) {
                lines.addAll(renderer.method_1728(class_2561.method_43470(line), 160));
            }
        }
        cachedDescription = value;
        // Stored as an unmodifiable copy, so callers cannot alter the cached lines.
        cachedDescriptionLines = List.copyOf(lines);
        return cachedDescriptionLines;
    }
}
