// Stand-in for NeoForge's IModInfo: NeoForge can't be had here. Only the members used.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
