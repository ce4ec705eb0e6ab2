/*
 * Shows one button per offered opponent. A click sends that opponent's uuid over the Pokévent
 * WebSocket, with an HMAC over the player's uuid and the target, then closes the screen. The
 * opponent list is copied once at construction. method_25426 and method_25394 both compute the
 * same top from it, so the title and the buttons line up.
 */
package net.velneza.pokevent;

import com.google.gson.JsonObject;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.util.LanguageUtil;

import java.util.List;

/**
 * Choice of the player a chest tracker follows, among the opponents the server offers
 * (POKEVENT_CHEST_TRACKER_SELECT). The choice goes back signed; the server answers TRACKER_ACTIVATED.
 */
public class PokeventTrackerTargetSelectScreen extends class_437 {
    public record Opponent(String playerUuid, String username) {}

    private static final int ROW_H = 22;
    private final List<Opponent> opponents;

    public PokeventTrackerTargetSelectScreen(List<Opponent> opponents) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Tracker: choose a target" : "Traqueur : choisir une cible"));
        // List.copyOf takes a snapshot, so the caller's later changes don't move the buttons. It
        // also rejects a null entry.
        this.opponents = List.copyOf(opponents);
    }

    @Override
    protected void method_25426() {
        int cx = this.field_22789 / 2;
        // Centres the column of rows but never starts above y 30. For example, height 240 with 4
        // opponents gives 120 − 44 = 76, while 20 opponents would give a negative value, which
        // clamps to 30.
        int top = Math.max(30, this.field_22790 / 2 - opponents.size() * ROW_H / 2);
        for (int i = 0; i < opponents.size(); i++) {
            Opponent opponent = opponents.get(i);
            this.method_37063(class_4185.method_46430(class_2561.method_43470(opponent.username()), b -> select(opponent))
                    .method_46434(cx - 80, top + i * ROW_H, 160, 20).method_46431());
        }
    }

    private void select(Opponent opponent) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject signed = new JsonObject();
        signed.addProperty("uuid", uuid);
        // The signed object holds uuid, then targetUuid, in that order. The packet below repeats
        // targetUuid but carries no uuid, although the signature covers it.
        signed.addProperty("targetUuid", opponent.playerUuid());
        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_CHEST_TRACKER_TARGET");
        packet.addProperty("targetUuid", opponent.playerUuid());
        packet.addProperty("signature", PokeventCrypto.calculateHMAC(signed, secret));
        PokeventWebSocketClient.sendText(packet.toString());
        method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int top = Math.max(30, this.field_22790 / 2 - opponents.size() * ROW_H / 2);
        // The title sits 16 above the first row, using the same top formula as method_25426.
        ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top - 16, 0xFFFFD700);
        // With no opponents, top is max(30, height / 2), so the message appears where the first
        // button would be.
        if (opponents.isEmpty()) {
            ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§7No opponent to track." : "§7Aucun adversaire à traquer.",
                    this.field_22789 / 2, top, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
