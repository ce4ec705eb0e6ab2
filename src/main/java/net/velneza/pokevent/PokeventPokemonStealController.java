/*
 * Checks a reward choice against the pending selection held in PokeventState and sends it over the
 * Pokévent WebSocket as a signed POKEVENT_POKEMON_STEAL packet. It then clears the pending state
 * and tells the player what was chosen. The signature is an HMAC over a separate object of uuid,
 * victim and index. The packet itself carries only victim, index and that signature, so the uuid
 * reaches the receiver only through the signature.
 */
package net.velneza.pokevent;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class PokeventPokemonStealController {

    private static final String DEFAULT_SECRET = "CHANGE_ME_POKEVENT_SECRET";

    private PokeventPokemonStealController() {}

    /**
     * Returns true only when the packet was sent. Index -1 means take nothing, and 0 to size-1
     * picks a pending entry: with three entries, -1, 0, 1 and 2 pass and 3 fails. The victim must
     * match the pending victim, ignoring case.
     */
    public static boolean submit(String victim, int index) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || PokeventState.pendingPokemonSteal == null
                || victim == null || !victim.equalsIgnoreCase(PokeventState.pendingPokemonStealVictim)
                || index < -1 || index >= PokeventState.pendingPokemonSteal.size()) {
            // The failure message is sent only when there is a player to receive it.
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§cNo pending Pokémon selection."
                        : "§cAucune sélection de Pokémon en attente."), false);
            }
            return false;
        }

        String selectedPokemon = index < 0 ? "Rien" : PokeventState.pendingPokemonSteal.get(index);
        // Dashes are stripped and letters lowercased with Locale.ROOT, so the signed uuid has the
        // same form in any locale.
        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT);
        JsonObject signed = new JsonObject();
        signed.addProperty("uuid", uuid);
        signed.addProperty("victim", victim);
        signed.addProperty("index", index);
        String secret = PhoneDataManager.getState().securitySecret;
        // Fall back to the built-in key when no usable secret is configured
        if (secret == null || secret.isBlank() || "security-secret".equals(secret)) {
            secret = DEFAULT_SECRET;
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_POKEMON_STEAL");
        packet.addProperty("victim", victim);
        packet.addProperty("index", index);
        packet.addProperty("signature", PokeventCrypto.calculateHMAC(signed, secret));
        PokeventWebSocketClient.sendText(packet.toString());
        // Clearing all three pending fields after sending makes a repeated submit fail the check
        // above, so only one choice per selection goes out.
        PokeventState.pendingPokemonSteal = null;
        PokeventState.pendingPokemonStealDisplay = null;
        PokeventState.pendingPokemonStealVictim = null;
        boolean english = LanguageUtil.isEnglish();
        if (index < 0) {
            client.field_1724.method_7353(class_2561.method_43470(english
                    ? "§6§l[Pokévent] §eYou chose not to retrieve anything from §f" + victim + " §e(+$450 & +50 PokéCrypto)!"
                    : "§6§l[Pokévent] §eVous avez choisi de ne rien récupérer de §f" + victim + " §e(+$450 & +50 PokéCrypto) !"), false);
        } else {
            // Only the English message passes the name through translation; the French message
            // shows the server string as received.
            client.field_1724.method_7353(class_2561.method_43470(english
                    ? "§6§l[Pokévent] §eYou retrieved §b" + PokeventTranslation.translateServerString(selectedPokemon) + " §efrom §f" + victim + "!"
                    : "§6§l[Pokévent] §eVous avez récupéré §b" + selectedPokemon + " §ede §f" + victim + " §e!"), false);
        }
        return true;
    }
}
