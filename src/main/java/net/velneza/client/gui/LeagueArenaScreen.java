/*
 * Shows a client-side panel for one arena, with its large texture, badge title, master,
 * description and objective from LeagueData, plus Close and Start Battle buttons. Badge data is
 * read when the screen is built. If there is no badge and LeagueData holds nothing yet, one async
 * sheet fetch starts, and its callback reads the data again. Rendering also retries the reads
 * every frame until they succeed. Starting the arena first checks ArenaCache and, at most once per
 * screen, a remote arena lookup. An arena using the dynamic runtime hands off to the receptionist
 * screen, while other ids run fixed intros for the normal, poison, flying, ground and plant
 * arenas.
 */
package net.velneza.client.gui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.client.ArenaQuestState;
import net.velneza.data.Badge;
import net.velneza.data.Dialogue;
import net.velneza.data.LeagueData;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.sound.ModSounds;
import net.velneza.sound.MusicManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Trial selection screen for an arena.
 */
@Environment(EnvType.CLIENT)
public class LeagueArenaScreen extends class_437 {
  /**
   * Passed unchanged to LeagueData, ArenaCache and the API client, and compared case-insensitively
   * when choosing the intro and soundtrack.
   */
  private final String arenaId;
  /**
   * Null until LeagueData knows this arena, and its nullness decides which info block render
   * draws.
   */
  private Badge badge;
  private class_2960 arenaLargeTex;
  /**
   * Set on the first sync fetch so refreshData, which that fetch calls back, cannot start another
   * one; render also reads it to tell the not-found case from the loading case.
   */
  private boolean syncTriggered = false;
  /**
   * Belongs to this screen instance, so reopening the screen allows a fresh lookup.
   */
  private boolean dynamicLookupDone = false;
  private static boolean isEnglish() {
    return LanguageUtil.isEnglish();
  }

  // Colors & Style
  private static final int C_PANEL = -15262677;
  private static final int C_BORDER = -13288104;
  private static final int C_GOLD = -669630;
  private static final int C_WHITE = -1250590;
  private static final int C_JADE = -11674742;

  public LeagueArenaScreen(String arenaId) {
    super(class_2561.method_43470("Arène " + arenaId));
    this.arenaId = arenaId;
    refreshData();
  }

  /**
   * Reads the badge and texture again. If no badge is found after data has arrived, the badge
   * stays null and render falls through to its not-found message.
   */
  private void refreshData() {
    this.badge = LeagueData.getInstance().getBadgeForArena(arenaId);
    this.arenaLargeTex = LeagueData.getInstance().getArenaLargeTexture(arenaId);

    if (this.badge == null && !LeagueData.getInstance().hasData() && !syncTriggered) {
      this.syncTriggered = true;
      GoogleSheetsSync.fetchAsync(class_310.method_1551(), this::refreshData);
    }
  }

  @Override
  protected void method_25426() {
    // The panel is 320x220 and centered; a 640x480 window gives px=160 and py=130. render repeats
    // this math, so both places must change together.
    int cx = field_22789 / 2;
    int cy = field_22790 / 2;
    int panelW = 320;
    int panelH = 220;
    int px = cx - panelW / 2;
    int py = cy - panelH / 2;

    // Buttons
    boolean isEn = isEnglish();
    // The Close button sits 60 px in from the panel's right edge and 10 px down from its top.
    this.method_37063(
        new ArenaButton(px + panelW - 60, py + 10, 50, 20, class_2561.method_43470(isEn ? "Close" : "Fermer"), button -> {
          this.method_25419();
        }));

    int btnW = 160;
    // Start Battle is centered horizontally, 40 px above the panel's bottom edge.
    this.method_37063(new ArenaButton(cx - btnW / 2, py + panelH - 40, btnW, 25,
        class_2561.method_43470(isEn ? "Start Battle" : "Lancer le Combat"), button -> {
          startArena();
          this.method_25419();
        }));
  }

  /**
   * Ids with no matching track, such as arena_plante, play nothing.
   */
  private void triggerOST() {
    if (arenaId.equalsIgnoreCase("arena_normal")) {
      MusicManager.playArenaOST(ModSounds.ARENA_NORMAL_OST);
    } else if (arenaId.equalsIgnoreCase("arena_poison")) {
      MusicManager.playArenaOST(ModSounds.ARENA_POISON_OST);
    } else if (arenaId.equalsIgnoreCase("arena_vol")) {
      MusicManager.playArenaOST(ModSounds.ARENA_VOL_OST);
    } else if (arenaId.equalsIgnoreCase("arena_sol")) {
      MusicManager.playArenaOST(ModSounds.ARENA_SOL_OST);
    }
  }

  private void startArena() {
    VelneZaDiagnostics.info("[VelneZa] Lancement de l'arène : " + arenaId);
    ArenaDefinition dynamic = ArenaCache.get(arenaId);
    // dynamicLookupDone allows only one remote lookup. When it finishes, startArena runs again on
    // the client thread. If the definition is still missing, the flag stops a second fetch and the
    // static flow below runs. If the future completes exceptionally, the launch resumes the same
    // way with no definition.
    if (dynamic == null && !dynamicLookupDone) {
      dynamicLookupDone = true;
      // Posting to the client executor keeps the cache write and any screen change on the client
      // thread, whichever thread completes the future.
      VelneZaMod.getArenaApiClient().fetchArena(arenaId).whenComplete((def, error) ->
          class_310.method_1551().execute(() -> {
            if (error != null) {
              VelneZaDiagnostics.info("[VelneZa] Arena lookup failed for " + arenaId + ": " + error);
            }
            // A failed or empty lookup leaves the cache as it was, so the retry sees null and,
            // with the flag set, falls through to the static flow.
            if (error == null && def != null) {
              ArenaCache.put(def);
            }
            startArena();
          }));
      return;
    }

    // Dynamic-runtime arenas skip the fixed intros and the trial flags below, and the receptionist
    // screen takes over.
    if (dynamic != null && dynamic.usesDynamicRuntime()) {
      class_310.method_1551().execute(() -> class_310.method_1551().method_1507(new ArenaReceptionistScreen(arenaId)));
      return;
    }

    boolean isEn = isEnglish();
    // Si ce n'est PAS Poison ni Normal, on joue l'OST direct
    if (!arenaId.equalsIgnoreCase("arena_normal") && !arenaId.equalsIgnoreCase("arena_poison")) {
      triggerOST();
    }

    // Normal and poison open their own screens after 500 ms. The delayed executor runs off the
    // client thread, hence the hop back. Both return before the trial flags below are set.
    if (arenaId.equalsIgnoreCase("arena_normal")) {
      CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(
          () -> class_310.method_1551()
              .execute(() -> class_310.method_1551().method_1507(new LeagueNormalCinematicScreen(arenaId))));
      return;
    } else if (arenaId.equalsIgnoreCase("arena_poison")) {
      CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(
          () -> class_310.method_1551()
              .execute(() -> class_310.method_1551().method_1507(new LeaguePoisonNarrativeScreen())));
      return;
    } else if (arenaId.equalsIgnoreCase("arena_vol")) {
      // Flying and ground only show a HUD title and subtitle, then go on to set the trial flags.
      String title = isEn ? "§bFlying Gym" : "§bArène Vol";
      String subtitle = isEn ? "§7Start of the trial" : "§7Début de l'épreuve";
      class_310.method_1551().field_1705.method_34004(class_2561.method_43470(title));
      class_310.method_1551().field_1705.method_34002(class_2561.method_43470(subtitle));
    } else if (arenaId.equalsIgnoreCase("arena_sol")) {
      String title = isEn ? "§6Ground Gym" : "§6Arène Sol";
      String subtitle = isEn ? "§7Read the engravings at the temple entrance"
          : "§7Lire les gravures à l'entrée du temple";
      class_310.method_1551().field_1705.method_34004(class_2561.method_43470(title));
      class_310.method_1551().field_1705.method_34002(class_2561.method_43470(subtitle));
    } else if (arenaId.equalsIgnoreCase("arena_plante")) {
      String title = isEn ? "§2Plant Gym" : "§2Arène Plante";
      String subtitle = isEn ? "§7The Plant Sanctuary" : "§7Le Sanctuaire des Plantes";

      class_310 client = class_310.method_1551();
      client.field_1705.method_34004(class_2561.method_43470(title));
      client.field_1705.method_34002(class_2561.method_43470(subtitle));
      // Sounds need a player, so they are skipped when none exists, but the title still shows.
      if (client.field_1724 != null) {
        client.field_1724.method_5783(
            class_3417.field_28565,
            1.0f,
            1.0f);
        client.field_1724.method_5783(
            class_3417.field_15215,
            0.8f,
            0.5f);
      }

      String[] linesFr = {
          "Oh ! Tu es venu jusqu'ici... pour l'arène ? Tu es courageux. Viens me voir, je pourrais t'aider."
      };
      String[] linesEn = {
          "Oh! You've come all the way here... for the gym? You're brave. Come see me, I might be able to help."
      };
      // The speaker name is the same in both languages; only the line set changes.
      Dialogue ogerponIntro = Dialogue.createDialogue(
        "ogerpon",
          isEn ? "Ogerpon" : "Ogerpon",
          isEn ? linesEn : linesFr);
      // The dialogue opens one second later, well after the Start Battle handler has closed this
      // screen.
      CompletableFuture.delayedExecutor(1000, TimeUnit.MILLISECONDS)
          .execute(() -> client.execute(() -> client.method_1507(new LeagueDialogueScreen(ogerponIntro))));
    }

    // Reached by flying, ground, plant and any unmatched id. An unknown id gets no intro but is
    // still recorded as the active trial.
    LeagueSideMenuScreen.enEpreuve = true;
    LeagueSideMenuScreen.activeArenaId = arenaId;
    ArenaQuestState.reset();
  }

  /**
   * Left empty so the world stays visible behind the panel.
   */
  @Override
  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    // No background tinting
  }

  @Override
  public void method_25394(class_332 context, int mx, int my, float delta) {
    int cx = field_22789 / 2;
    int cy = field_22790 / 2;
    int panelW = 320;
    int panelH = 220;
    int px = cx - panelW / 2;
    int py = cy - panelH / 2;

    boolean isEn = isEnglish();

    LeagueUI.panel(context, px, py, panelW, panelH, 1.0f);

    // 2. Badge Art / Image (Large)
    if (badge == null) {
      // Retried every frame so data from a late sync appears without reopening the screen.
      badge = LeagueData.getInstance().getBadgeForArena(arenaId);
    }
    if (arenaLargeTex == null) {
      arenaLargeTex = LeagueData.getInstance().getArenaLargeTexture(arenaId);
    }

    if (arenaLargeTex != null) {
      // Preview is 256x128 aspect ratio
      // Let's scale to fit a block area
      context.method_25293(arenaLargeTex, px + 10, py + 10, 240, 80, 0.0F, 0.0F, 512, 256, 512, 256);
    } else {
      // The placeholder spans px+10 to px+250, the same 240 px width as the texture, and the "?"
      // sits at its center, px+130.
      context.method_25294(px + 10, py + 10, px + panelW - 70, py + 90, -14801352);
      context.method_25300(field_22793, "?", px + 120 + 10, py + 45, 0x66FFFFFF);
    }

    // 3. Info Area
    if (badge != null) {
      // Title
      context.method_51433(field_22793, "§6" + badge.getArenaDisplay(), px + 10, py + 100, C_GOLD, true);

      // Master
      String masterLabel = isEn ? "Master: " : "Maître : ";
      context.method_51433(field_22793, masterLabel + badge.getMasterName(), px + 10, py + 115, C_WHITE, false);

      // Description (Wrapped)
      int currentY = py + 135;
      // The description is measured at the same 300 px wrap width plus a 10 px gap, so the
      // objective lands below it; with no description, the objective sits at py+135.
      if (!badge.getDescription().isEmpty()) {
        context.method_51440(field_22793, class_2561.method_43470(badge.getDescription()), px + 10, currentY, panelW - 20, C_WHITE);
        currentY += field_22793.method_44378(class_2561.method_43470(badge.getDescription()), panelW - 20) + 10;
      }

      // Objective (Jade)
      if (!badge.getObjective().isEmpty()) {
        String objLabel = isEn ? "§eObjective: " : "§eObjectif : ";
        context.method_51433(field_22793, objLabel + badge.getObjective(), px + 10, currentY, C_JADE, false);
      }
    } else if (syncTriggered && LeagueData.getInstance().hasData()) {
      String unknownMsg = isEn ? "§cArena not found: " : "§cArène non trouvée : ";
      context.method_25300(field_22793, unknownMsg + arenaId, cx, cy + 20, C_WHITE);
    } else {
      context.method_25300(field_22793, isEn ? "Loading info..." : "Chargement des infos...", cx, cy + 20, C_WHITE);
    }

    // The parent is drawn last so the buttons appear over the panel.
    super.method_25394(context, mx, my, delta);
  }

  @Override
  public boolean method_25421() {
    // Returning false keeps the game running while this screen is open.
    return false;
  }

  /**
   * Plays the mod's own click sound instead of the default and draws itself through
   * LeagueUI.drawLeagueButton.
   */
  private static class ArenaButton extends class_4185 {
    protected ArenaButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
      super(x, y, width, height, message, onPress, class_4185.field_40754);
    }

    @Override
    public void method_25354(class_1144 soundManager) {
      soundManager.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0F));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
      // Passes position, size, label text, hover state and active flag; the trailing 2 and 1.0f go
      // through unchanged.
      LeagueUI.drawLeagueButton(context, class_310.method_1551().field_1772, method_46426(), method_46427(), field_22758, field_22759,
          method_25369().getString(), method_49606(), field_22763, 2, 1.0f);
    }
  }
}
