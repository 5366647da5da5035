// Stand-in for NeoForge's NetworkRegistry, the mixin's target: NeoForge can't be had here. It keeps
// the payload registry and collects both sides' channels at a handshake; the real one also negotiates.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.payload.ModdedNetworkQueryComponent;

public class NetworkRegistry {
    private static final Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> PAYLOAD_REGISTRATIONS = Map.of(
        ConnectionProtocol.CONFIGURATION, new LinkedHashMap<>(),
        ConnectionProtocol.PLAY, new LinkedHashMap<>());

    private static boolean setup;

    public static <T extends CustomPacketPayload> void register(
        CustomPacketPayload.Type<T> type,
        StreamCodec<?, T> codec,
        IPayloadHandler<T> handler,
        List<ConnectionProtocol> protocols,
        Optional<PacketFlow> flow,
        String version,
        boolean optional) {
        if (setup) {
            throw new IllegalStateException("Payload " + type.id() + " registered after setup");
        }
        for (ConnectionProtocol protocol : protocols) {
            if (PAYLOAD_REGISTRATIONS.get(protocol).containsKey(type.id())) {
                throw new IllegalStateException("Payload " + type.id() + " already registered for " + protocol);
            }
        }
        PayloadRegistration<T> registration = new PayloadRegistration<>(flow, version, optional);
        protocols.forEach(protocol -> PAYLOAD_REGISTRATIONS.get(protocol).put(type.id(), registration));
    }

    public static void setup() {
        setup = true;
    }

    public static void initializeNeoForgeConnection(
        ServerConfigurationPacketListener listener,
        Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels) {
        for (ConnectionProtocol protocol : List.of(ConnectionProtocol.CONFIGURATION, ConnectionProtocol.PLAY)) {
            List<PayloadRegistration<?>> server = PAYLOAD_REGISTRATIONS.get(protocol).values().stream().toList();
            List<ModdedNetworkQueryComponent> client = clientChannels.getOrDefault(protocol, Set.of()).stream().toList();
        }
    }
}
