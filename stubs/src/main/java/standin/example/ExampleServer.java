// Example server for the stand-in launcher: does what the game and two example mods do with the
// payload registry, and has one client connect. Run it through standin.loader.StandInLauncher.
package standin.example;

import io.github.elvitec.networkhandshaketracer.NetworkHandshakeTracer;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.payload.ModdedNetworkQueryComponent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) {
        new NetworkHandshakeTracer();
        register("examplemap", "sync", List.of(ConnectionProtocol.CONFIGURATION, ConnectionProtocol.PLAY), Optional.empty(), false);
        register("examplemap", "marker", List.of(ConnectionProtocol.PLAY), Optional.of(PacketFlow.CLIENTBOUND), false);
        register("examplechat", "emote", List.of(ConnectionProtocol.PLAY), Optional.of(PacketFlow.SERVERBOUND), true);
        NetworkRegistry.setup();

        NetworkRegistry.initializeNeoForgeConnection(null, Map.of(
            ConnectionProtocol.CONFIGURATION, Set.of(channel("examplemap", "sync", Optional.empty(), false)),
            ConnectionProtocol.PLAY, Set.of(
                channel("examplemap", "sync", Optional.empty(), false),
                channel("examplemap", "marker", Optional.of(PacketFlow.CLIENTBOUND), false))));
    }

    private static void register(String mod, String name, List<ConnectionProtocol> protocols, Optional<PacketFlow> flow, boolean optional) {
        CustomPacketPayload.Type<CustomPacketPayload> type = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(mod, name));
        NetworkRegistry.register(type, null, null, protocols, flow, "1", optional);
    }

    private static ModdedNetworkQueryComponent channel(String mod, String name, Optional<PacketFlow> flow, boolean optional) {
        return new ModdedNetworkQueryComponent(ResourceLocation.fromNamespaceAndPath(mod, name), "1", flow, optional);
    }
}
