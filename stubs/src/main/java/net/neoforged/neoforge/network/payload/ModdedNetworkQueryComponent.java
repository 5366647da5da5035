// Stand-in for NeoForge's ModdedNetworkQueryComponent, one channel a client offers: NeoForge can't be had here.
package net.neoforged.neoforge.network.payload;

import java.util.Optional;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;

public record ModdedNetworkQueryComponent(ResourceLocation id, String version, Optional<PacketFlow> flow, boolean optional) {
}
