/*
 * Renders up to the five newest entries of the CommunityManager chat history as a stack of colored
 * text lines near the bottom-left of the window. Each line is built from separate colored
 * segments: a fixed channel prefix, optional community tag and rank tokens cleaned by token, then
 * sender and content.
 */
package net.velneza.community.gui;

import java.util.List;
import java.util.Locale;

import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatMessage;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/**
 * Onyx communication channel overlay.
 *
 * <p>Draws the latest community chat messages above the HUD while no screen
 * is open, with the community tag and rank shown as separate tokens.</p>
 */
public class ChatChannelHud {
    private static final int MAX_VISIBLE = 5;

    public void render(class_332 ctx, float delta) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn while field_1755 holds a value, and an empty history also returns
        // before any layout work.
        if (client.field_1755 != null) return;

        CommunityManager manager = CommunityManager.get();
        List<ChatMessage> history = manager.getChatHistory();
        if (history.isEmpty()) return;

        int x = 10;
        int y = client.method_22683().method_4502() - 100;
        // Only the tail of the history is shown, oldest first: with 8 messages and MAX_VISIBLE at
        // 5, indices 3 to 7 are drawn, each 11 pixels below the previous one.
        int start = Math.max(0, history.size() - MAX_VISIBLE);

        for (int i = start; i < history.size(); i++) {
            ChatMessage msg = history.get(i);
            String tag = token(msg.communityTag);
            String rank = token(msg.rankToken);

            class_5250 line = class_2561.method_43473()
                    .method_10852(class_2561.method_43470("[COMM] ").method_54663(0xB15CFF));

            // A blank token, including one from a null field, drops the whole bracketed segment
            // instead of drawing empty brackets.
            if (!tag.isBlank()) {
                line.method_10852(class_2561.method_43470("[" + tag + "] ")
                        .method_54663(msg.getCommunityColor()));
            }
            if (!rank.isBlank()) {
                line.method_10852(class_2561.method_43470("[").method_54663(0x3FB2E1))
                        .method_10852(class_2561.method_43470(rank).method_54663(0xFFFFFF))
                        .method_10852(class_2561.method_43470("] ").method_54663(0x3FB2E1));
            }

            line.method_10852(class_2561.method_43470(msg.senderName + ": ").method_54663(0x38BDF8))
                .method_10852(class_2561.method_43470(msg.content).method_54663(0xFFFFFF));

            ctx.method_27535(client.field_1772, line, x, y, 0xFFFFFFFF);
            y += 11;
        }
    }

    /**
     * Keeps only ASCII letters and digits, uppercases them with a fixed locale and caps the result
     * at six characters, so "velneza guild" becomes "VELNEZ" and null becomes an empty string.
     */
    private static String token(String raw) {
        String clean = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(Locale.ROOT);
        return clean.substring(0, Math.min(6, clean.length()));
    }
}
