/*
 * Hooks NeoForge's network registry so the shared trace state sees each stage of payload
 * networking. Each registration request is reported as it arrives, and the full registration table
 * is handed over once setup finishes. Each configuration-phase negotiation is bracketed by begin
 * and complete calls that carry the peer's per-protocol channel sets. Inside the negotiation,
 * every stream-to-list conversion reports its size, or its failure together with the table. All
 * hooks are static and pass the registry's own shadowed map.
 */
package io.github.elvitec.networkhandshaketracer.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.elvitec.networkhandshaketracer.trace.TraceState;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.payload.ModdedNetworkQueryComponent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 500 is below Mixin's default of 1000, so this mixin is applied before mixins at default
 * priority that target the same class.
 */
@Mixin(value = NetworkRegistry.class, priority = 500)
public abstract class NetworkRegistryMixin {
    /**
     * The registry's own table, keyed by protocol and then payload id; each hook reads whatever it
     * holds at that moment.
     */
    @Shadow
    @Final
    private static Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> PAYLOAD_REGISTRATIONS;

    @Inject(method = "register", at = @At("HEAD"))
    private static void networkHandshakeTracer$recordRegistration(
        CustomPacketPayload.Type<? extends CustomPacketPayload> type,
        StreamCodec<?, ? extends CustomPacketPayload> reader,
        IPayloadHandler<? extends CustomPacketPayload> handler,
        List<ConnectionProtocol> protocols,
        Optional<PacketFlow> flow,
        String version,
        boolean optional,
        CallbackInfo ci) {
        // Runs at HEAD, before the method body, so a registration is recorded even if the method
        // later rejects it by throwing.
        TraceState.recordRegistration(type.id(), protocols, flow, version, optional);
    }

    @Inject(method = "setup", at = @At("RETURN"))
    private static void networkHandshakeTracer$recordBaseline(CallbackInfo ci) {
        // At RETURN the setup body has completed, so the table passed here holds everything setup
        // registered; if setup throws, this hook is skipped.
        TraceState.captureBaseline(PAYLOAD_REGISTRATIONS);
    }

    @Inject(method = "initializeNeoForgeConnection(Lnet/minecraft/network/protocol/configuration/ServerConfigurationPacketListener;Ljava/util/Map;)V", at = @At("HEAD"))
    private static void networkHandshakeTracer$beginHandshake(
        ServerConfigurationPacketListener packetListener,
        Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> modded,
        CallbackInfo ci) {
        // Runs before any negotiation work, with the channel sets the peer reported for each
        // protocol.
        TraceState.beginHandshake(PAYLOAD_REGISTRATIONS, modded);
    }

    /**
     * Wraps every {@code Stream.toList()} call inside the handshake negotiation,
     * reporting each call's result size, or its failure together with the
     * current payload registrations before rethrowing.
     */
    @WrapOperation(
        method = "initializeNeoForgeConnection(Lnet/minecraft/network/protocol/configuration/ServerConfigurationPacketListener;Ljava/util/Map;)V",
        at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;"))
    private static List<?> networkHandshakeTracer$traceToList(Stream<?> stream, Operation<List<?>> original) {
        // The attempt number taken here is handed to both the success and the failure report, so
        // each report is tied to the same call.
        int attempt = TraceState.beforeToList();
        try {
            List<?> result = original.call(stream);
            // This line is reached only when the original call returns, so a failed conversion
            // never produces a success report.
            TraceState.afterToList(attempt, result.size());
            return result;
        } catch (RuntimeException | Error throwable) {
            // Catching RuntimeException and Error covers every unchecked throwable, and the same
            // object is rethrown, so callers see the failure unchanged.
            TraceState.onToListFailure(attempt, throwable, PAYLOAD_REGISTRATIONS);
            throw throwable;
        }
    }

    @Inject(method = "initializeNeoForgeConnection(Lnet/minecraft/network/protocol/configuration/ServerConfigurationPacketListener;Ljava/util/Map;)V", at = @At("RETURN"))
    private static void networkHandshakeTracer$completeHandshake(
        ServerConfigurationPacketListener packetListener,
        Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> modded,
        CallbackInfo ci) {
        // RETURN hooks fire only on normal exit, so a negotiation that throws gets a begin call
        // and a failure report but no completion.
        TraceState.completeHandshake(PAYLOAD_REGISTRATIONS, modded);
    }
}
