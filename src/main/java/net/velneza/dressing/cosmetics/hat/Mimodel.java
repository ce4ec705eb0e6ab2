/*
 * Gson-mapped data for a .mimodel JSON file. It holds the texture settings and a tree of parts,
 * where each part has transforms, shapes and child parts.
 */
package net.velneza.dressing.cosmetics.hat;

import java.util.List;
import java.util.Map;

public class Mimodel {
    public String name;
    public String texture;
    public int[] texture_size;
    public float[] scale;
    /**
     * When true, the renderer uses the player's skin and ignores texture.
     */
    public boolean player_skin;
    
    public List<Part> parts;
    
    public static class Part {
        public String name;
        public float[] position;
        public float[] rotation;
        public float[] scale;
        public List<Shape> shapes;
        /**
         * Parts nest recursively, so a part can contain further parts.
         */
        public List<Part> parts;
    }
    
    public static class Shape {
        public String type;
        public float[] from;
        public float[] to;
        public float[] position;
        public float[] rotation;
        public float[] scale;
        public float[] uv;
        public Map<String, float[]> faces;
        /**
         * Each shape carries its own transform, UVs, per-face data and an invert flag.
         */
        public boolean invert;
    }
}
