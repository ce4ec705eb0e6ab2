/*
 * Keeps one pending community-creation request across a bank deposit, both in memory and as JSON
 * in the config directory so it survives a restart. prepare stores the form values for 20 minutes,
 * and attachTransaction links the bank transaction id. onBankState reacts only to states for that
 * id: a completed deposit reopens the creation screen with the saved values, and a stopping state
 * informs the player. Either outcome ends in clear. current reloads from disk when memory is empty
 * and drops an expired intent.
 */
package net.velneza.community;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.community.gui.CreateCommunityScreen;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Conserve l'intention de creation pendant le depot bancaire, pour rouvrir l'ecran une fois le depot termine. */
public final class CommunityCreationDepositIntent {
    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("velneza-community-creation-deposit.json");
    /**
     * Null means nothing is held in memory. current then tries the file.
     */
    private static Intent intent;
    private CommunityCreationDepositIntent() {}

    /**
     * Replaces any earlier intent. The return value reports only whether it was persisted; the
     * in-memory intent stays even when saving fails. Created at T, it expires at T+1200000.
     */
    public static synchronized boolean prepare(String name, String tag, String type, String color, String description, double grossPokedollar) {
        Intent next = new Intent();
        next.name = name; next.tag = tag; next.type = type; next.color = color; next.description = description;
        next.grossPokedollar = grossPokedollar; next.createdAtMs = System.currentTimeMillis();
        next.expiresAtMs = next.createdAtMs + TimeUnit.MINUTES.toMillis(20);
        intent = next;
        return save();
    }

    /**
     * The camelCase key is tried first, then snake_case. If both are blank, the intent keeps no
     * transaction and onBankState ignores every state.
     */
    public static synchronized boolean attachTransaction(JsonObject response) {
        Intent current = current();
        if (current == null || response == null) return false;
        current.transactionId = string(response, "transactionId");
        if (current.transactionId.isBlank()) current.transactionId = string(response, "transaction_id");
        if (current.transactionId.isBlank()) return false;
        return save();
    }

    /**
     * The check runs under the lock and the actions run outside it. States not listed below leave
     * the intent in place.
     */
    public static void onBankState(String state, String transactionId) {
        Intent current;
        synchronized (CommunityCreationDepositIntent.class) {
            current = current();
            if (current == null || current.transactionId.isBlank() || !current.transactionId.equals(transactionId)) return;
        }
        if ("COMPLETED".equals(state)) CompletableFuture.delayedExecutor(900, TimeUnit.MILLISECONDS).execute(() -> reopen(current));
        else if ("CANCELLED".equals(state) || "EXPIRED".equals(state) || "REVIEW".equals(state) || "REFUND_REVIEW".equals(state)) {
            chat(tr("§cLe dépôt de création a été arrêté (" + state + "). Aucune communauté n'a été créée.",
                "§cThe community deposit stopped (" + state + "). No community was created."));
            clear();
        }
    }

    /**
     * The intent is cleared on the client thread only after the screen is opened.
     */
    private static void reopen(Intent completed) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            chat(tr("§aDépôt terminé. Vérifiez puis confirmez le nouveau devis de création.",
                "§aDeposit completed. Review and confirm the refreshed creation quote."));
            client.method_1507(new CreateCommunityScreen(null, completed.name, completed.tag, completed.type,
                completed.color, completed.description, true));
            clear();
        });
    }

    /**
     * Uses <=, so an intent at exactly expiresAtMs already counts as expired.
     */
    private static synchronized Intent current() { if (intent == null) load(); if (intent != null && intent.expiresAtMs <= System.currentTimeMillis()) clear(); return intent; }
    /**
     * A read or parse failure leaves intent null and keeps the file. The warning is logged at most
     * once per 30 s.
     */
    private static synchronized void load() { try { if (Files.exists(FILE)) intent = GSON.fromJson(Files.readString(FILE), Intent.class); } catch (Exception error) { intent = null; VelneZaDiagnostics.warnRateLimited("community-deposit-intent-load", 30_000, "[Community] Unable to load creation deposit recovery: {}", error.getMessage()); } }
    /**
     * Writes a sibling temp file, then moves it over the target. If the atomic move fails, it
     * falls back to a plain replace. Returns false when there is nothing to save or the write
     * fails.
     */
    private static synchronized boolean save() { if (intent == null) return false; try { Files.createDirectories(FILE.getParent()); Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp"); Files.writeString(temp, GSON.toJson(intent), StandardCharsets.UTF_8); try { Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (Exception ignored) { Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING); } return true; } catch (Exception error) { VelneZaDiagnostics.warnRateLimited("community-deposit-intent-save", 30_000, "[Community] Unable to persist creation deposit recovery: {}", error.getMessage()); return false; } }
    /**
     * Memory is reset even if deleting the file fails.
     */
    public static synchronized void clear() { intent = null; try { Files.deleteIfExists(FILE); } catch (Exception error) { VelneZaDiagnostics.warnRateLimited("community-deposit-intent-clear", 30_000, "[Community] Unable to clear creation deposit recovery: {}", error.getMessage()); } }
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    private static void chat(String message) { class_310 client = class_310.method_1551(); if (client != null && client.field_1705 != null) client.field_1705.method_1743().method_1812(class_2561.method_43470(message)); }
    /**
     * A null object, a missing key or an unreadable value all give an empty string.
     */
    private static String string(JsonObject value, String key) { try { return value != null && value.has(key) ? value.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }

    private static final class Intent {
        /**
         * Gson builds instances through this no-argument constructor, so these defaults fill
         * fields missing from the file.
         */
        String name = "", tag = "", type = "open", color = "#A855F7", description = "", transactionId = "";
        double grossPokedollar; long createdAtMs; long expiresAtMs;
    }
}
