/*
 * Runs a client-side edit mode for placing, pinging and deleting head points in categories that
 * are stored through HeadEventApi. The toggle method saves the player's position, look and flight
 * flags, then turns on flight. While the mode is active, the saved position is re-sent to the
 * server at each heartbeat, and the player is restored there on exit. Mouse handlers route clicks
 * to placement, ping, deletion or the config screen. Results from asynchronous API callbacks
 * update the shared categoryPoints list, which the ping, the HUD and the point count all read. The
 * tickNetwork and postTickNetwork methods must bracket every tick so that server-side teleports
 * can be detected.
 */
package net.velneza.headevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.debug.EntityLookManager;
import net.velneza.client.session.SessionManager;
import net.velneza.headevent.gui.HeadPlacementConfigScreen;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/**
 * All state is static, so only one edit session exists at a time, and every entry point checks the
 * active flag before acting.
 */
public class HeadEventEditMode {
   private static boolean active = false;
   /**
    * This is the anchor position: sendAnchorPacket reports it, exiting the mode restores it, and
    * tickNetwork replaces it when the server moves the player.
    */
   private static class_243 originalPos = null;
   private static float originalYaw = 0.0F;
   private static float originalPitch = 0.0F;
   private static boolean originalOnGround = true;
   private static boolean originalAllowFlying = false;
   private static boolean originalFlying = false;
   /**
    * Values of zero or below mean no category is selected; refreshCategoryPoints and
    * replaceCategoryPointsFromAll then keep the list empty.
    */
   private static int activeCategoryId = 1;
   private static String activeCategoryName = "Default";
   private static String activeInstanceType = "Spawn";
   /**
    * It starts as FLOOR and setPlacement ignores null, so the wheel cycling and the HUD can call
    * ordinal() and displayName() without a null check.
    */
   private static HeadPlacement currentPlacement;
   /**
    * The list is copy-on-write because API callbacks change it while the ping loop and the HUD
    * iterate it; each iteration sees a stable snapshot.
    */
   private static final List<HeadEventApi.Point> categoryPoints;
   /**
    * Kept for reference only: tickNetwork compares against the literal 20, not this constant.
    */
   private static final int HEARTBEAT_INTERVAL = 20;
   /**
    * Counts the ticks since the last anchor packet; it is reset on entry, on exit and whenever a
    * server move is detected.
    */
   private static int heartbeatTicks;
   /**
    * Holds the player's position at the end of the previous tick, written by postTickNetwork and
    * read by tickNetwork to spot jumps.
    */
   private static class_243 lastFreecamPos;

   public static boolean isActive() {
      return active;
   }

   public static int getActiveCategoryId() {
      return activeCategoryId;
   }

   public static String getActiveCategoryName() {
      return activeCategoryName;
   }

   public static HeadPlacement getCurrentPlacement() {
      return currentPlacement;
   }

   /**
    * A null argument is dropped, so the current placement is never cleared.
    */
   public static void setPlacement(HeadPlacement placement) {
      if (placement != null) {
         currentPlacement = placement;
      }
   }

   /**
    * A null name falls back to "Cat_" plus the id, and a blank instance type keeps the previous
    * one. The points are then reloaded asynchronously, so the list is briefly stale.
    */
   public static void setCategory(int id, String name, String instanceType) {
      activeCategoryId = id;
      activeCategoryName = name != null ? name : "Cat_" + id;
      if (instanceType != null && !instanceType.isBlank()) {
         activeInstanceType = instanceType;
      }

      refreshCategoryPoints();
   }

   public static int getPointsCount() {
      return categoryPoints.size();
   }

   /**
    * Returns the live list, not a copy, so callers see later changes from callbacks.
    */
   public static List<HeadEventApi.Point> getCategoryPoints() {
      return categoryPoints;
   }

   /**
    * Returns the new state: true when the mode was entered, and false both when it was left and
    * when entry was refused.
    */
   public static boolean toggle(class_746 player, String categoryParam) {
      if (!active) {
         // Entry is refused while the Structure or Parcours editor is active, so that only one of
         // these modes controls the player at a time.
         if (StructureEditMode.isActive()) {
            player.method_7353(class_2561.method_43470("§c[Head Edit] Quittez d'abord l'éditeur monde Structure."), false);
            return false;
         }

         if (ParcoursEditMode.isActive()) {
            player.method_7353(
               class_2561.method_43470("§c[Head Edit] Quittez d'abord le mode édition Parcours."),
               false
            );
            return false;
         }

         // An existing freecam is turned off first, so the saved position below is the player's
         // real position.
         if (EntityLookManager.isFreecamActive()) {
            EntityLookManager.disableFreecam(false);
         }

         // The original state is captured before sendAnchorPacket runs, because that method reads
         // originalPos and originalOnGround.
         active = true;
         originalPos = player.method_19538();
         originalYaw = player.method_36454();
         originalPitch = player.method_36455();
         originalOnGround = player.method_24828();
         originalAllowFlying = player.method_31549().field_7478;
         originalFlying = player.method_31549().field_7479;
         // The session's instance type takes priority, with "Spawn" as the fallback. It is set
         // before initCategoryOnStart, which matches and creates categories by this value.
         String currentInst = SessionManager.getCurrentInstanceType();
         if (currentInst != null && !currentInst.isBlank()) {
            activeInstanceType = currentInst;
         } else {
            activeInstanceType = "Spawn";
         }

         // The category is resolved asynchronously, so the mode is already active with the
         // previous category until the callback calls setCategory.
         initCategoryOnStart(categoryParam);
         heartbeatTicks = 0;
         lastFreecamPos = originalPos;
         // The anchor is sent once right away, before flight is turned on, so the server holds the
         // saved position from the first tick.
         sendAnchorPacket(player);
         player.field_5960 = true;
         player.method_31549().field_7478 = true;
         player.method_31549().field_7479 = true;
         boolean en = LanguageUtil.isEnglish();
         player.method_7353(
            class_2561.method_43470(
               en
                  ? "§a§l[Head Edit] §aMode Enabled! Left-Click = Add Spawn, Shift+Left = Ping Closest, Right-Click = Config/Category, Middle-Click = Delete Last."
                  : "§a§l[Head Edit] §aMode Édition Activé ! Clic Gauche = Poser Tête, Shift+Clic = Ping Plus Proche, Clic Droit = Config/Catégorie, Clic Molette = Supprimer Dernière."
            ),
            false
         );
         return true;
      } else {
         // Exit restores the saved flight flags rather than forcing them off, so a player who
         // could already fly keeps that ability.
         active = false;
         player.field_5960 = false;
         player.method_31549().field_7478 = originalAllowFlying;
         player.method_31549().field_7479 = originalFlying;
         if (originalPos != null) {
            player.method_18800(0.0, 0.0, 0.0);
            // Velocity is zeroed first so that no leftover motion carries the player away from the
            // restored position and look.
            player.method_5808(originalPos.field_1352, originalPos.field_1351, originalPos.field_1350, originalYaw, originalPitch);
            player.method_24830(originalOnGround);
            // The anchor is sent again after teleporting back, so the server and client agree on
            // the final position.
            sendAnchorPacket(player);
         }

         lastFreecamPos = null;
         heartbeatTicks = 0;
         boolean en = LanguageUtil.isEnglish();
         player.method_7353(
            class_2561.method_43470(en ? "§c§l[Head Edit] §cEdit Mode Disabled." : "§c§l[Head Edit] §cMode Édition Désactivé."), false
         );
         return false;
      }
   }

   /**
    * The first match wins. With a parameter, a category is matched by numeric id text or by
    * case-insensitive name, for example "3" or "lobby". Without one, the first category whose
    * instance type matches is chosen, then the first category in the list. When nothing matches, a
    * category is created.
    */
   private static void initCategoryOnStart(String param) {
      HeadEventApi.fetchCategories(categories -> {
         // A parameter that matches no category creates a new category with that trimmed name,
         // instead of falling back to an existing one.
         if (param != null && !param.isBlank()) {
            for(HeadEventApi.Category c : categories) {
               if (String.valueOf(c.id()).equals(param.trim()) || c.name().equalsIgnoreCase(param.trim())) {
                  setCategory(c.id(), c.name(), c.instanceType());
                  return;
               }
            }

            // The dimension id of the loaded world is stored with the new category;
            // "minecraft:overworld" is used when no world is loaded.
            String dimension = class_310.method_1551().field_1687 != null
               ? class_310.method_1551().field_1687.method_27983().method_29177().toString()
               : "minecraft:overworld";
            HeadEventApi.createCategory(param.trim(), activeInstanceType, dimension, created -> {
               if (created != null) {
                  setCategory(created.id(), created.name(), created.instanceType());
               }
            });
         } else {
            for(HeadEventApi.Category c : categories) {
               if (c.instanceType().equalsIgnoreCase(activeInstanceType)) {
                  setCategory(c.id(), c.name(), c.instanceType());
                  return;
               }
            }

            // With no category for the instance, any existing category is preferred over creating
            // a new one.
            if (!categories.isEmpty()) {
               HeadEventApi.Category first = categories.get(0);
               setCategory(first.id(), first.name(), first.instanceType());
            } else {
               String dimension = class_310.method_1551().field_1687 != null
                  ? class_310.method_1551().field_1687.method_27983().method_29177().toString()
                  : "minecraft:overworld";
               // A new default category for instance "Spawn" would be named "Spawn_Default". If
               // creation fails and the callback gets null, the previous category stays selected.
               HeadEventApi.createCategory(activeInstanceType + "_Default", activeInstanceType, dimension, created -> {
                  if (created != null) {
                     setCategory(created.id(), created.name(), created.instanceType());
                  }
               });
            }
         }
      });
   }

   /**
    * The list is cleared only inside the callback, so the old points remain visible until the
    * reply arrives. With no valid category id, nothing is fetched and the list is left as it is.
    */
   public static void refreshCategoryPoints() {
      if (activeCategoryId > 0) {
         HeadEventApi.fetchPoints(activeCategoryId, points -> {
            categoryPoints.clear();
            if (points != null) {
               categoryPoints.addAll(points);
            }
         });
      }
   }

   /**
    * Rebuilds the list synchronously from a full point set, keeping only non-null points whose
    * categoryId equals the active id. A null input or an unset category leaves the list empty.
    */
   public static void replaceCategoryPointsFromAll(List<HeadEventApi.Point> allPoints) {
      categoryPoints.clear();
      if (allPoints != null && activeCategoryId > 0) {
         for(HeadEventApi.Point point : allPoints) {
            if (point != null && point.categoryId() == activeCategoryId) {
               categoryPoints.add(point);
            }
         }
      }
   }

   /**
    * Returns true only when the mode is active and a player exists. The ping runs when the key
    * read at field_1832 is held; otherwise a head is placed.
    */
   public static boolean handleAttack() {
      if (!active) {
         return false;
      } else {
         class_310 mc = class_310.method_1551();
         if (mc.field_1724 == null) {
            return false;
         } else {
            if (mc.field_1690.field_1832.method_1434()) {
               pingClosestHead(mc.field_1724);
            } else {
               placeHeadAtCurrentPos(mc.field_1724);
            }

            return true;
         }
      }
   }

   /**
    * Unlike the other handlers, this does not require a player. Opening the screen is scheduled
    * through execute() rather than done inline.
    */
   public static boolean handleUse() {
      if (!active) {
         return false;
      } else {
         class_310 mc = class_310.method_1551();
         // The screen is given null as its argument.
         mc.execute(() -> mc.method_1507(new HeadPlacementConfigScreen(null)));
         return true;
      }
   }

   /**
    * The deletion itself is asynchronous; the true result only means that a request was sent.
    */
   public static boolean handlePick() {
      if (!active) {
         return false;
      } else {
         class_310 mc = class_310.method_1551();
         if (mc.field_1724 == null) {
            return false;
         } else {
            deleteLastHead(mc.field_1724);
            return true;
         }
      }
   }

   /**
    * Each scroll event moves exactly one step in whichever direction, whatever its magnitude.
    */
   public static boolean handleSneakMouseScroll(double amount) {
      if (!active) {
         return false;
      } else {
         class_310 mc = class_310.method_1551();
         if (mc.field_1724 == null) {
            return false;
         } else {
            HeadPlacement[] values = HeadPlacement.values();
            // Adding values.length keeps the sum from going negative. With n values, ordinal 0
            // scrolled down gives (0 - 1 + n) % n = n - 1, which wraps to the last placement.
            int next = (currentPlacement.ordinal() + (amount > 0.0 ? 1 : -1) + values.length) % values.length;
            currentPlacement = values[next];
            boolean en = LanguageUtil.isEnglish();
            mc.field_1724
               .method_7353(
                  class_2561.method_43470(
                     (en ? "§e[Head Edit] Placement: §b" : "§e[Head Edit] Pose : §b") + currentPlacement.displayName(en)
                  ),
                  true
               );
            return true;
         }
      }
   }

   /**
    * Returns null only when no player exists. The hasBlockHit field tells whether the position
    * came from a block hit or from the fallback.
    */
   public static HeadEventEditMode.TargetPreview calculateTargetPreview() {
      class_310 mc = class_310.method_1551();
      if (mc.field_1724 == null) {
         return null;
      } else {
         // The hit test reaches 25 blocks; only a block result of the type checked below counts,
         // and any other result uses the fallback.
         class_239 hit = mc.field_1724.method_5745(25.0, 0.0F, false);
         if (hit instanceof class_3965) {
            class_3965 blockHit = (class_3965)hit;
            if (blockHit.method_17783() == class_239.class_240.field_1332) {
               class_2350 side = blockHit.method_17780();
               double bx = blockHit.method_17777().method_10263();
               double by = blockHit.method_17777().method_10264();
               double bz = blockHit.method_17777().method_10260();
               // The head faces back toward the player, at yaw plus 180. Pitch is always 0.
               float yaw = mc.field_1724.method_36454() + 180.0F;
               float pitch = 0.0F;
               double x;
               double y;
               double z;
               // WALL: a face with x offset 1 gives x = bx + 0.96, which sits just inside the
               // face. For a top face y becomes by + 0.75, and for a side face y becomes by +
               // 0.35. Yaw then comes from the face, not from the player.
               if (currentPlacement == HeadPlacement.WALL) {
                  x = bx + 0.5 + (double)side.method_10148() * 0.46;
                  y = by + 0.35 + (side.method_10164() != 0 ? side.method_10164() * 0.4 : 0.0);
                  z = bz + 0.5 + (double)side.method_10165() * 0.46;
                  yaw = side.method_10144();
               } else if (currentPlacement == HeadPlacement.FLOATING) {
                  x = blockHit.method_17784().field_1352;
                  y = blockHit.method_17784().field_1351 + 0.5;
                  z = blockHit.method_17784().field_1350;
               } else {
                  // Any other placement, FLOOR included, centers the head on top of the hit block.
                  x = bx + 0.5;
                  y = by + 1.0;
                  z = bz + 0.5;
               }

               return new HeadEventEditMode.TargetPreview(new class_243(x, y, z), yaw, pitch, currentPlacement, true);
            }
         }

         // No block in reach: place the head 3 blocks along the view direction
         class_243 look = mc.field_1724.method_5828(1.0F);
         double x = mc.field_1724.method_23317() + look.field_1352 * 3.0;
         double y = mc.field_1724.method_23320() + look.field_1351 * 3.0;
         double z = mc.field_1724.method_23321() + look.field_1350 * 3.0;
         return new HeadEventEditMode.TargetPreview(new class_243(x, y, z), mc.field_1724.method_36454() + 180.0F, 0.0F, currentPlacement, false);
      }
   }

   /**
    * Adds a provisional point so the count and the ping react at once. The provisional point is
    * then replaced by the server result, or kept when the server returns no positive id.
    */
   private static void placeHeadAtCurrentPos(class_746 player) {
      HeadEventEditMode.TargetPreview target = calculateTargetPreview();
      if (target != null) {
         double x = target.pos().field_1352;
         double y = target.pos().field_1351;
         double z = target.pos().field_1350;
         float yaw = target.yaw();
         float pitch = target.pitch();
         player.method_5783(class_3417.field_14627, 1.0F, 1.2F);
         // Provisional ids are negative so they cannot clash with the positive ids that the server
         // returns. With 4 points in the list, the id is -5.
         int tempId = -(categoryPoints.size() + 1);
         HeadEventApi.Point provisional = new HeadEventApi.Point(tempId, activeCategoryId, x, y, z, yaw, pitch, currentPlacement.name());
         categoryPoints.add(provisional);
         boolean en = LanguageUtil.isEnglish();
         player.method_7353(
            class_2561.method_43470(
               String.format(
                  Locale.ROOT,
                  en ? "§b[Head Edit] Placing head at (%.1f, %.1f, %.1f)..." : "§b[Head Edit] Pose de la tête en (%.1f, %.1f, %.1f)...",
                  x,
                  y,
                  z
               )
            ),
            true
         );
         // The lambda captures the coordinates, yaw and pitch. The placement name is read again
         // when the reply arrives, so cycling placement before then changes the name in the stored
         // point.
         HeadEventApi.addPoint(activeCategoryId, x, y, z, yaw, pitch, currentPlacement.name(), pointId -> {
            // The provisional entry is always removed first, so each branch re-adds exactly one
            // entry and no duplicates appear.
            categoryPoints.removeIf(p -> p.id() == tempId);
            if (pointId > 0) {
               categoryPoints.add(new HeadEventApi.Point(pointId, activeCategoryId, x, y, z, yaw, pitch, currentPlacement.name()));
               player.method_7353(
                  class_2561.method_43470(
                     String.format(
                        Locale.ROOT,
                        en
                           ? "§a[Head Edit] Head #%d placed at (%.1f, %.1f, %.1f) in '%s' [%s] (Total: %d)"
                           : "§a[Head Edit] Tête #%d posée à (%.1f, %.1f, %.1f) dans '%s' [%s] (Total : %d)",
                        pointId,
                        x,
                        y,
                        z,
                        activeCategoryName,
                        currentPlacement.name(),
                        categoryPoints.size()
                     )
                  ),
                  false
               );
            } else {
               // A failure re-adds the same provisional point with its negative id, so the point
               // remains only in this client's list.
               categoryPoints.add(provisional);
               player.method_7353(
                  class_2561.method_43470(
                     en
                        ? "§e[Head Edit] Head kept in local cache (#temp) — server unreachable."
                        : "§e[Head Edit] Tête conservée en cache local (#temp) — serveur indisponible."
                  ),
                  false
               );
            }
         });
      }
   }

   /**
    * The search is linear over the active category's points, provisional ones included, and
    * compares squared distances, so a square root is taken only once, for the message.
    */
   private static void pingClosestHead(class_746 player) {
      if (categoryPoints.isEmpty()) {
         player.method_7353(
            class_2561.method_43470(
               LanguageUtil.isEnglish()
                  ? "§c[Head Ping] No heads placed in category " + activeCategoryName
                  : "§c[Head Ping] Aucune tête enregistrée dans la catégorie " + activeCategoryName
            ),
            false
         );
      } else {
         class_243 pos = player.method_19538();
         HeadEventApi.Point closest = null;
         double minDistSq = Double.MAX_VALUE;

         // A strict less-than means the earliest point in list order wins a tie.
         for(HeadEventApi.Point p : categoryPoints) {
            double dx = p.x() - pos.field_1352;
            double dy = p.y() - pos.field_1351;
            double dz = p.z() - pos.field_1350;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < minDistSq) {
               minDistSq = distSq;
               closest = p;
            }
         }

         if (closest != null) {
            player.method_5783(class_3417.field_14725.comp_349(), 1.0F, 1.4F);
            boolean en = LanguageUtil.isEnglish();
            player.method_7353(
               class_2561.method_43470(
                  String.format(
                     Locale.ROOT,
                     en
                        ? "§b[Head Ping] §fClosest head: §e#%d §7| Pos: §f(%.1f, %.1f, %.1f) §7| Dist: §a%.1fm §7| Category: §e%s"
                        : "§b[Head Ping] §fTête la plus proche : §e#%d §7| Pos: §f(%.1f, %.1f, %.1f) §7| Dist: §a%.1fm §7| Catégorie : §e%s",
                     closest.id(),
                     closest.x(),
                     closest.y(),
                     closest.z(),
                     Math.sqrt(minDistSq),
                     activeCategoryName
                  )
               ),
               false
            );
         }
      }
   }

   /**
    * The server chooses which point is the last; the local list only drops the entry with the
    * returned id. A result of zero or below is reported as nothing to delete.
    */
   private static void deleteLastHead(class_746 player) {
      HeadEventApi.deleteLastPoint(activeCategoryId, deletedId -> {
         if (deletedId > 0) {
            categoryPoints.removeIf(p -> p.id() == deletedId);
            player.method_5783(class_3417.field_14624.comp_349(), 1.0F, 0.8F);
            boolean en = LanguageUtil.isEnglish();
            player.method_7353(
               class_2561.method_43470(
                  String.format(
                     Locale.ROOT,
                     en ? "§c[Head Edit] Deleted last head #%d (Remaining: %d)" : "§c[Head Edit] Dernière tête #%d supprimée (Restantes : %d)",
                     deletedId,
                     categoryPoints.size()
                  )
               ),
               false
            );
         } else {
            player.method_7353(
               class_2561.method_43470(
                  LanguageUtil.isEnglish()
                     ? "§7[Head Edit] No head to delete in active category."
                     : "§7[Head Edit] Aucune tête à supprimer dans la catégorie active."
               ),
               false
            );
         }
      });
   }

   /**
    * Must run before the tick's movement, with postTickNetwork after it, so lastFreecamPos holds
    * the position from the end of the previous tick.
    */
   public static void tickNetwork(class_746 player) {
      if (active && player != null) {
         if (lastFreecamPos != null) {
            class_243 currentPos = player.method_19538();
            // A jump of more than 8 blocks in one tick means the server moved the player: take it as the new anchor
            if (currentPos.method_1025(lastFreecamPos) > 64.0) {
               // The server-given spot becomes the new anchor, which the next toggle exit will
               // restore.
               originalPos = currentPos;
               originalYaw = player.method_36454();
               originalPitch = player.method_36455();
               originalOnGround = player.method_24828();
               player.method_18800(0.0, 0.0, 0.0);
               // The player is put back where the local flight was, so that the jump does not move
               // the edit view.
               player.method_33574(lastFreecamPos);
               heartbeatTicks = 0;
            }
         }

         // The anchor is re-sent every 20 ticks while the mode is active.
         ++heartbeatTicks;
         if (heartbeatTicks >= 20) {
            heartbeatTicks = 0;
            sendAnchorPacket(player);
         }
      } else {
         return;
      }
   }

   /**
    * Records the position after movement, so the next tickNetwork compares one full tick of
    * motion.
    */
   public static void postTickNetwork(class_746 player) {
      if (active && player != null) {
         lastFreecamPos = player.method_19538();
      }
   }

   /**
    * Flight flags are restored only if the mode was active, but the state below is cleared in
    * every case. Unlike toggle, this does not teleport the player or send an anchor.
    */
   public static void resetOnDisconnect() {
      if (active) {
         class_310 mc = class_310.method_1551();
         if (mc != null && mc.field_1724 != null) {
            mc.field_1724.field_5960 = false;
            mc.field_1724.method_31549().field_7478 = originalAllowFlying;
            mc.field_1724.method_31549().field_7479 = originalFlying;
         }
      }

      // Clearing originalPos also turns sendAnchorPacket into a no-op until the next entry.
      active = false;
      originalPos = null;
      lastFreecamPos = null;
      heartbeatTicks = 0;
      categoryPoints.clear();
   }

   // Reports the original position to the server so the player stays there while flying around locally
   private static void sendAnchorPacket(class_746 player) {
      // Nothing is sent without an anchor, a player or a connection handler.
      if (originalPos != null && player != null && player.field_3944 != null) {
         // Any exception from sending is caught and discarded, so that toggle and tickNetwork
         // continue even when the send fails.
         try {
            player.field_3944
               .method_52787(new class_2828.class_2829(originalPos.field_1352, originalPos.field_1351, originalPos.field_1350, originalOnGround));
         } catch (Throwable e) {
         }
      }
   }

   /**
    * The HUD is drawn only while the mode is active and the client, player and font are all
    * available.
    */
   public static void renderHud(class_332 ctx) {
      if (active) {
         class_310 mc = class_310.method_1551();
         if (mc != null && mc.field_1724 != null && mc.field_1772 != null) {
            boolean en = LanguageUtil.isEnglish();
            int screenWidth = mc.method_22683().method_4486();
            int screenHeight = mc.method_22683().method_4502();
            List<String> lines = new ArrayList<>();
            lines.add(en ? "§b§l✦ HEAD HUNT EDIT MODE" : "§b§l✦ CHASSE AUX TÊTES EDIT");
            lines.add((en ? "§fCategory: §e" : "§fCatégorie : §e") + activeCategoryName + " §7(#" + activeCategoryId + ")");
            lines.add((en ? "§fInstance: §a" : "§fInstance : §a") + activeInstanceType);
            lines.add((en ? "§fPlacement: §d" : "§fPose : §d") + currentPlacement.displayName(en));
            lines.add((en ? "§fPlaced heads: §6" : "§fTêtes placées : §6") + categoryPoints.size());
            lines.add("");
            lines.add(en ? "§6Controls:" : "§6Contrôles :");
            lines.add(en ? "§eLeft-Click §7: Place Head" : "§eClic Gauche §7: Poser Tête");
            lines.add(en ? "§eShift + Left §7: Ping Closest Head" : "§eShift + Clic G. §7: Ping Plus Proche");
            lines.add(en ? "§eRight-Click §7: Config GUI" : "§eClic Droit §7: Menu Réglages");
            lines.add(en ? "§eMiddle-Click §7: Delete Last" : "§eClic Molette §7: Suppr. Dernière");
            lines.add(en ? "§eShift + Wheel §7: Cycle Placement" : "§eShift + Molette §7: Changer Pose");
            int maxW = 0;

            for(String s : lines) {
               int w = mc.field_1772.method_1727(s);
               if (w > maxW) {
                  maxW = w;
               }
            }

            int gx = 10;
            int padding = 6;
            int boxW = maxW + padding * 2;
            // Each line takes 11 pixels. With 12 lines, boxH = 12 * 11 + 12 = 144.
            int boxH = lines.size() * 11 + padding * 2;
            // The box is centered vertically, then moved up 20 pixels. On a 240-pixel-high screen,
            // gy = 120 - 72 - 20 = 28.
            int gy = (screenHeight / 2) - boxH / 2 - 20;
            int rightX = screenWidth - gx;
            int leftX = rightX - boxW;
            ctx.method_25294(leftX, gy, rightX, gy + boxH, -804777955);
            ctx.method_25294(leftX, gy, rightX, gy + 2, -16718337);
            int curY = gy + padding;

            // The empty spacer line is not drawn but still advances curY, which leaves a gap of
            // one line.
            for(String line : lines) {
               if (!line.isEmpty()) {
                  ctx.method_25303(mc.field_1772, line, leftX + padding, curY, -1);
               }

               curY += 11;
            }
         }
      }
   }

   static {
      // The placement defaults to FLOOR so that it is never null before setPlacement or the wheel
      // changes it.
      currentPlacement = HeadPlacement.FLOOR;
      categoryPoints = new CopyOnWriteArrayList();
      heartbeatTicks = 0;
      lastFreecamPos = null;
   }

   /**
    * Produced by calculateTargetPreview. The pos, yaw, pitch and placement fields are the values
    * stored when a head is placed.
    */
   public static record TargetPreview(class_243 pos, float yaw, float pitch, HeadPlacement placement, boolean hasBlockHit) {
   }
}
