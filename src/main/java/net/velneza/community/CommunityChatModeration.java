package net.velneza.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Client-side mirror of the server-versioned moderation rules, with an embedded fallback. */
public final class CommunityChatModeration {
    private CommunityChatModeration() {}
    private static final List<String> FALLBACK_SANCTIONABLE = List.of(
        "negre","negres","negro","nigger","niggers","nigga","niggas","nigge",
        "hitler","hilter","nazi","nazis","neo nazi","heil hitler",
        "ntm","motherfucker","fuckyou","fuck you","asshole",
        "encule","enculee","encules","enculees","fdp","fils de pute","salope","connard","connasse",
        "batard","batarde","trou du cul","va te faire foutre","ferme ta gueule","ta gueule","nique ta mere",
        "bougnoule","bamboula","youpin","chintok","sale arabe","sale juif",
        "grosse merde","sale merde","sale pute","bitch","biitch","cunt","dickhead","shithead","dumbass","fuckface",
        "fuck off","piece of shit","son of a bitch","fucking bitch","whore","slut","faggot","spic","kike","wetback",
        "cocksucker","scumbag","fucking whore");
    private static final List<String> FALLBACK_BLOCK_ONLY = List.of("fuck","shit","merde","putain","pute");
    private static final AtomicReference<RuleSet> RULES = new AtomicReference<>(fallback());
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();

    public static void refreshAsync() {
        if (!SessionManager.isValidated() || !REFRESHING.compareAndSet(false, true)) return;
        CommunityManager.get().getApi().fetchModerationRules().whenComplete((json, error) -> {
            REFRESHING.set(false);
            if (error != null || json == null) {
                VelneZaDiagnostics.warnRateLimited("community-moderation-rules", 30_000,
                    "[Community] Moderation rules refresh failed: {}", error == null ? "empty_response" : error.getMessage());
                return;
            }
            List<RuleInput> inputs = new ArrayList<>();
            if (json.has("rules") && json.get("rules").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("rules")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    String id = string(row, "id", "remote");
                    String severity = string(row, "severity", "SANCTIONABLE");
                    JsonArray aliases = row.has("aliases") && row.get("aliases").isJsonArray()
                        ? row.getAsJsonArray("aliases") : new JsonArray();
                    for (JsonElement alias : aliases) try {
                        inputs.add(new RuleInput(id, severity, alias.getAsString()));
                    } catch (RuntimeException ignored) {}
                }
            } else if (json.has("terms") && json.get("terms").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("terms")) try {
                    inputs.add(new RuleInput("legacy", "SANCTIONABLE", element.getAsString()));
                } catch (RuntimeException ignored) {}
            }
            if (!inputs.isEmpty()) RULES.set(compile(string(json, "revision", "remote"), inputs));
        });
    }

    public static Match match(String content) {
        String normalized = readable(content);
        RuleSet active = RULES.get();
        for (CompiledRule rule : active.rules()) {
            if (rule.pattern().matcher(normalized).find()) {
                return new Match(rule.id(), rule.term(), rule.severity(), active.revision());
            }
        }
        return null;
    }

    public static boolean blockAndReport(String scope, String channelId, String content) {
        Match match = match(content);
        if (match == null) return false;
        CommunityManager.get().getApi().reportLocalModerationBlock(scope, channelId, content, "local-" + UUID.randomUUID())
            .thenAccept(CommunityChatModeration::showStrikeFeedback)
            .exceptionally(error -> {
                VelneZaDiagnostics.warnRateLimited("community-moderation-report", 30_000,
                    "[Community] Moderation report failed: {}", error.getMessage());
                return null;
            });
        return true;
    }

    private static void showStrikeFeedback(JsonObject result) {
        if (result == null || !"SANCTIONABLE".equals(string(result, "severity", ""))) return;
        int warning = integer(result, "warning_count", 0);
        boolean muted = result.has("mute") && result.get("mute").isJsonObject()
            && result.getAsJsonObject("mute").has("active")
            && result.getAsJsonObject("mute").get("active").getAsBoolean();
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1705 == null) return;
            boolean english = LanguageUtil.isEnglish();
            String message = muted
                ? (english
                    ? "§c[VelneZa] Message blocked — LW communications muted for 4 h."
                    : "§c[VelneZa] Message bloqué — communications LW suspendues pendant 4 h.")
                : (english
                    ? "§e[VelneZa] Message blocked — warning " + warning + "/3"
                    : "§e[VelneZa] Message bloqué — avertissement " + warning + "/3");
            client.field_1705.method_1743().method_1812(class_2561.method_43470(message));
        });
    }

    private static RuleSet fallback() {
        List<RuleInput> rows = new ArrayList<>();
        FALLBACK_SANCTIONABLE.forEach(term -> rows.add(new RuleInput("embedded", "SANCTIONABLE", term)));
        FALLBACK_BLOCK_ONLY.forEach(term -> rows.add(new RuleInput("embedded_profanity", "BLOCK_ONLY", term)));
        return compile("embedded-v2", rows);
    }

    private static RuleSet compile(String revision, List<RuleInput> inputs) {
        List<CompiledRule> rules = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (RuleInput input : inputs) {
            String compact = canonical(input.term());
            String key = input.severity() + ":" + compact;
            if (compact.isBlank() || !seen.add(key)) continue;
            StringBuilder separated = new StringBuilder();
            for (int i = 0; i < compact.length(); i++) {
                if (i > 0) separated.append("[^a-z0-9]*");
                separated.append(Pattern.quote(String.valueOf(compact.charAt(i))));
            }
            rules.add(new CompiledRule(input.id(), input.term(), input.severity(),
                Pattern.compile("(^|[^a-z0-9])" + separated + "($|[^a-z0-9])", Pattern.CASE_INSENSITIVE)));
        }
        return new RuleSet(revision, List.copyOf(rules));
    }

    static String readable(String value) {
        // Normalize compatibility forms, strip § formatting codes and invisible
        // controls, then fold common confusables before spacing-independent matching.
        String clean = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
            .replaceAll("(?i)§[0-9A-FK-OR]", "")
            .replaceAll("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F-\\u009F]", "")
            .replaceAll("[\\u00AD\\u034F\\u061C\\u180B-\\u180F\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u206F\\uFE00-\\uFE0F\\uFEFF]", "");
        clean = Normalizer.normalize(clean, Normalizer.Form.NFKD)
            .replaceAll("[\\u0300-\\u036f]", "")
            .toLowerCase(Locale.ROOT);
        // Fold common Cyrillic/Greek look-alikes to Latin letters, then
        // common digit and symbol substitutions.
        StringBuilder mapped = new StringBuilder(clean.length());
        clean.codePoints().forEach(code -> mapped.append(confusable(code)));
        clean = mapped.toString()
            .replace('0', 'o').replace('1', 'i').replaceAll("!(?=[!|@$]*[a-z0-9])", "i").replace('|', 'i')
            .replace('3', 'e').replace('4', 'a').replace('@', 'a').replace('5', 's').replace('$', 's')
            .replace('7', 't');
        return clean.replaceAll("([a-z0-9])\\1{2,}", "$1$1");
    }

    private static String confusable(int code) {
        return switch (code) {
            case 0x0430, 0x0410, 0x03B1, 0x0391 -> "a";   // а А α Α
            case 0x0432, 0x0412, 0x03B2, 0x0392 -> "b";   // в В β Β
            case 0x0441, 0x0421 -> "c";                       // с С
            case 0x0435, 0x0415, 0x03B5, 0x0395 -> "e";   // е Е ε Ε
            case 0x043D, 0x041D, 0x03B7, 0x0397 -> "h";   // н Н η Η
            case 0x0456, 0x0406, 0x03B9, 0x0399 -> "i";   // і І ι Ι
            case 0x043A, 0x041A, 0x03BA, 0x039A -> "k";   // к К κ Κ
            case 0x043C, 0x041C, 0x03BC, 0x039C -> "m";   // м М μ Μ
            case 0x039D -> "n";                               // Ν
            case 0x043E, 0x041E, 0x03BF, 0x039F -> "o";   // о О ο Ο
            case 0x0440, 0x0420, 0x03C1, 0x03A1 -> "p";   // р Р ρ Ρ
            case 0x0442, 0x0422, 0x03C4, 0x03A4 -> "t";   // т Т τ Τ
            case 0x0445, 0x0425, 0x03C7, 0x03A7 -> "x";   // х Х χ Χ
            default -> new String(Character.toChars(code));
        };
    }

    static String canonical(String value) { return readable(value).replaceAll("[^a-z0-9]+", ""); }
    private static String string(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) { return fallback; }
    }
    private static int integer(JsonObject object, String key, int fallback) {
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    public record Match(String ruleId, String term, String severity, String revision) {}
    private record RuleInput(String id, String severity, String term) {}
    private record CompiledRule(String id, String term, String severity, Pattern pattern) {}
    private record RuleSet(String revision, List<CompiledRule> rules) {}
}
