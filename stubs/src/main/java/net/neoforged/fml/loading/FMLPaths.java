// Stand-in for NeoForge's FMLPaths: NeoForge can't be had here. The stand-in launcher sets the game dir.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private static Path gameDir = Path.of("");

    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath;
    }

    public Path get() {
        return gameDir.resolve("config");
    }
}
