// Stand-in for JourneyMap's FileHandler (a map mod): where its files are kept under the game
// directory. JourneyMap does not run here, so no world of it is current.
package journeymap.client.io;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;

import java.io.File;
import java.nio.file.Path;

public final class FileHandler {
    private FileHandler() {
    }

    public static File getJourneyMapDir() {
        return FabricLoader.getInstance().getGameDir().resolve("journeymap").toFile();
    }

    public static File getJMWorldDir(class_310 client) {
        return null;
    }

    public static Path getDimPath(File worldDir, class_5321<class_1937> dimension) {
        return worldDir.toPath().resolve(dimension.method_29177().method_12832());
    }
}
