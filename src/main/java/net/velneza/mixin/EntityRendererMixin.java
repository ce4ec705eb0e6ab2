/*
 * Changes how players and their labels render on the client. Before the label's matrix pop, it
 * draws a rank prefix to the left of the name and any Loup-Garou chat bubble above it. A HEAD
 * injection can cancel the whole label for hidden, invisible or synthetic players, and for other
 * players during the night phase. Redirects scale the label's offset and size by the admin magic
 * scale. A shouldRender hook hides players from living participants who may not see them at night,
 * and each game check reads one LoupGarouState snapshot per call.
 */
package net.velneza.mixin;

import java.util.List;

import net.velneza.adminmagic.AdminMagicSkinResolver;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.ranks.RankDisplayCache;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_897;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gère le rendu des étiquettes (noms) et le masquage des joueurs non-cibles.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin<T extends class_1297> {

    /**
     * Shadowed text renderer accessor of the target class, used to measure widths and to draw the
     * prefix and the bubble lines.
     */
    @Shadow public abstract class_327 method_3932();

    @Inject(method = "renderLabelIfPresent",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/util/math/MatrixStack;pop()V",
                    shift = At.Shift.BEFORE))
    private void velneza$renderGradeBeforeVanillaName(
            T entity, class_2561 text, class_4587 matrices,
            class_4597 vertexConsumers, int light, float tickDelta,
            CallbackInfo ci) {
        // Runs only for players that have label text; a blank compact token for the cached entry
        // means no prefix is drawn.
        if (!(entity instanceof class_1657 player) || text == null) return;
        RankDisplayCache.Entry grade = RankDisplayCache.get(player.method_5667());
        if (RankDisplayCache.compactToken(grade).isBlank()) return;

        class_2561 prefix = RankDisplayCache.publicPrefix(grade);
        class_327 renderer = method_3932();
        // The prefix ends where the centered name begins. With a name 40 wide and a prefix 20
        // wide, x = -20 - 20 = -40, so the prefix spans -40 to -20.
        float x = -renderer.method_27525(text) / 2f - renderer.method_27525(prefix);
        float y = "deadmau5".equals(text.getString()) ? -10f : 0f;
        org.joml.Matrix4f matrix = matrices.method_23760().method_23761();
        boolean seeThrough = !entity.method_21751();
        float opacity = class_310.method_1551().field_1690.method_19343(0.25f);
        // Tier 0 or below gets no background; otherwise the opacity becomes the alpha byte, so
        // 0.25 gives (int) 63.75 = 63, which is 0x3F000000.
        int background = grade.tier() <= 0 ? 0 : (int) (opacity * 255f) << 24;
        // When method_21751 is false, the prefix is drawn faint with the field_33994 layer and
        // then again fully opaque with field_33993 and no background; otherwise only this one
        // field_33993 pass runs.
        renderer.method_30882(prefix, x, y, 0x20FFFFFF, false, matrix, vertexConsumers,
                seeThrough ? class_327.class_6415.field_33994 : class_327.class_6415.field_33993,
                background, light);
        if (seeThrough) {
            renderer.method_30882(prefix, x, y, 0xFFFFFFFF, false, matrix, vertexConsumers,
                    class_327.class_6415.field_33993, 0, light);
        }
    }

    @Inject(method = "renderLabelIfPresent",
            at = @At("HEAD"), cancellable = true)
    private void hideNameTagsAtNight(
            T entity, class_2561 text, class_4587 matrices,
            class_4597 vertexConsumers, int light, float tickDelta,
            CallbackInfo ci) {

        if (!(entity instanceof class_1657 player)) return;
        if (AdminMagicSkinResolver.isSynthetic(player.method_5667())
                || AdminMagicState.isNametagHidden(player.method_5667())
                || AdminMagicState.isInvisible(player.method_5667())) {
            // Cancelling at HEAD skips the whole label method, so the name, the rank prefix and
            // the chat bubble are all left undrawn for these players.
            ci.cancel();
            return;
        }

        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        // Without a current game id, players not caught by the checks above keep their labels.
        if (snapshot.currentGameId() == null) return;

        String phase = snapshot.phaseInfo().phase;
        String sub   = snapshot.phaseInfo().subPhase;

        // At night, except in the wakeup sub-phase, a living participant sees only the label of
        // the client's own field_1724 player; non-participants and dead viewers still see all
        // labels.
        if ("night".equals(phase) && !"wakeup".equals(sub)) {
            if (!snapshot.isParticipant() || !snapshot.isAlive()) return;
            if (player != class_310.method_1551().field_1724) {
                ci.cancel();
            }
        }
    }

    /**
     * Après le rendu du label, on dessine notre bulle de chat si elle existe.
     */
    @Inject(method = "renderLabelIfPresent",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/util/math/MatrixStack;pop()V",
                    shift = At.Shift.BEFORE))
    private void renderCommunityLabel(
            T entity, class_2561 text, class_4587 matrices,
            class_4597 vertexConsumers, int light, float tickDelta,
            CallbackInfo ci) {

        if (entity instanceof class_1657 player) {
            // 0.35 block in label units is 0.35 / 0.025 = 14 units, applied as a negative y so the
            // bubble sits above the name.
            double currentYOffset = 0.35;

            // Bubbles are looked up by the string from method_5477, not by the id string used
            // elsewhere in this class.
            LoupGarouState.ChatBubble bubble = LoupGarouState.getChatBubble(player.method_5477().getString());
            if (bubble != null) {
                // This push and the pop below keep the bubble's translate and 0.8 scale out of the
                // label's own matrix.
                matrices.method_22903();

                // Label space: 40 units a block, y pointing down; the bubble sits 0.35 block up.
                matrices.method_22904(0, -currentYOffset / 0.025, 0);

                List<String> lines = bubble.wrappedLines;
                float scale = 0.8f; // Réduit légèrement le texte de la bulle
                matrices.method_22905(scale, scale, scale);

                // Lines are drawn from last to first, each 10 units higher. With three lines, the
                // third sits at 0, the second at -10 and the first at -20, so the text reads from
                // top to bottom.
                int yOffset = 0;
                // Boucle à l'inverse (on empile vers le haut)
                for (int i = lines.size() - 1; i >= 0; i--) {
                    String l = lines.get(i);
                    float xOffsetBubble = -method_3932().method_1727(l) / 2.0f;

                    org.joml.Matrix4f matrix4f = matrices.method_23760().method_23761();
                    // Ombre douce derrière (style Minecraft classique)
                    method_3932().method_30882(class_2561.method_43470(l),
                            xOffsetBubble, yOffset, 0x20FFFFFF, false, matrix4f, 
                            vertexConsumers, class_327.class_6415.field_33994, 0, light);
                    // Le vrai texte
                    method_3932().method_30882(class_2561.method_43470(l),
                            xOffsetBubble, yOffset, 0xFFFFFFFF, false, matrix4f,
                            vertexConsumers, class_327.class_6415.field_33993, 0, light);
                    yOffset -= 10;
                }

                matrices.method_22909();
            }
        }
    }

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void hideDeadPlayers(
            T entity, class_4604 frustum,
            double x, double y, double z,
            CallbackInfoReturnable<Boolean> cir) {

        // Player hiding applies only while a game is active and only to player entities; other
        // entities follow the original shouldRender.
        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        if (snapshot.currentGameId() == null) return;

        if (entity instanceof class_1657 player) {
            boolean iAmParticipant = snapshot.isParticipant();
            boolean iAmAlive       = snapshot.isAlive();

            // The lookup is keyed by the id string with dashes removed and in lowercase, so keys
            // stored in any other form will not match.
            String targetUuid = player.method_5667().toString().replace("-", "").toLowerCase();
            LoupGarouState.GamePlayer targetGp = snapshot.playerLookup().get(targetUuid);

            // Viewers who are not living participants see everyone, and targets that are missing
            // from the lookup or already dead are never hidden here.
            if (!iAmParticipant || !iAmAlive) return;
            if (targetGp == null) return;
            if (!targetGp.isAlive) { return; }

            String phase = snapshot.phaseInfo().phase;
            String sub   = snapshot.phaseInfo().subPhase;

            if ("night".equals(phase) && !"wakeup".equals(sub)) {
                String myRole = snapshot.playerRole();
                boolean isWolf = "loup".equals(myRole)
                        || "loup_blanc".equals(myRole)
                        || "infect_pere".equals(myRole);

                // Being infected counts as a wolf role for visibility, whatever the base role is.
                if (snapshot.isInfected()) isWolf = true;

                // La petite fille ne voit les autres joueurs que pendant le tour des loups
                boolean isPetiteFille = "petite_fille".equals(myRole);
                boolean isWolfTurn = "loups".equals(sub) || "infect_pere".equals(sub);

                // This check runs before the wolf check, so an infected petite_fille is still
                // hidden from others outside the loups and infect_pere sub-phases.
                if (isPetiteFille && !isWolfTurn && player != class_310.method_1551().field_1724) {
                    cir.setReturnValue(false);
                    return;
                }

                // Any other role hides every player except the client's own field_1724 player for
                // the rest of the night phase.
                if (!isWolf && !isPetiteFille && player != class_310.method_1551().field_1724) {
                    cir.setReturnValue(false);
                }
            }
        }
    }

    @Redirect(
            method = "renderLabelIfPresent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/util/math/MatrixStack;translate(DDD)V"
            )
    )
    private void velneza$scaleNametagTranslation(class_4587 matrices, double x, double y, double z, T entity) {
        // Every translate call inside the label method goes through here. Only player labels get
        // their y offset multiplied by the scale, so a scale of 2 doubles the label's height above
        // the player.
        double finalY = y;
        if (entity instanceof class_1657 player) {
            float S = AdminMagicState.getScale(player.method_5667());
            finalY = y * S;
        }
        matrices.method_22904(x, finalY, z);
    }

    @Redirect(
            method = "renderLabelIfPresent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/util/math/MatrixStack;scale(FFF)V"
            )
    )
    private void velneza$scaleNametagSize(class_4587 matrices, float x, float y, float z, T entity) {
        // Non-player entities pass the original arguments through unchanged.
        float finalX = x;
        float finalY = y;
        float finalZ = z;

        if (entity instanceof class_1657 player) {
            float scale = AdminMagicState.getScale(player.method_5667());

            // Clamp the nametag scale
            float factor = Math.max(0.4f, Math.min(2.0f, scale));

            // Example: scale 3.0 gives factor 2.0 and scale 0.25 gives 0.4, so at the extremes the
            // label grows or shrinks less than the player does.
            finalX *= factor;
            finalY *= factor;
            finalZ *= factor;
        }
        matrices.method_22905(finalX, finalY, finalZ);
    }
}
