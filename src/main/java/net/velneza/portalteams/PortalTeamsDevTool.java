/*
 * Gathers diagnostic data on the client and prints it to chat. It derives a current instance name
 * from the tab-list header and footer, and keeps a short history of visited instances. Instances
 * and items in hand go into a bounded registry that can be named and exported to a text file. It
 * also tracks a balance request: fetchBalance stores a one-shot callback, opens a silent sync
 * window and sends a "bal pokedollar" command, and setBalance stores a value and runs that
 * callback once. All state is static and shared by these methods; clear resets most of it but
 * leaves the logger toggle, the stored balance and the silent sync fields.
 */
package net.velneza.portalteams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.mixin.PlayerListHudAccessor;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_7923;
import net.minecraft.class_9336;

public class PortalTeamsDevTool {
        /**
         * Flipped by toggleInteractionLogger; logInteraction prints only while it is true.
         */
        private static boolean interactionLoggerEnabled = false;
        /**
         * Stays "Unknown" until some tab text gives a name. setLastInstanceName compares against
         * it, so an unchanged name records nothing new.
         */
        private static String lastInstanceName = "Unknown";
        private static String currentBalance = "None";
        /**
         * The last number read from an "N Trainers Here" line in tab text. It keeps its old value
         * when a later text has no such line.
         */
        private static int currentTrainerCount = 0;
        /**
         * Set by startFetchingBalance and fetchBalance; cleared by setBalance and clear.
         */
        private static volatile boolean waitingForBalance = false;
        private static volatile boolean silentSync = false;
        /**
         * One-shot: setBalance runs it once and then drops it. A second fetchBalance before
         * setBalance replaces the first callback, and the first is then never run.
         */
        private static Consumer<String> balanceCallback = null;

        /**
         * Holds at most 10 "name (world)" strings, with the oldest removed first.
         * getVisitedInstances returns this list itself, not a copy.
         */
        private static final List<String> visitedInstances = new ArrayList<>();

        /**
         * fullData holds an item's component dump, or "{}" for instances. nameEntry finds an entry
         * by id, type and timestamp together.
         */
        public record DevRegistryEntry(String id, String type, String subType, String customName, String fullData,
                        long timestamp) {
                /**
                 * "Unnamed" is the placeholder that registerEntry gives, so such entries show
                 * subType until nameEntry renames them. Entries from registerItemInHand start with
                 * the item's display name instead.
                 */
                public String getDisplayName() {
                        return customName.equals("Unnamed") ? subType : customName;
                }
        }

        private static final List<DevRegistryEntry> registryEntries = new ArrayList<>();
        /**
         * registerEntry removes the oldest entry once an append takes the list above this size.
         */
        private static final int MAX_REGISTRY_ENTRIES = 100;

        public static void toggleInteractionLogger() {
                interactionLoggerEnabled = !interactionLoggerEnabled;
                // Prints the new state right after flipping it, so the chat line always matches
                // the current value.
                class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470(
                                "§b[SwissTool] §7Interaction Logger: " + (interactionLoggerEnabled ? "§aENABLED" : "§cDISABLED")));
        }

        public static boolean isInteractionLoggerEnabled() {
                return interactionLoggerEnabled;
        }

        /**
         * A Community Server label in the header wins, then one in the footer. Only when neither
         * has one does processTabText run on the header and then the footer, stopping at the first
         * that sets a name. The cast needs the PlayerListHudAccessor mixin on the player list HUD.
         * Any exception, a failed cast included, is swallowed and leaves the state as it was.
         */
        public static void updateInstanceFromTabList() {
                class_310 client = class_310.method_1551();
                if (client.field_1705 == null || client.field_1705.method_1750() == null)
                        return;

                try {
                        var playerListHud = client.field_1705.method_1750();
                        PlayerListHudAccessor accessor = (PlayerListHudAccessor) playerListHud;

                        class_2561 header = accessor.getHeader();
                        class_2561 footer = accessor.getFooter();

                        String community = header == null ? "" : communityServerLabelFromTabText(header.getString());
                        if (community.isBlank() && footer != null)
                                community = communityServerLabelFromTabText(footer.getString());
                        if (!community.isBlank()) {
                                setLastInstanceName(community);
                                return;
                        }

                        if (header != null && processTabText(header.getString()))
                                return;
                        if (footer != null && processTabText(footer.getString()))
                                return;
                } catch (Exception e) {
                        // Ignore Hud errors
                }
        }

        /**
         * Case-sensitive and not anchored: "12 Trainers Here" anywhere in the text captures 12.
         */
        private static final Pattern TRAINER_PATTERN = Pattern.compile("(\\d+)\\s*Trainers\\s*Here");
        /**
         * Matches a whole line that has some text before "Community Server", ignoring case; the
         * spelling "Sever" is also accepted.
         */
        private static final Pattern COMMUNITY_SERVER_PATTERN =
                        Pattern.compile("^.+\\s+Community\\s+Se(?:rv|v)er$", Pattern.CASE_INSENSITIVE);

        /**
         * Each line is cleaned before matching: lowercase § codes are removed and the text is
         * NFKC-normalised, which maps full-width letters to plain ones. Runs of anything but
         * letters and digits become one space, then the line is trimmed. For example "§6» Alpha
         * Community Server «" becomes "Alpha Community Server" and is returned. The first matching
         * line wins; with no match the result is "".
         */
        static String communityServerLabelFromTabText(String text) {
                if (text == null || text.isBlank()) return "";
                for (String line : text.split("\\R")) {
                        String candidate = Normalizer
                                        .normalize(line.replaceAll("§[0-9a-fk-or]", ""), Normalizer.Form.NFKC)
                                        .replaceAll("[^\\p{L}\\p{N}]+", " ")
                                        .trim()
                                        .replaceAll("\\s+", " ");
                        if (COMMUNITY_SERVER_PATTERN.matcher(candidate).matches()) return candidate;
                }
                return "";
        }

        /**
         * Returns true only when it set an instance name. The trainer count is updated from the
         * text even when no name is found.
         */
        private static boolean processTabText(String text) {
                if (text == null || text.isEmpty())
                        return false;

                String lower = text.toLowerCase();

                Matcher m = TRAINER_PATTERN.matcher(text);
                if (m.find()) {
                        currentTrainerCount = Integer.parseInt(m.group(1));
                }

                String community = communityServerLabelFromTabText(text);
                if (!community.isBlank()) {
                        setLastInstanceName(community);
                        return true;
                }

                // Keywords are tried in this order and matched as substrings, so "wildlife" counts
                // as "wild". For the first keyword found anywhere, the first line containing it
                // becomes the name; a text holding both "raid" and "spawn" picks the raid line.
                String[] keywords = { "hideout", "raid", "portal", "portail", "dungeon", "donjon", "safari", "safarie",
                                "wild", "spawn" };
                for (String kw : keywords) {
                        if (lower.contains(kw)) {
                                String[] lines = text.split("\n");
                                for (String line : lines) {
                                        if (line.toLowerCase().contains(kw)) {
                                                setLastInstanceName(line.trim());
                                                return true;
                                        }
                                }
                        }
                }
                return false;
        }

        /**
         * Cleans the name in steps. First § codes go, then counts such as "12 Trainers" become
         * "Trainers", then "x/y" counts are removed. A trailing number is kept only when the name
         * ends in a known instance kind plus a number, or mentions channel or world. "§aSafari
         * Zone 3" keeps "Safari Zone 3"; "Hub 4" becomes "Hub"; "Raid 2/4" becomes "Raid". A null
         * name is ignored.
         */
        public static void setLastInstanceName(String name) {
                if (name != null) {
                        String cleaned = name.replaceAll("§[0-9a-fk-or]", "").trim();
                        cleaned = cleaned.replaceAll("\\d+\\s+([Tt]rainer|[Pp]layer)", "$1");
                        cleaned = cleaned.replaceAll("\\d+/\\d+", "");

                        boolean knownNumberedInstance = cleaned.matches("(?i).*\\b(?:wild|spawn|safari|safarie|hideout|raid|dungeon|donjon|portal|portail|portalfarm)(?:\\s+(?:channel|world|instance|zone))?\\s+#?\\d+$");

                        if (!knownNumberedInstance && !cleaned.toLowerCase().contains("channel")
                                        && !cleaned.toLowerCase().contains("world")) {
                                cleaned = cleaned.replaceAll("\\s+\\d+$", "");
                        }

                        cleaned = cleaned.trim();

                        // lastInstanceName changes before the history check. Going back to an
                        // instance already seen in the same world updates the current name, but
                        // the history is neither extended nor reordered, and the registry is not
                        // updated.
                        if (!cleaned.equals(lastInstanceName)) {
                                lastInstanceName = cleaned;
                                // The world part is the id of field_1687's registry key, or "None"
                                // when field_1687 is null.
                                String world = class_310.method_1551().field_1687 != null
                                                ? class_310.method_1551().field_1687.method_27983().method_29177()
                                                                .toString()
                                                : "None";
                                String entry = cleaned + " (" + world + ")";
                                if (visitedInstances.stream().noneMatch(e -> e.equals(entry))) {
                                        visitedInstances.add(entry);
                                        // Keeps the history at 10 entries by dropping the oldest
                                        // after an append.
                                        if (visitedInstances.size() > 10)
                                                visitedInstances.remove(0);
                                        registerEntry(cleaned, "INSTANCE", "World: " + world, "{}");
                                }
                        }
                }
        }

        /**
         * Reads the main-hand stack and does nothing if there is no player or the stack is empty.
         * The entry is added straight to registryEntries with the display name as customName,
         * without the size check in registerEntry.
         */
        public static void registerItemInHand() {
                class_310 client = class_310.method_1551();
                if (client.field_1724 == null)
                        return;
                class_1799 stack = client.field_1724
                                .method_5998(class_1268.field_5808);
                if (stack.method_7960())
                        return;

                String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                String name = stack.method_7964().getString();

                String rarity = "Common";
                String note = "None";

                // For lines holding "Rareté:", "Rarity:" or "Note:", the text after the first
                // colon is taken, and a later matching line overwrites an earlier one. A line
                // ending right at the colon makes split return one element and throws. The catch
                // then stops the scan and keeps the values found so far.
                try {
                        List<class_2561> tooltip = stack.method_7950(class_1792.class_9635.method_59528(client.field_1687),
                                        client.field_1724, class_1836.field_41070);
                        for (class_2561 line : tooltip) {
                                String text = line.getString();
                                if (text.contains("Rareté:") || text.contains("Rarity:")) {
                                        rarity = text.split(":")[1].trim();
                                }
                                if (text.contains("Note:")) {
                                        note = text.split(":")[1].trim();
                                }
                        }
                } catch (Exception ignored) {}

                StringBuilder allData = new StringBuilder("{");
                for (class_9336<?> comp : stack.method_57353()) {
                        String key = class_7923.field_49658.method_10221(comp.comp_2443()).toString();
                        String val = comp.comp_2444().toString();
                        allData.append("\n  ").append(key).append(": ").append(val).append(",");
                }
                // A length above 1 means at least one component was appended, so the trailing
                // comma is cut: "{\n  a: 1,\n  b: 2," ends as "...b: 2\n}". A stack with no
                // components gives "{\n}".
                if (allData.length() > 1)
                        allData.setLength(allData.length() - 1);
                allData.append("\n}");

                long ts = System.currentTimeMillis();
                DevRegistryEntry entry = new DevRegistryEntry(id, "ITEM", "Rarity: " + rarity + " | Note: " + note, name, allData.toString(), ts);
                registryEntries.add(entry);

                client.field_1705.method_1743().method_1812(class_2561.method_43470("§b[SwissTool] §7Deep data registered for: §f" + name));
        }

        public static String getLastInstanceName() {
                return lastInstanceName;
        }

        public static List<String> getVisitedInstances() {
                return visitedInstances;
        }

        /**
         * Clears the waiting flag before running the callback, and drops the callback after one
         * use.
         */
        public static void setBalance(String bal) {
                currentBalance = bal;
                waitingForBalance = false;
                if (balanceCallback != null) {
                        balanceCallback.accept(bal);
                        balanceCallback = null;
                }
        }

        public static String getBalance() {
                return currentBalance;
        }

        public static int getTrainerCount() {
                return currentTrainerCount;
        }

        /**
         * Marks a visible fetch: silentSync is false here, unlike in fetchBalance, and no callback
         * is set.
         */
        public static void startFetchingBalance() {
                waitingForBalance = true;
                silentSync = false;
        }

        /**
         * Epoch milliseconds at which the current silent sync window ends; fetchBalance sets it to
         * now plus 1500.
         */
        private static volatile long silentSyncEnd = 0;

        public static long getSilentSyncEnd() { return silentSyncEnd; }
        public static void setSilentSyncEnd(long val) { silentSyncEnd = val; }

        /**
         * The callback and flags are set before the command is queued. fetchBalance("Alex", cb)
         * sends "bal pokedollar Alex"; a null or empty name sends "bal pokedollar". The send is
         * queued with client.execute and skipped if there is no player by then, in which case the
         * flags stay set.
         */
        public static void fetchBalance(String playerName, Consumer<String> callback) {
                balanceCallback = callback;
                waitingForBalance = true;
                silentSync = true;
                // Silent sync lasts 1.5 seconds
                silentSyncEnd = System.currentTimeMillis() + 1500;

                class_310 client = class_310.method_1551();
                String command = "bal pokedollar"
                                + (playerName != null && !playerName.isEmpty() ? " " + playerName : "");
                client.execute(() -> {
                        if (client.field_1724 != null) {
                                client.field_1724.field_3944.method_45730(command);
                        }
                });
        }

        public static boolean isSilentSync() {
                return silentSync;
        }

        public static void setSilentSync(boolean val) {
                silentSync = val;
        }

        public static boolean isWaitingForBalance() {
                return waitingForBalance;
        }

        /**
         * Needs a player, and uses field_1687 without a null check. It first calls
         * registerItemInHand, which adds an entry and prints its own line. Then it prints the
         * world, instance and trainer count, the hand item's id, name and components, and finally
         * the targeted block or entity.
         */
        public static void dumpAllInfo() {
                class_310 client = class_310.method_1551();
                if (client.field_1724 == null)
                        return;

                client.field_1705.method_1743()
                                .method_1812(class_2561.method_43470("§b--- [SwissTool Full Dump] ---"));

                registerItemInHand();

                String world = client.field_1687.method_27983().method_29177().toString();
                client.field_1705.method_1743().method_1812(class_2561.method_43470("§eWorld: §f" + world));
                client.field_1705.method_1743().method_1812(class_2561.method_43470(
                                "§eInstance: §f" + lastInstanceName + " §7(" + currentTrainerCount + " Trainers)"));

                class_1799 stack = client.field_1724
                                .method_5998(class_1268.field_5808);
                if (!stack.method_7960()) {
                        client.field_1705.method_1743().method_1812(class_2561.method_43470(
                                        "§aItem: §f" + class_7923.field_41178.method_10221(stack.method_7909())));
                        client.field_1705.method_1743()
                                        .method_1812(class_2561.method_43470("§aName: §f" + stack.method_7964().getString()));
                        client.field_1705.method_1743().method_1812(class_2561.method_43470("§7[DataComponents]"));
                        for (class_9336<?> comp : stack.method_57353()) {
                                String key = class_7923.field_49658.method_10221(comp.comp_2443())
                                                .toString();
                                String val = comp.comp_2444().toString();
                                // Long values are cut to 64 characters: a 100-character value
                                // prints its first 61 characters plus "...".
                                if (val.length() > 64)
                                        val = val.substring(0, 61) + "...";
                                client.field_1705.method_1743()
                                                .method_1812(class_2561.method_43470(" §8- §b" + key + ": §f" + val));
                        }
                }

                class_239 hit = client.field_1765;
                // A hit type of field_1333 prints nothing. The casts show field_1332 as a block
                // hit and field_1331 as an entity hit.
                if (hit != null && hit.method_17783() != class_239.class_240.field_1333) {
                        if (hit.method_17783() == class_239.class_240.field_1332) {
                                class_3965 blockHit = (class_3965) hit;
                                client.field_1705.method_1743().method_1812(class_2561.method_43470("§6Block: §f" +
                                                client.field_1687.method_8320(blockHit.method_17777()).method_26204().toString()
                                                                + " @ " + blockHit.method_17777().method_23854()));
                        } else if (hit.method_17783() == class_239.class_240.field_1331) {
                                class_3966 entityHit = (class_3966) hit;
                                client.field_1705.method_1743().method_1812(class_2561.method_43470("§6Entity: §f" +
                                                entityHit.method_17782().method_5864().toString()
                                                + " (UUID: " + entityHit.method_17782().method_5845() + ")"));
                        }
                }

                client.field_1705.method_1743().method_1812(class_2561.method_43470("§b----------------------------"));
        }

        /**
         * Does nothing while the logger is off, so callers need no check of their own.
         */
        public static void logInteraction(String type, String details) {
                if (!interactionLoggerEnabled)
                        return;
                class_310.method_1551().field_1705.method_1743()
                                .method_1812(class_2561.method_43470("§b[Log] §e" + type + ": §f" + details));
        }

        /**
         * An INSTANCE entry with the same id replaces the old one in place, keeping its customName
         * and its first timestamp, so a given name and the nameEntry key survive updates. Every
         * other type is appended as "Unnamed" with the current time, and past 100 entries the
         * oldest is dropped.
         */
        public static void registerEntry(String id, String type, String subType, String fullData) {
                if (type.equals("INSTANCE")) {
                        for (int i = 0; i < registryEntries.size(); i++) {
                                if (registryEntries.get(i).id.equals(id) && registryEntries.get(i).type.equals(type)) {
                                        registryEntries.set(i, new DevRegistryEntry(id, type, subType,
                                                        registryEntries.get(i).customName, fullData,
                                                        registryEntries.get(i).timestamp));
                                        return;
                                }
                        }
                }
                registryEntries.add(
                                new DevRegistryEntry(id, type, subType, "Unnamed", fullData, System.currentTimeMillis()));
                if (registryEntries.size() > MAX_REGISTRY_ENTRIES) {
                        registryEntries.remove(0);
                }
        }

        public static List<DevRegistryEntry> getRegistryEntries() {
                return registryEntries;
        }

        /**
         * Only the first entry matching id, type and exact timestamp is renamed. The timestamp
         * keeps two ITEM entries with the same id apart; with no match nothing changes.
         */
        public static void nameEntry(String id, String type, long timestamp, String name) {
                for (int i = 0; i < registryEntries.size(); i++) {
                        DevRegistryEntry entry = registryEntries.get(i);
                        if (entry.id.equals(id) && entry.type.equals(type) && entry.timestamp == timestamp) {
                                registryEntries.set(i, new DevRegistryEntry(id, type, entry.subType, name,
                                                entry.fullData, timestamp));
                                return;
                        }
                }
        }

        /**
         * FileWriter without append replaces any earlier export. Each entry becomes a header line,
         * an Info line and a Data line, and every newline inside fullData is followed by four
         * spaces of indent.
         */
        public static void exportEntities() {
                // Written under field_1697 at config/velneza. The mkdirs result is not checked;
                // a failure shows up as the IOException below.
                File configDir = new File(class_310.method_1551().field_1697, "config/velneza");
                if (!configDir.exists())
                        configDir.mkdirs();
                File exportFile = new File(configDir, "dev_registry_export.txt");

                try (FileWriter writer = new FileWriter(exportFile)) {
                        writer.write("--- VELNEZA DEV REGISTRY EXPORT ---\n");
                        for (DevRegistryEntry info : registryEntries) {
                                writer.write(String.format("[%s] Category: %s | ID/UUID: %s\n", info.customName,
                                                info.type, info.id));
                                writer.write("  > Info: " + info.subType + "\n");
                                writer.write("  > Data: " + info.fullData.replaceAll("\n", "\n    ") + "\n\n");
                        }
                        class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470(
                                        "§b[SwissTool] §7Registry exported to §e" + exportFile.getName()));
                } catch (IOException e) {
                        class_310.method_1551().field_1705.method_1743()
                                        .method_1812(class_2561.method_43470("§b[SwissTool] §cFailed to export registry!"));
                }
        }

        /**
         * Leaves interactionLoggerEnabled, currentBalance, silentSync and silentSyncEnd as they
         * are.
         */
        public static void clear() {
                visitedInstances.clear();
                registryEntries.clear();
                lastInstanceName = "Unknown";
                currentTrainerCount = 0;
                waitingForBalance = false;
                balanceCallback = null;
        }
}
