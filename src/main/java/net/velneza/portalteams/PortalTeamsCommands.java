/*
 * Builds a client-side Brigadier command tree for managing a portal team group, plus notification
 * preferences for team listings. Each executor passes its parsed arguments to a private handler
 * and returns 1, whether or not the handler succeeds. Handlers read the current group and pending
 * join requests from GroupSessionManager. Requests go out through GroupApiService with success and
 * error callbacks, and results are printed locally through sendFeedback. Notification subcommands
 * change the shared PortalTeamNotificationSettings instance, and most of them then print its state
 * through showNotificationSettings.
 */
package net.velneza.portalteams;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Holds only static members and has no fields. Handlers reach shared state through the get()
 * accessors of GroupSessionManager, GroupApiService and PortalTeamNotificationSettings.
 */
public class PortalTeamsCommands {

	/**
	 * Registers the tree under "portal-teams". Because of that literal, a bare /portal-teams warps
	 * instead of opening the portal menu.
	 */
	public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
		dispatcher.register(buildPortalTeamsSubcommand("portal-teams"));
	}

	/**
	 * Returns the tree built for the "portal-teams" literal without registering it, so the caller
	 * decides where it is attached.
	 */
	public static LiteralArgumentBuilder<FabricClientCommandSource> buildPortalTeamsSubcommand() {
		return buildPortalTeamsSubcommand("portal-teams");
	}

	/**
	 * The literal only affects the root's own executor: "portal-teams" in any letter case warps,
	 * and any other literal opens the portal menu with a null listing id. Every subcommand below
	 * is identical for all literals; for example, a root of "PORTAL-TEAMS" still warps.
	 */
	public static LiteralArgumentBuilder<FabricClientCommandSource> buildPortalTeamsSubcommand(String literal) {
		return ClientCommandManager.literal(literal)
			.executes(ctx -> {
				if ("portal-teams".equalsIgnoreCase(literal)) {
					warpPortalTeams();
				} else {
					openPortalMenu(null);
				}
				return 1;
			})
			.then(ClientCommandManager.literal("accept")
				.then(ClientCommandManager.argument("player", StringArgumentType.string())
					.suggests((ctx, builder) -> class_2172.method_9265(getOnlinePlayerNames(), builder))
					.executes(ctx -> {
						// StringArgumentType.string() accepts one unquoted word or a quoted
						// string, so a name containing spaces must be typed in quotes.
						String playerName = StringArgumentType.getString(ctx, "player");
						handleAccept(playerName);
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("deny")
				.then(ClientCommandManager.argument("player", StringArgumentType.string())
					.suggests((ctx, builder) -> class_2172.method_9265(getOnlinePlayerNames(), builder))
					.executes(ctx -> {
						String playerName = StringArgumentType.getString(ctx, "player");
						handleDeny(playerName);
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("refuse")
				.then(ClientCommandManager.argument("player", StringArgumentType.string())
					.suggests((ctx, builder) -> class_2172.method_9265(getOnlinePlayerNames(), builder))
					.executes(ctx -> {
						// "refuse" is an alias of "deny" and goes to the same handler.
						String playerName = StringArgumentType.getString(ctx, "player");
						handleDeny(playerName);
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("leave")
				.executes(ctx -> {
					handleLeave();
					return 1;
				})
			)
			.then(ClientCommandManager.literal("list")
				.executes(ctx -> {
					handleList();
					return 1;
				})
			)
			.then(ClientCommandManager.literal("invite")
				.then(ClientCommandManager.argument("player", StringArgumentType.string())
					.suggests((ctx, builder) -> class_2172.method_9265(getOnlinePlayerNames(), builder))
					.executes(ctx -> {
						String targetName = StringArgumentType.getString(ctx, "player");
						handleInvite(targetName);
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("promote")
				.then(ClientCommandManager.argument("player", StringArgumentType.string())
					.suggests((ctx, builder) -> class_2172.method_9265(getCurrentMemberNames(), builder))
					.executes(ctx -> {
						// Suggestions here come from the current group's members rather than from
						// online players, because handlePromote only accepts a member name.
						handlePromote(StringArgumentType.getString(ctx, "player"));
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("join")
				.then(ClientCommandManager.argument("id", StringArgumentType.string())
					.executes(ctx -> {
						// The listing id is free text with no suggestions; the server decides
						// whether it exists.
						String targetListingId = StringArgumentType.getString(ctx, "id");
						handleJoin(targetListingId);
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("info")
				.then(ClientCommandManager.argument("id", StringArgumentType.string())
					.executes(ctx -> {
						// Passes the id to the same menu the bare alias opens, which there
						// receives null instead.
						openPortalMenu(StringArgumentType.getString(ctx, "id"));
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("invite-refuse")
				.then(ClientCommandManager.argument("id", StringArgumentType.string())
					.executes(ctx -> {
						handleRefuseInvite(StringArgumentType.getString(ctx, "id"));
						return 1;
					})
				)
			)
			.then(ClientCommandManager.literal("party")
				.then(ClientCommandManager.literal("retry")
					.executes(ctx -> {
						// A null player makes handlePartyRetry target the local player's own uuid.
						handlePartyRetry(null);
						return 1;
					})
					.then(ClientCommandManager.argument("player", StringArgumentType.string())
						.suggests((ctx, builder) -> class_2172.method_9265(getCurrentMemberNames(), builder))
						.executes(ctx -> {
							handlePartyRetry(StringArgumentType.getString(ctx, "player"));
							return 1;
						})
					)
				)
			)
			.then(buildNotificationCommands("notifications"));
	}

	/**
	 * The bare literal and "filter" both open the settings screen. The remaining subcommands
	 * change a setting: some then print the full settings through showNotificationSettings, others
	 * print a single confirmation line.
	 */
	private static LiteralArgumentBuilder<FabricClientCommandSource> buildNotificationCommands(String literal) {
		return ClientCommandManager.literal(literal)
			.executes(ctx -> {
				openNotificationSettings();
				return 1;
			})
			.then(ClientCommandManager.literal("on").executes(ctx -> {
				setNotifications(true);
				return 1;
			}))
			.then(ClientCommandManager.literal("off").executes(ctx -> {
				setNotifications(false);
				return 1;
			}))
			.then(ClientCommandManager.literal("sound")
				.then(ClientCommandManager.literal("on").executes(ctx -> {
					setNotificationSound(true);
					return 1;
				}))
				.then(ClientCommandManager.literal("off").executes(ctx -> {
					setNotificationSound(false);
					return 1;
				})))
			.then(ClientCommandManager.literal("ignore")
				.then(ClientCommandManager.argument("id", StringArgumentType.string())
					.executes(ctx -> {
						// The confirmation is printed as soon as ignore returns; this method does
						// not save or check the id.
						PortalTeamNotificationSettings.get().ignore(StringArgumentType.getString(ctx, "id"));
						sendFeedback(PortalTeamsI18n.tr("§7[PortalTeams] Annonce ignorée.", "§7[PortalTeams] Listing ignored."));
						return 1;
					})))
			.then(ClientCommandManager.literal("filter")
				.executes(ctx -> {
					openNotificationSettings();
					return 1;
				})
				.then(ClientCommandManager.literal("reset")
					.executes(ctx -> {
						// The settings are printed after the reset so the player sees the cleared
						// filters.
						PortalTeamNotificationSettings.get().resetFilters();
						showNotificationSettings();
						return 1;
					}))
				.then(ClientCommandManager.literal("access")
					.then(ClientCommandManager.argument("mode", StringArgumentType.word())
						.suggests((ctx, builder) -> class_2172.method_9265(List.of("all", "open", "request"), builder))
						.executes(ctx -> {
							// word() accepts any single token and the suggestions do not limit
							// input, so the mode is checked in setNotificationAccess.
							setNotificationAccess(StringArgumentType.getString(ctx, "mode"));
							return 1;
						})))
				.then(ClientCommandManager.literal("activity")
					.then(ClientCommandManager.argument("activity", StringArgumentType.word())
						.suggests((ctx, builder) -> class_2172.method_9265(List.of("dungeon", "raid", "hideout", "portal"), builder))
						.executes(ctx -> {
							// Each call toggles one value, so running the same activity twice
							// turns it on and then off again. The value is passed through without
							// checking it against the suggested list.
							PortalTeamNotificationSettings.get().toggleActivity(StringArgumentType.getString(ctx, "activity"));
							showNotificationSettings();
							return 1;
						})))
				.then(ClientCommandManager.literal("tier")
					.then(ClientCommandManager.argument("tier", StringArgumentType.word())
						.suggests((ctx, builder) -> class_2172.method_9265(List.of("T1", "T2", "T3", "T4", "T5"), builder))
						.executes(ctx -> {
							PortalTeamNotificationSettings.get().toggleTier(StringArgumentType.getString(ctx, "tier"));
							showNotificationSettings();
							return 1;
						}))));
	}

	/**
	 * Feeds the suggestions of every subcommand that targets a player, except promote and party
	 * retry.
	 */
	private static List<String> getOnlinePlayerNames() {
		return PortalTeamOnlinePlayers.suggestions();
	}

	/**
	 * Returns an empty list when there is no group or no member list, and drops members without a
	 * name; for example, members named "A", null and "B" give ["A", "B"].
	 */
	private static List<String> getCurrentMemberNames() {
		GroupListing group = GroupSessionManager.get().getCurrentGroup();
		if (group == null || group.members == null) {
			return List.of();
		}
		return group.members.stream()
				.map(member -> member.name)
				.filter(Objects::nonNull)
				.toList();
	}

	/**
	 * The screen is created and set inside client.execute, so it is opened as a queued task rather
	 * than directly in the command callback.
	 */
	private static void openPortalMenu(String findParamId) {
		class_310 client = class_310.method_1551();
		client.execute(() -> client.method_1507(new PortalDungeonNpcScreen(findParamId)));
	}

	private static void openNotificationSettings() {
		class_310 client = class_310.method_1551();
		// The parent is read before the delay. If the open screen is a class_408 instance, the
		// parent is null; otherwise the open screen becomes the parent.
		class_437 parent = client.field_1755 instanceof class_408 ? null : client.field_1755;
		// Waits 50 ms on CompletableFuture's shared delayed executor, then queues the screen
		// change back onto the client with execute.
		CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() -> client.execute(
				() -> client.method_1507(new PortalTeamNotificationScreen(parent))));
	}

	private static void warpPortalTeams() {
		class_310 client = class_310.method_1551();
		// A warning is shown instead of warping when field_1724 or its field_3944 is null, or when
		// method_1542 returns true.
		if (client.field_1724 == null || client.field_1724.field_3944 == null || client.method_1542()) {
			sendFeedback(PortalTeamsI18n.tr(
					"§c[PortalTeams] Le warp nécessite une connexion à un serveur.",
					"§c[PortalTeams] The warp requires a server connection."));
			return;
		}
		// Sends the text "warp PortalTeams" as given, without a leading slash, through
		// method_45731.
		client.field_1724.field_3944.method_45731("warp PortalTeams");
	}

	/**
	 * The flag is saved before the confirmation line, so the message only appears after save
	 * returns.
	 */
	private static void setNotifications(boolean value) {
		PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
		settings.enabled = value;
		settings.save();
		sendFeedback(value
				? PortalTeamsI18n.tr("§a[PortalTeams] Notifications activées.", "§a[PortalTeams] Notifications enabled.")
				: PortalTeamsI18n.tr("§e[PortalTeams] Notifications désactivées.", "§e[PortalTeams] Notifications disabled."));
	}

	/**
	 * Unlike setNotifications, this prints the whole settings block instead of a single
	 * confirmation line.
	 */
	private static void setNotificationSound(boolean value) {
		PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
		settings.sound = value;
		settings.save();
		showNotificationSettings();
	}

	private static void setNotificationAccess(String value) {
		// Lowercasing with Locale.ROOT makes "OPEN" become "open" whatever the default locale is.
		// Any value outside all, open and request leaves the settings unchanged.
		String normalized = value.toLowerCase(java.util.Locale.ROOT);
		if (!List.of("all", "open", "request").contains(normalized)) {
			sendFeedback(PortalTeamsI18n.tr("§cMode invalide : all, open ou request.", "§cInvalid mode: all, open or request."));
			return;
		}
		PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
		settings.access = normalized;
		settings.save();
		showNotificationSettings();
	}

	/**
	 * Prints the settings in five chat lines after a header. An empty activity or tier set is
	 * shown as "All" ("Toutes"), meaning that filter lets everything through.
	 */
	private static void showNotificationSettings() {
		PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
		String all = PortalTeamsI18n.tr("Toutes", "All");
		sendFeedback(PortalTeamsI18n.tr("§d§l=== Notifications Portal Team ===", "§d§l=== Portal Team Notifications ==="));
		sendFeedback((settings.enabled ? "§aON" : "§cOFF") + " §7• " + PortalTeamsI18n.tr("son : ", "sound: ")
				+ (settings.sound ? "§aON" : "§cOFF"));
		sendFeedback("§7" + PortalTeamsI18n.tr("Accès : §f", "Access: §f") + settings.access);
		sendFeedback("§7" + PortalTeamsI18n.tr("Activités : §f", "Activities: §f")
			+ (settings.activities.isEmpty() ? all : String.join(", ", settings.activities)));
		sendFeedback("§7" + PortalTeamsI18n.tr("Tiers : §f", "Tiers: §f")
			+ (settings.tiers.isEmpty() ? all : String.join(", ", settings.tiers)));
		sendFeedback(PortalTeamsI18n.tr("§8Utilisez filter activity/tier pour activer ou retirer chaque filtre.",
				"§8Use filter activity/tier to toggle each filter."));
	}

	/**
	 * Only sends the refusal for the current player's uuid; no local group or request state is
	 * changed on success.
	 */
	private static void handleRefuseInvite(String listingId) {
		String uuid = PortalTeamsIdentity.currentUuid();
		GroupApiService.get().refuseInvite(listingId, uuid,
				ok -> sendFeedback(PortalTeamsI18n.tr("§e[PortalTeams] Invitation refusée.", "§e[PortalTeams] Invitation refused.")),
				err -> sendFeedback("§c[PortalTeams] " + err));
	}

	/**
	 * The target defaults to the local player's uuid. With a name, the first member whose name
	 * matches case-insensitively is used, and no match aborts with "Member not found".
	 */
	private static void handlePartyRetry(String playerName) {
		GroupListing group = GroupSessionManager.get().getCurrentGroup();
		if (group == null) {
			sendFeedback(PortalTeamsI18n.tr("§c[PortalTeams] Aucun groupe actif.", "§c[PortalTeams] No active group."));
			return;
		}
		String targetUuid = PortalTeamsIdentity.currentUuid();
		if (playerName != null && group.members != null) {
			GroupListing.MemberInfo member = group.members.stream()
					.filter(entry -> entry.name != null && entry.name.equalsIgnoreCase(playerName))
					.findFirst()
					.orElse(null);
			if (member == null) {
				sendFeedback(PortalTeamsI18n.tr("§cMembre introuvable.", "§cMember not found."));
				return;
			}
			targetUuid = member.uuid;
		}
		PortalTeamPartyBridge.retry(group.id, targetUuid);
	}

	/**
	 * Finds the first pending request whose player name matches case-insensitively, then needs an
	 * active group before responding. The success callback calls resolveRequest and the error
	 * callback calls finishRequestResponse, so every response that beginRequestResponse allowed
	 * ends in one of the two.
	 */
	private static void handleAccept(String playerName) {
		final boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
		GroupSessionManager manager = GroupSessionManager.get();
		List<GroupListing.JoinRequestNotification> requests = manager.getPendingRequests();

		GroupListing.JoinRequestNotification target = null;
		for (GroupListing.JoinRequestNotification req : requests) {
			if (req.playerName.equalsIgnoreCase(playerName)) {
				target = req;
				break;
			}
		}

		if (target == null) {
			sendFeedback(isEn
					? "§c[PortalTeams] §fNo pending request found for §6" + playerName
					: "§c[PortalTeams] §fAucune demande trouvée pour §6" + playerName);
			return;
		}

		GroupListing.JoinRequestNotification targetRequest = target;
		GroupListing current = manager.getCurrentGroup();
		if (current == null) {
			sendFeedback(isEn
				? "§c[PortalTeams] §fYou don't have an active group."
				: "§c[PortalTeams] §fVous n'avez pas de groupe actif.");
			return;
		}

		GroupListing.RespondRequest respond = new GroupListing.RespondRequest();
		// When beginRequestResponse returns false, the method stops silently with no feedback and
		// no API call.
		if (!manager.beginRequestResponse(targetRequest.requestId)) return;
		respond.requestId = targetRequest.requestId;
		respond.actorUuid = PortalTeamsIdentity.currentUuid();
		// Both actor and leader are set to the local player's uuid; this method does not check
		// that the local player leads the group.
		respond.leaderUuid = PortalTeamsIdentity.currentUuid();
		respond.playerUuid = targetRequest.playerUuid;
		respond.playerName = targetRequest.playerName;
		respond.accept = true;

		GroupApiService.get().respondToRequest(current.id, respond, res -> {
			sendFeedback(isEn
					? "§a[PortalTeams] §fPlayer §6" + playerName + " §aaccepted!"
					: "§a[PortalTeams] §fJoueur §6" + playerName + " §aaccepté !");
			// The success message uses the name as typed, for example "steve", not the stored
			// request name.
			manager.resolveRequest(targetRequest.requestId, targetRequest.listingId, targetRequest.playerUuid);
		}, err -> {
			manager.finishRequestResponse(targetRequest.requestId);
			sendFeedback((isEn
				? "§c[PortalTeams] §fError: "
				: "§c[PortalTeams] §fErreur: ") + err);
		});
	}

	/**
	 * Follows the same lookup and guards as handleAccept but sends accept = false. Here the
	 * request is resolved before the feedback line, and the begin check comes after the response
	 * object is built.
	 */
	private static void handleDeny(String playerName) {
		String leaderUuid = PortalTeamsIdentity.currentUuid();
		GroupListing current = GroupSessionManager.get().getCurrentGroup();
		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

		GroupListing.JoinRequestNotification targetReq = null;
		for (GroupListing.JoinRequestNotification r : GroupSessionManager.get().getPendingRequests()) {
			if (r.playerName.equalsIgnoreCase(playerName)) {
				targetReq = r;
				break;
			}
		}
		if (targetReq == null) {
			sendFeedback(isEn
					? "§c[PortalTeams] §fNo pending request found for §6" + playerName
					: "§c[PortalTeams] §fAucune demande trouvée pour §6" + playerName);
			return;
		}
		if (current == null) {
			sendFeedback(isEn
				? "§c[PortalTeams] §fYou don't have an active group."
				: "§c[PortalTeams] §fVous n'avez pas de groupe actif.");
			return;
		}

		GroupListing.RespondRequest res = new GroupListing.RespondRequest();
		res.requestId = targetReq.requestId;
		res.actorUuid = leaderUuid;
		res.leaderUuid = leaderUuid;
		res.playerUuid = targetReq.playerUuid;
		res.playerName = targetReq.playerName;
		res.accept = false;

		GroupListing.JoinRequestNotification finalReq = targetReq;
		// Silently skips the API call when beginRequestResponse refuses; the error callback later
		// calls finishRequestResponse for the same id.
		if (!GroupSessionManager.get().beginRequestResponse(finalReq.requestId)) return;
		GroupApiService.get().respondToRequest(current.id, res, ok -> {
			GroupSessionManager.get().resolveRequest(finalReq.requestId, finalReq.listingId, finalReq.playerUuid);
			sendFeedback(isEn
					? "§e[PortalTeams] §fPlayer §6" + playerName + " §erefused."
					: "§e[PortalTeams] §fJoueur §6" + playerName + " §erefusé.");
		}, err -> {
			GroupSessionManager.get().finishRequestResponse(finalReq.requestId);
			sendFeedback((isEn
				? "§c[PortalTeams] §fError: "
				: "§c[PortalTeams] §fErreur: ") + err);
		});
	}

	/**
	 * A leader closes the listing, and any other member only leaves it. On success, both paths
	 * leave the local party and clear pending requests. On error, local state is left as it was
	 * and only the error is printed.
	 */
	private static void handleLeave() {
		String playerUuid = PortalTeamsIdentity.currentUuid();
		GroupListing current = GroupSessionManager.get().getCurrentGroup();
		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

		if (current == null) {
			sendFeedback(isEn
					? "§c[PortalTeams] §fYou are not in a group."
					: "§c[PortalTeams] §fVous n'êtes dans aucun groupe.");
			return;
		}

		// The leader check uses the uuid from PortalTeamsIdentity.currentUuid without normalizing
		// it here.
		boolean isLeader = current.isLeader(playerUuid);

		if (isLeader) {
			GroupApiService.get().closeListing(current.id, playerUuid, ok -> {
				PortalTeamPartyBridge.leaveLocalParty(current.id);
				// The leader path ends the session through handleGroupClosed with the title and
				// true, while the member path below just sets the current group to null.
				GroupSessionManager.get().handleGroupClosed(current.title, true);
				GroupSessionManager.get().getPendingRequests().clear();
				sendFeedback(isEn
						? "§e[PortalTeams] §fGroup closed."
						: "§e[PortalTeams] §fGroupe dissous.");
			}, err -> sendFeedback((isEn
					? "§c[PortalTeams] §fError: "
					: "§c[PortalTeams] §fErreur: ") + err));
		} else {
			GroupApiService.get().leaveListing(current.id, playerUuid, ok -> {
				PortalTeamPartyBridge.leaveLocalParty(current.id);
				GroupSessionManager.get().setCurrentGroup(null);
				GroupSessionManager.get().getPendingRequests().clear();
				sendFeedback(isEn
						? "§e[PortalTeams] §fYou left the group."
						: "§e[PortalTeams] §fVous avez quitté le groupe.");
			}, err -> sendFeedback((isEn
					? "§c[PortalTeams] §fError: "
					: "§c[PortalTeams] §fErreur: ") + err));
		}
	}

	/**
	 * The header shows getMemberCount over maxMembers, for example "(3/5)". Each member is tagged
	 * leader only when its role equals "leader" exactly in lower case; any other role is shown as
	 * member.
	 */
	private static void handleList() {
		GroupListing current = GroupSessionManager.get().getCurrentGroup();
		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

		if (current == null) {
			sendFeedback(isEn
					? "§c[PortalTeams] §fYou are not in a group."
					: "§c[PortalTeams] §fVous n'êtes dans aucun groupe.");
			return;
		}

		sendFeedback(isEn
				? "§b§l=== Group Members (" + current.getMemberCount() + "/" + current.maxMembers + ") ==="
				: "§b§l=== Membres du Groupe (" + current.getMemberCount() + "/" + current.maxMembers + ") ===");
		if (current.members != null) {
			for (GroupListing.MemberInfo m : current.members) {
				String role = m.role.equals("leader") ? (isEn ? "§b[Leader] " : "§b[Chef] ") : (isEn ? "§7[Member] " : "§7[Membre] ");
				sendFeedback(role + "§f" + m.name);
			}
		}
	}

	/**
	 * Needs only an active group; whether the inviter may invite, and whether the name exists, is
	 * left to GroupApiService.
	 */
	private static void handleInvite(String playerName) {
		GroupListing current = GroupSessionManager.get().getCurrentGroup();
		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
		if (current == null) {
			sendFeedback(isEn
				? "§c[PortalTeams] §fYou don't have an active group."
				: "§c[PortalTeams] §fVous n'avez pas de groupe actif.");
			return;
		}
		String myUuid = PortalTeamsIdentity.currentUuid();
		GroupApiService.get().invitePlayer(current.id, myUuid, playerName,
				ok -> sendFeedback(isEn
						? "§a[PortalTeams] §fInvitation sent to §6" + playerName
						: "§a[PortalTeams] §fInvitation envoyée à §6" + playerName),
				err -> sendFeedback((isEn
					? "§c[PortalTeams] §fInvitation error: "
					: "§c[PortalTeams] §fErreur d'invitation: ") + err));
	}

	/**
	 * Only the current leader may promote. The target is the first non-null member whose name
	 * matches case-insensitively, and it is rejected when its normalized uuid equals the local
	 * uuid, so a leader cannot promote themself.
	 */
	private static void handlePromote(String playerName) {
		GroupListing current = GroupSessionManager.get().getCurrentGroup();
		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
		String myUuid = PortalTeamsIdentity.currentUuid();
		if (current == null || !current.isLeader(myUuid)) {
			sendFeedback(isEn
					? "§c[PortalTeams] Only the leader can promote a member."
					: "§c[PortalTeams] Seul le chef peut promouvoir un membre.");
			return;
		}
		GroupListing.MemberInfo target = current.members == null ? null : current.members.stream()
				.filter(member -> member != null && member.name != null && member.name.equalsIgnoreCase(playerName))
				.findFirst()
				.orElse(null);
		if (target == null || PortalTeamsIdentity.normalize(target.uuid).equals(myUuid)) {
			sendFeedback(isEn
					? "§c[PortalTeams] Portal Team member not found."
					: "§c[PortalTeams] Membre Portal Team introuvable.");
			return;
		}
		// On success, the group returned by promoteMember replaces the current group, which
		// updates leadership locally without a separate refresh.
		GroupApiService.get().promoteMember(current.id, target.uuid, target.name, "portal_team", group -> {
			GroupSessionManager.get().setCurrentGroup(group);
			sendFeedback(isEn
					? "§a[PortalTeams] §f" + target.name + " §ais now the leader."
					: "§a[PortalTeams] §f" + target.name + " §aest maintenant chef.");
		}, error -> sendFeedback("§c[PortalTeams] " + error));
	}

	/**
	 * Sends a join request carrying the local uuid and the name returned by
	 * method_1548().method_1676(). Following the messages, a true result means the player joined
	 * directly, and false means the request is waiting for approval.
	 */
	private static void handleJoin(String listingId) {
		String playerUuid = PortalTeamsIdentity.currentUuid();

		GroupListing.JoinRequest req = new GroupListing.JoinRequest();
		req.playerUuid = playerUuid;
		req.playerName = class_310.method_1551().method_1548().method_1676();

		boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
		GroupApiService.get().requestToJoin(listingId, req, ok -> {
			if (ok) {
				sendFeedback(isEn
						? "§a[PortalTeams] §fJoined!"
						: "§a[PortalTeams] §fRejoint !");
			} else {
				sendFeedback(isEn
						? "§b[PortalTeams] §fRequest sent!"
						: "§b[PortalTeams] §fDemande envoyée !");
			}
		}, err -> sendFeedback((isEn
			? "§c[PortalTeams] §fError: "
			: "§c[PortalTeams] §fErreur: ") + err));
	}

	/**
	 * Every handler's player-visible output passes through here, wrapped with
	 * class_2561.method_43470 and handed to method_1812 of the client's field_1705.
	 */
	private static void sendFeedback(String msg) {
		class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470(msg));
	}
}
