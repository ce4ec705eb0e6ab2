/*
 * Shows a radial wheel of actions toward one target player, with a main ring and two sub-rings for
 * PokéCrypto and PokéPhone actions. The current Mode picks the Action array. Drawing places each
 * action on a circle and records the sector under the mouse, and clicks then read that hovered
 * index to run activate. The Community action appears in the main ring only while the local player
 * holds an owner, adjoint or responsable role somewhere, and method_25393 rebuilds the ring when
 * that changes. Locked actions are greyed out and refuse clicks.
 */
package net.velneza.social;

import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.apps.SMSApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class PlayerInteractionWheelScreen extends class_437 {
    /**
     * Never null: the constructor stores "" for a null uuid and "?" for a null name, so later
     * string calls on these are safe to make.
     */
    private final String targetUuid;
    private final String targetName;

    private enum Mode { MAIN, POKECRYPTO, POKEPHONE }

    private enum Action {
        TRADE, PROFILE, SHOWCASE, POKECRYPTO, POKEPHONE, CONTACT, MESSAGE, CALL, SEND, REQUEST, COMMUNITY,
        BACK, CLOSE
    }

    /**
     * Starts on the main ring without Community; method_25426 rebuilds it with the real
     * availability. A hovered value of -1 means no node is under the mouse.
     */
    private Mode mode = Mode.MAIN; private Action[] actions = actionsFor(Mode.MAIN, false);
    /**
     * The last eligibility seen, kept so rebuildActions can tell when it flips.
     */
    private boolean communityActionAvailable;
    private class_8685 targetSkin; private int hovered = -1;

    public PlayerInteractionWheelScreen(String targetUuid, String targetName) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Player interactions" : "Interactions joueur"));
        this.targetUuid = targetUuid == null ? "" : targetUuid; this.targetName = targetName == null ? "?" : targetName;
    }

    @Override protected void method_25426() {
        // Any failure to resolve the skin leaves targetSkin null, and drawTargetHead then draws
        // the name's initial instead.
        try { targetSkin = SocialPlayerSkinResolver.resolve(field_22787, targetUuid, targetName); } catch (Throwable ignored) { targetSkin = null; }
        rebuildActions(true);
        CommunityManager manager = CommunityManager.get();
        // Asks for a refresh only when no communities are cached yet. The answer may arrive later,
        // and method_25393 picks it up by rebuilding when eligibility changes.
        if (field_22787 != null && field_22787.field_1724 != null && manager.getMyCommunities().isEmpty()) {
            manager.refreshMyCommunities(field_22787.field_1724.method_5845()); }
    }

    /**
     * Runs the eligibility check without forcing, so the array and hover index are replaced only
     * when Community appears or disappears.
     */
    @Override public void method_25393() { rebuildActions(false); }

    private void rebuildActions(boolean force) {
        // Returns early when nothing changed. Rebuilding resets hovered because the indices of the
        // nodes shift once one is added or removed.
        boolean available = !eligibleCommunities().isEmpty(); if (!force && available == communityActionAvailable) return;
        communityActionAvailable = available;
        actions = actionsFor(mode, available); hovered = -1;
    }

    /**
     * The main ring has seven entries with Community and six without, and Community sits just
     * before CLOSE so CLOSE stays last. PokéCrypto has three entries and PokéPhone four.
     */
    private static Action[] actionsFor(Mode mode, boolean community) {
        return switch (mode) {
            case MAIN -> community
                    ? new Action[]{ Action.TRADE, Action.PROFILE, Action.SHOWCASE, Action.POKECRYPTO,
                    Action.POKEPHONE, Action.COMMUNITY, Action.CLOSE }
                    : new Action[]{ Action.TRADE, Action.PROFILE, Action.SHOWCASE, Action.POKECRYPTO,
                    Action.POKEPHONE, Action.CLOSE };
            case POKECRYPTO -> new Action[]{ Action.SEND, Action.REQUEST, Action.BACK };
            case POKEPHONE -> new Action[]{ Action.CONTACT, Action.MESSAGE, Action.CALL, Action.BACK };
        };
    }

    /**
     * Keeps the cached community flag, so going back to MAIN restores the right ring without
     * another eligibility check.
     */
    private void setMode(Mode next) { mode = next == null ? Mode.MAIN : next; actions = actionsFor(mode,
            communityActionAvailable); hovered = -1; }

    /**
     * Always returns true, so the input counts as handled whether it stepped back to MAIN or
     * closed the screen.
     */
    private boolean backOrClose() {
        if (mode != Mode.MAIN) { setMode(Mode.MAIN); return true; }
        method_25419(); return true;
    }

    private List<CommunityData> eligibleCommunities() {
        return CommunityManager.get().getMyCommunities().stream().filter(community -> {
            // A null role becomes "" and so never matches. The comparison ignores case through
            // Locale.ROOT, so "Owner" qualifies too.
            String role = community.myRole == null ? "" : community.myRole.toLowerCase(Locale.ROOT);
            return role.equals("owner") || role.equals("adjoint") || role.equals("responsable");
        }).toList();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int cx = field_22789 / 2, cy = field_22790 / 2;
        // The radius is a third of the smaller screen dimension, clamped to 82 to 132. A 240-high
        // screen gives 80, raised to 82; a 720-high screen gives 240, capped at 132.
        int radius = Math.max(82, Math.min(132, Math.min(field_22789, field_22790) / 3));
        // The hover index is worked out here while drawing, so a click acts on the sector found at
        // the last draw.
        hovered = sectorAt(mouseX, mouseY, cx, cy, radius);
        InteractionWheelBackdrop.draw(context, cx, cy, radius);

        for (int i = 0; i < actions.length; i++) {
            // Node 0 sits at the top (angle -π/2). Later nodes step clockwise, because y grows
            // downward. With six actions each step is 60°, so node 1 lands upper right.
            double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / actions.length;
            int nx = cx + (int)Math.round(Math.cos(angle) * radius);
            int ny = cy + (int)Math.round(Math.sin(angle) * radius);
            boolean locked = isLocked(actions[i]);
            int fill = locked ? 0xEE252A35 : (hovered == i ? 0xFF2D86A8 : 0xEE172238);
            int border = locked ? 0xFF535866 : (hovered == i ? 0xFF62E5FF : 0xFF3B82B4);
            ModernRenderer.drawCircle(context, nx, ny, 29, border);
            ModernRenderer.drawCircle(context, nx, ny, 27, fill);
            // An unlocked Profile node shows a small copy of the target's head; every other node
            // shows its glyph.
            if (actions[i] == Action.PROFILE && !locked) drawTargetHead(context, nx - 9, ny - 14, 18);
            else { String glyph = glyph(actions[i]); int gw = field_22793.method_1727(glyph); context.method_51439(field_22793, class_2561.method_43470(glyph), nx - gw / 2, ny - 10, locked ? 0xFF7C8290 : 0xFFFFFFFF, true); }
            String label = label(actions[i]);
            // Four labels get fixed scales. Any other label is shrunk to fit 46 pixels, so a
            // 92-pixel label draws at 0.5 and a 40-pixel one at 1.
            float scale = switch (actions[i]) { case TRADE -> 0.84f; case POKECRYPTO -> 0.76f;
                                                case POKEPHONE -> 0.78f; case COMMUNITY -> 0.72f;
                                                default -> { int rawW = field_22793.method_1727(label); yield rawW > 46 ? 46f/rawW : 1f; } };
            int lw = field_22793.method_1727(label); context.method_51448().method_22903();
            // A smaller scale pushes the label slightly lower. At scale 0.76 it moves down by
            // 0.48. The push and pop around this keep the transform from leaking into the next
            // node.
            context.method_51448().method_46416(nx, ny + 7 + (1f - scale) * 2f, 0f); context.method_51448().method_22905(scale, scale, 1f);
            context.method_51439(field_22793, class_2561.method_43470(label), -lw / 2, 0, locked ? 0xFF777D89 : 0xFFBFEFFF, false);
            context.method_51448().method_22909();
        }

        // Two stacked circles form the centre disc that frames the target's head and name.
        ModernRenderer.drawCircle(context, cx, cy, 47, 0xFF57C7E8); ModernRenderer.drawCircle(context, cx, cy, 44, 0xFF10192B);
        drawTargetHead(context, cx - 16, cy - 26, 32);
        String name = field_22793.method_27523(targetName, 78); context.method_51439(field_22793, class_2561.method_43470(name), cx - field_22793.method_1727(name) / 2, cy + 18, 0xFFFFFFFF, true);
        // The section title shows only inside a sub-ring; MAIN gives "" and skips it.
        String section = switch (mode) { case POKECRYPTO -> "PokéCrypto"; case POKEPHONE -> "PokéPhone"; case MAIN -> ""; };
        if (!section.isEmpty()) {
            context.method_51448().method_22903();
            context.method_51448().method_46416(cx, cy + 31, 0f); context.method_51448().method_22905(0.85f, 0.85f, 1f);
            int sw = field_22793.method_1727("§b" + section); context.method_27535(field_22793, class_2561.method_43470("§b" + section), -sw / 2, 0, 0xFFFFFFFF);
            context.method_51448().method_22909();
        }
        String hint = mode == Mode.MAIN ? (LanguageUtil.isEnglish() ? "Click an action • ESC to close" : "Cliquez sur une action • Échap pour fermer")
                : (LanguageUtil.isEnglish() ? "Click an action • ESC / middle click to go back" : "Cliquez sur une action • Échap / clic molette pour revenir");
        // The hint sits 43 pixels below the ring but never closer than 18 pixels to the bottom
        // edge.
        context.method_27534(field_22793, class_2561.method_43470(hint), cx, Math.min(field_22790 - 18, cy + radius + 43), 0xFF9AA7BB);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    public boolean method_25421() { return false; }

    private int sectorAt(double mouseX, double mouseY, int cx, int cy, int radius) {
        double dx = mouseX - cx, dy = mouseY - cy, distance = Math.sqrt(dx * dx + dy * dy);
        // Only the band from 56 pixels out to radius+38 counts, so the centre disc and far-away
        // points hover nothing.
        if (distance < 56 || distance > radius + 38) return -1;
        // Adding π/2 turns the angle so that 0 points to the top, matching node 0. Negative
        // results wrap into 0 to 2π.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0; if (angle < 0) angle += Math.PI * 2.0;
        // Rounding picks the nearest node, so each sector is centred on its node. With six
        // actions, a point just left of the top gives about 6.25 radians, which divides to 5.97
        // and rounds to 6; floorMod wraps that to node 0.
        return Math.floorMod((int)Math.round(angle / (Math.PI * 2.0 / actions.length)), actions.length);
    }

    private boolean isLocked(Action action) {
        // Without a validated session every action except CLOSE and BACK is locked, so the player
        // can still leave.
        if (!SessionManager.isValidated() && action != Action.CLOSE && action != Action.BACK) return true;
        // Trade is locked only at tier 0. A negative tier, or any tier of 1 or more, leaves it
        // open.
        if (action == Action.TRADE) { int tier = RankDisplayCache.localTier(); return tier >= 0 && tier < 1; }
        return false;
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        // Button 2 steps back from a sub-ring or closes the main ring, as the hint text describes.
        if (button == 2) return backOrClose();
        if (button == 0 && hovered >= 0) {
            Action action = actions[hovered];
            // Clicking a locked action is consumed: it plays a sound and shows a chat message, and
            // it never reaches activate or super.
            if (isLocked(action)) {
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15008, 0.55f, 1f);
                    field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                            ? "§cThis action requires a valid session and the appropriate Grade."
                            : "§cCette action nécessite une session valide et le palier approprié."), false);
                }
                return true;
            }
            activate(action); return true;
        }
        // Clicks with other buttons, or with nothing hovered, go to the inherited handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    private void activate(Action action) {
        if (field_22787 == null) return;
        if (field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.15f);
        switch (action) {
            case TRADE -> SocialTradeManager.invite(targetUuid, targetName);
            case PROFILE -> PublicPlayerProfileScreen.open(targetUuid, targetName);
            case SHOWCASE -> ShowcaseScreen.openForPlayer(targetUuid, targetName);
            case POKECRYPTO -> setMode(Mode.POKECRYPTO);
            case POKEPHONE -> setMode(Mode.POKEPHONE);
            // The request result arrives through callbacks, and either outcome is reported in
            // chat.
            case CONTACT -> PhoneSocialClient.get().requestContact(targetUuid,
                    ignored -> notifyPlayer(LanguageUtil.isEnglish() ? "§aContact request sent to " + targetName + "." : "§aDemande de contact envoyée à " + targetName + "."),
                    error -> notifyPlayer("§c" + socialError(error)));
            case MESSAGE -> {
                // The target is handed to SMSApp before the phone screen opens, so the SMS app
                // starts on this player.
                SMSApp.prepareTarget(targetUuid, targetName);
                field_22787.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.SMS)); }
            // The phone screen opens only after startCall reports success; on failure the error
            // goes to chat instead.
            case CALL -> PhoneSocialClient.get().startCall(targetUuid,
                    ignored -> field_22787.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.PHONE)),
                    error -> notifyPlayer("§c" + socialError(error)));
            // This screen is passed along with the target for both LWC send and request.
            case SEND -> LwcInteractionScreen.openSend(targetUuid, targetName, this);
            case REQUEST -> LwcInteractionScreen.openRequest(targetUuid, targetName, this);
            case COMMUNITY -> inviteToCommunity();
            case BACK -> setMode(Mode.MAIN);
            case CLOSE -> method_25419();
        }
    }

    /**
     * POKEPHONE and CALL share the same glyph.
     */
    private static String glyph(Action action) { return switch (action) {
        case TRADE -> "⇄"; case PROFILE -> "@"; case SHOWCASE -> "★"; case POKECRYPTO -> "₽";
        case POKEPHONE -> "☎"; case CONTACT -> "+"; case MESSAGE -> "✉"; case CALL -> "☎";
        case SEND -> ">"; case REQUEST -> "<"; case COMMUNITY -> "♜"; case BACK -> "↶";
        case CLOSE -> "×"; }; }
    /**
     * PokéCrypto and PokéPhone use the same label in both languages, and the French label for SEND
     * drops the LWC suffix.
     */
    private static String label(Action action) { boolean en = LanguageUtil.isEnglish(); return switch (action) {
        case TRADE -> en ? "Trade" : "Échanger"; case PROFILE -> en ? "Profile" : "Profil";
        case SHOWCASE -> en ? "Showcase" : "Vitrine"; case POKECRYPTO -> "PokéCrypto"; case POKEPHONE -> "PokéPhone";
        case CONTACT -> en ? "Add" : "Ajouter"; case MESSAGE -> en ? "Message" : "Message"; case CALL -> en ? "Call" : "Appeler";
        case SEND -> en ? "Send LWC" : "Envoyer"; case REQUEST -> en ? "Request" : "Demander";
        case COMMUNITY -> en ? "Community" : "Communauté"; case BACK -> en ? "Back" : "Retour"; case CLOSE -> en ? "Close" : "Fermer"; }; }

    /**
     * Key code 256 shares backOrClose with the middle click, matching the hint's ESC wording.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) { if (keyCode == 256) return backOrClose(); return super.method_25404(keyCode, scanCode, modifiers); }

    /**
     * Nothing is sent when there is no client or player, so callbacks that finish after the player
     * leaves do nothing.
     */
    private void notifyPlayer(String message) { if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] §r" + message), false); }

    /**
     * String.valueOf makes a null code the text "null", which falls to the default branch. Unknown
     * codes are shown with underscores turned to spaces, so "rate_limited" becomes "rate limited".
     */
    private static String socialError(String code) { boolean en = LanguageUtil.isEnglish(); return switch (String.valueOf(code)) {
        case "discord_link_required" -> en ? "Link Discord before using social features." : "Lie Discord avant d'utiliser les fonctions sociales.";
        case "contact_required" -> en ? "Add this player as a contact first." : "Ajoute d'abord ce joueur comme contact.";
        case "player_blocked" -> en ? "This interaction is blocked." : "Cette interaction est bloquée.";
        default -> String.valueOf(code).replace('_', ' '); }; }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    private void drawTargetHead(class_332 context, int x, int y, int size) {
        try {
            class_8685 skin = targetSkin; if (skin == null) throw new IllegalStateException("skin unavailable");
            // Both calls copy an 8×8 region of a 64×64 texture to the same square, first from
            // (8,8) and then from (40,8), so the second layer is drawn over the first.
            context.method_25293(skin.comp_1626(), x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            context.method_25293(skin.comp_1626(), x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        } catch (Throwable ignored) {
            String initial = targetName.isBlank() ? "?" : targetName.substring(0, 1).toUpperCase(Locale.ROOT);
            context.method_25300(field_22793, initial, x + size / 2, y + size / 2 - 4, 0xFFFFFFFF);
        }
    }

    private void inviteToCommunity() {
        // Eligibility is checked again at click time, since roles can change after the ring was
        // built.
        List<CommunityData> eligible = eligibleCommunities();
        if (eligible.isEmpty()) { notifyPlayer(LanguageUtil.isEnglish() ? "§cYou no longer have permission to invite." : "§cVous n'avez plus la permission d'inviter."); return; }
        // With more than one eligible community, the choice goes to a selector screen that gets
        // this screen, the target and the list.
        if (eligible.size() > 1) { field_22787.method_1507(new CommunityWheelSelectorScreen(this, targetUuid, targetName, eligible)); return; }
        CommunityData community = eligible.get(0); CommunityManager.get().getApi().inviteMember(community.id, targetUuid)
                .whenComplete((result, error) -> field_22787.execute(() -> {
                    if (error != null) {
                        String raw = String.valueOf(error.getMessage());
                        // The error message is matched by substring in a fixed order: pending
                        // invite, then existing member, then full community, with a generic
                        // message for anything else.
                        String message = raw.contains("community_invite_pending")
                                ? (LanguageUtil.isEnglish() ? "An invitation is already pending." : "Une invitation est déjà en attente.")
                                : raw.contains("already_community_member")
                                ? (LanguageUtil.isEnglish() ? "This player is already a member." : "Ce joueur est déjà membre.")
                                : raw.contains("community_full")
                                ? (LanguageUtil.isEnglish() ? "The community is full." : "La communauté est complète.")
                                : (LanguageUtil.isEnglish() ? "Unable to send this community invitation." : "Impossible d'envoyer cette invitation communautaire.");
                        notifyPlayer("§c" + message);
                    } else notifyPlayer("§a" + (LanguageUtil.isEnglish()
                            ? "Community invitation sent to " + targetName + "."
                            : "Invitation communautaire envoyée à " + targetName + "."));
                }));
    }
}
