/*
 * Keeps at most one pending rank-promotion intent in memory, mirrored to a JSON file in the config
 * directory so that it survives a restart. `prepare` stores the intent with a 20-minute expiry,
 * and `attachTransaction` adds the bank transaction id. `onBankState` then either schedules
 * `finishPromotion` or clears the intent. `finishPromotion` re-reads the rank state, checks the
 * target tier and the price ceiling, and only then calls `promote`. Every outcome there clears the
 * intent, and the static field is touched only under the class lock.
 */
package net.velneza.ranks;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Persists a pending rank-up intent while its deposit is processed by the bank. */
public final class RankPromotionDepositIntent {
    /**
     * Serialises the `Intent` fields to and from the file.
     */
    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("velneza-rank-promotion-deposit.json");
    /**
     * Null means there is no intent in memory. `current` then tries the file before concluding
     * that none exists.
     */
    private static Intent intent;

    private RankPromotionDepositIntent() {}

    /**
     * Replaces any earlier intent. A false result means the file write failed: a chat error has
     * been shown, but the intent remains in memory.
     */
    public static synchronized boolean prepare(int targetTier, double maximumPromotionLwc,
            double grossPokedollar, String idempotencyKey) {
        Intent next = new Intent();
        next.targetTier = targetTier;
        next.maximumPromotionLwc = maximumPromotionLwc;
        next.grossPokedollar = grossPokedollar;
        next.idempotencyKey = idempotencyKey;
        next.createdAtMs = System.currentTimeMillis();
        // The intent expires 1,200,000 ms after it is prepared, and `current` discards it after
        // that.
        next.expiresAtMs = next.createdAtMs + TimeUnit.MINUTES.toMillis(20);
        intent = next;
        return save();
    }

    public static synchronized void attachTransaction(JsonObject response) {
        Intent current = current();
        if (current == null || response == null) return;
        // A missing or unreadable id is stored as "", which `onBankState` never matches.
        current.transactionId = string(response, "transactionId");
        save();
    }

    public static void onBankState(String state, String transactionId) {
        // Only the lookup and the id check run under the lock. The scheduling and clearing that
        // follow run outside it. Any state other than the four listed ones is ignored.
        synchronized (RankPromotionDepositIntent.class) {
            Intent current = current();
            if (current == null || current.transactionId.isBlank()
                    || !current.transactionId.equals(transactionId)) return;
        }
        if ("COMPLETED".equals(state)) {
            // Waits 900 ms on the delayed executor's default asynchronous pool before finishing.
            CompletableFuture.delayedExecutor(900, TimeUnit.MILLISECONDS)
                    .execute(RankPromotionDepositIntent::finishPromotion);
        } else if ("CANCELLED".equals(state) || "EXPIRED".equals(state) || "REVIEW".equals(state)) {
            chat(tr(
                    "§cLe dépôt de promotion a été arrêté (" + state + "). La promotion n'a pas été débitée.",
                    "§cThe promotion deposit stopped (" + state + "). The promotion was not charged."));
            clear();
        }
    }

    private static void finishPromotion() {
        Intent current;
        // Takes the reference under the lock. The callbacks below use only this local copy.
        synchronized (RankPromotionDepositIntent.class) { current = current(); }
        if (current == null) return;
        RankApi.fetchState(state -> {
            JsonObject next = object(state, "next_grade");
            // Rejects when the fetch failed or the next grade is no longer the target. Example:
            // with target 3 and current grade 3, the rewards are treated as already synced; with
            // grade 2, the player is told to reopen /rank.
            if (!bool(state, "success") || integer(next, "tier") != current.targetTier) {
                int grade = integer(object(state, "grade"), "tier");
                if (grade >= current.targetTier) {
                    chat(tr("§aPromotion déjà validée; récompenses synchronisées.",
                            "§aPromotion already completed; rewards synchronized."));
                    RankApi.fetchLatestPromotionRewards(ignored -> {});
                } else {
                    chat(tr("§cÉtat de Grade modifié. Rouvrez /rank avant de continuer.",
                            "§cGrade state changed. Reopen /rank before continuing."));
                }
                clear();
                return;
            }
            double price = number(object(state, "promotion_quote"), "price_lwc");
            // Allows 0.000001 of rounding tolerance. For example, with a maximum of 12.5, a price
            // of 12.5000005 still proceeds.
            if (price > current.maximumPromotionLwc + 0.000001) {
                chat(tr("§eLe cours LWC a changé. Aucun achat automatique: confirmez le nouveau prix dans /rank.",
                        "§eThe LWC market moved. Nothing was auto-purchased; confirm the new price in /rank."));
                clear();
                return;
            }
            RankApi.promote(current.targetTier, result -> {
                if (bool(result, "success")) {
                    chat(tr("§6§lPROMOTION ! §fVotre Grade et toutes ses récompenses sont débloqués.",
                            "§6§lRANK UP! §fYour Grade and all its rewards are unlocked."));
                } else {
                    chat(tr("§cDépôt terminé, mais la promotion doit être reconfirmée dans /rank: ",
                            "§cDeposit completed, but promotion must be confirmed again in /rank: ")
                            + string(result, "error"));
                }
                clear();
            });
        });
    }

    private static synchronized Intent current() {
        // Loads lazily, then drops an intent that has expired or whose target is outside 1..7,
        // deleting the file as well.
        if (intent == null) load();
        if (intent != null && (intent.expiresAtMs <= System.currentTimeMillis()
                || intent.targetTier < 1 || intent.targetTier > 7)) clear();
        return intent;
    }

    private static synchronized void load() {
        try {
            // Any read or parse failure leaves no intent, rather than throwing.
            if (Files.exists(FILE)) intent = GSON.fromJson(Files.readString(FILE), Intent.class);
        } catch (Exception ignored) { intent = null; }
    }

    /**
     * Writes to a ".tmp" sibling first, then moves it over the file. An atomic move is tried
     * first, and a plain replacing move is used if that fails.
     */
    private static synchronized boolean save() {
        if (intent == null) return false;
        try {
            Files.createDirectories(FILE.getParent());
            Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(intent), StandardCharsets.UTF_8);
            try {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception error) {
            chat(tr("§cImpossible de sécuriser la reprise de promotion; dépôt non lancé.",
                    "§cCould not persist promotion recovery; deposit was not started."));
            return false;
        }
    }

    public static synchronized void clear() {
        intent = null;
        // Deletion errors are ignored, so the in-memory intent is cleared even if the file stays.
        try { Files.deleteIfExists(FILE); } catch (Exception ignored) { }
    }
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    /**
     * Callers run on async callbacks, so the message is posted through `execute` and the
     * `field_1705` check is done there.
     */
    private static void chat(String message) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1705 != null)
                client.field_1705.method_1743().method_1812(class_2561.method_43470(message));
        });
    }

    /**
     * These helpers never throw. A missing or mistyped value gives an empty object, false, 0 or
     * "".
     */
    private static JsonObject object(JsonObject value, String key) {
        return value != null && value.has(key) && value.get(key).isJsonObject()
                ? value.getAsJsonObject(key) : new JsonObject();
    }
    private static boolean bool(JsonObject value, String key) {
        try { return value != null && value.has(key) && value.get(key).getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }
    private static int integer(JsonObject value, String key) {
        try { return value != null && value.has(key) ? value.get(key).getAsInt() : 0; }
        catch (Exception ignored) { return 0; }
    }
    private static double number(JsonObject value, String key) {
        try { return value != null && value.has(key) ? value.get(key).getAsDouble() : 0; }
        catch (Exception ignored) { return 0; }
    }
    private static String string(JsonObject value, String key) {
        try { return value != null && value.has(key) ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Plain fields for Gson. The string defaults of "" keep the blank checks working for intents
     * that have no transaction yet.
     */
    private static final class Intent {
        int targetTier;
        double maximumPromotionLwc;
        double grossPokedollar;
        String idempotencyKey = "";
        String transactionId = "";
        long createdAtMs;
        long expiresAtMs;
    }
}
