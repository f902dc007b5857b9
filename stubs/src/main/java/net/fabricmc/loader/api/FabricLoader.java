// Stand-in for Fabric Loader's loader: game and config directories under the working directory, dev flag from fabric.development.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Set<String> MODS = Set.of("minecraft", "java", "fabricloader", "fabric-api", "tacticalmovement");

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public boolean isModLoaded(String id) {
        return MODS.contains(id);
    }

    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
