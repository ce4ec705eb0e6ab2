// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_320 stands in for Session: the signed-in account's name, UUID and account type.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String username;
    private final UUID uuid;
    private final class_321 accountType;

    public class_320(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
        // Always the legacy type here, whereas Minecraft's Session is given its type.
        this.accountType = class_321.field_1990;
    }

    public String method_1676() {
        return username;
    }

    public UUID method_44717() {
        return uuid;
    }

    public class_321 method_35718() {
        return accountType;
    }

    /** Account types: field_1990 an offline (legacy) account, field_34962 a Microsoft account. */
    public enum class_321 {
        field_1990,
        field_34962
    }
}
