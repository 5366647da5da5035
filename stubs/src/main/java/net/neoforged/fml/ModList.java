// Stand-in for NeoForge's ModList: NeoForge can't be had here. Lists the mods of every
// META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<IModInfo> mods = new ArrayList<>();

    private ModList() {
        try {
            for (URL file : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                for (Config mod : new TomlParser().parse(file).<List<Config>>getOrElse("mods", List.of())) {
                    mods.add(new ModInfo(mod.get("modId"), new DefaultArtifactVersion(mod.get("version"))));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public List<IModInfo> getMods() {
        return mods;
    }

    private record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }
}
