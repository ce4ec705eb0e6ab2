// Stands in for Cobblemon's client storage: the local player's party, as plain data.
package com.cobblemon.mod.common.client.storage;

public final class ClientStorageManager {
    private final ClientParty myParty = new ClientParty();

    public ClientParty getMyParty() {
        return myParty;
    }
}
