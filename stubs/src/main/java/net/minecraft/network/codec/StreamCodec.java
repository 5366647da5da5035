// Stand-in for Minecraft's StreamCodec: the game can't be had here. Only the type is used.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
