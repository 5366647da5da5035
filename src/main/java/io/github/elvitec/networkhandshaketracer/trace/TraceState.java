/*
 * Records where network payloads get registered and captures fingerprinted snapshots of server
 * payload registrations and client channel sets for the CONFIGURATION and PLAY protocols. It
 * compares those snapshots at set points and writes plain-text reports under the config directory.
 * A baseline taken after setup is compared with the server state when a handshake starts. Each
 * handshake keeps a per-thread context from beginHandshake until onToListFailure or
 * completeHandshake clears it, and the context collects numbered toList attempts in between.
 * Shared state is the registration trace map, the volatile baseline and the output directory.
 * initialize must run before anything writes a file.
 */
package io.github.elvitec.networkhandshaketracer.trace;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.payload.ModdedNetworkQueryComponent;
import net.neoforged.neoforge.network.registration.PayloadRegistration;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TraceState {
	private static final Logger LOGGER = LoggerFactory.getLogger("NetworkHandshakeTracer");
	/**
	 * UTC timestamp with millisecond precision, used for report filenames. Two reports with the
	 * same prefix in the same millisecond get the same name, and the second overwrites the first.
	 */
	private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);
	/**
	 * Only these two protocols are snapshotted. Entries for any other protocol in a source map are
	 * ignored.
	 */
	private static final List<ConnectionProtocol> PROTOCOLS = List.of(ConnectionProtocol.CONFIGURATION, ConnectionProtocol.PLAY);
	/**
	 * Makes initialize run its body once, even when several threads call it.
	 */
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
	/**
	 * Keyed by payload id string. Each key holds a list because the same id can be recorded more
	 * than once, and every trace is kept. Copy-on-write lists let reports iterate while other
	 * threads append.
	 */
	private static final ConcurrentHashMap<String, CopyOnWriteArrayList<RegistrationTrace>> REGISTRATIONS = new ConcurrentHashMap<>();
	/**
	 * Handshake state for one thread. beginHandshake, the toList hooks and completeHandshake only
	 * see each other's data when they run on the same thread.
	 */
	private static final ThreadLocal<HandshakeContext> HANDSHAKE = new ThreadLocal<>();

	/**
	 * Volatile so a handshake thread sees the snapshot published by captureBaseline. While it is
	 * null, the baseline comparisons are skipped.
	 */
	private static volatile NetworkSnapshot baseline;
	/**
	 * Set in initialize and resolved by every writer, so calling a writer before initialize has no
	 * directory to write into.
	 */
	private static Path outputDirectory;

	private TraceState() {
	}

	public static void initialize() {
		// compareAndSet lets only the first caller through. Every later call returns without
		// touching the directory.
		if (!INITIALIZED.compareAndSet(false, true)) {
			return;
		}
		outputDirectory = FMLPaths.CONFIGDIR.get().resolve("network-handshake-tracer");
		try {
			Files.createDirectories(outputDirectory.resolve("reports"));
			LOGGER.info("Network Handshake Tracer reports will be written to {}", outputDirectory.toAbsolutePath());
		} catch (IOException exception) {
			LOGGER.error("Failed to create Network Handshake Tracer output directory", exception);
		}
	}

	public static void recordRegistration(
		ResourceLocation id,
		List<ConnectionProtocol> protocols,
		Optional<PacketFlow> flow,
		String version,
		boolean optional
	) {
		// The stack is walked here, at registration time, so the origin points at the code that
		// called into registration.
		RegistrationTrace trace = RegistrationTrace.capture(id.toString(), protocols, flow, version, optional);
		// computeIfAbsent is atomic on ConcurrentHashMap, so concurrent registrations of one id
		// append to a single shared list.
		REGISTRATIONS.computeIfAbsent(id.toString(), ignored -> new CopyOnWriteArrayList<>()).add(trace);
	}

	/**
	 * Each call replaces the shared baseline and overwrites baseline.txt. The logged sizes are the
	 * source map sizes, not the count of captured entries.
	 */
	public static void captureBaseline(Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> registrations) {
		NetworkSnapshot snapshot = snapshotServer("post-registration baseline", registrations);
		baseline = snapshot;
		writeText(outputDirectory.resolve("baseline.txt"), renderBaseline(snapshot));
		LOGGER.info(
			"Captured networking baseline: configuration={}, play={}, fingerprint={}",
			snapshot.protocol("CONFIGURATION").reportedSize(),
			snapshot.protocol("PLAY").reportedSize(),
			snapshot.fingerprint()
		);
	}

	public static void beginHandshake(
		Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> registrations,
		Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels
	) {
		// Both snapshots are taken before the context is stored, and the context replaces any
		// earlier one left on this thread.
		NetworkSnapshot serverStart = snapshotServer("server at handshake start", registrations);
		NetworkSnapshot clientStart = snapshotClient("client channels at handshake start", clientChannels);
		HandshakeContext context = new HandshakeContext(Thread.currentThread().getName(), Instant.now(), clientChannels, serverStart, clientStart);
		HANDSHAKE.set(context);

		// The volatile field is read once, so the check and the report use the same snapshot. Any
		// fingerprint difference triggers a report, including a version or flow change with equal
		// sizes.
		NetworkSnapshot currentBaseline = baseline;
		if (currentBaseline != null && !currentBaseline.fingerprint().equals(serverStart.fingerprint())) {
			String report = renderMutationBeforeHandshake(currentBaseline, serverStart, clientStart, context);
			writeReport("registry-mutation-before-handshake", report);
			LOGGER.error("Network payload registry changed after setup. A diagnostic report was written.");
		}
	}

	/**
	 * Returns 1, 2, 3 and so on within the current handshake, or -1 when this thread has no open
	 * handshake. The caller passes the number back to afterToList or onToListFailure.
	 */
	public static int beforeToList() {
		HandshakeContext context = HANDSHAKE.get();
		if (context == null) {
			return -1;
		}
		return context.nextAttempt();
	}

	public static void afterToList(int attempt, int resultSize) {
		HandshakeContext context = HANDSHAKE.get();
		if (context != null) {
			// Success attempts store the result size and no error. The role is derived from the
			// number alone.
			context.addAttempt(new ToListAttempt(attempt, roleForAttempt(attempt), true, resultSize, null));
		}
	}

	/**
	 * Works without a prior beginHandshake by building a fallback context. That context has no
	 * client channels, a server snapshot taken now and an empty client snapshot, so the failure
	 * report still has start sections. A report is always written and the context is always
	 * cleared.
	 */
	public static void onToListFailure(
		int attempt,
		Throwable throwable,
		Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> registrations
	) {
		HandshakeContext context = HANDSHAKE.get();
		if (context == null) {
			context = new HandshakeContext(
				Thread.currentThread().getName(),
				Instant.now(),
				Map.of(),
				snapshotServer("server at failure", registrations),
				emptySnapshot("client unavailable")
			);
		}
		// The throwable must be non-null, because its toString is taken here. Failed attempts
		// store -1 as their result size.
		context.addAttempt(new ToListAttempt(attempt, roleForAttempt(attempt), false, -1, throwable.toString()));

		NetworkSnapshot serverFailure = snapshotServer("server at failure", registrations);
		// This re-reads the map reference stored at beginHandshake. The client diff can only show
		// changes made to that same map in place; the fallback context reads an empty Map.of().
		NetworkSnapshot clientFailure = snapshotClient("client channels at failure", context.clientChannels());
		String report = renderFailure(context, throwable, serverFailure, clientFailure);
		writeReport("handshake-failure", report);
		LOGGER.error("Captured NeoForge handshake collection failure. Report written to {}", outputDirectory.resolve("latest-report.txt").toAbsolutePath());
		// Clearing here makes a later completeHandshake on this thread return early, and that call
		// writes no second report.
		HANDSHAKE.remove();
	}

	public static void completeHandshake(
		Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> registrations,
		Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels
	) {
		// With no open handshake on this thread, for example after a failure was already reported,
		// nothing is compared.
		HandshakeContext context = HANDSHAKE.get();
		if (context == null) {
			return;
		}

		NetworkSnapshot serverEnd = snapshotServer("server after successful handshake", registrations);
		NetworkSnapshot clientEnd = snapshotClient("client channels after successful handshake", clientChannels);
		// A report is written when either side's fingerprint moved between start and end.
		if (!context.serverStart().fingerprint().equals(serverEnd.fingerprint())
			|| !context.clientStart().fingerprint().equals(clientEnd.fingerprint())) {
			String report = renderSuccessfulMutation(context, serverEnd, clientEnd);
			writeReport("handshake-state-change", report);
			LOGGER.warn("Networking state changed during a successful handshake. A diagnostic report was written.");
		}
		// Removing the context keeps a later handshake on a reused thread from inheriting old
		// attempts and start snapshots.
		HANDSHAKE.remove();
	}

	private static NetworkSnapshot snapshotServer(
		String label,
		Map<ConnectionProtocol, Map<ResourceLocation, PayloadRegistration<?>>> source
	) {
		Map<String, ProtocolSnapshot> protocols = new LinkedHashMap<>();
		for (ConnectionProtocol protocol : PROTOCOLS) {
			Map<ResourceLocation, PayloadRegistration<?>> registrations = source.get(protocol);
			// The size is read before iteration. If iteration throws, entries gathered so far are
			// kept and the error text is stored. For example, a snapshot can show reportedSize=12
			// and capturedEntries=7 with a snapshotError.
			int size = registrations == null ? 0 : registrations.size();
			List<ChannelState> channels = new ArrayList<>();
			String error = null;
			if (registrations != null) {
				try {
					for (Map.Entry<ResourceLocation, PayloadRegistration<?>> entry : registrations.entrySet()) {
						PayloadRegistration<?> registration = entry.getValue();
						channels.add(new ChannelState(
							entry.getKey().toString(),
							registration.version(),
							flowName(registration.flow()),
							registration.optional()
						));
					}
				} catch (RuntimeException exception) {
					error = exception.toString();
				}
			}
			// Sorting by id makes the fingerprint independent of map iteration order. The sort is
			// stable, so entries with equal ids keep their encounter order.
			channels.sort(Comparator.comparing(ChannelState::id));
			// Absent protocols still get an entry with size 0 and no channels.
			protocols.put(protocolName(protocol), new ProtocolSnapshot(size, List.copyOf(channels), error));
		}
		return createSnapshot(label, protocols);
	}

	/**
	 * Same as snapshotServer, but over client query components, whose id comes from the component
	 * itself. The source map must be non-null.
	 */
	private static NetworkSnapshot snapshotClient(
		String label,
		Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> source
	) {
		Map<String, ProtocolSnapshot> protocols = new LinkedHashMap<>();
		for (ConnectionProtocol protocol : PROTOCOLS) {
			Set<ModdedNetworkQueryComponent> registrations = source.get(protocol);
			int size = registrations == null ? 0 : registrations.size();
			List<ChannelState> channels = new ArrayList<>();
			String error = null;
			if (registrations != null) {
				try {
					for (ModdedNetworkQueryComponent registration : registrations) {
						channels.add(new ChannelState(
							registration.id().toString(),
							registration.version(),
							flowName(registration.flow()),
							registration.optional()
						));
					}
				} catch (RuntimeException exception) {
					error = exception.toString();
				}
			}
			channels.sort(Comparator.comparing(ChannelState::id));
			protocols.put(protocolName(protocol), new ProtocolSnapshot(size, List.copyOf(channels), error));
		}
		return createSnapshot(label, protocols);
	}

	/**
	 * Both protocols are set to size 0 with no channels. This fingerprint equals that of a real
	 * snapshot with no registrations, because both hash "CONFIGURATION|0\nPLAY|0\n".
	 */
	private static NetworkSnapshot emptySnapshot(String label) {
		Map<String, ProtocolSnapshot> protocols = new LinkedHashMap<>();
		protocols.put("CONFIGURATION", new ProtocolSnapshot(0, List.of(), null));
		protocols.put("PLAY", new ProtocolSnapshot(0, List.of(), null));
		return createSnapshot(label, protocols);
	}

	/**
	 * Fingerprint text has one size line per protocol, one line per channel and an optional error
	 * line, in the map's insertion order. For example, PLAY channel mod:a, version 1, no flow, not
	 * optional adds the line "PLAY|mod:a|1|BOTH|false". The stored protocol map loses that order,
	 * which is why readers look protocols up by name.
	 */
	private static NetworkSnapshot createSnapshot(String label, Map<String, ProtocolSnapshot> protocols) {
		StringBuilder fingerprintSource = new StringBuilder();
		protocols.forEach((protocol, snapshot) -> {
			fingerprintSource.append(protocol).append('|').append(snapshot.reportedSize()).append('\n');
			for (ChannelState channel : snapshot.channels()) {
				fingerprintSource.append(protocol)
					.append('|').append(channel.id())
					.append('|').append(channel.version())
					.append('|').append(channel.flow())
					.append('|').append(channel.optional())
					.append('\n');
			}
			if (snapshot.error() != null) {
				fingerprintSource.append(protocol).append("|ERROR|").append(snapshot.error()).append('\n');
			}
		});
		return new NetworkSnapshot(label, Instant.now(), Map.copyOf(protocols), sha256(fingerprintSource.toString()));
	}

	private static String renderBaseline(NetworkSnapshot snapshot) {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder, "NETWORK HANDSHAKE TRACER BASELINE");
		appendEnvironment(builder);
		appendSnapshot(builder, snapshot);
		appendOriginCounts(builder);
		return builder.toString();
	}

	/**
	 * The diff includes registration origins because both sides are server registrations.
	 */
	private static String renderMutationBeforeHandshake(
		NetworkSnapshot baselineSnapshot,
		NetworkSnapshot serverStart,
		NetworkSnapshot clientStart,
		HandshakeContext context
	) {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder, "NETWORK PAYLOAD REGISTRY MUTATED BEFORE HANDSHAKE");
		appendEnvironment(builder);
		appendHandshakeMetadata(builder, context);
		appendSnapshot(builder, baselineSnapshot);
		appendSnapshot(builder, serverStart);
		appendSnapshot(builder, clientStart);
		appendDiff(builder, "BASELINE -> SERVER HANDSHAKE START", baselineSnapshot, serverStart, true);
		appendOriginCounts(builder);
		return builder.toString();
	}

	/**
	 * Sections go in this order: environment, exception and stack, snapshots, diffs, attempts,
	 * origin counts. Baseline snapshot and diffs appear only once a baseline exists. The client
	 * diff skips origins, because the trace map only holds recordRegistration data.
	 */
	private static String renderFailure(
		HandshakeContext context,
		Throwable throwable,
		NetworkSnapshot serverFailure,
		NetworkSnapshot clientFailure
	) {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder, "NETWORK HANDSHAKE FAILURE CAPTURED");
		appendEnvironment(builder);
		appendHandshakeMetadata(builder, context);
		// Only this throwable's own frames are listed. Its causes appear only as far as its
		// toString includes them.
		builder.append("Exception: ").append(throwable).append('\n');
		builder.append("Failure stack:\n");
		for (StackTraceElement element : throwable.getStackTrace()) {
			builder.append("  at ").append(element).append('\n');
		}
		builder.append('\n');

		NetworkSnapshot currentBaseline = baseline;
		if (currentBaseline != null) {
			appendSnapshot(builder, currentBaseline);
		}
		appendSnapshot(builder, context.serverStart());
		appendSnapshot(builder, context.clientStart());
		appendSnapshot(builder, serverFailure);
		appendSnapshot(builder, clientFailure);

		if (currentBaseline != null) {
			appendDiff(builder, "BASELINE -> SERVER HANDSHAKE START", currentBaseline, context.serverStart(), true);
			appendDiff(builder, "BASELINE -> SERVER FAILURE", currentBaseline, serverFailure, true);
		}
		appendDiff(builder, "SERVER HANDSHAKE START -> SERVER FAILURE", context.serverStart(), serverFailure, true);
		appendDiff(builder, "CLIENT HANDSHAKE START -> CLIENT FAILURE", context.clientStart(), clientFailure, false);

		builder.append("TO_LIST ATTEMPTS\n");
		builder.append("================\n");
		// The attempts come from a copy taken at this moment. A success prints its resultSize, and
		// a failure prints its error instead.
		for (ToListAttempt attempt : context.attempts()) {
			builder.append('#').append(attempt.index()).append(' ')
				.append(attempt.role()).append(' ')
				.append(attempt.success() ? "SUCCESS" : "FAILURE");
			if (attempt.success()) {
				builder.append(" resultSize=").append(attempt.resultSize());
			}
			if (attempt.error() != null) {
				builder.append(" error=").append(attempt.error());
			}
			builder.append('\n');
		}
		builder.append('\n');
		appendOriginCounts(builder);
		return builder.toString();
	}

	private static String renderSuccessfulMutation(
		HandshakeContext context,
		NetworkSnapshot serverEnd,
		NetworkSnapshot clientEnd
	) {
		StringBuilder builder = new StringBuilder();
		appendHeader(builder, "NETWORK STATE CHANGED DURING SUCCESSFUL HANDSHAKE");
		appendEnvironment(builder);
		appendHandshakeMetadata(builder, context);
		appendSnapshot(builder, context.serverStart());
		appendSnapshot(builder, serverEnd);
		appendSnapshot(builder, context.clientStart());
		appendSnapshot(builder, clientEnd);
		appendDiff(builder, "SERVER HANDSHAKE START -> SERVER HANDSHAKE END", context.serverStart(), serverEnd, true);
		appendDiff(builder, "CLIENT HANDSHAKE START -> CLIENT HANDSHAKE END", context.clientStart(), clientEnd, false);
		appendOriginCounts(builder);
		return builder.toString();
	}

	private static void appendHeader(StringBuilder builder, String title) {
		builder.append(title).append('\n');
		// The underline has exactly one '=' per title character.
		builder.append("=".repeat(title.length())).append("\n\n");
	}

	/**
	 * The timestamp is taken at render time, which is later than the snapshot capture times. Mods
	 * are listed sorted by mod id with their version.
	 */
	private static void appendEnvironment(StringBuilder builder) {
		builder.append("Timestamp: ").append(Instant.now()).append('\n');
		builder.append("Java: ").append(System.getProperty("java.version")).append('\n');
		builder.append("OS: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append('\n');
		builder.append("Thread: ").append(Thread.currentThread().getName()).append("\n\n");
		builder.append("LOADED MODS\n");
		builder.append("===========\n");
		ModList.get().getMods().stream()
			.sorted(Comparator.comparing(IModInfo::getModId))
			.forEach(mod -> builder.append(mod.getModId()).append(' ').append(mod.getVersion()).append('\n'));
		builder.append('\n');
	}

	private static void appendHandshakeMetadata(StringBuilder builder, HandshakeContext context) {
		builder.append("Handshake started: ").append(context.started()).append('\n');
		builder.append("Handshake thread: ").append(context.threadName()).append("\n\n");
	}

	private static void appendSnapshot(StringBuilder builder, NetworkSnapshot snapshot) {
		// The label is upper-cased for the heading, and the dash line uses the length of the
		// original label.
		builder.append(snapshot.label().toUpperCase()).append('\n');
		builder.append("-".repeat(snapshot.label().length())).append('\n');
		builder.append("Captured: ").append(snapshot.captured()).append('\n');
		builder.append("Fingerprint: ").append(snapshot.fingerprint()).append('\n');
		for (String protocol : List.of("CONFIGURATION", "PLAY")) {
			ProtocolSnapshot state = snapshot.protocol(protocol);
			builder.append(protocol)
				.append(": reportedSize=").append(state.reportedSize())
				.append(" capturedEntries=").append(state.channels().size());
			if (state.error() != null) {
				builder.append(" snapshotError=").append(state.error());
			}
			builder.append('\n');
		}
		builder.append('\n');
	}

	/**
	 * Per protocol, removed ids exist only before, added ids exist only after, and changed ids
	 * exist in both but differ in any field. For example, PLAY going from {a, b} to {b, c}, with
	 * b's version changed, gives removed a, added c and changed b. Ids from both protocols are
	 * pooled for the origin section.
	 */
	private static void appendDiff(
		StringBuilder builder,
		String title,
		NetworkSnapshot before,
		NetworkSnapshot after,
		boolean includeOrigins
	) {
		builder.append(title).append('\n');
		builder.append("-".repeat(title.length())).append('\n');
		boolean any = false;
		Set<String> changedIds = new LinkedHashSet<>();
		for (String protocol : List.of("CONFIGURATION", "PLAY")) {
			// If a snapshot holds the same id twice, byId keeps the later entry.
			Map<String, ChannelState> beforeById = byId(before.protocol(protocol));
			Map<String, ChannelState> afterById = byId(after.protocol(protocol));
			Set<String> removed = new LinkedHashSet<>(beforeById.keySet());
			removed.removeAll(afterById.keySet());
			Set<String> added = new LinkedHashSet<>(afterById.keySet());
			added.removeAll(beforeById.keySet());
			Set<String> changed = new LinkedHashSet<>();
			for (String id : beforeById.keySet()) {
				ChannelState beforeState = beforeById.get(id);
				ChannelState afterState = afterById.get(id);
				if (afterState != null && !beforeState.equals(afterState)) {
					changed.add(id);
				}
			}

			// The reported sizes are compared too, so a size change alone prints the size line
			// with no id lists.
			if (removed.isEmpty() && added.isEmpty() && changed.isEmpty()
				&& before.protocol(protocol).reportedSize() == after.protocol(protocol).reportedSize()) {
				continue;
			}
			any = true;
			builder.append(protocol)
				.append(": reportedSize ").append(before.protocol(protocol).reportedSize())
				.append(" -> ").append(after.protocol(protocol).reportedSize()).append('\n');
			appendIds(builder, "removed", removed);
			appendIds(builder, "added", added);
			appendIds(builder, "changed", changed);
			changedIds.addAll(removed);
			changedIds.addAll(added);
			changedIds.addAll(changed);
		}
		if (!any) {
			builder.append("No captured channel differences.\n");
		}
		builder.append('\n');
		// The origin section is printed only when the caller asks for it and at least one id
		// differed.
		if (includeOrigins && !changedIds.isEmpty()) {
			appendRegistrationOrigins(builder, changedIds);
		}
	}

	/**
	 * Empty sets print nothing. The ids are printed sorted, even though the set holds them in
	 * discovery order.
	 */
	private static void appendIds(StringBuilder builder, String label, Set<String> ids) {
		if (ids.isEmpty()) {
			return;
		}
		builder.append("  ").append(label).append(" (").append(ids.size()).append("):\n");
		ids.stream().sorted().forEach(id -> builder.append("    ").append(id).append('\n'));
	}

	/**
	 * For each id in sorted order, every trace recorded for it is printed in recording order. Ids
	 * never passed to recordRegistration print a placeholder line instead.
	 */
	private static void appendRegistrationOrigins(StringBuilder builder, Set<String> ids) {
		builder.append("REGISTRATION ORIGINS FOR CHANGED CHANNELS\n");
		builder.append("========================================\n");
		for (String id : ids.stream().sorted().toList()) {
			builder.append(id).append('\n');
			// The fallback list is not stored, so reading never adds keys to the map.
			List<RegistrationTrace> traces = REGISTRATIONS.getOrDefault(id, new CopyOnWriteArrayList<>());
			if (traces.isEmpty()) {
				builder.append("  No registration trace captured.\n");
				continue;
			}
			for (RegistrationTrace trace : traces) {
				builder.append("  originClass: ").append(trace.originClass()).append('\n');
				builder.append("  originLocation: ").append(trace.originLocation()).append('\n');
				builder.append("  protocols: ").append(trace.protocols()).append('\n');
				builder.append("  flow: ").append(trace.flow()).append('\n');
				builder.append("  version: ").append(trace.version()).append('\n');
				builder.append("  optional: ").append(trace.optional()).append('\n');
				builder.append("  thread: ").append(trace.thread()).append('\n');
				builder.append("  stack:\n");
				trace.stack().forEach(frame -> builder.append("    ").append(frame).append('\n'));
			}
		}
		builder.append('\n');
	}

	/**
	 * Counts every recorded trace by originLocation, including repeat registrations of one id. The
	 * output sorts by count descending, then location ascending; for example, 5 traces from jar A
	 * and 2 from jar B print "5  A" first.
	 */
	private static void appendOriginCounts(StringBuilder builder) {
		Map<String, Integer> counts = new TreeMap<>();
		for (CopyOnWriteArrayList<RegistrationTrace> traces : REGISTRATIONS.values()) {
			for (RegistrationTrace trace : traces) {
				counts.merge(trace.originLocation(), 1, Integer::sum);
			}
		}
		builder.append("REGISTRATION ORIGIN COUNTS\n");
		builder.append("==========================\n");
		counts.entrySet().stream()
			.sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
			.forEach(entry -> builder.append(entry.getValue()).append("  ").append(entry.getKey()).append('\n'));
		builder.append('\n');
	}

	/**
	 * Later channels with a repeated id overwrite earlier ones.
	 */
	private static Map<String, ChannelState> byId(ProtocolSnapshot snapshot) {
		Map<String, ChannelState> result = new LinkedHashMap<>();
		for (ChannelState channel : snapshot.channels()) {
			result.put(channel.id(), channel);
		}
		return result;
	}

	private static String protocolName(ConnectionProtocol protocol) {
		if (protocol == ConnectionProtocol.CONFIGURATION) {
			return "CONFIGURATION";
		}
		if (protocol == ConnectionProtocol.PLAY) {
			return "PLAY";
		}
		// Any protocol other than the two named ones falls back to its own string form.
		return String.valueOf(protocol);
	}

	private static String flowName(Optional<PacketFlow> flow) {
		// An empty Optional means no direction was given and is shown as BOTH. Otherwise the
		// flow's toString is used.
		return flow.map(String::valueOf).orElse("BOTH");
	}

	/**
	 * The label comes from the number's parity alone: odd numbers are server-registration-stream
	 * and even numbers are client-channel-stream, so 3 is server and 4 is client. Numbers below 1,
	 * such as -1 from beforeToList with no context, are unknown.
	 */
	private static String roleForAttempt(int attempt) {
		if (attempt < 1) {
			return "unknown";
		}
		return attempt % 2 == 1 ? "server-registration-stream" : "client-channel-stream";
	}

	private static String sha256(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(bytes.length * 2);
			for (byte value : bytes) {
				// Formatting a byte with %02x yields its unsigned value, so -1 prints as "ff". The
				// 32 digest bytes become 64 hex characters.
				builder.append(String.format("%02x", value));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException exception) {
			// With this fallback every snapshot has the same fingerprint, so no fingerprint
			// comparison ever differs.
			return "sha256-unavailable";
		}
	}

	/**
	 * Writes a timestamped file under reports, then copies it over latest-report.txt. If the first
	 * write failed, the copy fails too and is logged.
	 */
	private static void writeReport(String prefix, String contents) {
		String filename = prefix + "-" + FILE_TIME.format(Instant.now()) + ".txt";
		Path report = outputDirectory.resolve("reports").resolve(filename);
		writeText(report, contents);
		Path latest = outputDirectory.resolve("latest-report.txt");
		try {
			Files.createDirectories(latest.getParent());
			Files.copy(report, latest, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException exception) {
			LOGGER.error("Failed to update latest Network Handshake Tracer report", exception);
		}
	}

	/**
	 * IO failures are logged rather than thrown, so a failed report write does not interrupt the
	 * calling handshake code.
	 */
	private static void writeText(Path path, String contents) {
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(path, contents, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			LOGGER.error("Failed to write Network Handshake Tracer report {}", path, exception);
		}
	}

	/**
	 * Record equality over all four fields decides whether an id counts as changed in a diff.
	 */
	private record ChannelState(String id, String version, String flow, boolean optional) {
	}

	/**
	 * reportedSize is the source collection size, and channels holds the entries actually read.
	 * error is the text of an exception thrown while reading, or null.
	 */
	private record ProtocolSnapshot(int reportedSize, List<ChannelState> channels, String error) {
	}

	private record NetworkSnapshot(
		String label,
		Instant captured,
		Map<String, ProtocolSnapshot> protocols,
		String fingerprint
	) {
		/**
		 * A missing protocol yields an empty, zero-size snapshot, so callers never get null.
		 */
		private ProtocolSnapshot protocol(String name) {
			return protocols.getOrDefault(name, new ProtocolSnapshot(0, List.of(), null));
		}
	}

	/**
	 * index is the number from beforeToList. resultSize is -1 and error is set for failures.
	 */
	private record ToListAttempt(int index, String role, boolean success, int resultSize, String error) {
	}

	/**
	 * Holds one handshake's start snapshots, the client channel map as given, and its numbered
	 * toList attempts.
	 */
	private static final class HandshakeContext {
		private final String threadName;
		private final Instant started;
		private final Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels;
		private final NetworkSnapshot serverStart;
		private final NetworkSnapshot clientStart;
		private final List<ToListAttempt> attempts = new CopyOnWriteArrayList<>();
		/**
		 * Starts at 0, so the first number handed out is 1.
		 */
		private int nextAttempt;

		private HandshakeContext(
			String threadName,
			Instant started,
			Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels,
			NetworkSnapshot serverStart,
			NetworkSnapshot clientStart
		) {
			this.threadName = threadName;
			this.started = started;
			this.clientChannels = clientChannels;
			this.serverStart = serverStart;
			this.clientStart = clientStart;
		}

		/**
		 * Synchronized so that two callers never receive the same attempt number.
		 */
		private synchronized int nextAttempt() {
			return ++nextAttempt;
		}

		private void addAttempt(ToListAttempt attempt) {
			attempts.add(attempt);
		}

		private String threadName() {
			return threadName;
		}

		private Instant started() {
			return started;
		}

		private Map<ConnectionProtocol, Set<ModdedNetworkQueryComponent>> clientChannels() {
			return clientChannels;
		}

		private NetworkSnapshot serverStart() {
			return serverStart;
		}

		private NetworkSnapshot clientStart() {
			return clientStart;
		}

		/**
		 * Returns an immutable copy, so report rendering iterates a fixed list.
		 */
		private List<ToListAttempt> attempts() {
			return List.copyOf(attempts);
		}
	}

	private record RegistrationTrace(
		String id,
		List<String> protocols,
		String flow,
		String version,
		boolean optional,
		String thread,
		String originClass,
		String originLocation,
		List<String> stack
	) {
		private static RegistrationTrace capture(
			String id,
			List<ConnectionProtocol> protocols,
			Optional<PacketFlow> flow,
			String version,
			boolean optional
		) {
			// Keeps up to 20 frames, counted only after dropping frames from the listed package
			// prefixes. The first frame left becomes the origin class.
			List<StackTraceElement> rawStack = StackWalker.getInstance()
				.walk(stream -> stream
					.map(StackWalker.StackFrame::toStackTraceElement)
					.filter(element -> !isInfrastructureClass(element.getClassName()))
					.limit(20)
					.toList());
			// If every frame was filtered out, both origin class and location become unknown.
			String originClass = rawStack.isEmpty() ? "unknown" : rawStack.getFirst().getClassName();
			String originLocation = codeSource(originClass);
			List<String> stack = rawStack.stream().map(StackTraceElement::toString).toList();
			// Protocols are stored by name, in the order given.
			List<String> protocolNames = protocols.stream().map(TraceState::protocolName).toList();
			return new RegistrationTrace(
				id,
				protocolNames,
				TraceState.flowName(flow),
				version,
				optional,
				Thread.currentThread().getName(),
				originClass,
				originLocation,
				stack
			);
		}

		private static boolean isInfrastructureClass(String className) {
			// The tracer's own package is excluded as well, so the origin lands on the first
			// caller outside these prefixes.
			return className.startsWith("java.")
				|| className.startsWith("jdk.")
				|| className.startsWith("sun.")
				|| className.startsWith("org.spongepowered.")
				|| className.startsWith("com.llamalad7.")
				|| className.startsWith("cpw.mods.")
				|| className.startsWith("net.minecraft.")
				|| className.startsWith("net.neoforged.")
				|| className.startsWith("io.github.elvitec.networkhandshaketracer.");
		}

		/**
		 * Loads the class without initializing it through the thread's context loader. The result
		 * is the location URL of its code source. Any failure, including errors thrown during
		 * loading, gives unknown.
		 */
		private static String codeSource(String className) {
			if ("unknown".equals(className)) {
				return "unknown";
			}
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				Class<?> type = Class.forName(className, false, loader);
				if (type.getProtectionDomain() == null || type.getProtectionDomain().getCodeSource() == null) {
					return "unknown";
				}
				URL location = type.getProtectionDomain().getCodeSource().getLocation();
				return location == null ? "unknown" : location.toString();
			} catch (Throwable throwable) {
				return "unknown";
			}
		}
	}
}
