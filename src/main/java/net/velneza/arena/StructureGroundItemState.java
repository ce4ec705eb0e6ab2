/*
 * On the client, decides whether a structure ground item is hidden and reacts to a collection
 * result. apply marks an item as collected by putting true into
 * ArenaAttemptState.current.variables under variable_key. hidden reads that map under
 * "collectible:" plus the object's interaction target, so an item hides only after apply has
 * received a variable_key in that form.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/** Client-side helper for structure ground item collection state. */
public final class StructureGroundItemState {
    private StructureGroundItemState() {
    }

    /**
     * Returns false when no attempt is in progress, when the type differs (the match ignores
     * case), or when the descriptor turns off disappearing after collection.
     */
    public static boolean hidden(WorldObjectData object) {
        if (object == null || !"structure_ground_item".equalsIgnoreCase(object.type)
                || !ArenaAttemptState.current.inProgress) return false;
        var descriptor = StructureGroundItemDescriptor.from(object.structureGroundItem);
        if (!descriptor.disappearAfterCollect) return false;
        var value = ArenaAttemptState.current.variables
                .get(key(object.interactionTarget));
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /**
     * The variable is recorded before the check on client.field_1724, so collection state updates
     * even when no message can be shown, and even when already_collected is true.
     */
    public static void apply(JsonObject data) {
        if (data == null) return;
        boolean already = bool(data, "already_collected");
        boolean disappear = bool(data, "disappear_after_collect");
        String variable = string(data, "variable_key");
        if (disappear && !variable.isBlank()) {
            ArenaAttemptState.current.variables.put(variable,
                    new JsonPrimitive(true));
        }
        var client = class_310.method_1551();
        if (client.field_1724 == null) return;
        boolean english = LanguageUtil.isEnglish();
        if (already) {
            client.field_1724.method_7353(class_2561.method_43470(
                    english ? "§e[Structure] Item already collected." : "§e[Structure] Objet déjà récupéré."), true);
            return;
        }
        // If the name in the current language is blank, the other language is used. If both are
        // blank, {item} becomes an empty string.
        String item = string(data, english ? "name_en" : "name_fr");
        if (item.isBlank()) item = string(data, english ? "name_fr" : "name_en");
        String message = string(data, english ? "message_en" : "message_fr");
        // With quantity 3 and the name "Torch", the English default gives "You found: Torch ×3". A
        // missing or unreadable quantity counts as 1.
        if (message.isBlank()) message = english ? "You found: {item} ×{quantity}" : "Vous avez trouvé : {item} ×{quantity}";
        message = message.replace("{item}", item)
                .replace("{quantity}", Integer.toString(integer(data, "quantity", 1)));
        client.field_1724.method_7353(class_2561.method_43470("§a[Structure] §f" + message), false);
        client.field_1724.method_5783(class_3417.field_15197, 0.7f, 1.1f);
    }

    /**
     * A null target gives the key "collectible:".
     */
    private static String key(String target) { return "collectible:" + String.valueOf(target == null ? "" : target); }
    private static String string(JsonObject o, String k) { try { return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():""; } catch (Exception ignored) { return ""; } }
    private static int integer(JsonObject o, String k,int d){ try{return o.has(k)?o.get(k).getAsInt():d;}catch(Exception ignored){return d;} }
    /**
     * A missing or unreadable key reads as false.
     */
    private static boolean bool(JsonObject o, String k){ try{return o.has(k)&&o.get(k).getAsBoolean();}catch(Exception ignored){return false;} }
}
