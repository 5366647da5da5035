// Stand-in for NeoForge's PayloadRegistration: NeoForge can't be had here. Only the members used.
package net.neoforged.neoforge.network.registration;

import java.util.Optional;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PayloadRegistration<T extends CustomPacketPayload>(Optional<PacketFlow> flow, String version, boolean optional) {
}
