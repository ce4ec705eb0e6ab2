// Stand-in for Fabric loader's ModContainer: a loaded mod, its metadata and its files.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

import java.nio.file.Path;
import java.util.Optional;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The file or directory of the mod at this path, if the mod holds one. */
    Optional<Path> findPath(String file);
}
