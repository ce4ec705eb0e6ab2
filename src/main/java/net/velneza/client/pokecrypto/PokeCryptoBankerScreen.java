package net.velneza.client.pokecrypto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.gui.LeagueUI;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** The banker's desk: the banker's own profile (GET /api/pokecrypto/banker/me). */
public final class PokeCryptoBankerScreen extends class_437 {
    private final class_437 parent;
    private final List<String> lines = new ArrayList<>();

    public PokeCryptoBankerScreen(class_437 parent) {
        super(class_2561.method_43470("PokéCrypto Banker"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        int w = panelW(), h = panelH(), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        method_37063(new LeagueButton(x + 14, y + h - 30, 90, 20, class_2561.method_43470(en ? "Refresh" : "Actualiser"), ignored -> refresh(), 0));
        method_37063(new LeagueButton(x + w - 104, y + h - 30, 90, 20, class_2561.method_43470(en ? "Back" : "Retour"), ignored -> method_25419(), 2));
        refresh();
    }

    private void refresh() {
        lines.clear();
        lines.add(LanguageUtil.isEnglish() ? "§7Loading…" : "§7Chargement…");
        ItemBackendClient.get().fetchBankerProfile(json -> class_310.method_1551().execute(() -> {
            lines.clear();
            JsonObject banker = json.has("banker") && json.get("banker").isJsonObject() ? json.getAsJsonObject("banker") : json;
            describe(banker, "", lines);
            if (lines.isEmpty()) lines.add(LanguageUtil.isEnglish() ? "§7No banker profile." : "§7Aucun profil de banquier.");
        }), error -> class_310.method_1551().execute(() -> {
            lines.clear();
            lines.add((LanguageUtil.isEnglish() ? "§cUnable to load the banker profile: " : "§cProfil de banquier indisponible : ") + error);
        }));
    }

    /** One line per value, nested objects with their path, e.g. "stats.volume_p$: 1200". */
    private static void describe(JsonObject object, String prefix, List<String> out) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) describe(value.getAsJsonObject(), prefix + entry.getKey() + ".", out);
            else if (value.isJsonPrimitive()) out.add("§7" + prefix + entry.getKey() + ": §f" + value.getAsString());
            else if (value.isJsonArray()) out.add("§7" + prefix + entry.getKey() + ": §f" + value.getAsJsonArray().size());
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int w = panelW(), h = panelH(), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        LeagueUI.scrim(ctx, field_22789, field_22790);
        LeagueTabletFrame.render(ctx, field_22793, x, y, w, h, LanguageUtil.isEnglish() ? "POKÉCRYPTO · BANKER" : "POKÉCRYPTO · BANQUIER", "");
        int max = Math.max(0, (h - 80) / 11);
        for (int i = 0; i < Math.min(max, lines.size()); i++) ctx.method_25303(field_22793, lines.get(i), x + 18, y + 40 + i * 11, 0xFFE2E8F0);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    private int panelW() { return Math.max(1, Math.min(520, field_22789 - 20)); }

    private int panelH() { return Math.max(1, Math.min(320, field_22790 - 20)); }

    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
