package io.github.elvitec.tracertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.elvitec.networkhandshaketracer.NetworkHandshakeTracer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.payload.ModdedNetworkQueryComponent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.loader.StandInLauncher;

/**
 * Each test runs a small server of its own through the stand-in launcher, so the mixin is woven
 * into NetworkRegistry and TraceState runs as in the game. This package lies outside the mod's,
 * whose frames the registration trace skips.
 */
class NetworkHandshakeTracerTest {
    private static final List<ConnectionProtocol> BOTH = List.of(ConnectionProtocol.CONFIGURATION, ConnectionProtocol.PLAY);

    @TempDir
    Path gameDir;

    @Test
    void loadCreatesTheReportsFolder() throws Throwable {
        StandInLauncher.launch(gameDir, LoadServer.class.getName());
        assertTrue(Files.isDirectory(tracerDir(gameDir).resolve("reports")));
    }

    @Test
    void baselineHoldsSizesFingerprintModsAndEveryTracedRegistration() throws Throwable {
        StandInLauncher.launch(gameDir, BaselineServer.class.getName(), "b");
        String baseline = Files.readString(tracerDir(gameDir).resolve("baseline.txt"));
        assertTrue(baseline.contains("CONFIGURATION: reportedSize=1 capturedEntries=1\nPLAY: reportedSize=2 capturedEntries=2\n"), baseline);
        assertTrue(Pattern.compile("Fingerprint: [0-9a-f]{64}\n").matcher(baseline).find(), baseline);
        assertTrue(baseline.contains("LOADED MODS\n===========\nnetwork_handshake_tracer 1.0.0\n"), baseline);
        assertTrue(baseline.contains("3  " + NetworkHandshakeTracerTest.class.getProtectionDomain().getCodeSource().getLocation()), baseline);
    }

    @Test
    void registryChangedAfterSetupIsReportedBeforeTheHandshake() throws Throwable {
        StandInLauncher.launch(gameDir, InjectingServer.class.getName());
        String report = onlyReport(gameDir, "registry-mutation-before-handshake-");
        assertTrue(report.contains("BASELINE -> SERVER HANDSHAKE START\n"
            + "----------------------------------\nPLAY: reportedSize 1 -> 2\n  added (1):\n    test:injected\n"), report);
        assertTrue(report.contains("test:injected\n  No registration trace captured.\n"), report);
        assertEquals(report, Files.readString(tracerDir(gameDir).resolve("latest-report.txt")));
    }

    @Test
    void failingChannelCollectionIsReportedAndRethrown() throws Throwable {
        IllegalStateException thrown = assertThrows(IllegalStateException.class,
            () -> StandInLauncher.launch(gameDir, FailingServer.class.getName()));
        assertEquals("client channels unreadable", thrown.getMessage());
        String report = onlyReport(gameDir, "handshake-failure-");
        assertTrue(report.contains("Exception: java.lang.IllegalStateException: client channels unreadable\n"), report);
        assertTrue(report.contains("TO_LIST ATTEMPTS\n================\n#1 server-registration-stream SUCCESS resultSize=1\n"
            + "#2 client-channel-stream FAILURE error=java.lang.IllegalStateException: client channels unreadable\n\n"), report);
        assertEquals(report, Files.readString(tracerDir(gameDir).resolve("latest-report.txt")));
    }

    @Test
    void stateChangedDuringHandshakeIsReportedAndAnUnchangedOneIsNot(@TempDir Path unchangedDir) throws Throwable {
        StandInLauncher.launch(gameDir, ConnectingServer.class.getName(), "grow");
        String report = onlyReport(gameDir, "handshake-state-change-");
        assertTrue(report.contains("CLIENT HANDSHAKE START -> CLIENT HANDSHAKE END\n"
            + "----------------------------------------------\nPLAY: reportedSize 1 -> 2\n  added (1):\n    test:late\n"), report);

        StandInLauncher.launch(unchangedDir, ConnectingServer.class.getName());
        assertNoReport(unchangedDir);
    }

    @Test
    void diffClassifiesRemovedAddedAndChangedIdsWithTheirOrigins() throws Throwable {
        StandInLauncher.launch(gameDir, RewritingServer.class.getName());
        String report = onlyReport(gameDir, "registry-mutation-before-handshake-");
        assertTrue(report.contains("PLAY: reportedSize 4 -> 4\n  removed (1):\n    test:a\n  added (1):\n    test:e\n"
            + "  changed (3):\n    test:b\n    test:c\n    test:d\n"), report);
        String origins = report.substring(report.indexOf("REGISTRATION ORIGINS FOR CHANGED CHANNELS"));
        String originsOfB = origins.substring(origins.indexOf("\ntest:b\n"), origins.indexOf("\ntest:c\n"));
        assertEquals(2, count(originsOfB, "  originClass: " + NetworkHandshakeTracerTest.class.getName() + "\n  originLocation: file:"), originsOfB);
        assertTrue(originsOfB.contains("  protocols: [PLAY]\n  flow: BOTH\n  version: 1\n  optional: false\n  thread: "
            + Thread.currentThread().getName() + "\n  stack:\n    " + NetworkHandshakeTracerTest.class.getName() + ".register("), originsOfB);
        assertTrue(origins.contains("\ntest:e\n  No registration trace captured.\n"), origins);
    }

    @Test
    void clientConnectingBeforeAnyBaselineIsNotCompared() throws Throwable {
        StandInLauncher.launch(gameDir, InjectingServer.class.getName(), "no-setup");
        assertNoReport(gameDir);
    }

    @Test
    void fingerprintDoesNotDependOnRegistrationOrder(@TempDir Path otherDir) throws Throwable {
        StandInLauncher.launch(gameDir, BaselineServer.class.getName(), "b", "c");
        StandInLauncher.launch(otherDir, BaselineServer.class.getName(), "c", "b");
        assertEquals(fingerprint(gameDir), fingerprint(otherDir));
    }

    private static Path tracerDir(Path gameDir) {
        return gameDir.resolve("config/network-handshake-tracer");
    }

    private static String onlyReport(Path gameDir, String prefix) throws IOException {
        try (Stream<Path> reports = Files.list(tracerDir(gameDir).resolve("reports"))) {
            List<Path> files = reports.toList();
            assertEquals(1, files.size(), files::toString);
            assertTrue(files.getFirst().getFileName().toString().matches(prefix + "\\d{8}-\\d{6}-\\d{3}\\.txt"), files::toString);
            return Files.readString(files.getFirst());
        }
    }

    private static void assertNoReport(Path gameDir) throws IOException {
        try (Stream<Path> reports = Files.list(tracerDir(gameDir).resolve("reports"))) {
            assertEquals(List.of(), reports.toList());
        }
        assertFalse(Files.exists(tracerDir(gameDir).resolve("latest-report.txt")));
    }

    private static String fingerprint(Path gameDir) throws IOException {
        Matcher matcher = Pattern.compile("Fingerprint: (\\w+)").matcher(Files.readString(tracerDir(gameDir).resolve("baseline.txt")));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("test", path);
    }

    private static void register(String path, List<ConnectionProtocol> protocols) {
        NetworkRegistry.register(new CustomPacketPayload.Type<>(id(path)), null, null, protocols, Optional.empty(), "1", false);
    }

    @SuppressWarnings("unchecked")
    private static Map<ResourceLocation, PayloadRegistration<?>> registry(ConnectionProtocol protocol) throws ReflectiveOperationException {
        Field field = NetworkRegistry.class.getDeclaredField("PAYLOAD_REGISTRATIONS");
        field.setAccessible(true);
        return ((Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>>) field.get(null)).get(protocol);
    }

    private static ModdedNetworkQueryComponent channel(String path) {
        return new ModdedNetworkQueryComponent(id(path), "1", Optional.empty(), false);
    }

    public static final class LoadServer {
        public static void main(String[] args) {
            new NetworkHandshakeTracer();
            new NetworkHandshakeTracer();
        }
    }

    /** Registers test:a in both protocols, each argument in PLAY, then test:a again, which register rejects. */
    public static final class BaselineServer {
        public static void main(String[] args) {
            new NetworkHandshakeTracer();
            register("a", BOTH);
            for (String id : args) {
                register(id, List.of(ConnectionProtocol.PLAY));
            }
            assertThrows(IllegalStateException.class, () -> register("a", BOTH));
            NetworkRegistry.setup();
        }
    }

    /** Writes test:injected straight into the registry, after setup unless told otherwise, then connects. */
    public static final class InjectingServer {
        public static void main(String[] args) throws ReflectiveOperationException {
            new NetworkHandshakeTracer();
            register("a", List.of(ConnectionProtocol.PLAY));
            if (args.length == 0) {
                NetworkRegistry.setup();
            }
            registry(ConnectionProtocol.PLAY).put(id("injected"), new PayloadRegistration<>(Optional.empty(), "1", false));
            NetworkRegistry.initializeNeoForgeConnection(null, Map.of());
        }
    }

    public static final class FailingServer {
        public static void main(String[] args) {
            new NetworkHandshakeTracer();
            register("a", BOTH);
            NetworkRegistry.setup();
            Set<ModdedNetworkQueryComponent> unreadable = new AbstractSet<>() {
                @Override
                public Iterator<ModdedNetworkQueryComponent> iterator() {
                    throw new IllegalStateException("client channels unreadable");
                }

                @Override
                public int size() {
                    return 1;
                }
            };
            NetworkRegistry.initializeNeoForgeConnection(null, Map.of(ConnectionProtocol.CONFIGURATION, unreadable));
        }
    }

    /** With "grow", the client's PLAY set gains test:late while the handshake collects it. */
    public static final class ConnectingServer {
        public static void main(String[] args) {
            new NetworkHandshakeTracer();
            register("a", List.of(ConnectionProtocol.PLAY));
            NetworkRegistry.setup();
            boolean grow = args.length > 0;
            Set<ModdedNetworkQueryComponent> play = new HashSet<>(Set.of(channel("a"))) {
                @Override
                public Stream<ModdedNetworkQueryComponent> stream() {
                    Stream<ModdedNetworkQueryComponent> current = List.copyOf(this).stream();
                    if (grow) {
                        add(channel("late"));
                    }
                    return current;
                }
            };
            NetworkRegistry.initializeNeoForgeConnection(null, Map.of(ConnectionProtocol.PLAY, play));
        }
    }

    /** After setup removes test:a, changes test:b's version, test:c's flow and test:d's optional flag, and adds test:e. */
    public static final class RewritingServer {
        public static void main(String[] args) throws ReflectiveOperationException {
            new NetworkHandshakeTracer();
            for (String id : List.of("a", "b", "c", "d")) {
                register(id, List.of(ConnectionProtocol.PLAY));
            }
            assertThrows(IllegalStateException.class, () -> register("b", List.of(ConnectionProtocol.PLAY)));
            NetworkRegistry.setup();
            Map<ResourceLocation, PayloadRegistration<?>> play = registry(ConnectionProtocol.PLAY);
            play.remove(id("a"));
            play.put(id("b"), new PayloadRegistration<>(Optional.empty(), "2", false));
            play.put(id("c"), new PayloadRegistration<>(Optional.of(PacketFlow.CLIENTBOUND), "1", false));
            play.put(id("d"), new PayloadRegistration<>(Optional.empty(), "1", true));
            play.put(id("e"), new PayloadRegistration<>(Optional.empty(), "1", false));
            NetworkRegistry.initializeNeoForgeConnection(null, Map.of());
        }
    }
}
