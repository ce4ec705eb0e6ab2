/*
 * Connects the card collection to the client once. initialize registers the open key and a
 * per-tick hook that opens the collection screen and drives the booster and inventory watchers. It
 * also registers connection hooks that clear the data on disconnect and reload it on join, and the
 * /carddex command with analyse and refresh subcommands. The analyse path reads card data from the
 * main-hand item on the client thread and sends it through CardDexNetworkClient.registerCard. On
 * success it fetches the collection again so CardDexData reloads.
 */
package net.velneza.client.carddex;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Idempotent — les appels suivants à initialize() sont ignorés.
 */
public class CardDexModIntegration {

    /**
     * Kept so the tick hook can poll presses of the registered key.
     */
    private static class_304 openClasseurKey;
    /**
     * Set once by initialize and never reset; isReady reports it.
     */
    private static boolean initialized = false;

    public static void initialize() {
        if (initialized) {
            VelneZaDiagnostics.error("[VelneZa|CardDex] initialize() appelé plusieurs fois — ignoré.");
            return;
        }
        initialized = true;

        // ── Keybinding : ouvrir le Classeur avec [J] ─────────
        openClasseurKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.velneza.carddex",
                class_3675.class_307.field_1668,
                74,
                "key.categories.velneza"
        ));

        // Runs at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press. A press that cannot open the screen (no player, or
            // another screen already open) is still consumed, so presses do not pile up.
            while (openClasseurKey.method_1436()) {
                if (client.field_1724 != null && client.field_1755 == null) {
                    client.method_1507(new CardDexScreen());
                }
            }
            // The watchers run on every tick, whether or not the key was pressed.
            BoosterWatcher.onClientTick(client);
            AcademyBoosterWatcher.onClientTick(client);
            AcademyInventoryWatcher.onClientTick(client);
        });

        // Reset des watchers + effacement des données du Classeur à la déconnexion
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // clear() keeps the current collection and filter settings; only the two Academy
            // watchers are reset alongside it.
            CardDexData.clear();
            AcademyBoosterWatcher.reset();
            AcademyInventoryWatcher.reset();
        });

        // Refresh automatique du Classeur à chaque entrée en jeu.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // refreshDex clears the data before fetching, so the dex is empty until the response
            // has been parsed.
            refreshDex();
        });

        // ── Commande /carddex ────────────────────────────────
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(
                        ClientCommandManager.literal("carddex")
                                .executes(ctx -> {
                                    // Opens the screen through openClasseurDeferred, about 100 ms
                                    // later, on the client thread.
                                    CardDexModIntegration.openClasseurDeferred(ctx.getSource().getClient());
                                    return 1;
                                })
                                .then(ClientCommandManager.literal("analyse")
                                        .executes(ctx -> {
                                            analyseHandCard(ctx.getSource().getClient());
                                            return 1;
                                        })
                                )
                                .then(ClientCommandManager.literal("refresh")
                                        .executes(ctx -> {
                                            // The confirmation is queued right after the fetch
                                            // starts, not when the new data has arrived.
                                            refreshDex();
                                            class_310 c = ctx.getSource().getClient();
                                            c.execute(() -> {
                                                if (c.field_1724 != null)
                                                    c.field_1724.method_7353(class_2561.method_43470("§6[CardDex] §eDonnées actualisées."), false);
                                            });
                                            return 1;
                                        })
                                )
                )
        );

        VelneZaDiagnostics.info("[VelneZa|CardDex] Système Card Dex initialisé. (Touche: J, commande: /carddex)");
    }

    // ── Analyse de la carte en main ──────────────────────────────────────

    /**
     * Lit le composant OnyxCard sur l'item tenu en main principale,
     * l'enregistre dans le Classeur (via registerCard) et affiche le résultat dans le chat.
     *
     * Déclenché par : /carddex analyse
     *
     * Accès inventaire sur le thread client, HTTP en async (géré dans CardDexNetworkClient).
     */
    private static void analyseHandCard(class_310 client) {
        // The checks and stack reads run on the client thread; the registration result comes back
        // through a callback.
        client.execute(() -> {
            if (client.field_1724 == null) return;
            if (!SessionManager.isProgressionAllowed()) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§c[CardDex] Card registration is disabled outside the official server."
                        : "§c[CardDex] L’enregistrement des cartes est désactivé hors du serveur officiel."), false);
                return;
            }

            class_1799 handStack = client.field_1724.method_6047();
            if (handStack.method_7960()) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§c[CardDex] §7Tiens une carte dans ta main pour l'analyser !"), false);
                return;
            }

            // Lecture du composant OnyxCard depuis le CUSTOM_DATA
            class_9279 comp = handStack.method_57824(class_9334.field_49628);
            // Without a custom data component the item cannot hold card data.
            if (comp == null) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§c[CardDex] §7Cet item n'est pas une carte reconnaissable."), false);
                return;
            }

            // Card fields are read from an OnyxCard compound inside the custom data.
            class_2487 nbt = comp.method_57461();
            if (!nbt.method_10545("OnyxCard")) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§c[CardDex] §7Cet item ne contient pas de données de carte (OnyxCard)."), false);
                return;
            }

            class_2487 cardNbt = nbt.method_10562("OnyxCard");
            String templateId = cardNbt.method_10558("template_id");
            if (templateId == null || templateId.isEmpty()) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§c[CardDex] §7template_id manquant dans les données de la carte."), false);
                return;
            }

            // A missing grade is sent as -1.0 and shown with one decimal in the default locale.
            // Without an instance_uuid, a key is built from the template id, "_analyse_" and the
            // current milliseconds, e.g. "abc_analyse_" followed by that number.
            double grade = cardNbt.method_10545("grade") ? cardNbt.method_10574("grade") : -1.0;
            // instance_uuid : utiliser la valeur NBT si disponible, sinon construire une clé de travail
            String instanceUuid = (cardNbt.method_10545("instance_uuid") && !cardNbt.method_10558("instance_uuid").isEmpty())
                    ? cardNbt.method_10558("instance_uuid")
                    : templateId + "_analyse_" + System.currentTimeMillis();

            client.field_1724.method_7353(
                    class_2561.method_43470("§6[CardDex] §eAnalyse en cours : §f" + templateId
                            + " §7(grade: §e" + String.format("%.1f", grade) + "§7)..."), false);

            // Read once, so the registration and the refresh that follows use the same collection
            // even if it changes in between.
            String collection = CardDexData.getCurrentCollection();

            // Appel async géré par CardDexNetworkClient
            CardDexNetworkClient.registerCard(collection, templateId, grade, instanceUuid,
                    success -> client.execute(() -> {
                        // The callback re-enters the client thread and checks again, because the
                        // player may have left while the request was running.
                        if (client.field_1724 == null) return;
                        if (success) {
                            // On success the whole dex is fetched again and loaded through
                            // loadFromJsonOnClientThread; a failed fetch is only logged.
                            client.field_1724.method_7353(
                                    class_2561.method_43470("§6✦ §l§a[CardDex]§r §eCarte §f" + templateId
                                            + " §eenregistrée dans ton classeur ! §6✦"), false);
                            // Refresh silencieux du Dex pour mettre à jour le Classeur
                            CardDexNetworkClient.fetchDex(collection,
                                    CardDexData::loadFromJsonOnClientThread,
                                    err -> VelneZaDiagnostics.error(
                                            "[VelneZa|CardDex] Refresh après analyse échoué : " + err)
                            );
                        } else {
                            // Every failure gets this same message, whatever the cause.
                            client.field_1724.method_7353(
                                    class_2561.method_43470("§c[CardDex] §7Erreur lors de l'enregistrement. La carte est peut-être déjà dans ton classeur, ou le serveur est indisponible."), false);
                        }
                    })
            );
        });
    }


    /**
     * Skips the open-screen check that the key handler makes.
     */
    public static void openClasseur(class_310 client) {
        if (client.field_1724 != null) {
            client.method_1507(new CardDexScreen());
        }
    }

    /**
     * Waits 100 ms on a CompletableFuture delayed executor, then moves to the client thread to
     * open the screen; a null client does nothing.
     */
    public static void openClasseurDeferred(class_310 client) {
        if (client == null) return;
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> client.execute(() -> openClasseur(client)));
    }

    /**
     * Vide les données locales puis recharge l'état du classeur depuis le serveur avec la collection active.
     */
    public static void refreshDex() {
        // Because the data is cleared first, isLoaded is false and the lists are empty until the
        // response is parsed; if the fetch fails they stay empty.
        CardDexData.clear();
        CardDexNetworkClient.fetchDex(
                CardDexData.getCurrentCollection(),
                CardDexData::loadFromJsonOnClientThread,
                err -> VelneZaDiagnostics.error("[VelneZa|CardDex] Refresh échoué : " + err)
        );
    }

    /**
     * Reports only whether initialize has run, not whether any dex data has loaded.
     */
    public static boolean isReady() { return initialized; }
}
