// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4588 stands in for a vertex consumer: it takes a vertex's position, color, texture, overlay,
// light and normal; positions and normals given with a matrix are transformed by it.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4588 {
    class_4588 method_22912(float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    class_4588 method_22913(float u, float v);

    class_4588 method_22922(int overlay);

    class_4588 method_60803(int light);

    class_4588 method_22914(float x, float y, float z);

    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(p.x, p.y, p.z);
    }

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        // The result is not normalized here, while Minecraft rescales it to unit length unless the
        // entry needs no normalizing.
        Vector3f n = entry.method_23762().transform(x, y, z, new Vector3f());
        return method_22914(n.x, n.y, n.z);
    }

    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255.0f), (int) (green * 255.0f), (int) (blue * 255.0f), (int) (alpha * 255.0f));
    }
}
