/*
 * Tracks the one item the server has placed on the ground during the day's quartier_libre
 * sub-phase and lets a living participant pick it up. onTick polls LoupGarouClient.getActiveItem
 * every 60 ticks into public static fields, spawns particles around the item, and shows or hides a
 * pickup prompt by distance. renderItem draws a bobbing, spinning chest at the same coordinates
 * each frame. F calls acceptPickup, which sends the pickup and clears the state on success, and G
 * calls denyPickup; clearItem resets everything once the game or sub-phase no longer allows the
 * item.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.velneza.VelneZaMod;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.lwjgl.glfw.GLFW;

public class LoupGarouItemSpawn {

    /**
     * One shared stack is reused for every frame rather than building a new one per render.
     */
    private static final class_1799 CHEST_STACK = new class_1799(class_1802.field_8106);
    
    // Client state: single active physical item on ground
    public static String activeItemId = null;
    public static String activeItemName = null;
    public static double itemX = 0;
    public static double itemY = 0;
    public static double itemZ = 0;

    /**
     * Set by onTick when the player comes within 2.5 blocks, together with the time it appeared.
     */
    public static boolean showPickupDialog = false;
    public static long pickupDialogShownAt = 0;
    /**
     * Set once the prompt has been shown for the current approach, so it is not raised again every
     * tick. It is reset by a poll that returns an item, by moving past 3.5 blocks while the prompt
     * is up, or by clearItem.
     */
    private static boolean pickupPromptShown = false;

    private static int pollTick = 0;
    private static int particleTick = 0;

    /**
     * True while a pickup request is outstanding; it blocks both the prompt and a second
     * acceptPickup.
     */
    private static boolean pickupInFlight = false;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(LoupGarouItemSpawn::onTick);
        WorldRenderEvents.AFTER_ENTITIES.register(LoupGarouItemSpawn::renderItem);
    }

    private static void renderItem(WorldRenderContext context) {
        if (activeItemId == null) return;
        // Same gating as onTick, so nothing is drawn for dead players, for non-participants, or
        // outside day/quartier_libre, even if an item id is still stored.
        if (!LoupGarouState.isInGame() || !LoupGarouState.isParticipant() || !LoupGarouState.isAlive()) return;
        
        String phase = LoupGarouState.getPhase();
        String sub = LoupGarouState.getSubPhase();
        if (!"day".equals(phase) || !"quartier_libre".equals(sub)) return;

        class_4587 matrices = context.matrixStack();
        class_4184 camera = context.camera();
        double camX = camera.method_19326().field_1352;
        double camY = camera.method_19326().field_1351;
        double camZ = camera.method_19326().field_1350;

        // Every transform below is undone by the matching pop at the end, so the chest's offset,
        // rotation and scale do not carry into later rendering.
        matrices.method_22903();
        
        // Hovering translation animation
        matrices.method_22904(itemX - camX, itemY - camY + 0.3 + Math.sin(System.currentTimeMillis() / 500.0) * 0.1, itemZ - camZ);
        
        // Spinning animation
        float rotation = (System.currentTimeMillis() % 4000) / 4000.0f * 360.0f;
        // One full turn every 4 s: at 1000 ms into the cycle the angle is 90°. The translation
        // above is relative to the camera; it lifts the chest 0.3 blocks and bobs it by ±0.1 with
        // a period of about 3.14 s (2π × 500 ms).
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
        
        // Size
        matrices.method_22905(0.5f, 0.5f, 0.5f);

        class_918 itemRenderer = class_310.method_1551().method_1480();
        class_1799 chest = CHEST_STACK;

        class_4597 vertexConsumers = context.consumers();
        // With no consumer provider nothing is drawn, but the stack is still popped.
        if (vertexConsumers != null) {
            // Render the chest item at full brightness
            itemRenderer.method_23178(chest, class_811.field_4318, 0xF000F0, class_4608.field_21444, matrices, vertexConsumers, class_310.method_1551().field_1687, 0);
        }
        
        matrices.method_22909();
    }

    public static void onTick(class_310 client) {
        // Leaving the game or the world drops the item and any prompt.
        if (client.field_1724 == null || !LoupGarouState.isInGame()) {
            clearItem();
            return;
        }

        // Dead players and non-participants return without clearing, so stored item data remains
        // but is not polled, prompted or rendered.
        if (!LoupGarouState.isParticipant() || !LoupGarouState.isAlive()) {
            return;
        }

        String phase = LoupGarouState.getPhase();
        String sub = LoupGarouState.getSubPhase();

        // The item exists only during the day phase's quartier_libre sub-phase; any other phase
        // clears it on every tick.
        if (!"day".equals(phase) || !"quartier_libre".equals(sub)) {
            clearItem();
            return;
        }

        pollTick++;
        if (pollTick >= 60) { // Roughly check every 3 seconds
            pollTick = 0;
            String gameId = LoupGarouState.getCurrentGameId();
            if (gameId != null) {
                // A successful response with an item overwrites the fields and re-arms the prompt,
                // so a player still within 2.5 blocks after declining sees it again on the next
                // poll. Success with a null or absent item clears everything; a response without
                // success true changes nothing.
                LoupGarouClient.getActiveItem(gameId).thenAccept(resp -> {
                    if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        if (resp.has("item") && !resp.get("item").isJsonNull()) {
                            JsonObject item = resp.getAsJsonObject("item");
                            // A missing item_id stores null, which stops particles and rendering.
                            // Missing coordinates default to 0 and a missing name to "Item".
                            activeItemId = item.has("item_id") ? item.get("item_id").getAsString() : null;
                            activeItemName = item.has("item_name") ? item.get("item_name").getAsString() : "Item";
                            itemX = item.has("x") ? item.get("x").getAsDouble() : 0;
                            itemY = item.has("y") ? item.get("y").getAsDouble() : 0;
                            itemZ = item.has("z") ? item.get("z").getAsDouble() : 0;
                            pickupPromptShown = false;
                        } else {
                            clearItem();
                        }
                    }
                }).exceptionally(err -> {
                    // Failures are only logged, and the previous item state is kept until a later
                    // poll.
                    VelneZaMod.LOGGER.error("[LoupGarou] Erreur polling item: {}", err.getMessage());
                    return null;
                });
            }
        }

        if (activeItemId == null) return;

        // Particle animation
        particleTick++;
        // Every 5 ticks, three random points within ±0.25 blocks horizontally and 0 to 0.3 above
        // the item each get two particles, the first one drifting upward at 0.05.
        if (particleTick >= 5) {
            particleTick = 0;
            if (client.field_1687 != null) {
                for (int i = 0; i < 3; i++) {
                    double ox = (Math.random() - 0.5) * 0.5;
                    double oy = Math.random() * 0.3;
                    double oz = (Math.random() - 0.5) * 0.5;
                    client.field_1687.method_8406(class_2398.field_11215, itemX + ox, itemY + oy, itemZ + oz, 0, 0.05, 0);
                    client.field_1687.method_8406(class_2398.field_11211, itemX + ox, itemY + oy, itemZ + oz, 0, 0, 0);
                }
            }
        }

        // Distance check & prompting
        double dist = client.field_1724.method_19538().method_1022(new class_243(itemX, itemY, itemZ));
        // The prompt appears at 2.5 blocks or closer and is withdrawn only beyond 3.5. At 3.0
        // neither branch runs, so the prompt keeps its state instead of flickering.
        if (dist <= 2.5 && !pickupPromptShown) {
            if (!pickupInFlight) {
                showPickupDialog = true;
                pickupDialogShownAt = System.currentTimeMillis();
                pickupPromptShown = true;
            }
        } else if (dist > 3.5 && showPickupDialog) {
            showPickupDialog = false;
            pickupPromptShown = false;
        }

        // F / G key listener
        if (showPickupDialog && !pickupInFlight && client.field_1755 == null) {
            long handle = client.method_22683().method_4490();
            if (GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F) == GLFW.GLFW_PRESS) {
                acceptPickup();
            } else if (GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_G) == GLFW.GLFW_PRESS) {
                denyPickup();
            }
        }
    }

    public static void acceptPickup() {
        // Blocks a second request while one is in flight. The id and name are copied before the
        // async call because a poll or clearItem may change the fields before the response
        // arrives.
        if (activeItemId == null || pickupInFlight) return;
        pickupInFlight = true;
        showPickupDialog = false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            pickupInFlight = false;
            return;
        }
        String gameId = LoupGarouState.getCurrentGameId();
        String uuid = client.field_1724.method_5667().toString();
        String idToPickup = activeItemId;
        String nameToDisplay = activeItemName;

        LoupGarouClient.pickupItem(gameId, uuid, idToPickup).thenAccept(resp -> {
            // The flag is cleared on any response. On failure the item stays and the prompt stays
            // hidden until a poll re-arms it.
            pickupInFlight = false;
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                // Uses the server's message unless it is absent or the literal "silent", in which
                // case a French default naming the item is shown.
                String msg = resp.has("message") && !"silent".equals(resp.get("message").getAsString())
                    ? resp.get("message").getAsString()
                    : "§6§l✦ Vous avez ramassé l'item : §e" + nameToDisplay;
                LoupGarouNarrator.pushMessage(msg, true, "silent");
                clearItem();
            }
        });
    }

    public static void denyPickup() {
        // Only hides the prompt; pickupPromptShown stays set, so the prompt returns only after a
        // poll re-arms it or clearItem runs.
        showPickupDialog = false;
    }

    /**
     * Resets every field tied to the item, including pickupInFlight, so a pickup response that
     * arrives later just clears again.
     */
    public static void clearItem() {
        activeItemId = null;
        activeItemName = null;
        showPickupDialog = false;
        pickupPromptShown = false;
        pickupInFlight = false;
    }
}
