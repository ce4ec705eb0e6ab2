/*
 * Poses fake player NPCs by overriding the player model's angles after the original setAngles has
 * computed them, using each NPC's NpcData. Other entities return at once. NPCs playing an emote
 * only get their layer parts made visible. Otherwise one branch runs per pose: sitting, sleeping,
 * dead, custom degree rotations, or standing with a small idle sway. Each branch ends with
 * syncAllLayers, so the outer layer parts copy the rotations just written to their base parts.
 */
package net.velneza.mixin;

import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPose;
import net.velneza.npc.NpcRenderer;
import net.minecraft.class_1309;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_591.class)
public abstract class PlayerEntityModelMixin<T extends class_1309> extends class_572<T> {

    /**
     * Exists only so the class compiles against the superclass constructor that takes a root part;
     * mixin classes are never instantiated themselves.
     */
    public PlayerEntityModelMixin(class_630 root) {
        super(root);
    }

    /**
     * These five shadowed parts, together with the inherited field_3394, are the outer parts that
     * syncAllLayers pairs with the head, body, arms and legs.
     */
    @Shadow public class_630 field_3483;

    @Shadow public class_630 field_3482;

    @Shadow public class_630 field_3479;

    @Shadow public class_630 field_3484;

    @Shadow public class_630 field_3486;

    /**
     * Injected at TAIL so every value written here replaces the one the original method has just
     * computed.
     */
    @Inject(method = "setAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void applyNpcPose(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        // The pattern match both filters and binds, so any other living entity leaves with the
        // model exactly as the original method set it.
        if (!(entity instanceof NpcRenderer.FakePlayerEntity npc)) return;

        // Always ensure overlays (hat, jacket, sleeves, pants) are visible
        this.field_3394.field_3665 = true;
        this.field_3483.field_3665 = true;
        this.field_3482.field_3665 = true;
        this.field_3479.field_3665 = true;
        this.field_3484.field_3665 = true;
        this.field_3486.field_3665 = true;
        // If an emote is playing, leave the pose untouched
        if (npc.isPlayingEmote()) return;

        NpcData data = npc.npcData;
        // An NPC without data keeps its visible layers and the original angles, but gets no pose.
        if (data == null) return;

        // 1. Reset the vanilla lean for any non-standing pose
        if (data.pose != NpcPose.STANDING) {
            this.field_3447 = 0.0F;
        }

        // Both sitting poses share this branch. The head follows data.pitch converted from degrees
        // (0.017453292 is pi/180). Both legs swing to -1.4137167 rad (about -81 degrees) and splay
        // 0.31415927 rad (18 degrees) in opposite directions. The arms keep the angles the
        // original method gave them.
        if (data.pose == NpcPose.SITTING_CHAIR || data.pose == NpcPose.SITTING_GROUND) {
            this.field_3398.field_3654 = data.pitch * 0.017453292F;
            float sit = -1.4137167F;
            this.field_3392.field_3654 = sit;
            this.field_3397.field_3654 = sit;
            this.field_3392.field_3675 = 0.31415927F;
            this.field_3397.field_3675 = -0.31415927F;
            syncAllLayers();
            return;
        }

        // Sleeping zeroes only the first rotation field of the head and both legs; the arms and
        // the other fields keep their original values.
        if (data.pose == NpcPose.SLEEPING) {
            this.field_3398.field_3654 = 0.0f;
            this.field_3392.field_3654 = 0.0f;
            this.field_3397.field_3654 = 0.0f;
            syncAllLayers();
            return;
        }

        // Both arms and legs tilt by small fixed radian values on the first field, and the legs
        // also splay by plus and minus 0.1 on the second.
        if (data.pose == NpcPose.DEAD) {
            this.field_3398.field_3654 = 0.0f;
            this.field_3401.field_3654 = 0.5f;
            this.field_27433.field_3654 = 0.5f;
            this.field_3392.field_3654 = 0.2f;
            this.field_3397.field_3654 = 0.2f;
            this.field_3392.field_3675 = 0.1f;
            this.field_3397.field_3675 = -0.1f;
            syncAllLayers();
            return;
        }

        // 4. Custom Pose Editor Support
        if (data.pose == NpcPose.CUSTOM && data.customPose != null) {
            // A CUSTOM pose with a null customPose skips this branch and falls through to the
            // standing logic below.
            NpcData.CustomPoseData cp = data.customPose;
            if (cp != null) {
                // Head values are degrees in the order of the three rotation fields; for example
                // head = {30, 0, 0} gives 30 * 0.017453292 ≈ 0.5236 rad. A null array or one
                // shorter than three falls back to data.pitch on the first field only.
                if (cp.head != null && cp.head.length >= 3) {
                    this.field_3398.field_3654 = cp.head[0] * 0.017453292F;
                    this.field_3398.field_3675 = cp.head[1] * 0.017453292F;
                    this.field_3398.field_3674 = cp.head[2] * 0.017453292F;
                } else {
                    this.field_3398.field_3654 = data.pitch * 0.017453292F;
                }
                // A part whose array is null or short keeps its original angles, because
                // applyRotation then writes nothing.
                applyRotation(this.field_3391, cp.body);
                applyRotation(this.field_27433, cp.leftArm);
                applyRotation(this.field_3401, cp.rightArm);
                applyRotation(this.field_3397, cp.leftLeg);
                applyRotation(this.field_3392, cp.rightLeg);
                syncAllLayers();
            }
            return;
        }

        // 5. Standing Logic
        this.field_3398.field_3654 = data.pitch * 0.017453292F;
        
        // Idle movement (subtle swaying)
        float idleSpeed = 0.06f;
        float idleIntensity = 0.03f;
        // The head sway is sin(animationProgress * 0.06) * 0.03, so it never exceeds 0.03 rad; for
        // example animationProgress 26.18 gives sin(1.571) ≈ 1, which is +0.03.
        float sway = (float)Math.sin(animationProgress * idleSpeed) * idleIntensity;
        this.field_3398.field_3654 += sway;
        // The arms add and subtract the same cosine term on top of their original third-field
        // values, at half the speed and at most 0.015 rad, so they drift in mirror image.
        this.field_3401.field_3674 += (float)Math.cos(animationProgress * idleSpeed * 0.5f) * idleIntensity * 0.5f;
        this.field_27433.field_3674 -= (float)Math.cos(animationProgress * idleSpeed * 0.5f) * idleIntensity * 0.5f;

        syncAllLayers();
    }

    /**
     * Must run after every base rotation is final; otherwise the outer parts would keep whatever
     * angles they had before the pose was applied.
     */
    private void syncAllLayers() {
        copyRotation(this.field_3398, this.field_3394);
        copyRotation(this.field_3391, this.field_3483);
        copyRotation(this.field_27433, this.field_3484);
        copyRotation(this.field_3401, this.field_3486);
        copyRotation(this.field_3397, this.field_3482);
        copyRotation(this.field_3392, this.field_3479);
    }

    /**
     * Copies all three rotation fields but no position.
     */
    private void copyRotation(class_630 from, class_630 to) {
        to.field_3654 = from.field_3654;
        to.field_3675 = from.field_3675;
        to.field_3674 = from.field_3674;
    }

    /**
     * Converts three degree values to radians. A null array or one shorter than three leaves the
     * part unchanged, and entries past the third are ignored.
     */
    private void applyRotation(class_630 part, float[] rot) {
        if (rot != null && rot.length >= 3) {
            part.field_3654 = rot[0] * 0.017453292F;
            part.field_3675 = rot[1] * 0.017453292F;
            part.field_3674 = rot[2] * 0.017453292F;
        }
    }
}
