/*
 * Feeds RankDisplayCache an online rank directory built as JSON, then checks the nametag prefix
 * and compact token it gives for a player. It also checks that a directory holding an invalid uuid
 * is refused without changing the entries already stored.
 */
package net.velneza.ranks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class RankNametagPrefixTest {
    /**
     * Builds a one-player directory; roman and community_tag stay fixed, so only uuid, name and
     * tier vary between cases.
     */
    private static JsonObject directory(String uuid, String name, int tier) {
        return JsonParser.parseString("{\"success\":true,\"players\":[{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"tier\":" + tier + ",\"roman\":\"III\",\"community_tag\":\"ab-cd.efgh\"}]}").getAsJsonObject();
    }

    /**
     * The nametag hook draws, before a player's name, the prefix the backend's online rank directory gives:
     * community tag then rank token ("STR" below tier 1). A directory with one malformed player is refused whole.
     */
    @Test
    void onlineDirectoryGivesTheNametagPrefix() {
        UUID rival = UUID.randomUUID();
        assertTrue(RankDisplayCache.applyOnlineDirectory(directory(rival.toString(), "Rival", 3)));
        // The community tag ab-cd.efgh comes out as ABCDEF: upper-cased, its punctuation dropped
        // and its first six letters kept, followed by the roman III in brackets and a trailing
        // space.
        assertEquals("[ABCDEF] [III] ", RankDisplayCache.publicPrefix(RankDisplayCache.get(rival)).getString());

        UUID starter = UUID.randomUUID();
        assertTrue(RankDisplayCache.applyOnlineDirectory(directory(starter.toString(), "Starter", 0)));
        assertEquals("STR", RankDisplayCache.compactToken(RankDisplayCache.get(starter)));

        assertFalse(RankDisplayCache.applyOnlineDirectory(directory("not-a-uuid", "Other", 2)));
        assertEquals("STR", RankDisplayCache.compactToken(RankDisplayCache.get(starter)));
    }
}
