/*
 * Draws server-defined NPCs each frame, either as pooled client-side fake player entities or as
 * cached Pokémon previews, with names, glow outlines and a blood pool for dead poses. render wraps
 * renderInternal in timing telemetry. renderInternal pulls nearby NPCs from NpcCache, prunes the
 * pools every so often and refreshes leaderboard and trainer-name data on each NpcData. It then
 * hands each NPC to renderPokemonNpc, or to getOrCreate, syncEntityToNpc and renderNpc in that
 * order. tick advances the pooled FakePlayerEntity instances, whose emote layers are driven
 * through NpcAnimationManager, and the static maps are emptied on disconnect or when cached world
 * data may not be rendered.
 */
package net.velneza.npc;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3d;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity;
import io.github.kosmx.emotes.main.emotePlay.EmotePlayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.VelneZaMod;
import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureNpcPresentation;
import net.velneza.arena.StructurePokemonNpcPolicy;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.network.BackendSync;
import net.velneza.sound.SoundManager;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4618;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpcRenderer {
   private static final Logger LOGGER = LoggerFactory.getLogger("NpcRenderer");
   /**
    * Holds one fake player per NPC, keyed by the lower-cased NPC id. An entry is dropped when its
    * NPC leaves the visible list, changes world or profile, or becomes a Pokémon.
    */
   public static final Map<String, NpcRenderer.FakePlayerEntity> ENTITY_POOL = new ConcurrentHashMap<>();
   /**
    * Pokémon previews keyed like ENTITY_POOL; every removal path closes the preview before
    * dropping it.
    */
   private static final Map<String, PokemonNpcPreview> POKEMON_POOL = new ConcurrentHashMap<>();
   /**
    * Last measured width and height of each Pokémon entity, read by pokemonInteractionBox; with no
    * entry it passes null sizes instead.
    */
   private static final Map<String, PokemonBounds> POKEMON_BOUNDS = new ConcurrentHashMap<>();
   /**
    * Replaced wholesale each frame rather than mutated, so the volatile read in render's telemetry
    * sees one whole list.
    */
   private static volatile List<NpcData> CACHED_VISIBLE = Collections.emptyList();
   /**
    * World time of the last pool prune; -100 makes the next frame prune, since any time of 0 or
    * more is over 40 past it.
    */
   private static long lastCacheUpdate = -100L;
   /**
    * Wall-clock millis of each NPC's last sound preload or dialogue fetch, keyed by the raw id
    * rather than the lower-cased one.
    */
   private static final Map<String, Long> LAST_PRELOAD = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * Shared by all NPCs, so at most one dialogue fetch starts per DIALOGUE_STAGGER_MS window.
    */
   private static long lastDialogueFetchMs = 0L;
   private static final long DIALOGUE_STAGGER_MS = 500L;
   private static final class_2960 TEX_WHITE = class_2960.method_60655("minecraft", "textures/misc/white.png");
   /**
    * Built in the static block from TEX_WHITE, which is declared earlier and so is already set
    * when the block runs.
    */
   private static final class_1921 LAYER_BLOOD;

   /**
    * Only re-arms the prune timer; the visible list itself is re-queried every frame anyway.
    */
   public static void forceCacheRefresh() {
      lastCacheUpdate = -100L;
      VelneZaDiagnostics.info("[NPC-Renderer] Manual cache refresh triggered.");
   }

   /**
    * Drops every cached render object for one NPC so the next frame rebuilds it from fresh
    * NpcData; a null id does nothing.
    */
   public static void invalidateNpc(String npcId) {
      if (npcId == null) {
         return;
      }

      String key = npcId.toLowerCase(Locale.ROOT);
      ENTITY_POOL.remove(key);
      PokemonNpcPreview pokemon = POKEMON_POOL.remove(key);
      if (pokemon != null) {
         // The preview is closed before it is forgotten, so its resources are released and not
         // just unreferenced.
         pokemon.preview.close();
      }
      POKEMON_BOUNDS.remove(key);
      forceCacheRefresh();
   }

   /**
    * Full reset: empties both pools and the bounds, clears animation and glow state, and re-arms
    * the prune timer.
    */
   public static void clearRendererCache() {
      CACHED_VISIBLE = Collections.emptyList();
      ENTITY_POOL.clear();
      // Closes every preview before clearing the map, since clear alone would not release them.
      POKEMON_POOL.values().forEach(value -> value.preview.close());
      POKEMON_POOL.clear();
      POKEMON_BOUNDS.clear();
      NpcAnimationManager.clearState();
      NpcGlowTracker.clear();
      lastCacheUpdate = -100L;
      VelneZaDiagnostics.info("[NPC-Renderer] Renderer cache cleared on instance change.");
   }

   static {
      // Registered once when the class loads, so every disconnect wipes the pooled entities of the
      // old world.
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clearRendererCache());
      LAYER_BLOOD = class_1921.method_23580(TEX_WHITE);
   }

   /**
    * Per-frame entry point; the finally block reports timing even when rendering throws, with the
    * current visible count as the sample size.
    */
   public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
      long measured = ClientPerfTelemetry.begin();
      try {
         renderInternal(matrices, camera, tickDelta);
      } finally {
         ClientPerfTelemetry.end("render.npcs", measured, CACHED_VISIBLE.size());
      }
   }

   private static void renderInternal(class_4587 matrices, class_4184 camera, float tickDelta) {
      class_310 mc = class_310.method_1551();
      // Skips drawing when WorldRenderTransitionGuard says so or method_1542 is true; in the
      // latter case tick is what clears the pools.
      if (!net.velneza.client.render.WorldRenderTransitionGuard.shouldSkip(mc) && !mc.method_1542()) {
         if (!SessionManager.canRenderCachedWorldData()) {
            return;
         }

         long now = mc.field_1687.method_8510();
         class_243 camPos = camera.method_19326();
         String dimension = mc.field_1687.method_27983().method_29177().toString();
         // Re-queried every frame with radius 272 around the camera's x and z; each NPC's own cull
         // distance is checked later in the loop.
         CACHED_VISIBLE = NpcCache.getActiveNear(dimension, camPos.field_1352, camPos.field_1350, 272.0);

         // Pruning is throttled: it runs only once world time has moved more than 40 past the last
         // prune, e.g. last 1000 and now 1041.
         if (now - lastCacheUpdate > 40L) {
            lastCacheUpdate = now;
            if (CACHED_VISIBLE.size() > 0) {
            }
            // Pool keys are lower-cased ids, so compare against lower-cased ids.
            java.util.Set<String> activeIds = new java.util.HashSet<>();
            for (NpcData npc : CACHED_VISIBLE) {
               if (npc == null || npc.id == null) {
                  continue;
               }
               activeIds.add(npc.id.toLowerCase());
            }

            // Fake players out of range are simply dropped; they own no preview that would need
            // closing.
            ENTITY_POOL.keySet().retainAll(activeIds);
            // Pokémon entries are removed through removeIf so each evicted preview can be closed
            // and its bounds dropped in the same pass.
            POKEMON_POOL.entrySet().removeIf(entry -> {
               if (activeIds.contains(entry.getKey())) {
                  return false;
               }
               entry.getValue().preview.close();
               POKEMON_BOUNDS.remove(entry.getKey());
               return true;
            });
         }

         // Nothing to draw, so the immediate buffer is never fetched or flushed.
         if (CACHED_VISIBLE.isEmpty()) {
            return;
         }

         // One shared immediate buffer for all NPCs, flushed once after the loop.
         class_4597.class_4598 immediate = mc.method_22940().method_23000();
         int configuredBaseDistance = VelneZaConfig.get().npcCullingDistance;
         for (NpcData npc : CACHED_VISIBLE) {
            // NPCs staged as archived in structure edit mode are hidden without touching their
            // pool entries.
            if (StructureEditMode.isStagedArchived(StructureEditMode.Kind.NPC, npc.id)) {
               continue;
            }
            double dx = npc.x - camPos.field_1352;
            double dy = npc.y - camPos.field_1351;
            double dz = npc.z - camPos.field_1350;
            boolean isGlowing = NpcGlowTracker.isNpcGlowing(npc);
            // Glowing NPCs may get a different cull distance from NpcCullingPolicy; the check
            // below compares squared distances, so no square root is needed.
            double effectiveDist = NpcCullingPolicy.effectiveDistance(npc.interactionType, configuredBaseDistance,
                  isGlowing);
            if (dx * dx + dy * dy + dz * dz > effectiveDist * effectiveDist)
               continue;

            // ACTIVE REFRESH & RECOVERY of leaderboard metadata
            String lbType = npc.leaderboardType;
            int lbRank = npc.leaderboardRank;

            // Recovers missing leaderboard metadata from names shaped like lb_<type>_top<rank>:
            // "lb_kills_week_top3" splits into lb, kills, week, top3, giving rank 3 and type
            // "kills_week". The values are written back to the NpcData so later frames skip
            // parsing. A non-numeric rank suffix throws, the exception is swallowed and the fields
            // stay unchanged.
            if ((lbType == null || lbType.isEmpty() || lbRank <= 0) && npc.name != null
                  && npc.name.startsWith("lb_")) {
               String[] parts = npc.name.split("_");
               if (parts.length >= 3 && parts[parts.length - 1].startsWith("top")) {
                  try {
                     lbRank = Integer.parseInt(parts[parts.length - 1].substring(3));
                     StringBuilder sb = new StringBuilder();
                     for (int p = 1; p < parts.length - 1; p++) {
                        if (p > 1)
                           sb.append("_");
                        sb.append(parts[p]);
                     }
                     lbType = sb.toString();
                     npc.leaderboardType = lbType;
                     npc.leaderboardRank = lbRank;
                  } catch (Exception ignored) {
                  }
               }
            }

            // Rank is one-based on the NPC and zero-based in LeaderboardCache, so rank 1 reads
            // entry 0.
            if (lbType != null && !lbType.isEmpty() && lbRank > 0) {
               BackendSync.LeaderboardEntry lbEntry = net.velneza.leaderboard.LeaderboardCache.getEntry(lbType,
                     lbRank - 1);
               // Entries whose player_uuid is "SELF" are handled like missing ones: the else
               // branch requests a refresh and shows a loading label.
               if (lbEntry != null && !"SELF".equals(lbEntry.player_uuid)) {
                  boolean en = LanguageUtil.isEnglish();
                  String lbLabel = LeaderboardCache.getDisplayName(lbType, en);
                  String lbName = "#" + lbRank + " " + lbLabel + " - " + lbEntry.username;
                  // Rebuilt every frame from the live entry, e.g. rank 2, label Kills, user Steve
                  // gives "#2 Kills - Steve" in bold yellow.
                  npc.cachedDisplayName = class_2561.method_43470("§e§l" + lbName);

                  if (lbEntry.username != null && !lbEntry.username.isEmpty()) {
                     npc.playerName = lbEntry.username;
                  }
                  if (lbEntry.player_uuid != null && !lbEntry.player_uuid.isEmpty()) {
                     npc.playerUuid = lbEntry.player_uuid;
                     npc.cachedUuid = NpcData.tryParseUUID(lbEntry.player_uuid, lbEntry.username);
                  }
                  // Skin source order: the entry's own skin_url, then an mc-heads.net skin by
                  // UUID, then by username. With none of these the NPC keeps its earlier skin URL.
                  String newSkinUrl = null;
                  if (lbEntry.skin_url != null && !lbEntry.skin_url.isEmpty()) {
                     newSkinUrl = lbEntry.skin_url;
                  } else if (lbEntry.player_uuid != null && !lbEntry.player_uuid.isEmpty()) {
                     newSkinUrl = "https://mc-heads.net/skin/" + lbEntry.player_uuid;
                  } else if (lbEntry.username != null) {
                     newSkinUrl = "https://mc-heads.net/skin/" + lbEntry.username;
                  }
                  if (newSkinUrl != null && !java.util.Objects.equals(npc.calculatedSkinUrl, newSkinUrl)) {
                     npc.calculatedSkinUrl = newSkinUrl;
                  }
               } else {
                  // Called on every frame while the entry is missing or SELF; how often a refresh
                  // really happens is up to LeaderboardCache.
                  net.velneza.leaderboard.LeaderboardCache.forceRefresh(lbType);
                  boolean en = LanguageUtil.isEnglish();
                  String lbLabel = LeaderboardCache.getDisplayName(lbType, en);
                  npc.cachedDisplayName = class_2561
                        .method_43470("§e⏳ #" + lbRank + " " + lbLabel + " - Chargement...");
               }
            }
            // Runs after the leaderboard block, so a random trainer name replaces any leaderboard
            // label.
            if (net.velneza.arena.StructureTrainerNamePolicy.isRandomNameEnabled(npc)) {
               npc.cachedDisplayName = class_2561.method_43470(
                     net.velneza.arena.StructureTrainerNamePolicy.displayLabel(npc));
            }
            // For player-skinned NPCs with a generated model, the skin URL and profile UUID follow
            // the generated model name. A changed UUID makes getOrCreate rebuild the entity.
            if ("player".equalsIgnoreCase(npc.skinMode)
                  && net.velneza.arena.StructureTrainerNamePolicy.hasGeneratedModel(npc)) {
               String dynamicModel = net.velneza.arena.StructureTrainerNamePolicy.modelPlayerName(npc);
               npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + dynamicModel;
               npc.cachedUuid = NpcData.tryParseUUID(null, dynamicModel);
            }
            // END ACTIVE REFRESH

            if (StructurePokemonNpcPolicy.isPokemon(npc)) {
               // An NPC drawn as a Pokémon must not keep a fake player in the pool, or tick would
               // keep advancing it.
               ENTITY_POOL.remove(npc.id.toLowerCase());
               renderPokemonNpc(matrices, camPos, npc, tickDelta, immediate);
               continue;
            }
            // The reverse case: an NPC that is no longer a Pokémon releases any preview left from
            // before.
            PokemonNpcPreview stalePokemon = POKEMON_POOL.remove(npc.id.toLowerCase());
            if (stalePokemon != null) {
               stalePokemon.preview.close();
            }
            POKEMON_BOUNDS.remove(npc.id.toLowerCase());

            FakePlayerEntity entity = getOrCreate(npc, mc.field_1687);
            // Runs every frame before drawing so position, rotation and pose match the latest
            // NpcData.
            syncEntityToNpc(entity, npc);

            // Sound preloading is tried only within the 400.0 threshold of method_5649 from the
            // local player; preloadNpcSounds then applies its own time limits.
            if (mc.field_1724.method_5649(npc.x, npc.y, npc.z) < 400.0) {
               preloadNpcSounds(npc);
            }

            String skinUrl = npc.calculatedSkinUrl;
            if (skinUrl != null && !skinUrl.isEmpty()) {
               // A new skin URL resets the entity's skin cache so method_52814 rebuilds textures
               // instead of returning the old ones; skinLoadStartTime records when this switch
               // happened.
               if (!java.util.Objects.equals(skinUrl, entity.lastSkinUrl)) {
                  entity.skinLoadStartTime = System.currentTimeMillis();
                  entity.lastSkinUrl = skinUrl;
                  entity.isCustomSkinLoaded = false;
                  entity.cachedSkinTextures = null;
               }
               // Called only for its effect on the loader; the return value is discarded here.
               NpcSkinLoader.getOrDefault(skinUrl, null);
            }

            renderNpc(matrices, camPos, entity, npc, tickDelta, immediate);
         }
         // Draws everything buffered for this frame's NPCs in one flush.
         immediate.method_22993();
      }
   }

   /**
    * Keeps one preview entity per NPC, holds it at the NPC's position and yaw, and draws it scaled
    * with an optional glow pass and a label. A null appearance or a failed preview creation skips
    * the NPC for this frame only.
    */
   private static void renderPokemonNpc(class_4587 matrices, class_243 camPos, NpcData npc, float tickDelta,
         class_4597.class_4598 immediate) {
      class_310 mc = class_310.method_1551();
      StructurePokemonNpcPolicy.Appearance appearance = StructurePokemonNpcPolicy.appearance(npc);
      if (appearance == null) {
         return;
      }
      boolean shiny = StructurePokemonNpcPolicy.resolvedShiny(npc);
      // The key covers species, form, shininess and aspects, so a change in any of them gives a
      // different key and forces a fresh preview.
      String key = appearance.species() + ":" + appearance.form() + ":" + shiny + ":" + appearance.aspects();
      String id = npc.id.toLowerCase();
      PokemonNpcPreview cached = POKEMON_POOL.get(id);
      // Also rebuilds when the preview belongs to another world, closing the old preview first.
      if (cached == null || !cached.key.equals(key) || !cached.preview.belongsTo(mc.field_1687)) {
         if (cached != null) {
            cached.preview.close();
         }
         AdminMagicMorphRenderer.CobblemonPreview preview = AdminMagicMorphRenderer.createCobblemonPreview(
               mc.field_1687,
               appearance.species(),
               appearance.form(),
               shiny,
               new HashSet<>(appearance.aspects()));
         if (preview == null) {
            return;
         }
         cached = new PokemonNpcPreview(key, preview);
         POKEMON_POOL.put(id, cached);
      }

      // Ticked once per rendered frame, not once per game tick.
      cached.preview.tick();

      class_1309 entity = cached.preview.entity();
      if (entity == null) {
         return;
      }
      double scale = StructurePokemonNpcGeometry.scale(npc);
      // Measured size is clamped to at least 0.1 on each axis and stored before scaling, so the
      // interaction box never collapses to nothing.
      POKEMON_BOUNDS.put(id,
            new PokemonBounds(Math.max(0.1D, entity.method_17681()), Math.max(0.1D, entity.method_17682())));
      // The yaw, passed through method_15393, is written to both previous and current rotation
      // fields, so interpolating with tickDelta has nothing to blend.
      float fixedYaw = class_3532.method_15393(npc.yaw);
      // Previous and current positions are set equal for the same reason, which keeps the preview
      // still between frames.
      entity.field_6014 = npc.x;
      entity.field_6036 = npc.y;
      entity.field_5969 = npc.z;
      entity.method_5814(npc.x, npc.y, npc.z);
      entity.field_5982 = fixedYaw;
      entity.method_36456(fixedYaw);
      entity.field_6220 = fixedYaw;
      entity.method_5636(fixedYaw);
      entity.field_6259 = fixedYaw;
      entity.method_5847(fixedYaw);
      entity.field_6004 = 0.0F;
      entity.method_36457(0.0F);
      entity.method_18799(class_243.field_1353);
      entity.method_24830(true);
      double rx = npc.x - camPos.field_1352;
      double ry = npc.y - camPos.field_1351;
      double rz = npc.z - camPos.field_1350;

      // Glowing Pokémon are drawn three times: into the outline buffers in the glow colour, once
      // with depth testing off so they show through blocks, and then normally below.
      if (NpcGlowTracker.isNpcGlowing(npc)) {
         int glow = NpcGlowTracker.getGlowColor(npc);
         // Any failure in the outline pass is ignored, so the two plain draws still happen.
         try {
            class_4618 outlines = mc.method_22940().method_23003();
            // Splits 0xRRGGBB into channels, e.g. 0x33CCFF gives 51, 204, 255, with alpha fixed at
            // 255.
            outlines.method_23286(glow >> 16 & 255, glow >> 8 & 255, glow & 255, 255);
            renderScaledPokemon(mc, entity, rx, ry, rz, fixedYaw, tickDelta, matrices, outlines, scale);
            outlines.method_23285();
         } catch (Exception ignored) {
         }

         // Earlier batches are flushed first so disabling depth affects only this draw; the
         // finally block restores depth even if rendering throws.
         immediate.method_22993();
         RenderSystem.disableDepthTest();
         try {
            renderScaledPokemon(mc, entity, rx, ry, rz, fixedYaw, tickDelta, matrices, immediate, scale);
            immediate.method_22993();
         } finally {
            RenderSystem.enableDepthTest();
         }
      }

      renderScaledPokemon(mc, entity, rx, ry, rz, fixedYaw, tickDelta, matrices, immediate, scale);
      // The label falls back to the species name when the NPC has neither display text nor a
      // displayName.
      class_2561 label = npc.displayNameText() != null ? npc.displayNameText()
            : class_2561.method_43470(npc.displayName == null ? appearance.species() : npc.displayName);
      // Label height is the scaled entity height plus 0.45, never below 0.6: height 1.0 at scale
      // 1.5 gives 1.95, while 0.2 at scale 0.5 gives 0.55 and is raised to 0.6.
      renderManualLabel(matrices, rx, ry + Math.max(0.6D, entity.method_17682() * scale + 0.45D), rz, label, immediate);
   }

   /**
    * Translates before scaling, so the entity grows from its own feet and not from the camera
    * origin; the entity is then drawn at the local origin.
    */
   private static void renderScaledPokemon(class_310 mc, class_1309 entity, double x, double y, double z, float yaw,
         float tickDelta, class_4587 matrices, class_4597 consumers, double scale) {
      matrices.method_22903();
      matrices.method_22904(x, y, z);
      matrices.method_22905((float) scale, (float) scale, (float) scale);
      mc.method_1561().method_3954(entity, 0.0D, 0.0D, 0.0D, yaw, tickDelta, matrices, consumers, 15728880);
      matrices.method_22909();
   }

   /**
    * Uses the size measured during the last render when there is one. For a null npc, or one not
    * yet rendered as a Pokémon, both sizes are null; a null id is looked up as "null".
    */
   public static class_238 pokemonInteractionBox(NpcData npc) {
      PokemonBounds measured = npc == null ? null : POKEMON_BOUNDS.get(String.valueOf(npc.id).toLowerCase());
      return StructurePokemonNpcGeometry.interactionBox(npc,
            measured == null ? null : Double.valueOf(measured.width()),
            measured == null ? null : Double.valueOf(measured.height()));
   }

   /**
    * Applies two throttles: each NPC is handled at most once per 120 s, and dialogue fetches
    * across all NPCs start at least 500 ms apart. Loaded dialogue only has its sounds preloaded;
    * dialogue NPCs with a target but no data fetch it from the REST client first.
    */
   private static void preloadNpcSounds(NpcData npc) {
      long now = System.currentTimeMillis();
      if (now - LAST_PRELOAD.getOrDefault(npc.id, 0L) < 120000L)
         return;

      if (npc.dialogueData != null) {
         // Recorded before preloading, so the 120 s window starts even if a preload fails.
         LAST_PRELOAD.put(npc.id, now);
         for (String soundId : npc.dialogueData.getAllUniqueSoundIds()) {
            SoundManager.preload(soundId);
         }
      } else if ("dialogue".equals(npc.interactionType)
            && npc.interactionTarget != null && !npc.interactionTarget.isEmpty()) {
         // Unvalidated sessions return before any timestamp is written, so the fetch is tried
         // again on the next frame.
         if (!SessionManager.isValidated())
            return;
         if (now - lastDialogueFetchMs < DIALOGUE_STAGGER_MS)
            return;
         // Marked before the async fetch, so a null result is not retried until the 120 s window
         // has passed.
         LAST_PRELOAD.put(npc.id, now);
         lastDialogueFetchMs = now;
         VelneZaMod.getNpcRestClient().fetchDialogue(npc.interactionTarget).thenAccept(dialogue -> {
            if (dialogue != null) {
               // The result is applied through the client's execute, so dialogueData is set on the
               // thread that runs the render loop.
               class_310.method_1551().execute(() -> {
                  npc.dialogueData = dialogue;
                  for (String soundId : dialogue.getAllUniqueSoundIds()) {
                     SoundManager.preload(soundId);
                  }
               });
            }
         });
      }
   }

   /**
    * Advances the pooled fake players that live in the given world. When method_1542 is true or
    * cached world data may not be shown, it clears the whole renderer cache instead; after that
    * the pool is empty, so later calls skip the clear.
    */
   public static void tick(class_638 world) {
      class_310 mc = class_310.method_1551();
      if (!mc.method_1542() && SessionManager.canRenderCachedWorldData()) {
         if (ENTITY_POOL.isEmpty()) {
            return;
         }
         for (FakePlayerEntity entity : ENTITY_POOL.values()) {
            // Entities from another world are skipped, not removed; getOrCreate replaces them on
            // their next render.
            if (entity.method_37908() == world) {
               entity.method_5773();
            }
         }
      } else if (!ENTITY_POOL.isEmpty()) {
         clearRendererCache();
      }
   }

   /**
    * Lazily fills cachedUuid and cachedDisplayName, then returns the pooled entity. The entity is
    * rebuilt when it belongs to another world or its profile name or UUID no longer match, since
    * both are fixed in the GameProfile it was built with.
    */
   private static FakePlayerEntity getOrCreate(NpcData npc, class_638 world) {
      if (npc.cachedUuid == null) {
         String targetProfileName = StructureNpcPresentation.profileName(npc);
         npc.cachedUuid = NpcData.tryParseUUID(npc.playerUuid, targetProfileName);
      }
      if (npc.cachedDisplayName == null) {
         // Falls back to name, and then to "NPC", when displayName is null or blank.
         String dName = (npc.displayName != null && !npc.displayName.trim().isEmpty()) ? npc.displayName
               : (npc.name != null ? npc.name : "NPC");
         npc.cachedDisplayName = class_2561.method_43470(dName);
      }

      FakePlayerEntity existing = ENTITY_POOL.get(npc.id.toLowerCase());
      if (existing != null && existing.method_37908() != world) {
         // Entities are world-bound: recreate instead of ticking the old one.
         ENTITY_POOL.remove(npc.id.toLowerCase());
         existing = null;
      }
      if (existing != null) {
         String currentProfileName = existing.method_7334().getName();
         String targetProfileName = StructureNpcPresentation.profileName(npc);
         java.util.UUID currentProfileUuid = existing.method_7334().getId();
         java.util.UUID targetProfileUuid = npc.cachedUuid;
         if (!java.util.Objects.equals(currentProfileName, targetProfileName) || !java.util.Objects.equals(currentProfileUuid, targetProfileUuid)) {
            ENTITY_POOL.remove(npc.id.toLowerCase());
            existing = null;
         }
      }

      if (existing == null) {
         String profileName = StructureNpcPresentation.profileName(npc);
         GameProfile profile = new GameProfile(npc.cachedUuid, profileName);
         FakePlayerEntity created = new FakePlayerEntity(world, profile, npc);
         ENTITY_POOL.put(npc.id.toLowerCase(), created);
         return created;
      }
      return existing;
   }

   /**
    * Drops any one-shot overlay and replays the NPC's animationPose as the base emote; without a
    * pose only the overlay is stopped.
    */
   public static void resetToPose(FakePlayerEntity entity) {
      if (entity != null) {
         entity.stopOverlayEmote();
         if (entity.npcData != null && entity.npcData.animationPose != null && !entity.npcData.animationPose.isEmpty()) {
            VelneZaDiagnostics.info("[NPC] Resetting {} to base pose: {}", entity.npcData.name, entity.npcData.animationPose);
            entity.playBaseEmote(entity.npcData.animationPose);
         }
      }
   }

   /**
    * Copies NpcData position, rotation and pose onto the entity each frame, writing only values
    * that differ.
    */
   private static void syncEntityToNpc(FakePlayerEntity entity, NpcData npc) {
      entity.npcData = npc;
      // Dead and sleeping NPCs are lowered by 0.6, e.g. y 64.0 becomes 63.4, but not while an
      // emote plays.
      double targetY = (!entity.isPlayingEmote() && (npc.pose == NpcPose.DEAD || npc.pose == NpcPose.SLEEPING))
            ? (npc.y - 0.6D)
            : npc.y;

      if (entity.method_23317() != npc.x || entity.method_23318() != targetY || entity.method_23321() != npc.z) {
         entity.method_5814(npc.x, targetY, npc.z);
      }
      // Before the first tick the previous-rotation fields are seeded, so the first interpolated
      // frame does not swing in from zero.
      if (entity.tickCount == 0) {
         entity.field_5982 = npc.yaw;
         entity.field_6259 = npc.yaw;
         entity.field_6220 = npc.yaw;
         entity.field_6004 = npc.pitch;
      }
      if (entity.method_36454() != npc.yaw) {
         entity.method_36456(npc.yaw);
         entity.field_6241 = npc.yaw;
         // Body yaw is left alone while an emote runs, because emotecraft$setBodyYaw lets the
         // emote side set it.
         if (!entity.isPlayingEmote()) {
            entity.field_6283 = npc.yaw;
         }
      }
      if (entity.method_36455() != npc.pitch) {
         entity.method_36457(npc.pitch);
      }
      // Both sitting poses share one entity pose, sleeping and dead share another, ELYTRA has its
      // own and any other NpcPose uses the default branch. While an emote plays, the
      // default-branch pose is forced instead.
      if (!entity.isPlayingEmote()) {
         class_4050 targetPose;
         switch (npc.pose) {
            case SITTING_CHAIR:
            case SITTING_GROUND:
               targetPose = class_4050.field_40118;
               break;
            case SLEEPING:
            case DEAD:
               targetPose = class_4050.field_18078;
               break;
            case ELYTRA:
               targetPose = class_4050.field_18077;
               break;
            default:
               targetPose = class_4050.field_18076;
               break;
         }
         if (entity.method_18376() != targetPose) {
            entity.method_18380(targetPose);
         }
      } else if (entity.method_18376() != class_4050.field_18076) {
         entity.method_18380(class_4050.field_18076);
      }
   }

   /**
    * Draws one fake player with its pose offsets, an optional blood pool, an optional glow pass
    * and a floating name.
    */
   private static void renderNpc(class_4587 matrices, class_243 camPos, FakePlayerEntity entity, NpcData npc,
         float tickDelta, class_4597.class_4598 immediate) {
      // Never render the marker entity for invisible troubadour NPCs.
      boolean isInvisible = "troubadour".equalsIgnoreCase(npc.interactionType) ||
            "shop_troubadour".equalsIgnoreCase(npc.interactionTarget) ||
            (npc.skinUrl != null && npc.skinUrl.contains("invisible"));
      if (isInvisible) {
         return;
      }

      class_310 mc = class_310.method_1551();
      double rx = npc.x - camPos.field_1352;
      double ry = npc.y - camPos.field_1351;
      double rz = npc.z - camPos.field_1350;
      // Render offsets mirror syncEntityToNpc: ground sitters drop 0.45, dead and sleeping NPCs
      // 0.6, and none apply during an emote.
      if (!entity.isPlayingEmote()) {
         if (npc.pose == NpcPose.SITTING_GROUND) {
            ry -= 0.45D;
         } else if (npc.pose == NpcPose.DEAD || npc.pose == NpcPose.SLEEPING) {
            ry -= 0.6D;
         }
      }
      // The blood pool uses the unlowered ground height plus 0.04 and is shifted 0.45 along the
      // yaw: yaw 0 gives offset (0, -0.45), yaw 90 gives (0.45, 0).
      if (npc.pose == NpcPose.DEAD) {
         double groundY = npc.y - camPos.field_1351;
         double yawRad = Math.toRadians(npc.yaw);
         double offsetX = Math.sin(yawRad) * 0.45D;
         double offsetZ = -Math.cos(yawRad) * 0.45D;
         renderBloodPool(matrices, immediate, rx + offsetX, groundY + 0.04D, rz + offsetZ);
      }
      boolean isGlowing = NpcGlowTracker.isNpcGlowing(npc);

      if (isGlowing) {
         int glowColor = net.velneza.npc.NpcGlowTracker.getGlowColor(npc);
         // Channel split of 0xRRGGBB, e.g. 0xFF8000 gives 255, 128, 0.
         int gr = (glowColor >> 16) & 0xFF;
         int gg = (glowColor >> 8) & 0xFF;
         int gb = glowColor & 0xFF;

         try {
            // Entity silhouette outline in the glow color.
            class_4618 outlineConsumers = mc.method_22940().method_23003();
            if (outlineConsumers != null) {
               outlineConsumers.method_23286(gr, gg, gb, 255);
               mc.method_1561().method_3954(entity, rx, ry, rz, npc.yaw, tickDelta, matrices, outlineConsumers, 15728880);
               outlineConsumers.method_23285();
            }
         } catch (Exception ignored) {
            // Outline output is optional.
         }

         // Draw once without depth test so the NPC shows through blocks.
         immediate.method_22993();
         RenderSystem.disableDepthTest();
         try {
            mc.method_1561().method_3954(entity, rx, ry, rz, npc.yaw, tickDelta, matrices, immediate, 15728880);
            immediate.method_22993();
         } finally {
            RenderSystem.enableDepthTest();
         }
      }

      // The normal depth-tested draw always runs, whether the NPC glows or not.
      mc.method_1561().method_3954(entity, rx, ry, rz, npc.yaw, tickDelta, matrices, immediate, 15728880);

      // Dead NPCs get no label; glowing ones get a starred yellow label placed at 2.6 instead of
      // the usual 2.4.
      if (npc.pose != NpcPose.DEAD) {
         if (isGlowing) {
            String beacon = "§e✦ " + npc.displayName() + " ✦";
            renderManualLabel(matrices, rx, ry + 2.6D, rz, class_2561.method_43470(beacon), immediate);
         } else {
            renderManualLabel(matrices, rx, ry + 2.4D, rz, entity.method_5476(), immediate);
         }
      }
   }

   /**
    * Draws three overlapping quads of different sizes around the given point, all through the
    * single white-texture layer.
    */
   private static void renderBloodPool(class_4587 matrices, class_4597 immediate, double x, double y, double z) {
      matrices.method_22903();
      matrices.method_22904(x, y, z);
      class_4588 vc = immediate.getBuffer(LAYER_BLOOD);

      // Arguments are the x half-extent, the z half-extent, then the centre offset; this first
      // quad spans x -0.5 to 0.7 and z -0.3 to 0.5.
      drawBloodCircle(matrices, vc, 0.6f, 0.4f, 0.1f, 0.1f);
      drawBloodCircle(matrices, vc, 0.4f, 0.7f, -0.2f, 0.2f);
      drawBloodCircle(matrices, vc, 0.5f, 0.5f, 0.3f, -0.1f);

      matrices.method_22909();
   }

   /**
    * Emits one flat quad at local y 0 with corners at ox±rx and oz±rz, in dark red at alpha 180,
    * UVs from 0 to 1 and an upward normal.
    */
   private static void drawBloodCircle(class_4587 matrices, class_4588 vc, float rx, float rz, float ox, float oz) {
      Matrix4f mat = matrices.method_23760().method_23761();
      int r = 160, g = 0, b = 0, a = 180;

      vc.method_22918(mat, ox - rx, 0.0f, oz - rz).method_1336(r, g, b, a).method_22913(0.0f, 0.0f)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914(0.0f, 1.0f, 0.0f);
      vc.method_22918(mat, ox - rx, 0.0f, oz + rz).method_1336(r, g, b, a).method_22913(0.0f, 1.0f)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914(0.0f, 1.0f, 0.0f);
      vc.method_22918(mat, ox + rx, 0.0f, oz + rz).method_1336(r, g, b, a).method_22913(1.0f, 1.0f)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914(0.0f, 1.0f, 0.0f);
      vc.method_22918(mat, ox + rx, 0.0f, oz - rz).method_1336(r, g, b, a).method_22913(1.0f, 0.0f)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914(0.0f, 1.0f, 0.0f);
   }

   /**
    * Billboards text at a camera-relative point: it rotates by the dispatcher's method_24197
    * rotation, flips and shrinks by -0.025 on x and y, and shifts left by half the text width to
    * centre it. Returns without drawing if field_1772 is null.
    */
   private static void renderManualLabel(class_4587 matrices, double x, double y, double z, class_2561 text,
         class_4597.class_4598 immediate) {
      class_310 mc = class_310.method_1551();
      if (mc.field_1772 == null)
         return;
      matrices.method_22903();
      matrices.method_22904(x, y, z);
      matrices.method_22907(mc.method_1561().method_24197());
      matrices.method_22905(-0.025F, -0.025F, 0.025F);
      float opacity = 0.4F;
      // Opacity 0.4 gives alpha 102 in the top byte, a background colour of 0x66000000.
      int bgColor = (int) (opacity * 255.0F) << 24;
      float h = (float) (-mc.field_1772.method_27525(text) / 2);
      mc.field_1772.method_30882(text, h, 0.0F, -1, false, matrices.method_23760().method_23761(), immediate,
            class_327.class_6415.field_33994, bgColor, 15728880);
      matrices.method_22909();
   }

   /**
    * Pairs a preview with the appearance key it was built from, which renderPokemonNpc compares to
    * decide whether to rebuild.
    */
   private record PokemonNpcPreview(String key, AdminMagicMorphRenderer.CobblemonPreview preview) {
   }

   private record PokemonBounds(double width, double height) {
   }

   /**
    * Client-side player entity used to draw one NPC. It plays emotes on two animation layers, a
    * base layer at priority 0 and an overlay at priority 100 for one-shots, and swaps in skins
    * from NpcSkinLoader.
    */
   public static class FakePlayerEntity extends class_742 implements IEmotePlayerEntity, IAnimatedPlayer {
      public NpcData npcData;
      /**
       * Created lazily by getAnimationStack and shared with the animation applier.
       */
      private AnimationStack animationStack;
      private AnimationApplier animationApplier;
      private IAnimation baseLayer;
      private IAnimation overlayLayer;
      private EmotePlayer emotecraft$baseEmote;
      private EmotePlayer emotecraft$overlayEmote;
      /**
       * Counts calls to method_5773; syncEntityToNpc seeds rotation while it is 0, and animation
       * work starts once it reaches 10.
       */
      private int tickCount = 0;
      private boolean localPlayingEmote = false;
      /**
       * While true, the next emotecraft$playEmote call goes to the overlay layer instead of the
       * base layer.
       */
      private boolean isOneShotPlaying = false;
      private String lastPlayedBaseEmoteId = "";
      private String lastPlayedOverlayEmoteId = "";
      /**
       * Id handed from playBaseEmote or playOverlayEmote to emotecraft$playEmote, which clears it
       * after use.
       */
      private String nextEmoteRequestedId = "";

      /**
       * Public skin state that renderInternal resets when the NPC's skin URL changes, and that
       * method_52814 fills in.
       */
      public String lastSkinUrl = null;
      private class_2960 lastBaseTexture = null;
      public class_8685 cachedSkinTextures = null;
      public boolean isCustomSkinLoaded = false;
      public long skinLoadStartTime = System.currentTimeMillis();

      /**
       * Each instance takes the next lower id, starting at -1000001, so the fake players get
       * distinct negative ids.
       */
      private static final AtomicInteger NEG_ID_COUNTER = new AtomicInteger(-1000000);

      public FakePlayerEntity(class_638 world, GameProfile profile, NpcData npcData) {
         super(world, profile);
         this.method_5838(NEG_ID_COUNTER.decrementAndGet());
         this.npcData = npcData;
         // Current and previous position and rotation all start from the NpcData, so the first
         // frame draws the NPC in place.
         if (npcData != null) {
            this.method_5814(npcData.x, npcData.y, npcData.z);
            this.field_6014 = npcData.x;
            this.field_6036 = npcData.y;
            this.field_5969 = npcData.z;
            this.method_36456(npcData.yaw);
            this.field_5982 = npcData.yaw;
            this.field_6241 = npcData.yaw;
            this.field_6259 = npcData.yaw;
            this.field_6283 = npcData.yaw;
            this.field_6220 = npcData.yaw;
            this.method_36457(npcData.pitch);
            this.field_6004 = npcData.pitch;
         }
         // 127 sets the low seven bits of the tracked class_1657.field_7518 byte; method_7348
         // below also returns true for every part.
         this.method_5841().method_12778(class_1657.field_7518, (byte) 127);
         this.method_5880(true);
      }

      public boolean method_7348(class_1664 modelPart) {
         return true;
      }

      @Override
      public boolean method_5851() {
         // Glow comes from NpcGlowTracker and not from an entity flag, so turning glow on or off
         // needs no entity update.
         if (net.velneza.npc.NpcGlowTracker.isNpcGlowing(this.npcData)) {
            return true;
         }
         return super.method_5851();
      }

      @Override
      public int method_22861() {
         if (net.velneza.npc.NpcGlowTracker.isNpcGlowing(this.npcData)) {
            return net.velneza.npc.NpcGlowTracker.getGlowColor(this.npcData);
         }
         return super.method_22861();
      }

      /**
       * Runs the vanilla tick first, then, after a warm-up, ticks the animation stack, removes
       * finished layers, runs NpcAnimationManager and ticks the active emote.
       */
      @Override
      public void method_5773() {
         // Snapshot before the vanilla tick so the superclass interpolates from the current values.
         this.field_5982 = this.method_36454();
         this.field_6004 = this.method_36455();
         this.field_6259 = this.field_6241;
         this.field_6220 = this.field_6283;
         super.method_5773();
         this.tickCount++;

         // Only vanilla logic runs for the first nine calls; animation starts on the tenth.
         if (this.tickCount < 10) {
            return;
         }

         if (this.npcData != null) {
            getAnimationStack().tick();

            // A finished base layer is removed and its id cleared, but its emote player is kept; a
            // finished overlay also drops its player and ends the one-shot state.
            if (this.baseLayer != null && this.emotecraft$baseEmote != null && !this.emotecraft$baseEmote.isRunning()) {
               getAnimationStack().removeLayer(this.baseLayer);
               this.baseLayer = null;
               this.lastPlayedBaseEmoteId = "";
            }
            if (this.overlayLayer != null && this.emotecraft$overlayEmote != null
                  && !this.emotecraft$overlayEmote.isRunning()) {
               getAnimationStack().removeLayer(this.overlayLayer);
               this.overlayLayer = null;
               this.emotecraft$overlayEmote = null;
               this.lastPlayedOverlayEmoteId = "";
               this.isOneShotPlaying = false;
            }

            net.velneza.npc.NpcAnimationManager.tick(this, this.npcData);

            if (this.emotecraft$getEmote() != null) {
               this.emoteTick();
            }
         }
      }

      /**
       * Matches only a running layer whose last id equals the normalised target; normalising
       * lower-cases and strips everything but a-z and 0-9, so "Wave_Hand 2" matches "wavehand2".
       */
      public boolean isPlayingEmote(String targetId) {
         if (targetId == null)
            return false;
         String normalized = targetId.toLowerCase().replaceAll("[^a-z0-9]", "");
         if (this.baseLayer != null && normalized.equals(this.lastPlayedBaseEmoteId) && this.emotecraft$baseEmote != null
               && this.emotecraft$baseEmote.isRunning())
            return true;
         if (this.overlayLayer != null && normalized.equals(this.lastPlayedOverlayEmoteId)
               && this.emotecraft$overlayEmote != null && this.emotecraft$overlayEmote.isRunning())
            return true;
         return false;
      }

      /**
       * True while the flag is set, even before an overlay layer exists, or while an overlay emote
       * still runs.
       */
      public boolean isOneShotActive() {
         return this.isOneShotPlaying
               || (this.overlayLayer != null && this.emotecraft$overlayEmote != null && this.emotecraft$overlayEmote.isRunning());
      }

      public void setOneShot(boolean active) {
         this.isOneShotPlaying = active;
      }

      public void setNextEmoteRequestedId(String id) {
         this.nextEmoteRequestedId = id;
      }

      /**
       * The flag is set before the request, so emotecraft$playEmote puts the animation on the
       * overlay layer.
       */
      public void playOverlayEmote(String name) {
         this.isOneShotPlaying = true;
         this.setNextEmoteRequestedId(name);
         net.velneza.npc.NpcAnimationManager.playEmote(this, name);
      }

      public void stopOverlayEmote() {
         if (this.overlayLayer != null) {
            getAnimationStack().removeLayer(this.overlayLayer);
            this.overlayLayer = null;
            this.emotecraft$overlayEmote = null;
         }
         this.isOneShotPlaying = false;
      }

      /**
       * Clears the one-shot flag only for the request, so the animation lands on the base layer
       * while a running one-shot keeps its state.
       */
      public void playBaseEmote(String name) {
         boolean wasOneShot = this.isOneShotPlaying;
         this.isOneShotPlaying = false;
         this.setNextEmoteRequestedId(name);
         net.velneza.npc.NpcAnimationManager.playEmote(this, name);
         this.isOneShotPlaying = wasOneShot;
      }

      /**
       * True if either layer still has a running emote; syncEntityToNpc and renderNpc use it to
       * skip pose offsets.
       */
      public boolean isPlayingEmote() {
         return (this.baseLayer != null && this.emotecraft$baseEmote != null && this.emotecraft$baseEmote.isRunning())
               || (this.overlayLayer != null && this.emotecraft$overlayEmote != null
                     && this.emotecraft$overlayEmote.isRunning());
      }

      /**
       * The overlay wins while it runs; otherwise the base emote is returned, which may be
       * finished or null.
       */
      @Override
      public EmotePlayer emotecraft$getEmote() {
         if (this.overlayLayer != null && this.emotecraft$overlayEmote != null && this.emotecraft$overlayEmote.isRunning()) {
            return this.emotecraft$overlayEmote;
         }
         return this.emotecraft$baseEmote;
      }


      /**
       * Removes both layers and clears the base id; the emote players stay set, but isPlayingEmote
       * turns false because the layer fields are null.
       */
      public void stopEmote(java.util.UUID uuid) {
         if (this.overlayLayer != null) {
            getAnimationStack().removeLayer(this.overlayLayer);
            this.overlayLayer = null;
         }
         if (this.baseLayer != null) {
            getAnimationStack().removeLayer(this.baseLayer);
            this.baseLayer = null;
         }
         this.lastPlayedBaseEmoteId = "";
      }

      /**
       * Does the same as the UUID overload, which ignores its argument.
       */
      public void stopEmote() {
         if (this.overlayLayer != null) {
            getAnimationStack().removeLayer(this.overlayLayer);
            this.overlayLayer = null;
         }
         if (this.baseLayer != null) {
            getAnimationStack().removeLayer(this.baseLayer);
            this.baseLayer = null;
         }
         this.lastPlayedBaseEmoteId = "";
      }

      public boolean method_7340() {
         return false;
      }

      public boolean emotecraft$isNotStanding() {
         return this.isPlayingEmote();
      }




      /**
       * Emote position follows the NPC's data, or the origin without data; the previous position
       * reports the same value, so no movement between ticks shows.
       */
      public Vec3d emotecraft$emotesGetPos() {
         return this.npcData != null
               ? new Vec3d(Double.valueOf(this.npcData.x), Double.valueOf(this.npcData.y), Double.valueOf(this.npcData.z))
               : new Vec3d(Double.valueOf(0.0D), Double.valueOf(0.0D), Double.valueOf(0.0D));
      }

      public Vec3d emotecraft$getPrevPos() {
         return this.emotecraft$emotesGetPos();
      }

      public float emotecraft$getBodyYaw() {
         return this.field_6283;
      }

      public float emotecraft$getViewYaw() {
         return this.method_36454();
      }

      public void emotecraft$setBodyYaw(float v) {
         this.field_6283 = v;
      }

      public void emoteTick() {
         if (this.emotecraft$getEmote() != null) {
            this.emotecraft$getEmote().tick();
         }
      }

      public boolean emotecraft$isForcedEmote() {
         return true;
      }

      /**
       * Name-based UUID from the id bytes, stable for the same NPC across entity rebuilds; without
       * data, a fresh random UUID on each call.
       */
      public UUID emotes_getUUID() {
         return this.npcData != null ? UUID.nameUUIDFromBytes(this.npcData.id.getBytes()) : UUID.randomUUID();
      }

      /**
       * Created on first use, so the applier and every layer call share one stack.
       */
      public AnimationStack getAnimationStack() {
         if (this.animationStack == null)
            this.animationStack = new AnimationStack();
         return this.animationStack;
      }

      public AnimationApplier playerAnimator_getAnimation() {
         if (this.animationApplier == null) {
            this.animationApplier = new AnimationApplier(this.getAnimationStack());
         }
         return this.animationApplier;
      }

      /**
       * Every id resolves to the whole stack, and the setter below stores nothing and just returns
       * the animation it was given.
       */
      public IAnimation playerAnimator_getAnimation(class_2960 id) {
         return this.getAnimationStack();
      }

      public IAnimation playerAnimator_setAnimation(class_2960 id, IAnimation animation) {
         return animation;
      }

      /**
       * Every slot reports an empty stack; the no-op overrides below also ignore hand stacks and
       * movement, so only syncEntityToNpc moves the entity.
       */
      @Override
      public class_1799 method_6118(class_1304 slot) {
         return class_1799.field_8037;
      }

      public void method_6122(class_1268 hand, class_1799 stack) {
      }

      public void method_6007() {
      }

      public void method_5784(class_1313 type, class_243 movement) {
      }

      /**
       * Puts an animation on the overlay layer at priority 100 or the base layer at priority 0,
       * according to isOneShotPlaying, replacing the layer already there. The stored id is the
       * requested id, or else the animation's "name" extra data, normalised as in isPlayingEmote.
       */
      public void emotecraft$playEmote(KeyframeAnimation anim, int tick, boolean isForced) {
         int startTick = tick;
         String requestedId = (this.nextEmoteRequestedId != null && !this.nextEmoteRequestedId.isEmpty())
               ? this.nextEmoteRequestedId
               : "";
         String normalizedId = requestedId.toLowerCase().replaceAll("[^a-z0-9]", "");

         if (normalizedId.isEmpty()) {
            normalizedId = (anim.extraData.containsKey("name"))
                  ? anim.extraData.get("name").toString().toLowerCase().replaceAll("[^a-z0-9]", "")
                  : "";
         }

         if (this.isOneShotPlaying) {
            if (this.overlayLayer != null)
               getAnimationStack().removeLayer(this.overlayLayer);
            this.overlayLayer = new KeyframeAnimationPlayer(anim, startTick);
            getAnimationStack().addAnimLayer(100, this.overlayLayer);
            // Each layer gets its own EmotePlayer with an empty note callback; the entity ticks it
            // and polls isRunning to decide when the layer is finished.
            this.emotecraft$overlayEmote = new EmotePlayer(anim, note -> {
            }, startTick) {
               public KeyframeAnimation getData() {
                  return anim;
               }
            };
            this.lastPlayedOverlayEmoteId = normalizedId;
            this.isOneShotPlaying = true;
         } else {
            if (this.baseLayer != null)
               getAnimationStack().removeLayer(this.baseLayer);
            this.baseLayer = new KeyframeAnimationPlayer(anim, startTick);
            getAnimationStack().addAnimLayer(0, this.baseLayer);
            this.emotecraft$baseEmote = new EmotePlayer(anim, note -> {
            }, startTick) {
               public KeyframeAnimation getData() {
                  return anim;
               }
            };
            this.lastPlayedBaseEmoteId = normalizedId;
         }
         // Cleared so that a later call without a request falls back to the animation's own name.
         this.nextEmoteRequestedId = "";
      }

      @Override
      public boolean method_7325() {
         return false;
      }

      @Override
      public boolean method_7337() {
         return false;
      }

      public boolean method_5733() {
         return true;
      }

      public boolean method_16914() {
         return true;
      }

      /**
       * The name comes from displayNameText, then a non-blank displayName, then name, then "NPC";
       * method_5477 and method_5797 return the same value.
       */
      public class_2561 method_5476() {
         if (this.npcData != null && this.npcData.displayNameText() != null) {
            return this.npcData.displayNameText();
         }
         String n = this.npcData != null ? this.npcData.displayName : null;
         if (n == null || n.trim().isEmpty()) {
            n = (this.npcData != null ? this.npcData.name : null);
         }
         return class_2561.method_43470(n != null ? n : "NPC");
      }

      @Override
      public class_2561 method_5477() {
         return this.method_5476();
      }

      public class_2561 method_5797() {
         return this.method_5476();
      }

      /**
       * Uses the custom skin for calculatedSkinUrl once NpcSkinLoader has it, keeping comp_1627
       * and comp_1628 from the base textures and taking the model from the loader; until then it
       * returns the base textures.
       */
      @Override
      public class_8685 method_52814() {
         class_8685 base = super.method_52814();
         String skinUrl = this.npcData != null ? this.npcData.calculatedSkinUrl : null;

         // With no URL all skin cache state is cleared, so a later URL starts from scratch.
         if (skinUrl == null || skinUrl.isEmpty()) {
            this.lastSkinUrl = null;
            this.lastBaseTexture = null;
            this.cachedSkinTextures = null;
            this.isCustomSkinLoaded = false;
            return base;
         }


         // Cached textures are reused only while both the URL and the base texture are unchanged;
         // a different base texture forces a rebuild.
         if (this.isCustomSkinLoaded && this.cachedSkinTextures != null
               && java.util.Objects.equals(skinUrl, this.lastSkinUrl)
               && java.util.Objects.equals(base.comp_1626(), this.lastBaseTexture)) {
            return this.cachedSkinTextures;
         }


         // Called only for its effect on the loader; the skin itself is read by getSkin on the
         // next line.
         NpcSkinLoader.getOrDefault(skinUrl, base.comp_1626());
         class_2960 customSkin = NpcSkinLoader.getSkin(skinUrl);

         if (customSkin != null) {
            class_8685.class_7920 model = NpcSkinLoader.getModel(skinUrl);
            this.cachedSkinTextures = new class_8685(customSkin, null, base.comp_1627(), base.comp_1628(), model, false);
            this.lastSkinUrl = skinUrl;
            this.lastBaseTexture = base.comp_1626();
            this.isCustomSkinLoaded = true;
            return this.cachedSkinTextures;
         }


         // Not loaded yet: the URL and base are recorded, but isCustomSkinLoaded stays false, so
         // each call checks the loader again until the skin is there.
         this.lastSkinUrl = skinUrl;
         this.lastBaseTexture = base.comp_1626();
         this.isCustomSkinLoaded = false;
         this.cachedSkinTextures = null;
         return base;
      }
   }
}
