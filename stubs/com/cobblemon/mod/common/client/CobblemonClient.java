// Stands in for Cobblemon's client singleton (Cobblemon can't be had here): the local player's storage with the
// party, the client Pokédex, and the battle the player is in. The mod reads these by reflection; the stand-in game
// fills them (:capture, :battle).
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.api.storage.player.client.ClientPokedexManager;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private final ClientStorageManager storage = new ClientStorageManager();
    private ClientPokedexManager clientPokedexData = new ClientPokedexManager();
    private ClientBattle battle;

    private CobblemonClient() {
    }

    public ClientStorageManager getStorage() {
        return storage;
    }

    public ClientPokedexManager getClientPokedexData() {
        return clientPokedexData;
    }

    /** A full Pokédex sync replaces the client Pokédex. */
    public void setClientPokedexData(ClientPokedexManager data) {
        clientPokedexData = data;
    }

    /** The battle the player is in, or null. */
    public ClientBattle getBattle() {
        return battle;
    }

    /** A battle starts (or, with null, ends). */
    public void setBattle(ClientBattle battle) {
        this.battle = battle;
    }
}
