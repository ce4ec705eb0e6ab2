/*
 * Holds a single default Gson instance shared by all arena JSON reading and writing.
 */
package net.velneza.arena;

import com.google.gson.Gson;

/** The one Gson used to read and write arena definitions, steps and zone configs. */
public final class ArenaJson {
    public static final Gson GSON = new Gson();

    private ArenaJson() {}
}
