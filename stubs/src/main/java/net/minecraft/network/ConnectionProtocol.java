// Stand-in for Minecraft's ConnectionProtocol: the game can't be had here. Only the protocols used.
package net.minecraft.network;

public enum ConnectionProtocol {
    CONFIGURATION,
    PLAY
}
