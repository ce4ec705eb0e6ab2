/*
 * Checks after the welcome flow whether the required optional resource pack is enabled, then asks
 * the player either to enable it or to open a download page. onWelcomeFlowFinished starts a chain
 * of checks that reschedule themselves each second on the client thread until the enabled pack
 * list has held still for three checks with no screen open, or until two minutes pass. detect
 * classifies the pack state, and handleDetection shows at most one prompt per state and profile.
 * Consent leads to activateWithConsent, which enables the pack, saves options and reloads
 * resources, restoring the earlier selection on failure. A connection generation counter, bumped
 * on join and disconnect, makes stale callbacks do nothing.
 */
package net.velneza.client.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.client.debug.SensitiveScreenActivity;
import net.velneza.client.phone.PhoneResourceReloadCoordinator;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_410;
import net.minecraft.class_5352;

/**
 * Detection and consented activation of the Additionnal Resources v1.3 pack.
 *
 * <p>After the welcome flow, waits until the enabled pack list is stable, then detects
 * disabled/outdated/missing/incompatible states and asks before enabling anything or
 * opening the download page.</p>
 */
public final class VelneZaResourcePackActivator {
	public static final String REQUIRED_VERSION = "1.3";
	public static final String REQUIRED_DISPLAY_NAME = "VelneZa : Additionnal Ressources - v1.3";
	private static final String DOWNLOAD_URL_TEMPLATE = "https://modrinth.com/mod/league-way/version/%s";
	private static final String DOWNLOAD_URL_FALLBACK = "https://modrinth.com/mod/league-way/versions";

	/**
	 * One check per second for up to two minutes, so a chain runs about 120 checks at most, and
	 * three matching fingerprints in a row are needed before any prompt.
	 */
	private static final long CHECK_DELAY_MILLIS = 1000L;
	private static final long MAX_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(2L);
	private static final int REQUIRED_STABLE_CHECKS = 3;

	/**
	 * Bumped on each join and disconnect; queued checks and reload callbacks carry the value they
	 * saw and stop if it has changed.
	 */
	private static final AtomicLong CONNECTION_GENERATION = new AtomicLong();
	/**
	 * Start time of the current check chain, compared against MAX_WAIT_MILLIS on every check.
	 */
	private static long requestStartedAtMillis;
	/**
	 * Enabled-pack fingerprint seen by the previous check; stableChecks counts how many checks in
	 * a row have seen it.
	 */
	private static String lastEnabledFingerprint = "";
	private static int stableChecks;
	/**
	 * True while a check chain is scheduled; it keeps a second chain from starting.
	 */
	private static boolean checkPending;
	/**
	 * True from the reload request until its completion callback runs, or until activation fails;
	 * blocks new checks and new activations meanwhile.
	 */
	private static boolean activationInProgress;
	/**
	 * State and profile id of the last prompt shown, for example "MISSING:none"; a later detection
	 * with the same value shows nothing.
	 */
	private static String lastPromptSignature = "";

	private VelneZaResourcePackActivator() {
	}

	/**
	 * Looks only at enabled packs that pass isOptionalLocalPack; returns false when the client or
	 * its pack manager is missing.
	 */
	public static boolean isRequiredPackActive(class_310 client) {
		if (client == null || client.method_1520() == null) {
			return false;
		}
		return client.method_1520().method_14444().stream()
			.filter(VelneZaResourcePackActivator::isOptionalLocalPack)
			.anyMatch(VelneZaResourcePackActivator::matchesRequiredPack);
	}

	/**
	 * Join and disconnect both invalidate pending work from the previous connection and clear all
	 * check and prompt state, so the next connection can prompt again.
	 */
	public static void onWorldJoin(class_310 client) {
		CONNECTION_GENERATION.incrementAndGet();
		resetConnectionState();
	}

	public static void onDisconnect() {
		CONNECTION_GENERATION.incrementAndGet();
		resetConnectionState();
	}

	/**
	 * Needs a world and a player, and is ignored while a chain is pending or a reload is running.
	 */
	public static void onWelcomeFlowFinished(class_310 client) {
		if (client == null || client.field_1687 == null || client.field_1724 == null) {
			return;
		}
		if (activationInProgress || checkPending) {
			return;
		}
		// Marking pending before scheduling keeps repeated calls from starting parallel chains,
		// and the fingerprint and counter restart from empty.
		checkPending = true;
		requestStartedAtMillis = System.currentTimeMillis();
		lastEnabledFingerprint = "";
		stableChecks = 0;
		// Captures the current generation so a check queued before a disconnect ends on its own.
		scheduleCheck(client, CONNECTION_GENERATION.get());
	}

	private static void resetConnectionState() {
		requestStartedAtMillis = 0L;
		lastEnabledFingerprint = "";
		stableChecks = 0;
		checkPending = false;
		activationInProgress = false;
		lastPromptSignature = "";
	}

	/**
	 * Waits one second off the client thread, then hands the check back to the client thread,
	 * where the pack manager and screens are used.
	 */
	private static void scheduleCheck(class_310 client, long generation) {
		CompletableFuture.delayedExecutor(CHECK_DELAY_MILLIS, TimeUnit.MILLISECONDS)
			.execute(() -> client.execute(() -> checkAfterWelcome(client, generation)));
	}

	/**
	 * Each call either ends the chain with finishCheck or schedules the next check; a stale
	 * generation returns without touching state, since join or disconnect has already reset it.
	 */
	private static void checkAfterWelcome(class_310 client, long generation) {
		if (generation != CONNECTION_GENERATION.get() || !checkPending || activationInProgress) {
			return;
		}
		// Clamped at zero so a wall clock that moves backwards cannot produce a negative wait.
		long waited = Math.max(0L, System.currentTimeMillis() - requestStartedAtMillis);
		// Losing the world, player or network handler ends the chain quietly, with no prompt and
		// no log.
		if (client.field_1687 == null || client.field_1724 == null || client.method_1562() == null) {
			finishCheck();
			return;
		}
		if (waited >= MAX_WAIT_MILLIS) {
			finishCheck();
			VelneZaDiagnostics.error("[VelneZa] Resource-pack v1.3 check stopped after the safe-wait timeout.");
			return;
		}
		// While SensitiveScreenActivity is active the stability count is left as is and the check
		// simply retries; the two-minute limit above still applies.
		if (SensitiveScreenActivity.isActive()) {
			scheduleCheck(client, generation);
			return;
		}

		class_3283 manager = client.method_1520();
		if (isRequiredPackActive(client)) {
			finishCheck();
			return;
		}

		// Only prompt once the enabled pack list has stayed the same for several checks.
		String fingerprint = enabledFingerprint(manager);
		// A changed list restarts the count at one, so the sequence changed, same, same gives
		// stableChecks 1, 2, 3 and only the third check can go on.
		if (!fingerprint.equals(lastEnabledFingerprint)) {
			lastEnabledFingerprint = fingerprint;
			stableChecks = 1;
			scheduleCheck(client, generation);
			return;
		}
		stableChecks++;
		// The counter keeps rising while method_18506 or field_1755 is non-null, so once both are
		// null the next check passes at once, for example at stableChecks 5.
		if (stableChecks < REQUIRED_STABLE_CHECKS || client.method_18506() != null || client.field_1755 != null) {
			scheduleCheck(client, generation);
			return;
		}

		// finishCheck runs before handleDetection, so the chain is over whether or not a prompt
		// appears; a thrown error is logged once and not retried.
		try {
			PackDetection detection = detect(manager);
			finishCheck();
			handleDetection(client, detection);
		} catch (Throwable error) {
			finishCheck();
			VelneZaDiagnostics.error("[VelneZa] Resource-pack v1.3 detection failed: " + error.getMessage());
		}
	}

	private static void finishCheck() {
		checkPending = false;
		stableChecks = 0;
	}

	/**
	 * Order matters: enabled v1.3 is ACTIVE, installed v1.3 is DISABLED or INCOMPATIBLE, then any
	 * VelneZa additional-resources pack is OUTDATED, else MISSING. A v1.3 pack also matches the
	 * wider filter, so it must be caught first.
	 */
	private static PackDetection detect(class_3283 manager) {
		class_3288 enabledV13 = manager.method_14444().stream()
			.filter(VelneZaResourcePackActivator::isOptionalLocalPack)
			.filter(VelneZaResourcePackActivator::matchesRequiredPack)
			.findFirst()
			.orElse(null);
		if (enabledV13 != null) {
			return new PackDetection(DetectionState.ACTIVE, enabledV13);
		}

		class_3288 installedV13 = manager.method_14441().stream()
			.filter(VelneZaResourcePackActivator::isOptionalLocalPack)
			.filter(VelneZaResourcePackActivator::matchesRequiredPack)
			.findFirst()
			.orElse(null);
		if (installedV13 != null) {
			// An installed but not enabled match counts as DISABLED only when
			// method_14460().method_14437() is true; otherwise it is INCOMPATIBLE and leads to the
			// download prompt instead of activation.
			return new PackDetection(
				installedV13.method_14460().method_14437() ? DetectionState.DISABLED : DetectionState.INCOMPATIBLE,
				installedV13
			);
		}

		class_3288 legacy = manager.method_14441().stream()
			.filter(VelneZaResourcePackActivator::isOptionalLocalPack)
			.filter(VelneZaResourcePackActivator::matchesVelneZaAdditionalResources)
			.findFirst()
			.orElse(null);
		// The profile is null only in the MISSING case; OUTDATED carries the first older-named
		// pack found.
		return new PackDetection(legacy == null ? DetectionState.MISSING : DetectionState.OUTDATED, legacy);
	}

	private static void handleDetection(class_310 client, PackDetection detection) {
		if (detection.state == DetectionState.ACTIVE) {
			VelneZaDiagnostics.info("[VelneZa] Additionnal Resources v1.3 already active; no action required.");
			return;
		}
		// A null profile is written as "none", so MISSING always yields "MISSING:none"; repeats
		// are suppressed until the signature changes or the connection state resets.
		String profileId = detection.profile == null ? "none" : detection.profile.method_14463();
		String signature = detection.state.name() + ':' + profileId;
		if (signature.equals(lastPromptSignature)) {
			return;
		}
		lastPromptSignature = signature;

		// Only DISABLED can be fixed in place; OUTDATED, MISSING and INCOMPATIBLE all lead to the
		// download prompt.
		if (detection.state == DetectionState.DISABLED) {
			showActivationPrompt(client, detection.profile);
		} else {
			showDownloadPrompt(client, detection.state);
		}
	}

	private static void showActivationPrompt(class_310 client, class_3288 profile) {
		boolean english = LanguageUtil.isEnglish();
		// The dialog is closed before acting on the answer; choosing the second button only closes
		// it, and activation runs only after the first button.
		client.method_1507(new class_410(
			confirmed -> {
				client.method_1507(null);
				if (confirmed) {
					activateWithConsent(client, profile);
				}
			},
			class_2561.method_43470(english ? "VelneZa resources v1.3" : "Ressources VelneZa v1.3"),
			class_2561.method_43470(english
				? "VelneZa : Additionnal Ressources - v1.3 is installed but disabled. Enable it now?"
				: "VelneZa : Additionnal Ressources - v1.3 est installé mais désactivé. L’activer maintenant ?"),
			class_2561.method_43470(english ? "Enable" : "Activer"),
			class_2561.method_43470(english ? "Later" : "Plus tard")
		));
	}

	private static void showDownloadPrompt(class_310 client, DetectionState state) {
		boolean english = LanguageUtil.isEnglish();
		// MISSING and any other state fall to the default message.
		String reason = switch (state) {
			case OUTDATED -> english
				? "An older VelneZa pack was detected."
				: "Une ancienne version du pack VelneZa a été détectée.";
			case INCOMPATIBLE -> english
				? "The installed v1.3 pack is incompatible or invalid."
				: "Le pack v1.3 installé est incompatible ou invalide.";
			default -> english
				? "The VelneZa: Additional Resources 1.3 resource pack is not installed."
				: "Le pack de ressources VelneZa : Additional Ressources 1.3 n’est pas installé.";
		};
		String instructions = english
			? reason + " Open the latest League-Way version on Modrinth, install the Additional resources pack, then restart Minecraft."
			: reason + " Ouvrez la dernière version de League-Way sur Modrinth, installez le pack Ressources additionnelles, puis redémarrez Minecraft.";
		client.method_1507(new class_410(
			confirmed -> {
				client.method_1507(null);
				if (confirmed) {
					class_156.method_668().method_670(downloadUrl());
				}
			},
			class_2561.method_43470(english ? "VelneZa resources required" : "Ressources VelneZa requises"),
			class_2561.method_43470(instructions),
			class_2561.method_43470(english ? "Open Modrinth" : "Ouvrir Modrinth"),
			class_2561.method_43470(english ? "Later" : "Plus tard")
		));
	}

	/**
	 * Fills the template with the loaded mod's version string, so version "2.0" gives the template
	 * with "2.0" in it; a missing mod container, a blank version or any error gives the general
	 * versions page.
	 */
	private static String downloadUrl() {
		try {
			return FabricLoader.getInstance().getModContainer("velneza")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.filter(version -> !version.isBlank())
				.map(version -> DOWNLOAD_URL_TEMPLATE.formatted(version))
				.orElse(DOWNLOAD_URL_FALLBACK);
		} catch (Throwable ignored) {
			return DOWNLOAD_URL_FALLBACK;
		}
	}

	/**
	 * Preconditions are checked again when the player confirms, not when the prompt was built; the
	 * first group returns silently and the later refusals explain themselves in chat.
	 */
	private static void activateWithConsent(class_310 client, class_3288 profile) {
		if (activationInProgress || client == null || profile == null || client.field_1687 == null
			|| client.field_1724 == null || client.method_1562() == null || client.field_1761 == null) {
			return;
		}
		if (client.method_18506() != null) {
			notify(client, "§e[VelneZa] Chargement Minecraft en cours. Refermez ensuite /velneza pour réessayer.",
				"§e[VelneZa] Minecraft is still loading. Close /velneza again to retry.");
			return;
		}
		if (SensitiveScreenActivity.isActive()) {
			notify(client, "§e[VelneZa] Fermez la marmite ou le stockage Cobblemon, puis réessayez dans quelques secondes.",
				"§e[VelneZa] Close the Cooking Pot or Cobblemon storage, then retry in a few seconds.");
			return;
		}

		class_3283 manager = client.method_1520();
		// Looks the profile up again by id, so a pack removed or changed since detection is
		// caught: it must still be optional, still match, and still pass method_14437.
		class_3288 current = manager.method_14449(profile.method_14463());
		if (current == null || !isOptionalLocalPack(current) || !matchesRequiredPack(current)
			|| !current.method_14460().method_14437()) {
			notify(client, "§c[VelneZa] Le pack v1.2 n’est plus disponible ou compatible.",
				"§c[VelneZa] The v1.2 pack is no longer available or compatible.");
			return;
		}

		// Snapshot the current selection so it can be restored if enabling or reloading fails.
		Set<String> previousEnabled = new LinkedHashSet<>(manager.method_29210());
		List<String> previousSelected = new ArrayList<>(client.field_1690.field_1887);
		List<String> previousIncompatible = new ArrayList<>(client.field_1690.field_1846);
		try {
			// Disables every other VelneZa additional-resources pack so only this one ends up
			// enabled.
			for (class_3288 candidate : manager.method_14441()) {
				if (isOptionalLocalPack(candidate) && matchesVelneZaAdditionalResources(candidate)
					&& !candidate.method_14463().equals(current.method_14463())) {
					manager.method_49428(candidate.method_14463());
				}
			}
			// Enabling counts as done when method_49427 returns true or the id is already in the
			// enabled set; otherwise the throw leads to the rollback in the catch block.
			if (!manager.method_49427(current.method_14463())
				&& !manager.method_29210().contains(current.method_14463())) {
				throw new IllegalStateException("profile_enable_rejected");
			}
			// Options are written before the reload starts; if the reload fails, restoreSelection
			// writes them back.
			persistSelection(client, current);
			// Set only after enabling succeeded, so an exception above leaves it false; it is
			// cleared again in the completion callback or in the catch block.
			activationInProgress = true;
			// Captured so a reload that finishes after a join or disconnect skips both the
			// rollback and the chat messages.
			long activationGeneration = CONNECTION_GENERATION.get();
			PhoneResourceReloadCoordinator.onResourceReload();
			// The completion runs on the client thread; success also requires the required pack to
			// be enabled after the reload, otherwise the earlier enabled set and option lists are
			// put back.
			client.method_1521().whenComplete((ignored, error) -> client.execute(() -> {
				activationInProgress = false;
				if (activationGeneration != CONNECTION_GENERATION.get()) {
					return;
				}
				if (error != null || findEnabledRequiredPack(client.method_1520()) == null) {
					restoreSelection(client, previousEnabled, previousSelected, previousIncompatible);
					notify(client, "§c[VelneZa] Échec du chargement. La sélection précédente a été restaurée.",
						"§c[VelneZa] Loading failed. Your previous selection was restored.");
					VelneZaDiagnostics.error("[VelneZa] Consented resource-pack reload failed: "
						+ (error == null ? "v1.2_not_enabled" : error.getMessage()));
					return;
				}
				notify(client, "§a[VelneZa] Ressources additionnelles v1.2 activées.",
					"§a[VelneZa] Additionnal Resources v1.2 enabled.");
			}));
		} catch (Throwable error) {
			activationInProgress = false;
			restoreSelection(client, previousEnabled, previousSelected, previousIncompatible);
			notify(client, "§c[VelneZa] Impossible d’activer le pack v1.2.",
				"§c[VelneZa] Unable to enable the v1.2 pack.");
			VelneZaDiagnostics.error("[VelneZa] Resource-pack activation failed: " + error.getMessage());
		}
	}

	/**
	 * Changes the live option lists in place, which is why activateWithConsent copies them
	 * beforehand.
	 */
	private static void persistSelection(class_310 client, class_3288 selected) {
		String selectedId = selected.method_14463();
		// Removes other VelneZa ids and appends the selected one if absent. All VelneZa ids,
		// the selected one included, leave field_1846. The options are then written with
		// method_1640.
		client.field_1690.field_1887.removeIf(id -> matchesVelneZaAdditionalResourcesText(id)
			&& !selectedId.equals(id));
		if (!client.field_1690.field_1887.contains(selectedId)) {
			client.field_1690.field_1887.add(selectedId);
		}
		client.field_1690.field_1846.removeIf(VelneZaResourcePackActivator::matchesVelneZaAdditionalResourcesText);
		client.field_1690.method_1640();
	}

	/**
	 * Puts back the snapshots taken before activation; a failure here is logged and swallowed, so
	 * the caller's chat message still appears.
	 */
	private static void restoreSelection(
		class_310 client,
		Collection<String> enabled,
		List<String> selected,
		List<String> incompatible
	) {
		try {
			client.method_1520().method_14447(enabled);
			client.field_1690.field_1887.clear();
			client.field_1690.field_1887.addAll(selected);
			client.field_1690.field_1846.clear();
			client.field_1690.field_1846.addAll(incompatible);
			client.field_1690.method_1640();
		} catch (Throwable restoreError) {
			VelneZaDiagnostics.error("[VelneZa] Resource-pack selection rollback failed: " + restoreError.getMessage());
		}
	}

	private static class_3288 findEnabledRequiredPack(class_3283 manager) {
		return manager.method_14444().stream()
			.filter(VelneZaResourcePackActivator::isOptionalLocalPack)
			.filter(VelneZaResourcePackActivator::matchesRequiredPack)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Every lookup in this class passes through this filter, so profiles it rejects are never
	 * counted, disabled or enabled here.
	 */
	private static boolean isOptionalLocalPack(class_3288 profile) {
		return profile != null
			&& profile.method_29483() != class_5352.field_25350
			&& !profile.method_14465()
			&& !profile.method_14464();
	}

	/**
	 * The required name normalizes to "velnezaadditionnalressourcesv13", so case, spaces and
	 * punctuation in the id, title and description do not affect the match.
	 */
	private static boolean matchesRequiredPack(class_3288 profile) {
		// Substring match on the normalized id, title and description. "VelneZa : Additionnal
		// Ressources - v1.3" becomes "leaguewayadditionnalressourcesv13", which "v1.3.1" ("…v131")
		// also contains.
		return normalizedProfile(profile).contains(normalize(REQUIRED_DISPLAY_NAME));
	}

	/**
	 * Wider than matchesRequiredPack: it checks no version, so it finds older packs for OUTDATED
	 * and the sibling packs that activation disables.
	 */
	private static boolean matchesVelneZaAdditionalResources(class_3288 profile) {
		return matchesVelneZaAdditionalResourcesText(profile.method_14463() + " "
			+ profile.method_14457().getString() + " " + profile.method_14459().getString());
	}

	/**
	 * Each of the four checks pairs one spelling of "additional" with one spelling of "resources".
	 */
	private static boolean matchesVelneZaAdditionalResourcesText(String text) {
		String normalized = normalize(text);
		return normalized.contains("leaguewayadditionalresources")
			|| normalized.contains("leaguewayadditionnalressources")
			|| normalized.contains("leaguewayadditionalressources")
			|| normalized.contains("leaguewayadditionnalresources");
	}

	private static String normalizedProfile(class_3288 profile) {
		return normalize(profile.method_14463() + " "
			+ profile.method_14457().getString() + " "
			+ profile.method_14459().getString());
	}

	/**
	 * Lowercases with Locale.ROOT and drops every character outside a-z and 0-9, so "v1.3" becomes
	 * "v13"; null gives an empty string.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Joins the enabled ids in their order with NUL separators after dropping duplicates, so any
	 * change in order or membership gives a new fingerprint.
	 */
	private static String enabledFingerprint(class_3283 manager) {
		return String.join("\0", new LinkedHashSet<>(manager.method_29210()));
	}

	/**
	 * Messages are shown to the player only; with no player they are dropped.
	 */
	private static void notify(class_310 client, String french, String english) {
		if (client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? english : french), false);
		}
	}

	private enum DetectionState {
		ACTIVE, DISABLED, OUTDATED, MISSING, INCOMPATIBLE
	}

	/**
	 * profile is the matched pack, or null when the state is MISSING.
	 */
	private record PackDetection(DetectionState state, class_3288 profile) {
	}
}
