/*
 * Declares the mod entry class; NeoForge constructs it at load, and its constructor prepares the
 * shared trace state.
 */
package io.github.elvitec.networkhandshaketracer;

import io.github.elvitec.networkhandshaketracer.trace.TraceState;

import net.neoforged.fml.common.Mod;

@Mod(NetworkHandshakeTracer.MOD_ID)
public final class NetworkHandshakeTracer {
    public static final String MOD_ID = "network_handshake_tracer";

    public NetworkHandshakeTracer() {
        TraceState.initialize();
    }
}
