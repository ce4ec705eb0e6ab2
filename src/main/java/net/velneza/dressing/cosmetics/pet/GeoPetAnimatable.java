/*
 * Drives GeckoLib animation for a cosmetic pet identified by a string id. The constructor checks
 * once whether an animation file exists for the id, and registerControllers adds no controller
 * when it does not. When a file exists, one controller loops the first animation name that
 * GeoPetModel.INSTANCE can resolve for this object. It tries full Cobblemon-style names first,
 * then short names, then pokedoll names. Animation time comes from the wall clock rather than a
 * game tick counter.
 */
package net.velneza.dressing.cosmetics.pet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GeoPetAnimatable implements GeoAnimatable {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final String id;
    private final boolean hasAnimationFile;

    public GeoPetAnimatable(String id) {
        this.id = id;
        
        // The _shiny suffix is dropped so a shiny variant looks for the same animation file as its
        // base id, which is the same path GeoPetModel.getAnimationResource builds.
        String idAnimSource = id.replace("_shiny", "");
        net.minecraft.class_2960 animId;
        
        if (idAnimSource.startsWith("cobblemon_")) {
            // The cobblemon_ prefix selects the cobblemon folder and is removed from the file
            // name, e.g. cobblemon_pikachu_shiny becomes
            // animations/cobblemon/pikachu.animation.json in the velneza namespace.
            animId = net.minecraft.class_2960.method_60655("velneza", "animations/cobblemon/" + idAnimSource.replace("cobblemon_", "") + ".animation.json");
        } else {
            animId = net.minecraft.class_2960.method_60655("velneza", "animations/pets/" + idAnimSource + ".animation.json");
        }
        
        // Checked once, at construction; registerControllers relies on this result to decide
        // whether to add a controller at all.
        this.hasAnimationFile = class_310.method_1551().method_1478().method_14486(animId).isPresent();
    }

    public String getId() { 
        return id; 
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Without an animation file no controller is registered, matching the null GeoPetModel
        // returns as the animation resource for the same id.
        if (!hasAnimationFile) {
            return;
        }

        // A transition length of 0 makes animation switches instant; the handler returns the first
        // candidate name that resolves against the loaded animation file.
        AnimationController<GeoPetAnimatable> controller = new AnimationController<>(this, "controller", 0, state -> {
            RawAnimation.begin();
            // Strips every cobblemon_, pokedoll_ and _shiny occurrence, so
            // cobblemon_giratina_shiny yields giratina.
            String name = id.replace("cobblemon_", "").replace("pokedoll_", "").replace("_shiny", "");
            
            List<String> cobbleAnimsList = new ArrayList<>();
            
            // Prepend specific variations for certain entities
            if (name.equals("giratina")) {
                cobbleAnimsList.add("animation.giratina_origin.pose");
                cobbleAnimsList.add("animation.giratina.pose");
            }
            if (name.equals("reshiram")) {
                cobbleAnimsList.add("animation.reshiram.ground_idle");
            }
            
            String[] standardAnims = {
                "animation." + name + ".ground_idle",
                "animation." + name + ".ground_idle_old",
                "animation." + name + "_origin.ground_idle",
                "animation." + name + ".pose",
                "animation." + name + "_origin.pose",
                "animation." + name + ".idle",
                "animation." + name + "_origin.idle",
                "animation." + name + ".air_idle",
                "animation." + name + "_origin.air_idle",
                "animation." + name + ".ground_battle_idle",
                "animation." + name + ".air_battle_idle",
                "animation." + name + ".battle_idle",
                "animation." + name + ".battle_idle_old",
                "animation." + name + "_origin.battle_idle",
                "animation." + name + ".air_fly",
                "animation." + name + ".fly",
                "animation." + name + ".ground_walk",
                "animation." + name + "_origin.ground_walk"
            };

            for (String anim : standardAnims) {
                // Skips names that were already prepended. For giratina, animation.giratina.pose
                // was added earlier, so it is not added twice, and the order stays origin pose,
                // pose, then ground_idle and the rest.
                if (!cobbleAnimsList.contains(anim)) cobbleAnimsList.add(anim);
            }

            // 1. Try Cobblemon (Priority dynamic list)
            for (String anim : cobbleAnimsList) {
                // getAnimation yields null for names absent from the loaded file, so the first
                // non-null hit wins and is looped.
                if (GeoPetModel.INSTANCE.getAnimation(this, anim) != null) {
                    return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
                }
            }
            // 2. Try short animation names
            String[] shortAnims = {"fly", "air_fly", "ground_idle", "idle", "pose", "levitate"};
            for (String anim : shortAnims) {
                // Bare names cover animation files whose keys lack the animation.<name>. prefix.
                if (GeoPetModel.INSTANCE.getAnimation(this, anim) != null) {
                    return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
                }
            }

            // 3. Try existing Pokedoll suffixes
            String pdPrefix = "animation.pokedoll_" + name;
            String[] pdAnims = {
                pdPrefix + ".idle",
                pdPrefix + ".levitate",
                pdPrefix + ".pose"
            };
            for (String anim : pdAnims) {
                if (GeoPetModel.INSTANCE.getAnimation(this, anim) != null) {
                    return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
                }
            }

            // 4. Final fallback to "pose" (standard)
            return state.setAndContinue(RawAnimation.begin().thenLoop("animation.model.pose"));
        });
        
        // Register an empty custom instruction keyframe handler
        controller.setCustomInstructionKeyframeHandler(state -> {});
        
        // Only reached when the file exists, so each animatable ends up with exactly one
        // controller or none.
        controllers.add(controller);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { 
        return cache; 
    }

    /**
     * Ignores its argument and returns milliseconds divided by 50, i.e. 20 ticks per second; at
     * 1000 ms that gives 20.0, independent of any game tick counter.
     */
    @Override
    public double getTick(Object animatable) {
        // Wall-clock time expressed in ticks (50 ms each)
        return (double) System.currentTimeMillis() / 50.0;
    }
}
