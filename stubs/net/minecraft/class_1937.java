// Stand-in for Minecraft's World (the host game, which can't be had here): a dimension with its entities and
// time, and the blocks and block entities placed in it (every other position holds air). Particles are only
// counted and sounds do nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1922 {
    private static final class_2680 AIR = class_7923.field_41175.method_10223(class_2960.method_60656("air")).method_9564();
    /** Whether this is the client's world. */
    public final boolean field_9236;
    private final class_5321<class_1937> key;
    protected final List<class_1297> entities = new ArrayList<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private long time;
    private long timeOfDay;
    private boolean raining;
    private boolean thundering;

    protected class_1937(class_5321<class_1937> key, boolean isClient) {
        this.key = key;
        this.field_9236 = isClient;
    }

    public class_5321<class_1937> method_27983() { return key; }
    public boolean method_8608() { return field_9236; }

    @Override
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, AIR); }

    @Override
    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    /** Places a block, as the server would; a block entity placed before at that position is removed. */
    public void standinSetBlock(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
        blockEntities.remove(pos);
    }

    /** Places a block entity at its own position, its block with it. */
    public void standinSetBlockEntity(class_2586 blockEntity) {
        blocks.put(blockEntity.method_11016(), blockEntity.method_11010());
        blockEntities.put(blockEntity.method_11016(), blockEntity);
        blockEntity.method_31662(this);
    }

    /**
     * The range is fixed at -64 to 320 for every world, while Minecraft reads both limits from the
     * dimension.
     */
    public int method_31607() { return -64; }
    public boolean method_31601(int y) { return y < method_31607() || y >= 320; }
    /**
     * All chunks count as loaded here, while Minecraft's chunks can be unloaded.
     */
    public boolean method_8393(int chunkX, int chunkZ) { return true; }
    public boolean method_22340(class_2338 pos) { return !method_31601(pos.method_10264()); }

    /** True when no block in the box is solid. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        // Only non-air blocks block, each as a full cube, while Minecraft also tests shapes,
        // entities and the world border.
        for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++)
            for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++)
                for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++)
                    if (!method_8320(new class_2338(x, y, z)).method_26215()) return false;
        return true;
    }

    /** Adds an entity, as the server spawning it would. */
    public void standinAddEntity(class_1297 entity) { entities.add(entity); }
    public Iterable<class_1297> method_18112() { return List.copyOf(entities); }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) if (entity.method_5628() == id) return entity;
        return null;
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : entities) if (entity instanceof class_1657 player) players.add(player);
        return players;
    }

    public class_1657 method_18470(UUID uuid) {
        for (class_1657 player : method_18456()) if (player.method_5667().equals(uuid)) return player;
        return null;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }
    public boolean method_8419() { return raining; }
    public boolean method_8546() { return thundering; }

    /** One tick: time runs and every entity ticks. */
    public void standinTick() {
        time++;
        timeOfDay++;
        for (class_1297 entity : List.copyOf(entities)) entity.method_5773();
    }

    /** Particles added so far (the stand-in draws none). */
    public int standinParticles;

    /**
     * Only counts particles, while Minecraft's client world spawns them.
     */
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) { standinParticles++; }

    /**
     * Silent here, while Minecraft plays or sends the sound.
     */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) {}

    /**
     * Null here, while Minecraft always gives registries.
     */
    public class_5455 method_30349() { return null; }

    /**
     * A new recipe manager on each call, while Minecraft returns the server's one.
     */
    public class_1863 method_8433() { return new class_1863(); }
}
