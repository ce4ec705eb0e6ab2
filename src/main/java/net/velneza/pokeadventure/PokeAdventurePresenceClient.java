/*
 * Tracks other players in the current scene by polling a presence endpoint, and draws them as
 * walking sprites that glide between reported positions. The scene, position and activity setters
 * feed state that tick reads. Tick keeps at most one request in flight and applies each answer on
 * the client thread to a per-uuid Peer map, which draw then interpolates. The static active
 * instance lets pump drive polling, and close clears all state and posts a leave request only if a
 * scene was open.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7833;

public final class PokeAdventurePresenceClient {
    private static final class_2960 SPRITE = class_2960.method_60655("velneza", "textures/trainer_spritesheet.png");
    /**
     * Set by scene when given a non-blank scene; pump ticks only this instance.
     */
    private static PokeAdventurePresenceClient active;

    /**
     * Positions are in tiles; the peer is drawn moving from from to x/y over window milliseconds,
     * counted from received on the monotonic clock.
     */
    private static final class Peer {
        float fromX, fromY, x, y;
        long received;
        String name;
        int direction;
        float window = 400;
        boolean groupMember;
        boolean down;
    }

    private final Map<String, Peer> peers = new HashMap<>();
    private String scene = "";
    private long nextPoll;
    private boolean busy, closed, moving;
    /**
     * -1 means no position has been reported yet.
     */
    private int labX = -1, labY = -1;
    private boolean labScene;

    public void position(int labX, int labY) {
        // A changed position zeroes nextPoll so the next tick polls at once.
        if (this.labX != labX || this.labY != labY) nextPoll = 0;
        this.labX = labX;
        this.labY = labY;
    }

    public void activity(boolean moving) {
        this.moving = moving;
    }

    public void scene(String nextScene) {
        // A changed scene drops all peers and the reported position; a null scene becomes blank,
        // which stops tick.
        if (!Objects.equals(scene, nextScene)) {
            scene = nextScene == null ? "" : nextScene;
            peers.clear();
            labX = labY = -1;
        }
        labScene = nextScene != null && nextScene.startsWith("lab:");
        if (nextScene != null && !nextScene.isBlank()) {
            closed = false;
            active = this;
        }
    }

    public static void pump() {
        if (active != null) active.tick();
    }

    public static void leaveActive() {
        if (active == null) return;
        active.close();
        active = null;
    }

    /**
     * In a lab scene any answer whose id starts with "lab:" is accepted; otherwise the ids must be
     * equal.
     */
    private boolean matches(String answeredScene) {
        return labScene ? answeredScene.startsWith("lab:") : scene.equals(answeredScene);
    }

    public void tick() {
        if (closed || busy || scene.isBlank()) return;
        long now = VelneZaTime.monotonicMillis();
        if (now < nextPoll) return;
        // Polls every 250 ms while moving, otherwise every 850 ms.
        nextPoll = now + (moving ? 250 : 850);
        busy = true;
        // Captured so that an answer arriving after a scene change is discarded.
        String requested = scene;
        // Lab coordinates are only sent once a position has been reported.
        String path = labX >= 0 && labY >= 0
            ? "/presence?lab_x=" + labX + "&lab_y=" + labY : "/presence";
        PokeAdventureHttp.json(path, null).thenAccept(response -> class_310.method_1551().execute(() -> {
            // Cleared before the checks so a discarded answer still frees polling.
            busy = false;
            if (closed || !requested.equals(scene) || !response.has("scene_id")
                || response.get("scene_id").isJsonNull() || !matches(response.get("scene_id").getAsString())) return;
            long received = VelneZaTime.monotonicMillis();
            Set<String> seen = new HashSet<>();
            for (JsonElement element : response.getAsJsonArray("players")) {
                JsonObject value = element.getAsJsonObject();
                String uuid = value.get("uuid").getAsString();
                seen.add(uuid);
                float x = value.get("x").getAsFloat();
                float y = value.get("y").getAsFloat();
                // A new peer starts at its target, so it appears without sliding.
                Peer peer = peers.computeIfAbsent(uuid, key -> {
                    Peer created = new Peer();
                    created.fromX = created.x = x;
                    created.fromY = created.y = y;
                    return created;
                });
                // Continue the new movement from where the peer is currently drawn.
                float progress = Math.min(1, (received - peer.received) / peer.window);
                peer.fromX += (peer.x - peer.fromX) * progress;
                peer.fromY += (peer.y - peer.fromY) * progress;
                // The window becomes the observed gap between updates, clamped to 250–900 ms; a
                // peer's first update keeps 400.
                if (peer.received > 0) peer.window = Math.clamp(received - peer.received, 250F, 900F);
                // The sprite sheet row is 512 or 768 for falling or rising x, else 256 or 0 for
                // falling or rising y; an unchanged position keeps the old row.
                if (x != peer.x || y != peer.y) peer.direction = x < peer.x ? 512 : x > peer.x ? 768 : y < peer.y ? 256 : 0;
                peer.x = x;
                peer.y = y;
                peer.received = received;
                peer.name = value.get("name").getAsString();
                peer.groupMember = value.has("group_member") && value.get("group_member").getAsBoolean();
                peer.down = value.has("down") && value.get("down").getAsBoolean();
            }
            // Peers missing from the answer are removed.
            peers.keySet().retainAll(seen);
        })).exceptionally(error -> {
            // After a failed request, polling waits 1500 ms.
            class_310.method_1551().execute(() -> { busy = false; nextPoll = VelneZaTime.monotonicMillis() + 1500; });
            return null;
        });
    }

    public void draw(class_332 ctx, class_327 font, int tile) {
        VelneZaConfig config = VelneZaConfig.get();
        float alpha = Math.clamp(config.pokeAdventurePlayerOpacity / 100F, 0, 1);
        long now = VelneZaTime.monotonicMillis();
        for (Peer peer : peers.values()) {
            // Group members are drawn even when other players are hidden.
            if (!config.pokeAdventureShowPlayers && !peer.groupMember) continue;
            float t = Math.min(1, (now - peer.received) / peer.window);
            float x = (peer.fromX + (peer.x - peer.fromX) * t) * tile;
            float y = (peer.fromY + (peer.y - peer.fromY) * t) * tile;
            // Walk frames advance every 150 ms while a peer is moving; arrived or downed peers
            // show frame 0.
            int frame = t < 1 && !peer.down ? (int) (now / 150) % 4 : 0;
            // Group members ignore the opacity setting.
            float peerAlpha = peer.groupMember ? 1 : alpha;
            RenderSystem.setShaderColor(1, 1, 1, peerAlpha);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x, y, 0);
            if (peer.down) {
                // Downed peers are drawn lying on their side.
                ctx.method_51448().method_46416(tile / 2F, tile / 2F, 0);
                ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(90));
                ctx.method_51448().method_46416(-tile / 2F, -tile / 2F, 0);
            }
            // Takes the 256-pixel cell at column frame and row offset direction from the
            // 1024-pixel sheet.
            ctx.method_25293(SPRITE, 0, 0, tile, tile, frame * 256, peer.direction,
                256, 256, 1024, 1024);
            ctx.method_51448().method_22909();
            // Reset so later drawing is not tinted.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // The name is trimmed to 90 pixels, centred above the sprite, with alpha in the
            // colour's top byte.
            ctx.method_25300(font, font.method_27523(peer.name, 90), (int) x + tile / 2, (int) y - 7,
                ((int) (peerAlpha * 255) << 24) | 0xFFFFFF);
        }
    }

    public void close() {
        // Announce only when open with a scene, so a repeated close sends nothing.
        boolean announce = !closed && !scene.isBlank();
        closed = true;
        peers.clear();
        scene = "";
        labX = labY = -1;
        labScene = false;
        if (active == this) active = null;
        // Leave failures are ignored.
        if (announce) PokeAdventureHttp.json("/presence/leave", new JsonObject()).exceptionally(error -> null);
    }
}
