/*
 * Provides an in-game administration panel for the werewolf game: a fixed 320 by 240 panel with
 * three tabs for toggling roles, toggling items and running game actions. Roles and items start
 * from built-in defaults. fetchSettings then overlays the active flags and image URLs stored on
 * the server, and the Save buttons send the lists back as JSON strings through LoupGarouClient.
 * Every game action targets the game id held in LoupGarouState, which fetchActiveGame fills in
 * when the screen opens. Network replies pass through field_22787.execute before they touch screen
 * fields, and each outcome appears briefly on a status line. Rendering and click handling repeat
 * the same coordinates, so any layout change must be made in both places.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public class LoupGarouAdminMenuScreen extends class_437 {
    /**
     * Panel size in GUI units. The render, scroll and click methods all derive their positions
     * from these two values plus the origin x, y.
     */
    private static final int SCREEN_WIDTH = 320;
    private static final int SCREEN_HEIGHT = 240;
    
    /**
     * Top-left corner of the panel, computed in method_25426 from the screen size. Every drawn
     * element and every hit test is an offset from x and y, so both stay zero until that method
     * has run.
     */
    private int x;
    private int y;

    /**
     * Compared with equals in the render and click methods. Any value other than the three names
     * draws no tab content and makes every content click fall through to super.
     */
    private String activeTab = "roles"; // roles, items or actions
    
    // Lists for roles and items
    private final List<RoleDef> roles = new ArrayList<>();
    /**
     * Like roles, this is a fixed list built in the constructor. Server data only updates entries
     * whose id already exists, so list order is the on-screen row order and also the index that
     * click handling computes.
     */
    private final List<ItemDef> items = new ArrayList<>();
    
    /**
     * Pixel offset of the roles list, kept between 0 and (rows × 26 − 135) by the wheel handler.
     * Items keep their own offset, so switching tabs preserves each list's position.
     */
    private float scrollY = 0;
    private float itemsScrollY = 0;

    /**
     * Text drawn near the panel bottom. The tick method clears it once more than 5000 ms have
     * passed since statusMsgTime, which showStatus stamps with the wall clock.
     */
    private String statusMessage = null;
    private long statusMsgTime = 0;

    /**
     * Set only inside the session guard in method_25426. fetchActiveGame and fetchSettings return
     * immediately while it is null.
     */
    private String adminUuid;

    // Role definition structure
    public static class RoleDef {
        /**
         * Key used to match server entries in fetchSettings. It must be unique in the roles list,
         * because the merge loop stops at the first matching definition.
         */
        public String id;
        public boolean active;
        public String nameFr;
        public String nameEn;
        public String descFr;
        public String descEn;
        public String category;
        public String imageUrl = "";
        /**
         * The object actually sent on save. Name and description are written into it only once, in
         * the constructor, while active and image_url are written both here and to the fields
         * whenever they change, because executeSaveSettings serializes nothing but this object.
         */
        public JsonObject rawObject;

        /**
         * Copies every argument into rawObject under snake_case keys and starts image_url empty. A
         * saved role therefore always carries all eight keys, even if the server never sent an
         * image URL.
         */
        public RoleDef(String id, boolean active, String nameFr, String nameEn, String descFr, String descEn, String category) {
            this.id = id;
            this.active = active;
            this.nameFr = nameFr;
            this.nameEn = nameEn;
            this.descFr = descFr;
            this.descEn = descEn;
            this.category = category;
            this.rawObject = new JsonObject();
            this.rawObject.addProperty("id", id);
            this.rawObject.addProperty("active", active);
            this.rawObject.addProperty("category", category);
            this.rawObject.addProperty("name_fr", nameFr);
            this.rawObject.addProperty("name_en", nameEn);
            this.rawObject.addProperty("desc_fr", descFr);
            this.rawObject.addProperty("desc_en", descEn);
            this.rawObject.addProperty("image_url", "");
        }
    }

    // Item definition structure
    public static class ItemDef {
        /**
         * Matched against the id of each entry in items_config. Only the first ItemDef with that
         * id is updated.
         */
        public String id;
        public boolean active;
        public String nameFr;
        public String nameEn;
        public String descFr;
        public String descEn;
        public String category;
        /**
         * Unlike the role version, this object has no image_url key, and fetchSettings reads only
         * id and active for items.
         */
        public JsonObject rawObject;

        /**
         * Copies the arguments into rawObject under the same keys as RoleDef, minus image_url.
         */
        public ItemDef(String id, boolean active, String nameFr, String nameEn, String descFr, String descEn, String category) {
            this.id = id;
            this.active = active;
            this.nameFr = nameFr;
            this.nameEn = nameEn;
            this.descFr = descFr;
            this.descEn = descEn;
            this.category = category;
            this.rawObject = new JsonObject();
            this.rawObject.addProperty("id", id);
            this.rawObject.addProperty("active", active);
            this.rawObject.addProperty("category", category);
            this.rawObject.addProperty("name_fr", nameFr);
            this.rawObject.addProperty("name_en", nameEn);
            this.rawObject.addProperty("desc_fr", descFr);
            this.rawObject.addProperty("desc_en", descEn);
        }
    }

    /**
     * The defaults are filled before any network request, so both tabs have rows even when the
     * settings fetch fails or never runs.
     */
    public LoupGarouAdminMenuScreen() {
        super(class_2561.method_43470("Loup-Garou Admin Menu"));
        initializeDefaultRoles();
        initializeDefaultItems();
    }

    /**
     * Clears first, so a second call resets every role to active. The 17 roles need 17 × 26 = 442
     * px of rows against a 135 px viewport, which is why this list scrolls.
     */
    private void initializeDefaultRoles() {
        roles.clear();
        roles.add(new RoleDef("villageois", true, "Villageois", "Villager", "Doit survivre aux loups.", "Must survive the wolves.", "Villageois"));
        roles.add(new RoleDef("loup", true, "Loup-Garou", "Werewolf", "Mange les villageois la nuit.", "Eats villagers at night.", "LoupGarou"));
        roles.add(new RoleDef("petite_fille", true, "Petite Fille", "Little Girl", "Peut voir la nuit sans écran noir.", "Can see at night without blindness.", "Villageois"));
        roles.add(new RoleDef("joueur_flute", true, "Joueur de Flûte", "Flute Player", "Charme les joueurs pour gagner seul.", "Charms players to win alone.", "Solitaire"));
        roles.add(new RoleDef("voyante", true, "Voyante", "Seer", "Voit le rôle d'un joueur chaque nuit.", "Sees one player role each night.", "Villageois"));
        roles.add(new RoleDef("sorciere", true, "Sorcière", "Witch", "Possède une popo de vie et de mort (1 usage/game).", "Has 1 heal and 1 kill potion per game.", "Villageois"));
        roles.add(new RoleDef("chasseur", true, "Chasseur", "Hunter", "Peut tirer un dernier coup de fusil en mourant.", "Can fire a last shot when dying.", "Villageois"));
        roles.add(new RoleDef("cupidon", true, "Cupidon", "Cupid", "Lie deux joueurs par les liens de l'amour au début.", "Links two players by love at the start.", "Villageois"));
        roles.add(new RoleDef("voleur", true, "Voleur", "Thief", "Peut voler un rôle non distribué la Nuit 1.", "Can steal an unassigned role on Night 1.", "Villageois"));
        roles.add(new RoleDef("loup_blanc", true, "Loup Blanc", "White Wolf", "Se réveille avec les loups, mais joue seul.", "Wakes with wolves but plays alone.", "LoupGarou"));
        roles.add(new RoleDef("infect_pere", true, "Infect Père des Loups", "Infect Father of Wolves", "Peut infecter une victime des loups (1x par partie).", "Can infect a wolf victim (1x per game).", "LoupGarou"));
        roles.add(new RoleDef("renard", true, "Renard", "Fox", "Flaire 3 personnes pour trouver un loup (1x par partie).", "Smells 3 people to find a wolf (1x per game).", "Villageois"));
        roles.add(new RoleDef("ancien", true, "Ancien", "Elder", "Survit à une attaque de loup. Si tué par le village, tout le monde perd ses pouvoirs.", "Survives a wolf attack. If killed by village, everyone loses.", "Villageois"));
        roles.add(new RoleDef("corbeau", true, "Corbeau", "Crow", "Désigne un joueur qui aura +2 votes contre lui.", "Designates a player who will have +2 votes against them.", "Villageois"));
        roles.add(new RoleDef("montreur_ours", true, "Montreur d'Ours", "Bear Tamer", "L'ours grogne le matin si un loup est à proximité.", "The bear growls if a wolf is nearby.", "Villageois"));
        roles.add(new RoleDef("ange", true, "Ange", "Angel", "Gagne s'il est tué le premier tour. Sinon devient villageois.", "Wins if killed first round. Otherwise becomes a villager.", "Solitaire"));
        roles.add(new RoleDef("tireur_de_carte", true, "Tireur de Carte", "Card Dealer", "Distribue des rôles supplémentaires pendant la partie.", "Deals extra roles during the game.", "Villageois"));
    }

    /**
     * The four items need 4 × 26 = 104 px, less than the 135 px viewport, so the items list never
     * scrolls.
     */
    private void initializeDefaultItems() {
        items.clear();
        items.add(new ItemDef("fusil", true, "Fusil", "Gun", "Permet de tuer un joueur.", "Allows to kill a player.", "Arme"));
        items.add(new ItemDef("bouclier", true, "Bouclier", "Shield", "Protège contre une attaque.", "Protects against one attack.", "Défense"));
        items.add(new ItemDef("detecteur", true, "Détecteur", "Detector", "Révèle si le joueur visé est un Loup-Garou (1 usage).", "Reveals if the target is a Werewolf (1 use).", "Utilitaire"));
        items.add(new ItemDef("corne_vagabond", true, "Corne du Vagabond", "Vagabond Horn", "Produit un son de corne puissant pour alerter.", "Produces a loud horn sound to alert.", "Utilitaire"));
    }

    @Override
    protected void method_25426() {
        // Centres the panel horizontally and lifts it 12 units above centre. For example, an 854 ×
        // 480 screen gives x = (854 − 320) / 2 = 267 and y = (480 − 240) / 2 − 12 = 108.
        this.x = (this.field_22789 - SCREEN_WIDTH) / 2;
        this.y = (this.field_22790 - SCREEN_HEIGHT) / 2 - 12;

        // Read once here, only to pick the language of the login warning.
        boolean isFr = LanguageUtil.isFrench();
        
        // Retrieve admin UUID from game session
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            // Runs only when field_22787 and its field_1724 are both non-null. Otherwise adminUuid
            // stays null and neither fetch sends a request.
            this.adminUuid = this.field_22787.method_1548().method_44717().toString();
            
            // The permission check comes after adminUuid is set. A non-admin gets the close call
            // queued through execute, and the method returns before any request is made.
            boolean isAdmin = ClientAdminPermissions.canWerewolfAdmin();
            if (!isAdmin) {
                // Not admin, close the screen
                this.field_22787.execute(this::method_25419);
                return;
            }
            
            // Check login state
            if (!SessionManager.isValidated()) {
                // A missing login only shows a warning; both fetches below still run.
                showStatus(isFr ? "§cNon connecté. Utilisez /velneza login !" : "§cNot logged in. Use /velneza login!");
            }

            // Fetch active game for this session
            fetchActiveGame();

            // Fetch settings from API
            fetchSettings();
        }
    }

    /**
     * Resolves the current game id in up to two requests. It first asks for the admin's own game,
     * whose reply may carry the id as a top-level gameId or as game.id. Only when neither is
     * present and LoupGarouState holds no id does it list all games and take the first. The id is
     * stored with LoupGarouState.setInGame, which every action button reads at click time.
     */
    private void fetchActiveGame() {
        if (adminUuid == null) return;
        
        LoupGarouClient.getPlayerGame(adminUuid)
            .thenAccept(response -> {
                // If field_22787 is null when the reply arrives, the reply is dropped without any
                // status message.
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        // Case 1: Check for direct `gameId` or `game` in response
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            // A top-level gameId takes precedence over game.id when both are
                            // present. A JSON null in either place is treated as absent and falls
                            // through.
                            if (response.has("gameId") && !response.get("gameId").isJsonNull()) {
                                String activeId = response.get("gameId").getAsString();
                                LoupGarouState.setInGame(activeId);
                                return;
                            } else if (response.has("game") && !response.get("game").isJsonNull()) {
                                JsonObject gameObj = response.getAsJsonObject("game");
                                if (gameObj.has("id")) {
                                    String activeId = gameObj.get("id").getAsString();
                                    LoupGarouState.setInGame(activeId);
                                    return;
                                }
                            }
                        }
                        
                        // Case 2: Fallback to list all active games
                        String currentId = LoupGarouState.getCurrentGameId();
                        // An id already held by LoupGarouState is kept rather than replaced by the
                        // first listed game.
                        if (currentId != null && !currentId.isEmpty()) {
                            return;
                        }
                        
                        LoupGarouClient.getGames().thenAccept(gamesResp -> {
                            if (this.field_22787 != null) {
                                this.field_22787.execute(() -> {
                                    // Double check state in case something set it already
                                    String latestId = LoupGarouState.getCurrentGameId();
                                    if (latestId != null && !latestId.isEmpty()) return;
                                    
                                    if (gamesResp.has("success") && gamesResp.get("success").getAsBoolean()) {
                                        JsonArray gamesArray = gamesResp.getAsJsonArray("games");
                                        // An empty games array leaves the state untouched, so the
                                        // action buttons keep reporting that there is no active
                                        // game.
                                        if (gamesArray.size() > 0) {
                                            // Get the first active game
                                            JsonObject firstGame = gamesArray.get(0).getAsJsonObject();
                                            if (firstGame.has("id")) {
                                                LoupGarouState.setInGame(firstGame.get("id").getAsString());
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    });
                }
            });
    }

    /**
     * Overlays server state onto the default lists. Each config arrives as a string holding a JSON
     * array, the same form the save methods produce with toString, so it is parsed a second time
     * here. Entries are matched by id: ids absent from the defaults are ignored, and defaults the
     * server does not mention keep their current flag.
     */
    private void fetchSettings() {
        if (adminUuid == null) return;

        LoupGarouClient.adminGetSettings(adminUuid)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        // A reply without success true, or without a settings object, leaves every
                        // default in place and shows no message.
                        if (response.has("success") && response.get("success").getAsBoolean() && response.has("settings")) {
                            JsonObject settings = response.getAsJsonObject("settings");
                            
                            // Parse roles_config
                            if (settings.has("roles_config") && !settings.get("roles_config").isJsonNull()) {
                                // Any parse or type error ends this loop at the failing entry.
                                // Roles merged before the error keep their new values, and no
                                // status is shown.
                                try {
                                    String rolesStr = settings.get("roles_config").getAsString();
                                    JsonArray rolesArray = JsonParser.parseString(rolesStr).getAsJsonArray();
                                    for (JsonElement el : rolesArray) {
                                        JsonObject r = el.getAsJsonObject();
                                        String id = r.get("id").getAsString();
                                        // A missing active key counts as false, so a server entry
                                        // {"id":"loup"} with no flag disables the werewolf role.
                                        boolean active = r.has("active") && r.get("active").getAsBoolean();
                                        String imgUrl = r.has("image_url") ? r.get("image_url").getAsString() : "";
                                        
                                        for (RoleDef def : roles) {
                                            if (def.id.equals(id)) {
                                                def.active = active;
                                                def.rawObject.addProperty("active", active);
                                                // An empty or missing image_url keeps whatever URL
                                                // the role already has, rather than clearing it.
                                                if (!imgUrl.isEmpty()) {
                                                    def.imageUrl = imgUrl;
                                                    def.rawObject.addProperty("image_url", imgUrl);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {}
                            }

                            // Parse items_config
                            if (settings.has("items_config") && !settings.get("items_config").isJsonNull()) {
                                // Parsed in its own try block, so a malformed roles_config does
                                // not stop item flags from loading.
                                try {
                                    String itemsStr = settings.get("items_config").getAsString();
                                    JsonArray itemsArray = JsonParser.parseString(itemsStr).getAsJsonArray();
                                    for (JsonElement el : itemsArray) {
                                        JsonObject it = el.getAsJsonObject();
                                        String id = it.get("id").getAsString();
                                        // Only id and active are read from each item entry; any
                                        // other keys are ignored.
                                        boolean active = it.has("active") && it.get("active").getAsBoolean();
                                        
                                        for (ItemDef def : items) {
                                            if (def.id.equals(id)) {
                                                def.active = active;
                                                def.rawObject.addProperty("active", active);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    });
                }
            });
    }

    @Override
    public void method_25393() {
        // Each showStatus call resets statusMsgTime, so a newer message restarts the full
        // five-second window.
        if (statusMessage != null && System.currentTimeMillis() - statusMsgTime > 5000) {
            statusMessage = null;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw order is panel, header, title, close glyph, tabs, tab content, then the status
        // line. This puts the status text over the content area.
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, SCREEN_WIDTH, SCREEN_HEIGHT, 10, 0xF20A0D18, 0xFF24344D, 1);
        
        // Header
        ModernRenderer.drawVerticalGradient(context, x + 1, y + 1, SCREEN_WIDTH - 2, 24, 9, 0xFF260D12, 0xFF14080B);
        ModernRenderer.drawGlassRect(context, x + 1, y + 1, SCREEN_WIDTH - 2, 24, 9, 0x15FFFFFF);
        context.method_25294(x + 10, y + 24, x + SCREEN_WIDTH - 10, y + 25, 0x40EF4444);
        
        boolean isFr = LanguageUtil.isFrench();
        context.method_25300(field_22793, isFr ? "✦ 🐺 LOUP-GAROU - ADMIN MENU" : "✦ 🐺 WEREWOLF - ADMIN MENU", x + (SCREEN_WIDTH / 2), y + 8, 0xFFFFB830);

        // Close button
        int closeX = x + SCREEN_WIDTH - 15;
        int closeY = y + 7;
        // The close hit box is the inclusive 10 × 10 square from closeX, closeY, the same box the
        // click handler tests.
        boolean closeHovered = mouseX >= closeX && mouseX <= closeX + 10 && mouseY >= closeY && mouseY <= closeY + 10;
        context.method_25303(field_22793, "✕", closeX, closeY, closeHovered ? 0xFFEF4444 : 0xFF94A3B8);

        // Tabs
        renderTabs(context, mouseX, mouseY);

        // Render active tab content
        if ("roles".equals(activeTab)) {
            renderRolesTab(context, mouseX, mouseY);
        } else if ("items".equals(activeTab)) {
            renderItemsTab(context, mouseX, mouseY);
        } else if ("actions".equals(activeTab)) {
            renderActionsTab(context, mouseX, mouseY);
        }

        // Status message
        if (statusMessage != null) {
            // Centred 13 units above the panel bottom, at y + 227, below the Save buttons, which
            // end at y + 202.
            context.method_25300(field_22793, statusMessage, x + (SCREEN_WIDTH / 2), y + SCREEN_HEIGHT - 13, 0xFF38BDF8);
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Prevent blur
    }

    /**
     * Draws three 55-wide tabs at x + 10, x + 70 and x + 130, 14 units tall from y + 28. The click
     * handler repeats these x positions and widths.
     */
    private void renderTabs(class_332 context, int mx, int my) {
        boolean isFr = LanguageUtil.isFrench();
        
        // Tab 1: Roles
        int rTabX = x + 10;
        int rTabY = y + 28;
        int rTabW = 55;
        boolean rHovered = mx >= rTabX && mx <= rTabX + rTabW && my >= rTabY && my <= rTabY + 14;
        // Background priority is active, then hovered, then idle, so hovering only changes the
        // look of an inactive tab.
        int rBg = ("roles".equals(activeTab)) ? 0xFF1E2D44 : (rHovered ? 0xFF151D2E : 0xFF0F172A);
        int rBorder = ("roles".equals(activeTab)) ? 0xFF38BDF8 : 0xFF24344D;
        ModernRenderer.drawRoundedRectWithBorder(context, rTabX, rTabY, rTabW, 14, 4, rBg, rBorder, 1);
        context.method_25300(field_22793, isFr ? "Rôles" : "Roles", rTabX + rTabW / 2, rTabY + 3, ("roles".equals(activeTab)) ? 0xFF38BDF8 : 0xFF94A3B8);

        // Tab 2: Items
        int iTabX = x + 70;
        int iTabY = y + 28;
        int iTabW = 55;
        boolean iHovered = mx >= iTabX && mx <= iTabX + iTabW && my >= iTabY && my <= iTabY + 14;
        int iBg = ("items".equals(activeTab)) ? 0xFF1E2D44 : (iHovered ? 0xFF151D2E : 0xFF0F172A);
        int iBorder = ("items".equals(activeTab)) ? 0xFF38BDF8 : 0xFF24344D;
        ModernRenderer.drawRoundedRectWithBorder(context, iTabX, iTabY, iTabW, 14, 4, iBg, iBorder, 1);
        context.method_25300(field_22793, "Items", iTabX + iTabW / 2, iTabY + 3, ("items".equals(activeTab)) ? 0xFF38BDF8 : 0xFF94A3B8);

        // Tab 3: Actions
        int aTabX = x + 130;
        int aTabY = y + 28;
        int aTabW = 55;
        boolean aHovered = mx >= aTabX && mx <= aTabX + aTabW && my >= aTabY && my <= aTabY + 14;
        int aBg = ("actions".equals(activeTab)) ? 0xFF1E2D44 : (aHovered ? 0xFF151D2E : 0xFF0F172A);
        int aBorder = ("actions".equals(activeTab)) ? 0xFF38BDF8 : 0xFF24344D;
        ModernRenderer.drawRoundedRectWithBorder(context, aTabX, aTabY, aTabW, 14, 4, aBg, aBorder, 1);
        context.method_25300(field_22793, "Actions", aTabX + aTabW / 2, aTabY + 3, ("actions".equals(activeTab)) ? 0xFF38BDF8 : 0xFF94A3B8);
    }

    /**
     * Draws the roles list in a 300 × 135 box at (x + 10, y + 44). Each row is 24 tall on a
     * 26-unit pitch and shifted up by scrollY, with the scrollbar and Save button drawn after the
     * rows.
     */
    private void renderRolesTab(class_332 context, int mx, int my) {
        boolean isFr = LanguageUtil.isFrench();
        int listX = x + 10;
        int listY = y + 44;
        int listW = SCREEN_WIDTH - 20;
        int listH = 135;
        
        context.method_25294(listX, listY, listX + listW, listY + listH, 0x44000000);
        context.method_49601(listX, listY, listW, listH, 0xFF444444);
        context.method_44379(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        for (int i = 0; i < roles.size(); i++) {
            RoleDef def = roles.get(i);
            // Example: the row at index 5 with scrollY 40 starts at listY + 3 + 130 − 40 = listY +
            // 93.
            int rowY = listY + 3 + (i * 26) - (int)scrollY;
            // Skips rows lying wholly below the box or more than a full row above it. Rows
            // straddling an edge are still drawn, inside the region opened by method_44379 above.
            if (rowY > listY + listH || rowY < listY - 26) continue;

            // The hover band stops 10 units short of the box's right edge, leaving room for the
            // scrollbar track at listX + listW − 7.
            boolean rowHovered = mx >= listX + 2 && mx <= listX + listW - 10 && my >= rowY && my <= rowY + 24;
            int rowBg = rowHovered ? 0x22FFFFFF : 0x11FFFFFF;
            context.method_25294(listX + 2, rowY, listX + listW - 10, rowY + 24, rowBg);

            // Active status indicator
            String indicator = def.active ? "§a§l✔" : "§c§l✖";
            context.method_25303(field_22793, indicator, listX + 8, rowY + 8, 0xFFFFFF);

            // Name + Description
            String name = isFr ? def.nameFr : def.nameEn;
            context.method_25303(field_22793, "§e§l" + name, listX + 22, rowY + 3, 0xFFFFFF);
            
            String desc = isFr ? def.descFr : def.descEn;
            // Push, translate, scale to 70 percent, draw at the origin, then pop. The pop must
            // follow the draw, or the scale would carry over into the toggle button and every
            // later row.
            context.method_51448().method_22903();
            context.method_51448().method_46416(listX + 22, rowY + 14, 0);
            context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
            context.method_25303(field_22793, "§7" + desc, 0, 0, 0xAAAAAA);
            context.method_51448().method_22909();

            // Toggle action button
            int btnX = listX + listW - 75;
            // The toggle button is 60 × 15, starting 75 units left of the list's right edge (x +
            // 235 to x + 295). The click handler tests exactly this horizontal span.
            int btnY = rowY + 4;
            boolean btnHover = mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 15;
            int btnBg = btnHover ? 0xFF550000 : 0xFF000000;
            // A green border means the role is active. The label names the action a click would
            // take, so an active role shows Disable.
            int btnBorder = def.active ? 0xFF55FF55 : 0xFFFF5555;
            // OR-ing in 0xFF000000 forces full opacity. Both fill choices are already opaque, so
            // only the colour changes on hover.
            context.method_25294(btnX, btnY, btnX + 60, btnY + 15, btnBg | 0xFF000000);
            context.method_49601(btnX, btnY, 60, 15, btnBorder);
            String btnLabel = def.active ? (isFr ? "§aDésactiver" : "§aDisable") : (isFr ? "§cActiver" : "§cEnable");
            context.method_51448().method_22903();
            // The translate puts the origin at the button's horizontal centre, and the centred
            // draw at (0, 0) then lines the 0.75-scaled label up with it.
            context.method_51448().method_46416(btnX + 30, btnY + 4, 0);
            context.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            context.method_25300(field_22793, btnLabel, 0, 0, 0xFFFFFF);
            context.method_51448().method_22909();
        }

        // Ends the region opened before the rows, so the scrollbar and Save button are drawn
        // outside it.
        context.method_44380();

        // Draw viewport scrollbar track
        int trackX = listX + listW - 7;
        int trackY = listY + 2;
        int trackW = 5;
        int trackH = listH - 4;
        context.method_25294(trackX, trackY, trackX + trackW, trackY + trackH, 0x55000000);
        
        // Content height assumes the same 26-unit pitch used for row placement and for click
        // indexing.
        int totalHeight = roles.size() * 26;
        if (totalHeight > listH) {
            // With 17 roles: totalHeight = 442 and trackH = 131, so thumbH = (int)(135 / 442 ×
            // 131) = 40. At the maximum scrollY of 307, the thumb sits at trackY + 91, the bottom
            // of the track.
            int thumbH = (int)((float)listH / totalHeight * trackH);
            int thumbY = trackY + (int)(scrollY / (totalHeight - listH) * (trackH - thumbH));
            context.method_25294(trackX, thumbY, trackX + trackW, thumbY + thumbH, 0xFFAA0000);
        }

        // Save Settings button at the bottom
        int saveX = x + 10;
        // The button spans y + 184 to y + 202, five units below the list's bottom edge at y + 179.
        // On this tab it saves roles only.
        int saveY = y + 184;
        boolean saveHover = mx >= saveX && mx <= saveX + 110 && my >= saveY && my <= saveY + 18;
        int saveBg = saveHover ? 0xFF0077AA : 0xFF005588;
        context.method_25294(saveX, saveY, saveX + 110, saveY + 18, saveBg | 0xFF000000);
        context.method_49601(saveX, saveY, 110, 18, 0xFF00AAFF);
        context.method_25300(field_22793, isFr ? "💾 Sauvegarder" : "💾 Save Settings", saveX + 55, saveY + 5, 0xFFFFFF);
    }

    /**
     * Same layout as the roles tab, but it reads items and itemsScrollY and draws names in aqua.
     * Its Save button sends only items_config.
     */
    private void renderItemsTab(class_332 context, int mx, int my) {
        boolean isFr = LanguageUtil.isFrench();
        int listX = x + 10;
        int listY = y + 44;
        int listW = SCREEN_WIDTH - 20;
        int listH = 135;
        
        context.method_25294(listX, listY, listX + listW, listY + listH, 0x44000000);
        context.method_49601(listX, listY, listW, listH, 0xFF444444);
        context.method_44379(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        for (int i = 0; i < items.size(); i++) {
            ItemDef def = items.get(i);
            // Uses the items offset, so scrolling on one tab never moves the other list.
            int rowY = listY + 3 + (i * 26) - (int)itemsScrollY;
            if (rowY > listY + listH || rowY < listY - 26) continue;

            boolean rowHovered = mx >= listX + 2 && mx <= listX + listW - 10 && my >= rowY && my <= rowY + 24;
            int rowBg = rowHovered ? 0x22FFFFFF : 0x11FFFFFF;
            context.method_25294(listX + 2, rowY, listX + listW - 10, rowY + 24, rowBg);

            // Status indicator
            String indicator = def.active ? "§a§l✔" : "§c§l✖";
            context.method_25303(field_22793, indicator, listX + 8, rowY + 8, 0xFFFFFF);

            // Name + Description
            String name = isFr ? def.nameFr : def.nameEn;
            context.method_25303(field_22793, "§b§l" + name, listX + 22, rowY + 3, 0xFFFFFF);
            
            String desc = isFr ? def.descFr : def.descEn;
            context.method_51448().method_22903();
            context.method_51448().method_46416(listX + 22, rowY + 14, 0);
            context.method_51448().method_22905(0.7f, 0.7f, 1.0f);
            context.method_25303(field_22793, "§7" + desc, 0, 0, 0xAAAAAA);
            context.method_51448().method_22909();

            // Toggle action button
            int btnX = listX + listW - 75;
            int btnY = rowY + 4;
            boolean btnHover = mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 15;
            int btnBg = btnHover ? 0xFF550000 : 0xFF000000;
            int btnBorder = def.active ? 0xFF55FF55 : 0xFFFF5555;
            context.method_25294(btnX, btnY, btnX + 60, btnY + 15, btnBg | 0xFF000000);
            context.method_49601(btnX, btnY, 60, 15, btnBorder);
            String btnLabel = def.active ? (isFr ? "§aDésactiver" : "§aDisable") : (isFr ? "§cActiver" : "§cEnable");
            context.method_51448().method_22903();
            context.method_51448().method_46416(btnX + 30, btnY + 4, 0);
            context.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            context.method_25300(field_22793, btnLabel, 0, 0, 0xFFFFFF);
            context.method_51448().method_22909();
        }

        context.method_44380();

        // Scroll track
        int trackX = listX + listW - 7;
        int trackY = listY + 2;
        int trackW = 5;
        int trackH = listH - 4;
        context.method_25294(trackX, trackY, trackX + trackW, trackY + trackH, 0x55000000);
        
        // With the four default items, totalHeight is 104, below 135, so this branch is skipped
        // and only the empty track is drawn.
        int totalHeight = items.size() * 26;
        if (totalHeight > listH) {
            int thumbH = (int)((float)listH / totalHeight * trackH);
            int thumbY = trackY + (int)(itemsScrollY / (totalHeight - listH) * (trackH - thumbH));
            context.method_25294(trackX, thumbY, trackX + trackW, thumbY + thumbH, 0xFFAA0000);
        }

        // Save Items button
        int saveX = x + 10;
        // Same position and label as the roles Save button, but the click handler routes it to
        // executeSaveItems.
        int saveY = y + 184;
        boolean saveHover = mx >= saveX && mx <= saveX + 110 && my >= saveY && my <= saveY + 18;
        int saveBg = saveHover ? 0xFF0077AA : 0xFF005588;
        context.method_25294(saveX, saveY, saveX + 110, saveY + 18, saveBg | 0xFF000000);
        context.method_49601(saveX, saveY, 110, 18, 0xFF00AAFF);
        context.method_25300(field_22793, isFr ? "💾 Sauvegarder" : "💾 Save Settings", saveX + 55, saveY + 5, 0xFFFFFF);
    }

    /**
     * Draws fixed, unscrolled buttons: three game actions, 135 × 22, in columns at x + 20 and x +
     * 165, and three bot buttons, 85 × 22, at x + 20, x + 117 and x + 215. The buttons render even
     * when no game id is known, since that check happens only on click.
     */
    private void renderActionsTab(class_332 context, int mx, int my) {
        boolean isFr = LanguageUtil.isFrench();
        int startY = y + 45;
        
        // Actions container
        int btnW = 135;
        int btnH = 22;
        
        // Action 1: Force Start
        int b1X = x + 20;
        int b1Y = startY;
        boolean b1Hover = mx >= b1X && mx <= b1X + btnW && my >= b1Y && my <= b1Y + btnH;
        int b1Bg = b1Hover ? 0xCC005500 : 0xAA004400;
        // The OR discards the AA or CC alpha in the constants, so hover only changes the colour.
        // For example, 0xAA004400 | 0xFF000000 = 0xFF004400.
        context.method_25294(b1X, b1Y, b1X + btnW, b1Y + btnH, b1Bg | 0xFF000000);
        context.method_49601(b1X, b1Y, btnW, btnH, 0xFF55FF55);
        context.method_25300(field_22793, isFr ? "⚡ Lancer Forcé" : "⚡ Force Start", b1X + btnW / 2, b1Y + 7, 0xFFFFFF);

        // Action 2: Reset Session
        int b2X = x + 165;
        int b2Y = startY;
        boolean b2Hover = mx >= b2X && mx <= b2X + btnW && my >= b2Y && my <= b2Y + btnH;
        int b2Bg = b2Hover ? 0xCC775500 : 0xAA553300;
        context.method_25294(b2X, b2Y, b2X + btnW, b2Y + btnH, b2Bg | 0xFF000000);
        context.method_49601(b2X, b2Y, btnW, btnH, 0xFFFFCC00);
        context.method_25300(field_22793, isFr ? "🔄 Réinitialiser" : "🔄 Reset Session", b2X + btnW / 2, b2Y + 7, 0xFFFFFF);

        // Action 3: Delete Game
        int b3X = x + 20;
        int b3Y = startY + 30;
        boolean b3Hover = mx >= b3X && mx <= b3X + btnW && my >= b3Y && my <= b3Y + btnH;
        int b3Bg = b3Hover ? 0xCC550000 : 0xAA440000;
        context.method_25294(b3X, b3Y, b3X + btnW, b3Y + btnH, b3Bg | 0xFF000000);
        context.method_49601(b3X, b3Y, btnW, btnH, 0xFFFF5555);
        context.method_25300(field_22793, isFr ? "❌ Supprimer Partie" : "❌ Delete Game", b3X + btnW / 2, b3Y + 7, 0xFFFFFF);

        // Developer tools section
        int botSectionY = startY + 65;
        // The bot section starts 65 units below the action row: separator here, heading 8 units
        // lower, buttons 24 units lower, spanning y + 134 to y + 156.
        context.method_25294(x + 15, botSectionY, x + SCREEN_WIDTH - 15, botSectionY + 1, 0xFF555555);
        context.method_25303(field_22793, isFr ? "🤖 AJOUTER DES DUMMY BOTS" : "🤖 INJECT DEBUG BOTS", x + 20, botSectionY + 8, 0xFFFFAA00);

        // Bot Action layout
        int botBtnW = 85;
        int botBtnH = 22;
        
        // Bot Button 1: 1
        int bot1X = x + 20;
        int bot1Y = botSectionY + 24;
        boolean bot1Hover = mx >= bot1X && mx <= bot1X + botBtnW && my >= bot1Y && my <= bot1Y + botBtnH;
        int bot1Bg = bot1Hover ? 0xCC005555 : 0xAA003333;
        context.method_25294(bot1X, bot1Y, bot1X + botBtnW, bot1Y + botBtnH, bot1Bg | 0xFF000000);
        context.method_49601(bot1X, bot1Y, botBtnW, botBtnH, 0xFF00FFFF);
        context.method_25300(field_22793, "+1 Bot", bot1X + botBtnW / 2, bot1Y + 7, 0xFFFFFF);

        // Bot Button 2: 5
        int bot2X = x + 117;
        int bot2Y = botSectionY + 24;
        boolean bot2Hover = mx >= bot2X && mx <= bot2X + botBtnW && my >= bot2Y && my <= bot2Y + botBtnH;
        int bot2Bg = bot2Hover ? 0xCC005555 : 0xAA003333;
        context.method_25294(bot2X, bot2Y, bot2X + botBtnW, bot2Y + botBtnH, bot2Bg | 0xFF000000);
        context.method_49601(bot2X, bot2Y, botBtnW, botBtnH, 0xFF00FFFF);
        context.method_25300(field_22793, "+5 Bots", bot2X + botBtnW / 2, bot2Y + 7, 0xFFFFFF);

        // Bot Button 3: 10
        int bot3X = x + 215;
        int bot3Y = botSectionY + 24;
        boolean bot3Hover = mx >= bot3X && mx <= bot3X + botBtnW && my >= bot3Y && my <= bot3Y + botBtnH;
        int bot3Bg = bot3Hover ? 0xCC005555 : 0xAA003333;
        context.method_25294(bot3X, bot3Y, bot3X + botBtnW, bot3Y + botBtnH, bot3Bg | 0xFF000000);
        context.method_49601(bot3X, bot3Y, botBtnW, botBtnH, 0xFF00FFFF);
        context.method_25300(field_22793, "+10 Bots", bot3X + botBtnW / 2, bot3Y + 7, 0xFFFFFF);
    }

    /**
     * Scrolls only when the pointer is inside the list box on the roles or items tab; anything
     * else goes to super. Each unit of verticalAmount moves 12 px, and a positive amount scrolls
     * toward the top.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int listX = x + 10;
        int listY = y + 44;
        int listW = SCREEN_WIDTH - 20;
        int listH = 135;

        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            if ("roles".equals(activeTab)) {
                int totalHeight = roles.size() * 26;
                // Clamps to the range 0 to maxScroll. For roles, maxScroll = 442 − 135 = 307. For
                // the four items, max(0, 104 − 135) = 0, so the items offset never leaves zero.
                int maxScroll = Math.max(0, totalHeight - listH);
                scrollY -= verticalAmount * 12.0;
                if (scrollY < 0) scrollY = 0;
                if (scrollY > maxScroll) scrollY = maxScroll;
                return true;
            } else if ("items".equals(activeTab)) {
                int totalHeight = items.size() * 26;
                int maxScroll = Math.max(0, totalHeight - listH);
                itemsScrollY -= verticalAmount * 12.0;
                if (itemsScrollY < 0) itemsScrollY = 0;
                if (itemsScrollY > maxScroll) itemsScrollY = maxScroll;
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Handles only the left button. It tests regions in order: close, tabs, then the active tab's
     * content. The first hit returns true, and anything else goes to super.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Played on every left click before any hit test, so a click on empty space also makes
            // the sound.
            playClickSound();

            // Exit Close button
            int closeX = x + SCREEN_WIDTH - 15;
            int closeY = y + 7;
            if (mouseX >= closeX && mouseX <= closeX + 10 && mouseY >= closeY && mouseY <= closeY + 10) {
                this.method_25419();
                return true;
            }

            // Tabs
            // Roles tab
            int rTabX = x + 10;
            // Each tab hit box spans 55 units across and y + 26 to y + 40 down, with both edges
            // inclusive.
            int rTabY = y + 26;
            if (mouseX >= rTabX && mouseX <= rTabX + 55 && mouseY >= rTabY && mouseY <= rTabY + 14) {
                activeTab = "roles";
                return true;
            }

            // Items tab
            int iTabX = x + 70;
            int iTabY = y + 26;
            if (mouseX >= iTabX && mouseX <= iTabX + 55 && mouseY >= iTabY && mouseY <= iTabY + 14) {
                activeTab = "items";
                return true;
            }

            // Actions tab
            int aTabX = x + 130;
            int aTabY = y + 26;
            if (mouseX >= aTabX && mouseX <= aTabX + 55 && mouseY >= aTabY && mouseY <= aTabY + 14) {
                activeTab = "actions";
                return true;
            }

            // Tab content actions
            if ("roles".equals(activeTab)) {
                int listX = x + 10;
                int listY = y + 44;
                int listW = SCREEN_WIDTH - 20;
                int listH = 135;

                // The horizontal range matches the toggle buttons, but the vertical range is the
                // whole list box. The row is therefore chosen from the y coordinate alone.
                if (mouseX >= listX + listW - 75 && mouseX <= listX + listW - 15 && mouseY >= listY && mouseY <= listY + listH) {
                    // Example: a pointer at listY + 60 with scrollY 0 gives (60 − 3) / 26 = 2.19,
                    // which is index 2 (petite_fille). With scrollY 26 it gives 3.19, index 3. The
                    // cast truncates toward zero, so the top three pixels also map to index 0.
                    int clickedIndex = (int)((mouseY - listY - 3 + scrollY) / 26.0);
                    // An index past the last role skips the toggle and falls through to the Save
                    // check, and then to super.
                    if (clickedIndex >= 0 && clickedIndex < roles.size()) {
                        RoleDef def = roles.get(clickedIndex);
                        // The flip is local only; nothing reaches the server until Save. The field
                        // and rawObject are both updated so the saved JSON matches the tick mark.
                        def.active = !def.active;
                        def.rawObject.addProperty("active", def.active);
                        return true;
                    }
                }

                // Save settings
                int saveX = x + 10;
                int saveY = y + 184;
                if (mouseX >= saveX && mouseX <= saveX + 110 && mouseY >= saveY && mouseY <= saveY + 18) {
                    executeSaveSettings();
                    return true;
                }
            }

            if ("items".equals(activeTab)) {
                int listX = x + 10;
                int listY = y + 44;
                int listW = SCREEN_WIDTH - 20;
                int listH = 135;

                if (mouseX >= listX + listW - 75 && mouseX <= listX + listW - 15 && mouseY >= listY && mouseY <= listY + listH) {
                    // Same row calculation as for roles, using the items offset; with four items,
                    // any click below the fourth row falls through.
                    int clickedIndex = (int)((mouseY - listY - 3 + itemsScrollY) / 26.0);
                    if (clickedIndex >= 0 && clickedIndex < items.size()) {
                        ItemDef def = items.get(clickedIndex);
                        def.active = !def.active;
                        def.rawObject.addProperty("active", def.active);
                        return true;
                    }
                }

                // Save settings
                int saveX = x + 10;
                int saveY = y + 184;
                if (mouseX >= saveX && mouseX <= saveX + 110 && mouseY >= saveY && mouseY <= saveY + 18) {
                    executeSaveItems();
                    return true;
                }
            }

            // These hit boxes mirror renderActionsTab's coordinates and must change together with
            // them.
            if ("actions".equals(activeTab)) {
                int startY = y + 45;
                int btnW = 135;
                int btnH = 22;

                // Action 1: Force Start
                int b1X = x + 20;
                int b1Y = startY;
                if (mouseX >= b1X && mouseX <= b1X + btnW && mouseY >= b1Y && mouseY <= b1Y + btnH) {
                    executeForceStart();
                    return true;
                }

                // Action 2: Reset Session
                int b2X = x + 165;
                int b2Y = startY;
                if (mouseX >= b2X && mouseX <= b2X + btnW && mouseY >= b2Y && mouseY <= b2Y + btnH) {
                    executeReset();
                    return true;
                }

                // Action 3: Delete Game
                int b3X = x + 20;
                int b3Y = startY + 30;
                if (mouseX >= b3X && mouseX <= b3X + btnW && mouseY >= b3Y && mouseY <= b3Y + btnH) {
                    executeDeleteGame();
                    return true;
                }

                // Bot Injection Actions
                int botSectionY = startY + 65;
                int botBtnW = 85;
                int botBtnH = 22;

                // Bot 1
                int bot1X = x + 20;
                int bot1Y = botSectionY + 24;
                if (mouseX >= bot1X && mouseX <= bot1X + botBtnW && mouseY >= bot1Y && mouseY <= bot1Y + botBtnH) {
                    // The three bot buttons differ only in the count passed: 1, 5 or 10.
                    executeInjectBots(1);
                    return true;
                }

                // Bot 5
                int bot2X = x + 117;
                int bot2Y = botSectionY + 24;
                if (mouseX >= bot2X && mouseX <= bot2X + botBtnW && mouseY >= bot2Y && mouseY <= bot2Y + botBtnH) {
                    executeInjectBots(5);
                    return true;
                }

                // Bot 10
                int bot3X = x + 215;
                int bot3Y = botSectionY + 24;
                if (mouseX >= bot3X && mouseX <= bot3X + botBtnW && mouseY >= bot3Y && mouseY <= bot3Y + botBtnH) {
                    executeInjectBots(10);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Sends only roles_config, built from every role's rawObject, not just the changed ones. The
     * status switches to Saving right away and is replaced when the reply arrives.
     */
    private void executeSaveSettings() {
        boolean isFr = LanguageUtil.isFrench();
        showStatus(isFr ? "§bEnvoi..." : "§bSaving...");

        JsonArray rolesArray = new JsonArray();
        for (RoleDef def : roles) {
            rolesArray.add(def.rawObject);
        }

        JsonObject settings = new JsonObject();
        // The array is serialized on this thread before the request. The value is JSON inside a
        // string, for example "[{\"id\":\"villageois\",\"active\":true,...}]", matching what
        // fetchSettings parses.
        settings.addProperty("roles_config", rolesArray.toString());

        LoupGarouClient.adminSaveSettings(adminUuid, settings)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            showStatus(isFr ? "§aSauvegarde réussie !" : "§aSettings saved successfully!");
                        } else {
                            // A failure reply without an error key shows "Unknown error".
                            String err = response.has("error") ? response.get("error").getAsString() : "Unknown error";
                            showStatus("§cError: " + err);
                        }
                    });
                }
            });
    }

    /**
     * Same flow as executeSaveSettings, but it sends only items_config, built from every item's
     * rawObject.
     */
    private void executeSaveItems() {
        boolean isFr = LanguageUtil.isFrench();
        showStatus(isFr ? "§bEnvoi..." : "§bSaving...");

        JsonArray itemsArray = new JsonArray();
        for (ItemDef def : items) {
            itemsArray.add(def.rawObject);
        }

        JsonObject settings = new JsonObject();
        settings.addProperty("items_config", itemsArray.toString());

        LoupGarouClient.adminSaveSettings(adminUuid, settings)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            showStatus(isFr ? "§aSauvegarde réussie !" : "§aSettings saved successfully!");
                        } else {
                            String err = response.has("error") ? response.get("error").getAsString() : "Unknown error";
                            showStatus("§cError: " + err);
                        }
                    });
                }
            });
    }

    /**
     * Reads the game id at click time from LoupGarouState. With no id, it shows the error and
     * sends nothing.
     */
    private void executeForceStart() {
        boolean isFr = LanguageUtil.isFrench();
        String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null || gameId.isEmpty()) {
            showStatus(isFr ? "§cErreur: Aucune partie active." : "§cError: No active game.");
            return;
        }

        showStatus(isFr ? "§bEnvoi..." : "§bSending...");
        LoupGarouClient.adminForceStart(gameId, adminUuid)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            showStatus(isFr ? "§aLancement forcé !" : "§aForce start triggered!");
                        } else {
                            String err = response.has("error") ? response.get("error").getAsString() : "Error";
                            showStatus("§cError: " + err);
                        }
                    });
                }
            });
    }

    /**
     * Same guard and reply handling as force start, but calls adminReset. Local state is left
     * unchanged on success.
     */
    private void executeReset() {
        boolean isFr = LanguageUtil.isFrench();
        String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null || gameId.isEmpty()) {
            showStatus(isFr ? "§cErreur: Aucune partie active." : "§cError: No active game.");
            return;
        }

        showStatus(isFr ? "§bEnvoi..." : "§bSending...");
        LoupGarouClient.adminReset(gameId, adminUuid)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            showStatus(isFr ? "§aPartie réinitialisée." : "§aGame session reset.");
                        } else {
                            String err = response.has("error") ? response.get("error").getAsString() : "Error";
                            showStatus("§cError: " + err);
                        }
                    });
                }
            });
    }

    /**
     * Same guard as the other actions. Only this action changes local state, and only on success.
     */
    private void executeDeleteGame() {
        boolean isFr = LanguageUtil.isFrench();
        String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null || gameId.isEmpty()) {
            showStatus(isFr ? "§cErreur: Aucune partie active." : "§cError: No active game.");
            return;
        }

        showStatus(isFr ? "§bEnvoi..." : "§bSending...");
        LoupGarouClient.adminDelete(gameId, adminUuid)
            .thenAccept(response -> {
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        if (response.has("success") && response.get("success").getAsBoolean()) {
                            showStatus(isFr ? "§aPartie supprimée." : "§aGame deleted.");
                            // Clears the stored game, so later actions report no active game until
                            // something stores an id again.
                            LoupGarouState.clearGame();
                        } else {
                            String err = response.has("error") ? response.get("error").getAsString() : "Error";
                            showStatus("§cError: " + err);
                        }
                    });
                }
            });
    }

    /**
     * Adds count bots one after another on HttpExecutor.INSTANCE, blocking on each adminAddPlayer
     * with get, so the requests never overlap. gameId is captured at click time and is not re-read
     * during the loop. One summary status is posted after the loop.
     */
    private void executeInjectBots(int count) {
        boolean isFr = LanguageUtil.isFrench();
        String gameId = LoupGarouState.getCurrentGameId();
        if (gameId == null || gameId.isEmpty()) {
            showStatus(isFr ? "§cErreur: Aucune partie active." : "§cError: No active game.");
            return;
        }

        showStatus(isFr ? "§bAjout des bots..." : "§bInjecting bots...");
        
        CompletableFuture.runAsync(() -> {
            int successCount = 0;
            String lastError = null;
            SecureRandom secureRandom = new SecureRandom();
            
            for (int i = 0; i < count; i++) {
                // The id is "bot-" plus the first eight characters of a random UUID, for example
                // "bot-3f9a1c2e".
                String botUuid = "bot-" + UUID.randomUUID().toString().substring(0, 8);
                // nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, so the name
                // always has four digits and %04d never pads. Two bots can draw the same name.
                String botName = String.format("Bot_%04d", secureRandom.nextInt(9000) + 1000);
                
                try {
                    JsonObject resp = LoupGarouClient.adminAddPlayer(gameId, adminUuid, botUuid, botName).get();
                    // A null reply, or a failure without an error key, counts as neither a success
                    // nor an error.
                    if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        successCount++;
                    } else if (resp != null && resp.has("error")) {
                        lastError = resp.get("error").getAsString();
                    }
                } catch (Exception e) {
                    // Covers a failed future or an interrupted wait. Only the latest message is
                    // kept, overwriting earlier ones.
                    lastError = e.getMessage();
                }
            }
            
            final int finalSuccess = successCount;
            final String finalError = lastError;
            
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    // Any success takes priority over errors. For example, 3 of 5 added with 2
                    // failures shows "3 Bot(s) added!" and no error.
                    if (finalSuccess > 0) {
                        showStatus(isFr ? "§a" + finalSuccess + " Bot(s) ajoutés !" : "§a" + finalSuccess + " Bot(s) added!");
                    } else if (finalError != null) {
                        showStatus("§cError: " + finalError);
                    } else {
                        showStatus(isFr ? "§cAucun bot ajouté." : "§cNo bots added.");
                    }
                });
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Replaces the current message and restarts its five-second lifetime. Callers invoke it from
     * click handling and from the callbacks queued through field_22787.execute.
     */
    private void showStatus(String msg) {
        this.statusMessage = msg;
        this.statusMsgTime = System.currentTimeMillis();
    }

    /**
     * Does nothing while field_22787 is null; otherwise it plays class_3417.field_15015 with the
     * value 1.0f.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
