// Stand-in for NeoForge's IPayloadHandler: NeoForge can't be had here. Only the type is used.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface IPayloadHandler<T extends CustomPacketPayload> {
}
