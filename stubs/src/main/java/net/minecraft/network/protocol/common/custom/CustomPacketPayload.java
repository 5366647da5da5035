// Stand-in for Minecraft's CustomPacketPayload: the game can't be had here. Only the members used.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
