package net.velneza.client.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

public class OnyxLeagueDashboard {
    private static final Map<String, class_2960> SPRITE_CACHE = new HashMap<>();
    private static final Tab[] VISIBLE_TABS = { Tab.HOME, Tab.EXPERTISES, Tab.LEAGUE, Tab.QUESTS, Tab.LEADERBOARD };
    
    private Tab currentTab = Tab.HOME;
    private String bioText = "";
    private int regPhase = -1;
    private float regAnimProgress = 0;
    private float bootProgress = 0;
    private long regStartTime = 0;
    private int tourStep = -1;
    private boolean editingBio = false;
    private String draftBio = "";

    /**
     * regPhase drives the registration flow: -1 boot animation, 0 form, 1 sending animation, 2
     * success, 3 maintenance notice. Only -1 to 0 and 1 to 2 advance here; the other phases wait
     * for input.
     */
    private void renderRegistration(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        ctx.method_25294(x, y, x + w, y + h, 0xFA0D0D12);
        int boxW = 320, boxH = 240, bx = x + (w - boxW) / 2, by = y + (h - boxH) / 2;
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xFF0D0D12);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        if (regPhase == -1) {
            // A regStartTime of 0 means the boot has not started, so the first frame stamps the
            // start time.
            if (regStartTime == 0) regStartTime = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - regStartTime;
            // Boot progress is wall-clock based: 7000 ms to reach 1.0, so messages change at 2.1
            // s, 4.2 s and 5.95 s.
            bootProgress = Math.min(1.0f, elapsed / 7000f);
            if (bootProgress >= 1.0f) regPhase = 0;

            // With i/4f the five lines run from the top edge to the bottom edge, 60 px apart for a
            // 240 px box.
            for (int i = 0; i < 5; i++) {
                int lineY = by + (int)(boxH * (i / 4f));
                ctx.method_25294(bx + 10, lineY, bx + boxW - 10, lineY + 1, 0x1060A5FA);
            }

            // Scale pulses between 0.8 and 1.0. The translate comes before the scale so the logo
            // grows around its own centre.
            float logoPulse = 0.9f + (float)Math.sin(System.currentTimeMillis() * 0.005) * 0.1f;
            int lcx = bx + boxW / 2, lcy = by + boxH / 2 - 20;
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(lcx, lcy, 0);
            ctx.method_51448().method_22905(logoPulse, logoPulse, 1.0f);
            ctx.method_25300(tr, "ONYX", 0, -10, 0xFF60A5FA);
            ctx.method_51448().method_22909();
            
            boolean isEn = isEnglish();
            String msg = isEn ? "> ACCESSING ONYX NETWORK..." : "> ACCÉDANT AU RÉSEAU ONYX...";
            if (bootProgress > 0.3f) msg = isEn ? "> POKÉ-CRYPTO KEY DECRYPTED..." : "> CLÉ POKÉ-CRYPTO DÉCRYPTÉE...";
            if (bootProgress > 0.6f) msg = isEn ? "> PROTOCOL X-28 SYNCHRONIZATION..." : "> SYNCHRONISATION PROTOCOLE X-28...";
            if (bootProgress > 0.85f) msg = isEn ? "> ACCESS GRANTED." : "> ACCÈS AUTORISÉ.";
            ctx.method_51433(tr, msg, bx + 40, by + boxH - 50, 0xFF94A3B8, false);
            
            // The scan line sweeps the full box height once every 2000 ms.
            int scanY = by + (int)(boxH * ((System.currentTimeMillis() % 2000) / 2000f));
            ctx.method_25294(bx + 5, scanY, bx + boxW - 5, scanY + 2, 0x4060A5FA);
        } 
        else if (regPhase == 0) {
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§b§lONYX LEAGUE REGISTRATION" : "§b§lINSCRIPTION À LA LIGUE ONYX", bx + boxW / 2, by + 15, 0xFFFFFFFF);
            PhoneState state = PhoneDataManager.getState(); 
            String username = class_310.method_1551().method_1548().method_1676().toUpperCase(); 
            // Measures exactly the string drawn below, so the sprite and glow sit just right of
            // the name at any length.
            int userW = tr.method_1727((isEn ? "TRAINER: §l" : "DRESSEUR : §l") + username);
            
            ctx.method_51433(tr, (isEn ? "TRAINER: §l" : "DRESSEUR : §l") + username, bx + 65, by + 45, 0xFFFFFFFF, true);
            // A null or empty rank falls back to the localized apprentice title.
            String rank = state.rankName != null && !state.rankName.isEmpty() ? state.rankName.toUpperCase() : (isEn ? "TRAINER APPRENTICE" : "APPRENTI DRESSEUR");
            ctx.method_51433(tr, (isEn ? "TITLE: §b" : "TITRE : §b") + rank, bx + 65, by + 60, 0xFF06B6D4, false);

            // Missing sprites fall back to "unknown.png". The cache holds one identifier per file
            // name and is shared by every dashboard.
            String spriteName = state.trainer_sprite != null ? state.trainer_sprite : "unknown.png";
            class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(spriteName, k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));

            int glowAlpha = (int)(Math.sin(System.currentTimeMillis() * 0.003) * 48);
            ModernRenderer.drawCircle(ctx, bx + 65 + userW + 20, by + 52, 18, (glowAlpha << 24) | 0x60a5fa);
            ctx.method_25290(spriteId, bx + 65 + userW + 5, by + 34, 0, 0, 36, 36, 36, 36);
            
            ctx.method_51433(tr, isEn ? "YOUR EPIC STORY (BIOGRAPHY):" : "VOTRE ÉPOPÉE (BIOGRAPHIE) :", bx + 20, by + 78, 0xFF94A3B8, false);
            ModernRenderer.drawGlassRect(ctx, bx + 20, by + 92, boxW - 40, 80, 8, 0x20FFFFFF);
            
            // The cursor is shown on even half-seconds, giving a 500 ms blink.
            String cursor = (System.currentTimeMillis() / 500 % 2 == 0) ? "§b|" : "";
            String displayBio = bioText.isEmpty() ? (isEn ? cursor + " §8Click to write your character's story..." : cursor + " §8Cliquez pour écrire l'histoire de votre personnage...") : bioText + cursor;
            // Wrap width is boxW - 55 (265 px), and lines are spaced 11 px inside the 80 px field.
            List<class_5481> lines = tr.method_1728(class_2561.method_43470(displayBio), boxW - 55);
            for (int i = 0; i < lines.size(); i++) ctx.method_51430(tr, lines.get(i), bx + 28, by + 99 + (i * 11), 0xFFE2E8F0, false);
            if ((System.currentTimeMillis() % 1000) < 500 && bioText.length() < 140) {
            }

            // The hover rectangle matches the button drawn below, 25 px tall at by + 195.
            boolean hov = mx >= bx + 60 && mx <= bx + boxW - 60 && my >= by + 195 && my <= by + 220;
            ModernRenderer.drawGlassRect(ctx, bx + 60, by + 195, boxW - 120, 25, 12, hov ? 0xFF60A5FA : 0x803B82F6);
            ctx.method_25300(tr, isEn ? "SUBMIT REGISTRATION" : "VALIDER L'INSCRIPTION", bx + boxW / 2, by + 203, 0xFFFFFFFF);
        }
        else if (regPhase == 1) {
            // Progress advances per frame, not per millisecond, so the sending phase lasts about
            // 21 frames whatever the frame rate.
            regAnimProgress += 0.05f;
            if (regAnimProgress > 1.0f) regPhase = 2;
            boolean isEn = isEnglish();
            String msg = isEn ? "INITIALIZATION..." : "INITIALISATION...";
            if (regAnimProgress > 0.3f) msg = isEn ? "DATA SYNCHRONIZATION..." : "SYNCHRONISATION DES DONNÉES...";
            if (regAnimProgress > 0.7f) msg = isEn ? "SENDING TO ONYX DATABASE..." : "ENVOI À LA BASE DE DONNÉES ONYX...";
            
            ctx.method_25300(tr, msg, bx + boxW / 2, by + boxH / 2 - 10, 0xFF06B6D4);
            ModernRenderer.drawProgressBar(ctx, bx + 40, by + boxH / 2 + 10, boxW - 80, 4, regAnimProgress, 0xFF06B6D4, 0x20FFFFFF);
        }
        else if (regPhase == 2) {
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§a§lREGISTRATION SUCCESSFUL!" : "§a§lINSCRIPTION RÉUSSIE !", bx + boxW / 2, by + boxH / 2 - 15, 0xFF55FF55);
            ctx.method_25300(tr, isEn ? "§7Congratulations, you are now a league member." : "§7Félicitations, vous êtes membre de la ligue.", bx + boxW / 2, by + boxH / 2 + 5, 0xFF94A3B8);
            ctx.method_25300(tr, isEn ? "§b[Click to continue]" : "§b[Cliquez pour continuer]", bx + boxW / 2, by + boxH / 2 + 25, 0xFFFFFFFF);
        }
        else if (regPhase == 3) {
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§6§lMAINTENANCE REQUIRED" : "§6§lMAINTENANCE REQUISE", bx + boxW / 2, by + 15, 0xFFFFA500);
            int icx = bx + boxW / 2;
            int icy = by + 60;
            
            String icon = "🔧";
            // The icon swaps every 500 ms. The 3x scale is applied after translating to the icon
            // centre.
            if (System.currentTimeMillis() % 1000 < 500) icon = "⚙";
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(icx, icy, 0);
            ctx.method_51448().method_22905(3.0f, 3.0f, 1.0f);
            ctx.method_25300(tr, icon, 0, -5, 0xFF94A3B8);
            ctx.method_51448().method_22909();

            ctx.method_25300(tr, isEn ? "§fPlease restart the application" : "§fVeuillez redémarrer l'application", bx + boxW / 2, by + 105, 0xFFFFFFFF);
            ctx.method_25300(tr, isEn ? "§bOnyx League Way §fto finalize" : "§bOnyx League Way §fpour finaliser", bx + boxW / 2, by + 117, 0xFFFFFFFF);
            ctx.method_25300(tr, isEn ? "§fyour profile setup." : "§fl'installation de votre profil.", bx + boxW / 2, by + 129, 0xFFFFFFFF);

            ctx.method_25300(tr, isEn ? "§7A restart is required to" : "§7Un redémarrage est nécessaire pour", bx + boxW / 2, by + 155, 0xFF94A3B8);
            ctx.method_25300(tr, isEn ? "§7load your trainer data." : "§7charger vos données de dresseur.", bx + boxW / 2, by + 167, 0xFF94A3B8);

            boolean hov = mx >= bx + 80 && mx <= bx + boxW - 80 && my >= by + 195 && my <= by + 220;
            ModernRenderer.drawGlassRect(ctx, bx + 80, by + 195, boxW - 160, 25, 12, hov ? 0xFFFFA500 : 0x80CD7F32);
            ctx.method_25300(tr, isEn ? "QUIT" : "QUITTER", bx + boxW / 2, by + 203, 0xFFFFFFFF);
        }
    }

    /**
     * Rendering the tour also switches currentTab to the highlighted tab.
     */
    private void renderInAppTour(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // A tourStep of -1 means the tour has not started; the first frame begins at step 0.
        if (tourStep == -1) tourStep = 0;
        float pulse = 0.5f + (float)Math.sin(System.currentTimeMillis() * 0.004) * 0.5f;
        int sidebarW = 85;
        // Sidebar rows are 42 px apart, so step 2 highlights at y + 99 with a 38 px tall box.
        int hy = y + 15 + (tourStep * 42);
        
        // Highlight active tab in sidebar
        if (tourStep < VISIBLE_TABS.length) {
            // Pulse runs from 0 to 1, giving a highlight alpha of 0 to 100.
            ModernRenderer.drawGlassRect(ctx, x + 5, hy, sidebarW - 10, 38, 8, ((int)(100 * pulse) << 24) | 0x60a5fa);
            currentTab = VISIBLE_TABS[tourStep];
        }
        
        List<class_5481> lines = tr.method_1728(class_2561.method_43470(getInAppTourText(tourStep)), (int)(w * 0.75f) - 40);
        int boxW = (int)(w * 0.75f);
        // The box grows with the wrapped text: 3 lines give 30 + 36 + 10 = 76 px.
        int boxH = 30 + (lines.size() * 12) + 10;
        int bx = x + (w - boxW) / 2 + 35;
        int by = y + h - boxH - 25;
        
        ctx.method_51448().method_22903(); 
        // The z offset of 100 draws the guide above the dashboard content. The matrix is popped at
        // the end.
        ctx.method_51448().method_46416(0, 0, 100);
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 12, 0xFF0D0D12);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 13, 0x6060A5FA);
        ModernRenderer.drawPill(ctx, bx + 15, by - 10, 150, 20, 0xFF1E293B);
        ctx.method_51433(tr, "§b§lXENESIS28 §7- Guide", bx + 22, by - 4, 0xFFFFFFFF, true);
        
        int wrappedY = by + 28;
        for (class_5481 line : lines) { 
            ctx.method_51430(tr, line, bx + 20, wrappedY, 0xFFE2E8F0, false); 
            wrappedY += 12; 
        }
        boolean isEn = isEnglish();
        ctx.method_51433(tr, isEn ? "§8[Click to advance]" : "§8[Cliquez pour avancer]", bx + boxW - 110, by + boxH - 12, 0xFF64748B, false);
        ctx.method_51448().method_22909();
    }

    /**
     * There are 8 steps, 0 to 7; any other step shows "...".
     */
    private String getInAppTourText(int step) {
        boolean isEn = isEnglish();
        switch (step) {
            case 0: return isEn ? "Official welcome to the League! Here on your §bDashboard§f, you have a complete overview: your rank, your global level and your competitive stats." : "Bienvenue officiellement dans la Ligue ! Ici sur ton §bDashboard§f, tu as une vue d'ensemble : ton rang, ton niveau global et tes stats compétitives.";
            case 1: return isEn ? "The §bExpertises§f tab groups your specialties (Safari, Farmer, etc.). Each level gained unlocks exclusive rewards and prestigious titles!" : "L'onglet §bExpertises§f regroupe tes spécialités (Safari, Farmer, etc.). Chaque niveau gagné débloque des récompenses exclusives et des titres prestigieux !";
            case 2: return isEn ? "In §bOnyx League§f, you will find the region's history and especially the full tracking of your Arenas and Badges. Goal: all 8 badges!" : "Dans §bOnyx League§f, tu retrouveras l'histoire de la région et surtout le suivi complet de tes Arènes et Badges. Objectif : les 8 badges !";
            case 3: return isEn ? "The §bMission Center§f is crucial. This is where you manage your daily, weekly and main quests to accumulate knowledge and currency." : "Le §bCentre de Missions§f est crucial. C'est ici que tu gères tes quêtes journalières, hebdomadaires et principales pour accumuler du savoir et de la monnaie.";
            case 4: return isEn ? "The §bBattle Pass§f rewards you for your global activity. The more you play, the more you unlock cosmetics and rare technological items." : "Le §bBattle Pass§f te récompense pour ton activité globale. Plus tu joues, plus tu débloques de cosmétiques et d'objets technologiques rares.";
            case 5: return isEn ? "Finally, your §bTitles§f! This is where you can proudly wear your achievements. You can equip up to 3 simultaneously." : "Enfin, tes §bTitres§f ! C'est ici que tu peux arborer fièrement tes accomplissements. Tu peux en équiper jusqu'à 3 simultanément.";
            case 6: return isEn ? "And here is the new §bLeaderboard§f! Soon, you will be able to compare yourself to the best trainers in the world and aim for the top of the rankings." : "Et voici le nouveau §bLeaderboard§f ! Bientôt, tu pourras te comparer aux meilleurs dresseurs du monde entier et viser le sommet du classement.";
            case 7: return isEn ? "You are now ready for the adventure, trainer! Explore every corner of Onyx and forge your own legend. See you soon on the field!" : "Tu es maintenant paré pour l'aventure, dresseur ! Explore chaque recoin d'Onyx et forge ta propre légende. À bientôt sur le terrain !";
            default: return "...";
        }
    }

    /**
     * Key code 259 is the GLFW backspace key. While the bio editor is open every key is consumed
     * so no other shortcut fires, and this check runs before the registration check so the editor
     * takes precedence.
     */
    public boolean handleInput(int keyCode, int scanCode, int modifiers) {
        if (editingBio) {
            if (keyCode == 259) { 
                if (!draftBio.isEmpty()) draftBio = draftBio.substring(0, draftBio.length() - 1); 
                return true; 
            }
            return true;
        }
        if (regPhase == 0) {
            if (keyCode == 259) { 
                if (!bioText.isEmpty()) bioText = bioText.substring(0, bioText.length() - 1); 
                return true;
            }
            // On the registration form only backspace is consumed; every other key is passed on by
            // returning false.
            return false;
        }
        return false;
    }

    /**
     * Both bio buffers are capped at 140 chars, and undefined code points are dropped. The editor
     * buffer wins over the registration buffer, as in handleInput.
     */
    public void handleChar(char chr) {
        if (editingBio) {
            if (draftBio.length() < 140 && Character.isDefined(chr)) draftBio += chr;
            return;
        }
        if (regPhase == 0) { 
            if (bioText.length() < 140 && Character.isDefined(chr)) bioText += chr; 
        }
    }
}
