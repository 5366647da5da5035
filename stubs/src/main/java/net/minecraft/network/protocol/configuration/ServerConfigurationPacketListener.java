// Stand-in for Minecraft's ServerConfigurationPacketListener: the game can't be had here. Only the type is used.
package net.minecraft.network.protocol.configuration;

public interface ServerConfigurationPacketListener {
}
