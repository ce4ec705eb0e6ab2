// Stand-in for Minecraft's RaycastContext (the host game, which can't be had here): a ray's ends, which
// block shapes and fluids it meets, and the entity casting it.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;

    /**
     * Drops shape, fluid and entity, which Minecraft's context uses in raycasts.
     */
    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    public class_243 method_17750() { return start; }
    public class_243 method_17747() { return end; }

    /** Block shapes: outline. */
    public enum class_3960 {
        field_17558
    }

    /** Fluids: none, any. */
    public enum class_242 {
        field_1348, field_1347
    }
}
