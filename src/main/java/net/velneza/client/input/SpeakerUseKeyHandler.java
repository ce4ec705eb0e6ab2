/*
 * Handles the client's use key for an Onyx Speaker by sending drop or store requests through
 * SpeakerApi, or by asking before placing a speaker item. register hooks three use callbacks and
 * one end-of-tick handler, and must run once for any of this to happen. While a speaker is carried
 * and player.method_5715() or the field_1832 binding is active, the use callbacks consume the
 * interaction. In the same state, a new press of field_1904 drops or stores the carried speaker.
 * Otherwise a new press opens a confirmation screen when SpeakerItemHandler reports a speaker is
 * available. All methods share one static pending flag and lock time, which limit requests to one
 * at a time, at most one every 450 ms.
 */
package net.velneza.client.input;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.speaker.SpeakerApi;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_410;

public class SpeakerUseKeyHandler {

    /**
     * The field_1904 state from the previous tick, so an action fires once per press and not on
     * every tick the key is held.
     */
    private static boolean wasUsePressed = false;
    /**
     * Set when a drop or release request is sent and cleared only inside its response callback, so
     * a request with no callback blocks all later ones.
     */
    private static boolean carriedInteractionPending = false;
    /**
     * Wall-clock milliseconds until which new requests are refused; it is set 450 ms after each
     * send, so even a fast response does not allow a second request sooner.
     */
    private static long carriedInteractionLockedUntil = 0L;

    public static void register() {
        // Each callback gives field_5814 or method_22431 when shouldConsumeCarried holds, and
        // otherwise field_5811 or method_22430 so the use goes on as usual.
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
            shouldConsumeCarried(player, world, hand) ? class_1269.field_5814 : class_1269.field_5811);
        UseItemCallback.EVENT.register((player, world, hand) ->
            shouldConsumeCarried(player, world, hand)
                ? class_1271.method_22431(player.method_5998(hand))
                : class_1271.method_22430(player.method_5998(hand)));
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            shouldConsumeCarried(player, world, hand) ? class_1269.field_5814 : class_1269.field_5811);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // werewolfMode turns off the whole key handling, but not the three use callbacks
            // above.
            if (VelneZaConfig.get().werewolfMode) return;
            if (client.field_1724 == null || client.field_1755 != null) {
                return;
            }

            class_1657 player = client.field_1724;
            boolean usePressed = client.field_1690.field_1904.method_1434();

            // Acts only on the tick where the key goes from released to pressed.
            if (usePressed && !wasUsePressed) {
                String carried = SpeakerPlaybackManager.carriedSpeakerIdForLocalPlayer();
                // A carried speaker takes priority; the item branch runs only when nothing is
                // carried or neither modifier is active.
                if (carried != null && (player.method_5715() || client.field_1690.field_1832.method_1434())) {
                    client.field_1690.field_1904.method_23481(false);
                    handleCarriedInteraction(client, player, carried);
                } else if (SpeakerItemHandler.hasSpeakerAvailable(player)) {
                    showPlaceConfirm(client, player);
                }
            }

            // Updated on every tick that gets past the early returns, including ticks without a
            // new press.
            wasUsePressed = usePressed;
        });
    }

    /**
     * Uses the same modifier and carried-speaker test as the tick handler, limited to field_5808
     * and to worlds where method_8608() is true, so the press that drops or stores is not also
     * used by vanilla.
     */
    private static boolean shouldConsumeCarried(
        class_1657 player,
        class_1937 world,
        class_1268 hand
    ) {
        return world.method_8608()
            && hand == class_1268.field_5808
            && player != null
            && (player.method_5715() || class_310.method_1551().field_1690.field_1832.method_1434())
            && SpeakerPlaybackManager.carriedSpeakerIdForLocalPlayer() != null;
    }

    private static void handleCarriedInteraction(class_310 client, class_1657 player, String speakerId) {
        long now = System.currentTimeMillis();
        // Refuses silently while a request is in flight or the 450 ms lock has not run out.
        if (carriedInteractionPending || now < carriedInteractionLockedUntil) {
            return;
        }

        carriedInteractionPending = true;
        carriedInteractionLockedUntil = now + 450L;

        class_239 target = client.field_1765;
        // Tries the neighbour of the hit block toward the hit face, then support.method_10084();
        // if neither passes method_45474, it stores the speaker instead of dropping it.
        if (target instanceof class_3965 blockHit && target.method_17783() == class_239.class_240.field_1332) {
            class_2338 support = blockHit.method_17777();
            class_2338 placement = support.method_10093(blockHit.method_17780());
            if (!player.method_37908().method_8320(placement).method_45474()) {
                placement = support.method_10084();
            }
            if (player.method_37908().method_8320(placement).method_45474()) {
                class_2338 pos = placement;
                // The drop point is the cell's horizontal centre, so cell (10, 65, 5) gives
                // x=10.5, y=65, z=5.5; the player's method_36454 value, dimension id and own
                // position are sent with it.
                SpeakerApi.drop(
                    speakerId,
                    pos.method_10263() + 0.5,
                    pos.method_10264(),
                    pos.method_10260() + 0.5,
                    player.method_36454(),
                    player.method_37908().method_27983().method_29177().toString(),
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321(),
                    response -> {
                        carriedInteractionPending = false;
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            SpeakerPlaybackManager.applyAuthoritativeResponse(response);
                            player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                                ? "§a✓ Onyx Speaker placed."
                                : "§a✓ Onyx Speaker posée."), true);
                        } else {
                            showFailure(player, response, true);
                        }
                    }
                );
                // Returning here keeps a drop request from also sending a release.
                return;
            }
        }

        SpeakerApi.releaseCarried("MANUAL_STORE", response -> {
            carriedInteractionPending = false;
            // A success with a "released" count above zero means the speaker was stored; a success
            // with the count absent or zero gets the already-stored message.
            if (response.has("success") && response.get("success").getAsBoolean() && response.has("released") && response.get("released").getAsInt() > 0) {
                player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§a✓ Onyx Speaker returned to your backpack."
                    : "§a✓ Onyx Speaker rangée dans votre sac."), true);
            } else if (response.has("success") && response.get("success").getAsBoolean()) {
                player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§7The speaker is already stored."
                    : "§7L’enceinte est déjà rangée."), true);
            } else {
                showFailure(player, response, false);
            }
        });
    }


    /**
     * Uses the same throttle as handleCarriedInteraction but never falls back to storing. It tries
     * the aimed cell, then method_24515(), then the cell above it, and when none passes
     * method_45474 it shows an error without setting the lock.
     */
    public static void placeCarriedFromShortcut(class_310 client, class_1657 player, String speakerId) {
        long now = System.currentTimeMillis();
        if (client == null || player == null || speakerId == null || speakerId.isBlank() || carriedInteractionPending || now < carriedInteractionLockedUntil) {
            return;
        }

        class_2338 placement = resolveTargetPlacement(client, player);
        if (placement == null) {
            class_2338 feet = player.method_24515();
            if (player.method_37908().method_8320(feet).method_45474()) {
                placement = feet;
            } else if (player.method_37908().method_8320(feet.method_10084()).method_45474()) {
                placement = feet.method_10084();
            }
        }

        if (placement == null) {
            player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§cNo valid position to place the Onyx Speaker."
                : "§cAucun emplacement valide pour poser l’Onyx Speaker."), true);
            return;
        }

        carriedInteractionPending = true;
        carriedInteractionLockedUntil = now + 450L;
        class_2338 target = placement;
        SpeakerApi.drop(
            speakerId,
            target.method_10263() + 0.5,
            target.method_10264(),
            target.method_10260() + 0.5,
            player.method_36454(),
            player.method_37908().method_27983().method_29177().toString(),
            player.method_23317(),
            player.method_23318(),
            player.method_23321(),
            response -> {
                carriedInteractionPending = false;
                if (response.has("success") && response.get("success").getAsBoolean()) {
                    SpeakerPlaybackManager.applyAuthoritativeResponse(response);
                    player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§a✓ Onyx Speaker placed."
                        : "§a✓ Onyx Speaker posée."), true);
                } else {
                    showFailure(player, response, true);
                }
            }
        );
    }

    /**
     * Returns null when nothing is aimed at or when neither the face neighbour nor
     * support.method_10084() passes method_45474.
     */
    private static class_2338 resolveTargetPlacement(class_310 client, class_1657 player) {
        class_239 target = client.field_1765;
        if (target instanceof class_3965 blockHit && target.method_17783() == class_239.class_240.field_1332) {
            class_2338 support = blockHit.method_17777();
            class_2338 placement = support.method_10093(blockHit.method_17780());
            if (!player.method_37908().method_8320(placement).method_45474()) {
                placement = support.method_10084();
            }
            if (player.method_37908().method_8320(placement).method_45474()) {
                return placement;
            }
        }
        return null;
    }

    private static void showFailure(class_1657 player, JsonObject response, boolean placing) {
        // A failure without an "error" field, such as {"success":false}, shows the code
        // NETWORK_ERROR.
        String code = response.has("error") ? response.get("error").getAsString() : "NETWORK_ERROR";
        player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
            ? "§cThe speaker could not be " + (placing ? "placed" : "stored") + ": §f" + code
            : "§cL’enceinte n’a pas pu être " + (placing ? "posée" : "rangée") + " : §f" + code), true);
    }

    /**
     * The position is captured when the key is pressed, so the speaker goes where the player stood
     * then, not where they stand when they confirm.
     */
    private static void showPlaceConfirm(class_310 client, class_1657 player) {
        client.field_1690.field_1904.method_23481(false);
        class_2338 spawnPos = player.method_24515();

        client.method_1507(new class_410(
            confirmed -> {
                // Closes the confirmation screen on both answers before placing.
                client.method_1507(null);
                if (confirmed) {
                    SpeakerItemHandler.placeSpeaker(player, spawnPos);
                }
            },
            class_2561.method_43470(LanguageUtil.isEnglish() ? "§bPlace speaker" : "§bPoser l'enceinte"),
            class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Place your Onyx Speaker at this location?"
                : "Voulez-vous poser votre Onyx Speaker à cet emplacement ?"),
            class_2561.method_43470(LanguageUtil.isEnglish() ? "§aYes, place" : "§aOui, poser"),
            class_2561.method_43470(LanguageUtil.isEnglish() ? "§cCancel" : "§cAnnuler")
        ));
    }
}
