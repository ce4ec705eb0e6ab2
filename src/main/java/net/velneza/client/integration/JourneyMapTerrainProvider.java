/*
 * Draws the map tiles that JourneyMap saved as region PNG files under its multiplayer data folder
 * into a screen rectangle, keyed by instance type, instance number and dimension. render first
 * resolves a world folder: for the current instance it asks JourneyMap directly, and otherwise it
 * uses a persisted folder-name mapping or a background discovery scan. It then keeps a
 * periodically rescanned index of tile files, selects the tiles that overlap the view, and
 * schedules at most three new texture loads per call. Decoded images are registered as textures on
 * the client thread and evicted in access order under count and byte caps. Background work runs on
 * HttpExecutor behind static semaphores, and each task checks a generation counter that clear()
 * bumps, so results from before a clear are dropped. The instance-to-folder mapping is read at
 * construction and written back to a JSON config file whenever it changes.
 */
package net.velneza.client.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import journeymap.client.io.FileHandler;

import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1937;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_757;
import net.minecraft.class_7924;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

final class JourneyMapTerrainProvider implements JourneyMapTerrain.Provider {
  /**
   * Each tile PNG covers a 512 by 512 block region; floorRegion divides by this, and render
   * multiplies it by pixelsPerBlock to get the on-screen tile size.
   */
  private static final int REGION_BLOCKS = 512;
  /**
   * The visible list is sorted nearest-first before this cap, so the farthest tiles are the ones
   * dropped.
   */
  private static final int MAX_VISIBLE_TILES = 512;
  private static final int MAX_NEW_LOADS_PER_FRAME = 3;
  private static final int MAX_PENDING_TEXTURES = 32;
  private static final int MAX_TEXTURES = 384;
  /**
   * A 512x512 tile is counted as 512*512*4 = 1,048,576 bytes, so with full-size tiles this 72 MiB
   * cap starts evicting at 72 textures, well before MAX_TEXTURES.
   */
  private static final long MAX_TEXTURE_BYTES = 72L * 1024L * 1024L;
  private static final long CURRENT_RESCAN_MS = 5_000L;
  private static final long REMOTE_RESCAN_MS = 30_000L;
  private static final long DISCOVERY_RETRY_MS = 30_000L;
  /**
   * These semaphores are static, so the limits of one index scan, two decodes and one discovery at
   * a time apply across every provider instance.
   */
  private static final Semaphore INDEX_SCAN_LIMIT = new Semaphore(1);
  private static final Semaphore TEXTURE_DECODE_LIMIT = new Semaphore(2);
  private static final Semaphore DISCOVERY_LIMIT = new Semaphore(1);

  /**
   * Maps a target key to a world folder name under journeyMapRoot(); this is the only state
   * written to the JSON file, and clear() leaves it in place.
   */
  private final Map<String, String> instanceWorlds = new ConcurrentHashMap<>();
  private final Map<String, Path> resolvedWorlds = new ConcurrentHashMap<>();
  /**
   * Earliest time at which the current instance's folder may be asked of JourneyMap again.
   */
  private final Map<String, Long> worldRefreshAt = new ConcurrentHashMap<>();
  private final Map<String, IndexState> indexes = new ConcurrentHashMap<>();
  private final Set<String> knownReferences = ConcurrentHashMap.newKeySet();
  private final Set<String> pendingTextures = ConcurrentHashMap.newKeySet();
  private final Set<String> pendingDiscovery = ConcurrentHashMap.newKeySet();
  private final Map<String, Long> discoveryRetryAt = new ConcurrentHashMap<>();
  /**
   * Access-ordered, so iteration starts at the least recently used texture; the map is not
   * thread-safe, so each access and every change to textureBytes happens inside synchronized
   * (textures).
   */
  private final Map<String, TextureEntry> textures = new LinkedHashMap<>(128, .75F, true);
  /**
   * Async tasks capture this value when scheduled and abandon their work if clear() has
   * incremented it in the meantime.
   */
  private final AtomicLong generation = new AtomicLong();
  private final AtomicBoolean savePending = new AtomicBoolean();
  private long textureBytes;
  /**
   * Single-slot cache of the last visible tile list; the key combines the target, the index
   * revision and the region bounds.
   */
  private volatile String visibleCacheKey = "";
  private volatile List<VisibleTile> visibleCache = List.of();
  /**
   * Texture keys of the tiles selected by the latest render call; trimTextures will not evict
   * these.
   */
  private volatile Set<String> visibleTextureKeys = Set.of();

  JourneyMapTerrainProvider() {
    // Reads the persisted mappings so instances other than the current one can resolve a folder
    // before any discovery runs.
    loadMappings();
  }

  @Override public boolean render(
      class_332 graphics,
      int x,
      int y,
      int width,
      int height,
      double centerX,
      double centerZ,
      double pixelsPerBlock,
      String instanceType,
      int instanceNumber,
      String dimension,
      boolean currentInstance) {
    // Non-positive scale or an empty rectangle draws nothing, which also keeps the divisions by
    // pixelsPerBlock below away from zero.
    if (pixelsPerBlock <= 0.0 || width <= 0 || height <= 0) return false;
    String targetKey = targetKey(instanceType, instanceNumber, dimension);
    Path worldDirectory = resolveWorldDirectory(targetKey, currentInstance);
    if (worldDirectory == null) {
      // Only non-current instances fall back to discovery; the current one is resolved through
      // JourneyMap on each refresh instead.
      if (!currentInstance) {
        scheduleDiscovery(
          targetKey,
          dimension,
          centerX,
          centerZ,
          width / (2.0 * pixelsPerBlock),
          height / (2.0 * pixelsPerBlock));
      }
      return false;
    }
    IndexState knownIndex = indexes.get(targetKey);
    // Reuses the indexed directory while it lies in the resolved world, so it is not re-resolved
    // every frame.
    Path tileDirectory = knownIndex != null && knownIndex.tileDirectory.startsWith(worldDirectory)
      ? knownIndex.tileDirectory
      : tileDirectory(worldDirectory, dimension);
    if (tileDirectory == null) return false;
    // Recorded so hasReference can answer from memory without touching the disk.
    knownReferences.add(targetKey);
    // ensureIndex returns at once; a new index has empty files until its async scan finishes, so
    // the first frames return false.
    IndexState index = ensureIndex(targetKey, tileDirectory, currentInstance);
    Map<Long, TileFile> available = index.files;
    if (available.isEmpty()) return false;

    // Example: width 400 at 0.5 px/block gives a half-width of 400 blocks; with centerX 0 the
    // bounds are floorRegion(-400) = -1 and floorRegion(400) = 0.
    double halfWorldWidth = width / (2.0 * pixelsPerBlock);
    double halfWorldHeight = height / (2.0 * pixelsPerBlock);
    int minRegionX = floorRegion(centerX - halfWorldWidth);
    int maxRegionX = floorRegion(centerX + halfWorldWidth);
    int minRegionZ = floorRegion(centerZ - halfWorldHeight);
    int maxRegionZ = floorRegion(centerZ + halfWorldHeight);
    int centerRegionX = floorRegion(centerX);
    int centerRegionZ = floorRegion(centerZ);
    // Panning inside the same region bounds reuses the cached list, and a rescan bumps revision,
    // which forces a rebuild.
    String viewKey = targetKey + '|' + index.revision + '|' + minRegionX + '|' + maxRegionX + '|' + minRegionZ + '|' + maxRegionZ;
    List<VisibleTile> visible = visibleCache;
    if (!viewKey.equals(visibleCacheKey)) {
      List<VisibleTile> rebuilt = new ArrayList<>();
      // Computed as a long so a very wide zoomed-out range cannot overflow int; for example a 3x3
      // range is 9 cells and is probed directly, while 1,000,000 cells with 200 known tiles
      // exceeds 400 and falls to filtering.
      long requestedCells = (long) (maxRegionX - minRegionX + 1) * (maxRegionZ - minRegionZ + 1);
      // Probe the grid directly when it is small; otherwise filter the known tiles.
      if (requestedCells > 0 && requestedCells <= Math.max(64L, available.size() * 2L)) {
        for (int rx = minRegionX; rx <= maxRegionX; rx++) {
          for (int rz = minRegionZ; rz <= maxRegionZ; rz++) {
            TileFile file = available.get(pack(rx, rz));
            if (file != null) rebuilt.add(new VisibleTile(rx, rz, file));
          }
        }
      } else {
        for (Map.Entry<Long, TileFile> entry : available.entrySet()) {
          int rx = regionX(entry.getKey());
          int rz = regionZ(entry.getKey());
          if (rx >= minRegionX && rx <= maxRegionX && rz >= minRegionZ && rz <= maxRegionZ) {
            rebuilt.add(new VisibleTile(rx, rz, entry.getValue()));
          }
        }
      }
      // Squared region distance from the center region orders tiles nearest-first, so the nearest
      // ones get the per-frame load budget and survive the MAX_VISIBLE_TILES cut.
      rebuilt.sort(Comparator.comparingLong(tile -> {
        long dx = tile.regionX() - centerRegionX;
        long dz = tile.regionZ() - centerRegionZ;
        return dx * dx + dz * dz;
      }));
      if (rebuilt.size() > MAX_VISIBLE_TILES) rebuilt = new ArrayList<>(rebuilt.subList(0, MAX_VISIBLE_TILES));
      visible = List.copyOf(rebuilt);
      visibleCache = visible;
      visibleCacheKey = viewKey;
    }
    int textureSize = textureSize(pixelsPerBlock);
    Set<String> frameTextureKeys = new HashSet<>();
    for (VisibleTile tile : visible) {
      // The key includes the file's modification time and the size bucket, so a rewritten tile or
      // a zoom change into another bucket produces a new texture rather than reusing the old one.
      frameTextureKeys.add(tile.file().path() + "|" + tile.file().modifiedAtMs() + "|" + textureSize);
    }
    // Published before any loads are scheduled, so a trim triggered by a new registration keeps
    // every tile this frame needs.
    visibleTextureKeys = Set.copyOf(frameTextureKeys);
    int loadBudget = MAX_NEW_LOADS_PER_FRAME;
    boolean rendered = false;
    // Blend state and shader color are saved here and restored in finally, because drawTexture
    // forces the color to opaque white.
    boolean blendWasEnabled = GL11.glGetBoolean(GL11.GL_BLEND);
    float[] shaderColor = RenderSystem.getShaderColor().clone();
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(class_757::method_34542);
    try {
      for (VisibleTile tile : visible) {
        int rx = tile.regionX();
        int rz = tile.regionZ();
        TileFile file = tile.file();
        String textureKey = file.path() + "|" + file.modifiedAtMs() + "|" + textureSize;
        class_2960 id = texture(textureKey);
        // The decrement runs only when the texture is missing; values 3, 2 and 1 pass and 0 fails,
        // so at most three schedules happen per call, and missing tiles are skipped until their
        // texture arrives on a later frame.
        if (id == null && loadBudget-- > 0) scheduleTexture(textureKey, file.path(), textureSize);
        if (id == null) continue;
        // The tile's world origin offset from the view center, scaled to pixels, is added to the
        // rectangle center; e.g. x 0, width 400, centerX 100, rx 0, scale 0.5 gives 0 + 200 + (0 -
        // 100) * 0.5 = 150.
        float x1 = (float) (x + width / 2.0 + (rx * (double) REGION_BLOCKS - centerX) * pixelsPerBlock);
        float y1 = (float) (y + height / 2.0 + (rz * (double) REGION_BLOCKS - centerZ) * pixelsPerBlock);
        float size = (float) (REGION_BLOCKS * pixelsPerBlock);
        // The quarter pixel added to each far edge makes neighbouring tiles overlap slightly
        // instead of leaving a gap from float rounding.
        drawTexture(graphics, id, x1, y1, x1 + size + .25F, y1 + size + .25F);
        rendered = true;
      }
    } finally {
      if (blendWasEnabled) RenderSystem.enableBlend();
      else RenderSystem.disableBlend();
      RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
    }
    return rendered;
  }

  /**
   * Returns true for any target already drawn or indexed; otherwise it checks the persisted
   * mapping and a tile folder on disk, caching only a positive answer, and never starts a
   * discovery.
   */
  @Override public boolean hasReference(String instanceType, int instanceNumber, String dimension) {
    String key = targetKey(instanceType, instanceNumber, dimension);
    if (knownReferences.contains(key) || indexes.containsKey(key)) return true;
    Path world = mappedWorldDirectory(key);
    boolean known = world != null && tileDirectory(world, dimension) != null;
    if (known) knownReferences.add(key);
    return known;
  }

  /**
   * Resolving with currentInstance true records and persists the current folder even when nothing
   * is being drawn; a blank or null type is ignored.
   */
  @Override public void captureCurrent(String instanceType, int instanceNumber, String dimension) {
    if (instanceType == null || instanceType.isBlank()) return;
    resolveWorldDirectory(targetKey(instanceType, instanceNumber, dimension), true);
  }

  /**
   * For the current instance, JourneyMap is queried when nothing is cached or when the 30 s
   * refresh time has passed, and only while client.field_1687 is non-null; on a failure or an
   * invalid folder it falls back to the cache and then to the persisted mapping.
   */
  private Path resolveWorldDirectory(String targetKey, boolean currentInstance) {
    class_310 client = class_310.method_1551();
    Path cached = resolvedWorlds.get(targetKey);
    long now = System.currentTimeMillis();
    if (currentInstance && client != null && client.field_1687 != null
      && (cached == null || now >= worldRefreshAt.getOrDefault(targetKey, 0L))) {
      try {
        File current = FileHandler.getJMWorldDir(client);
        if (current != null && current.isDirectory() && validWorldDirectory(current.toPath())) {
          String previous = instanceWorlds.put(targetKey, current.getName());
          resolvedWorlds.put(targetKey, current.toPath());
          worldRefreshAt.put(targetKey, now + REMOTE_RESCAN_MS);
          // Writes the mapping file only when the folder name actually changed, not on every
          // refresh.
          if (!current.getName().equals(previous)) saveMappings();
          return current.toPath();
        }
      } catch (Throwable failure) {
        VelneZaDiagnostics.debug("[PokéMap] Current JourneyMap directory unavailable: {}", failure.toString());
      }
    }
    if (cached != null) return cached;
    return mappedWorldDirectory(targetKey);
  }

  private Path mappedWorldDirectory(String targetKey) {
    String name = instanceWorlds.get(targetKey);
    // Names containing a path separator are refused, so the path stays a direct child of the root;
    // validWorldDirectory repeats the check on the real path.
    if (name == null || name.isBlank() || name.contains("/") || name.contains("\\")) return null;
    Path path = journeyMapRoot().resolve(name).normalize();
    if (!validWorldDirectory(path)) return null;
    resolvedWorlds.put(targetKey, path);
    return path;
  }

  private boolean validWorldDirectory(Path path) {
    try {
      Path root = journeyMapRoot().toRealPath();
      // toRealPath follows links, so a folder whose link leads outside the root fails; any I/O
      // error, including a missing root, yields false.
      return Files.isDirectory(path) && path.toRealPath().startsWith(root);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static Path journeyMapRoot() {
    return FileHandler.getJourneyMapDir().toPath().resolve("data").resolve("mp").normalize();
  }

  /**
   * A null or blank dimension defaults to minecraft:overworld, and the first existing variant
   * among day, topo and night wins; an invalid identifier or any other failure returns null.
   */
  private static Path tileDirectory(Path worldDirectory, String dimension) {
    try {
      class_2960 id = class_2960.method_60654(dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension);
      class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
      Path dimensionPath = FileHandler.getDimPath(worldDirectory.toFile(), key);
      for (String variant : List.of("day", "topo", "night")) {
        Path candidate = dimensionPath.resolve(variant);
        if (Files.isDirectory(candidate)) return candidate;
      }
      return null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private IndexState ensureIndex(String targetKey, Path directory, boolean current) {
    // When the tile folder for a key changes, its state is replaced, dropping the old file map and
    // revision.
    IndexState state = indexes.compute(targetKey, (key, existing) ->
      existing != null && existing.tileDirectory.equals(directory) ? existing : new IndexState(directory));
    long now = System.currentTimeMillis();
    long interval = current ? CURRENT_RESCAN_MS : REMOTE_RESCAN_MS;
    // A new state has scannedAtMs 0, so its first call always scans; compareAndSet lets only one
    // scan per state be in flight, and later scans wait 5 s for the current instance or 30 s for
    // others.
    if (now - state.scannedAtMs >= interval && state.scanning.compareAndSet(false, true)) {
      long cacheGeneration = generation.get();
      CompletableFuture.runAsync(() -> {
        INDEX_SCAN_LIMIT.acquireUninterruptibly();
        try {
          if (generation.get() != cacheGeneration) {
            // The flag must be reset here because scanIndex, whose finally normally resets it, is
            // skipped.
            state.scanning.set(false);
            return;
          }
          scanIndex(state, cacheGeneration);
        } finally {
          INDEX_SCAN_LIMIT.release();
        }
      }, HttpExecutor.INSTANCE);
    }
    return state;
  }

  /**
   * The file map is built privately and published as one immutable copy through a volatile field,
   * so render sees either the old map or the complete new one, never a partial one.
   */
  private void scanIndex(IndexState state, long cacheGeneration) {
    Map<Long, TileFile> found = new HashMap<>();
    try (var stream = Files.newDirectoryStream(state.tileDirectory, "*.png")) {
      for (Path path : stream) {
        long coordinate = parseCoordinate(path.getFileName().toString());
        // Files whose names are not "x,z.png" are skipped.
        if (coordinate == Long.MIN_VALUE) continue;
        found.put(coordinate, new TileFile(path, Files.getLastModifiedTime(path).toMillis()));
      }
      // A clear() during the scan discards the result; finally still resets the scanning flag.
      if (generation.get() != cacheGeneration) return;
      state.files = Map.copyOf(found);
      state.scannedAtMs = System.currentTimeMillis();
      // Only one scan per state runs at a time because of the scanning flag, so this non-atomic
      // increment has a single writer.
      state.revision++;
    } catch (Exception failure) {
      VelneZaDiagnostics.debug("[PokéMap] JourneyMap tile scan failed for {}: {}",
        state.tileDirectory, failure.getMessage());
      // A failed scan keeps the previous files but stamps the time, so the retry waits a full
      // rescan interval.
      state.scannedAtMs = System.currentTimeMillis();
    } finally {
      state.scanning.set(false);
    }
  }

  private void scheduleDiscovery(
      String targetKey,
      String dimension,
      double centerX,
      double centerZ,
      double halfWorldWidth,
      double halfWorldHeight) {
    long now = System.currentTimeMillis();
    // Skips while the 30 s retry backoff is running or while a discovery for the same key is
    // already pending.
    if (now < discoveryRetryAt.getOrDefault(targetKey, 0L) || !pendingDiscovery.add(targetKey)) return;
    int minX = floorRegion(centerX - halfWorldWidth);
    int maxX = floorRegion(centerX + halfWorldWidth);
    int minZ = floorRegion(centerZ - halfWorldHeight);
    int maxZ = floorRegion(centerZ + halfWorldHeight);
    long cacheGeneration = generation.get();
    CompletableFuture.runAsync(() -> {
      DISCOVERY_LIMIT.acquireUninterruptibly();
      try {
        if (generation.get() != cacheGeneration) return;
        List<Candidate> candidates = new ArrayList<>();
        Path root = journeyMapRoot();
        if (Files.isDirectory(root)) try (var worlds = Files.newDirectoryStream(root)) {
          for (Path world : worlds) {
            if (!Files.isDirectory(world)) continue;
            Path tiles = tileDirectory(world, dimension);
            if (tiles == null) continue;
            // A world's score is the number of its tile PNGs that fall inside the region bounds of
            // the current view.
            int score = 0;
            try (var files = Files.newDirectoryStream(tiles, "*.png")) {
              for (Path file : files) {
                long packed = parseCoordinate(file.getFileName().toString());
                if (packed == Long.MIN_VALUE) continue;
                int rx = regionX(packed);
                int rz = regionZ(packed);
                if (rx >= minX && rx <= maxX && rz >= minZ && rz <= maxZ) score++;
              }
            }
            if (score > 0) candidates.add(new Candidate(world, score));
          }
        }
        candidates.sort(Comparator.comparingInt(Candidate::score).reversed());
        int best = candidates.isEmpty() ? 0 : candidates.get(0).score();
        int second = candidates.size() < 2 ? 0 : candidates.get(1).score();
        // Checked again after the potentially long folder walk, so a clear() during the scan stops
        // the result from being recorded.
        if (generation.get() != cacheGeneration) return;
        // Only adopt a world when it clearly beats the runner-up.
        if (best >= 4 && (second == 0 || best >= second * 2)) {
          instanceWorlds.put(targetKey, candidates.get(0).world().getFileName().toString());
          resolvedWorlds.put(targetKey, candidates.get(0).world());
          saveMappings();
          discoveryRetryAt.remove(targetKey);
        } else {
          discoveryRetryAt.put(targetKey, System.currentTimeMillis() + DISCOVERY_RETRY_MS);
        }
      } catch (Exception ignored) {
        discoveryRetryAt.put(targetKey, System.currentTimeMillis() + DISCOVERY_RETRY_MS);
      } finally {
        DISCOVERY_LIMIT.release();
        // Removed only after the whole attempt finishes, which keeps a second discovery for the
        // same key from starting in the meantime.
        pendingDiscovery.remove(targetKey);
      }
    }, HttpExecutor.INSTANCE);
  }

  /**
   * A get on the access-ordered map marks the entry as recently used, so textures drawn this frame
   * move to the end of the eviction order.
   */
  private class_2960 texture(String key) {
    synchronized (textures) {
      TextureEntry entry = textures.get(key);
      if (entry == null) return null;
      return entry.id();
    }
  }

  private void scheduleTexture(String key, Path path, int targetSize) {
    if (pendingTextures.size() >= MAX_PENDING_TEXTURES) return;
    // add returning false means this texture is already being loaded, so duplicates are not
    // queued.
    if (!pendingTextures.add(key)) return;
    long cacheGeneration = generation.get();
    CompletableFuture.runAsync(() -> {
      TEXTURE_DECODE_LIMIT.acquireUninterruptibly();
      class_1011 image = null;
      boolean handedOff = false;
      try {
        if (generation.get() != cacheGeneration) return;
        try (InputStream input = Files.newInputStream(path)) {
          class_1011 source = class_1011.method_4309(input);
          // A source that fits within targetSize on both axes is kept as is; otherwise a
          // targetSize square is filled from the whole source with method_4300 and the source is
          // closed, e.g. a 512 px tile at 0.1 px/block becomes 128x128.
          if (targetSize >= source.method_4307() && targetSize >= source.method_4323()) {
            image = source;
          } else {
            image = new class_1011(targetSize, targetSize, false);
            source.method_4300(0, 0, source.method_4307(), source.method_4323(), image);
            source.close();
          }
          class_1011 prepared = image;
          class_310 client = class_310.method_1551();
          // Without a client there is no thread to register on, so the image is closed and the key
          // released at once.
          if (client == null) {
            prepared.close();
            pendingTextures.remove(key);
            return;
          }
          // Ownership of the image passes to the client-thread task; nulling image stops finally
          // from closing it, and the pending key stays until registerTexture removes it.
          client.execute(() -> registerTexture(key, prepared, cacheGeneration));
          handedOff = true;
          image = null;
        }
      } catch (Exception failure) {
        VelneZaDiagnostics.debug("[PokéMap] JourneyMap PNG load failed for {}: {}",
          path, failure.getMessage());
      } finally {
        if (image != null) image.close();
        // Any path that did not hand the image off frees the pending slot, so the tile is retried
        // on a later frame.
        if (!handedOff) pendingTextures.remove(key);
        TEXTURE_DECODE_LIMIT.release();
      }
    }, HttpExecutor.INSTANCE);
  }

  /**
   * Runs on the client thread; the image is closed in finally unless it became owned by a
   * registered texture, and the pending key is freed either way.
   */
  private void registerTexture(String key, class_1011 image, long cacheGeneration) {
    boolean registered = false;
    try {
      if (cacheGeneration != generation.get()) return;
      synchronized (textures) {
        if (textures.containsKey(key)) return;
        // The id is derived from a name-based UUID of the texture key, so the same key always maps
        // to the same 32 hex character name.
        String hash = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
          .toString().replace("-", "");
        class_2960 id = class_2960.method_60655("velneza",
          "journeymap_tile_" + hash);
        class_1043 texture = new class_1043(image);
        class_310.method_1551().method_1531().method_4616(id, texture);
        // Counted as 4 bytes per pixel; a 128x128 tile adds 65,536 bytes.
        long bytes = (long) image.method_4307() * image.method_4323() * 4L;
        textures.put(key, new TextureEntry(id, texture, bytes));
        textureBytes += bytes;
        registered = true;
        // Trimmed while still holding the textures lock, so textureBytes and the map stay
        // consistent.
        trimTextures();
      }
    } catch (Exception failure) {
      VelneZaDiagnostics.debug("[PokéMap] JourneyMap texture upload failed: {}",
        failure.getMessage());
    } finally {
      pendingTextures.remove(key);
      if (!registered) image.close();
    }
  }

  /**
   * Removes the least recently used textures not selected in the latest render call until both
   * caps hold; if only protected textures remain it stops and leaves the caps exceeded, and if
   * releasing through the texture manager throws it closes the texture directly.
   */
  private void trimTextures() {
    class_310 client = class_310.method_1551();
    while (textures.size() > MAX_TEXTURES || textureBytes > MAX_TEXTURE_BYTES) {
      Map.Entry<String, TextureEntry> eldest = null;
      for (Map.Entry<String, TextureEntry> candidate : textures.entrySet()) {
        if (!visibleTextureKeys.contains(candidate.getKey())) {
          eldest = candidate;
          break;
        }
      }
      if (eldest == null) return;
      textures.remove(eldest.getKey());
      textureBytes -= eldest.getValue().bytes();
      try {
        client.method_1531().method_4615(eldest.getValue().id());
      } catch (Exception releaseFailure) {
        try {
          eldest.getValue().texture().close();
        } catch (Exception ignored) { }
      }
    }
  }

  /**
   * Expects a JSON object of target key to folder name, skipping blank values and values with
   * separators; a parse failure is logged and the rest of the file ignored, keeping entries
   * already read.
   */
  private void loadMappings() {
    Path file = mappingFile();
    if (!Files.isRegularFile(file)) return;
    try {
      JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
      for (String key : root.keySet()) {
        String value = root.get(key).getAsString();
        if (!value.isBlank() && !value.contains("/") && !value.contains("\\")) instanceWorlds.put(key, value);
      }
    } catch (Exception failure) {
      VelneZaDiagnostics.debug("[PokéMap] JourneyMap reference file ignored: {}", failure.getMessage());
    }
  }

  private void saveMappings() {
    // Only one write runs at a time; a call made during a write returns here and is covered by the
    // check in that write's finally.
    if (!savePending.compareAndSet(false, true)) return;
    Map<String, String> snapshot = Map.copyOf(instanceWorlds);
    CompletableFuture.runAsync(() -> {
      try {
        JsonObject root = new JsonObject();
        snapshot.entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .forEach(entry -> root.addProperty(entry.getKey(), entry.getValue()));
        Path file = mappingFile();
        Files.createDirectories(file.getParent());
        // The whole file is replaced with the sorted snapshot each time.
        Files.writeString(file, root.toString(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      } catch (Exception failure) {
        VelneZaDiagnostics.debug("[PokéMap] JourneyMap references could not be saved: {}", failure.getMessage());
      } finally {
        savePending.set(false);
        // If the mapping changed while this write ran, another save is scheduled, so the latest
        // state reaches disk.
        if (!snapshot.equals(instanceWorlds)) saveMappings();
      }
    }, HttpExecutor.INSTANCE);
  }

  private static Path mappingFile() {
    // The file lives at config/velneza/journeymap-worlds.json under
    // class_310.method_1551().field_1697.
    return class_310.method_1551().field_1697.toPath()
      .resolve("config").resolve("velneza").resolve("journeymap-worlds.json");
  }

  @Override public void clear() {
    // Incremented first so in-flight scans, discoveries and decodes see the change and drop their
    // results; the persisted instanceWorlds mapping is kept.
    generation.incrementAndGet();
    visibleTextureKeys = Set.of();
    indexes.clear();
    knownReferences.clear();
    resolvedWorlds.clear();
    worldRefreshAt.clear();
    visibleCache = List.of();
    visibleCacheKey = "";
    pendingTextures.clear();
    pendingDiscovery.clear();
    discoveryRetryAt.clear();
    Map<String, TextureEntry> old;
    // The textures are moved out under the lock and released afterwards; with a client they are
    // released on its thread, otherwise each is closed directly.
    synchronized (textures) {
      old = new HashMap<>(textures);
      textures.clear();
      textureBytes = 0L;
    }
    class_310 client = class_310.method_1551();
    if (client != null && client.method_1531() != null) {
      client.execute(() -> {
        for (TextureEntry entry : old.values()) {
          try {
            client.method_1531().method_4615(entry.id());
          } catch (Exception failure) {
            try {
              entry.texture().close();
            } catch (Exception ignored) { }
          }
        }
      });
    } else {
      for (TextureEntry entry : old.values()) {
        try {
          entry.texture().close();
        } catch (Exception ignored) { }
      }
    }
  }

  /**
   * Size buckets by zoom: a 512-block region drawn at 0.5 px/block spans 256 px, at 0.2 about 102
   * px, at 0.05 about 25.6 px, and anything smaller gets 64 px textures.
   */
  private static int textureSize(double pixelsPerBlock) {
    if (pixelsPerBlock >= .5) return 512;
    if (pixelsPerBlock >= .2) return 256;
    if (pixelsPerBlock >= .05) return 128;
    return 64;
  }

  /**
   * Uses floor rather than truncation so negative coordinates land correctly: block -1 is region
   * -1, block 511 is region 0 and block 512 is region 1.
   */
  private static int floorRegion(double block) {
    return (int) Math.floor(block / REGION_BLOCKS);
  }

  /**
   * x fills the high 32 bits and z the low 32 bits after masking off its sign extension; the
   * ranges don't overlap, so XOR acts as OR, e.g. pack(-1, 2) is 0xFFFFFFFF00000002.
   */
  private static long pack(int x, int z) {
    return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
  }

  /**
   * The arithmetic shift restores the sign of x, and regionZ's cast to int keeps only the low 32
   * bits.
   */
  private static int regionX(long packed) {
    return (int) (packed >> 32);
  }

  private static int regionZ(long packed) {
    return (int) packed;
  }

  /**
   * Returns Long.MIN_VALUE as the not-a-tile marker for anything that isn't "x,z.png"; "-3,5.png"
   * packs to pack(-3, 5).
   */
  private static long parseCoordinate(String name) {
    if (name == null || !name.endsWith(".png")) return Long.MIN_VALUE;
    // The limit of -1 keeps trailing empty fields, so a name like "1,2,.png" splits into three
    // parts and is rejected rather than read as 1,2.
    String[] parts = name.substring(0, name.length() - 4).split(",", -1);
    if (parts.length != 2) return Long.MIN_VALUE;
    try {
      return pack(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    } catch (NumberFormatException ignored) {
      return Long.MIN_VALUE;
    }
  }

  /**
   * Normalises case and whitespace so callers get the same key, e.g. ("survival ", 2,
   * "Minecraft:Overworld") gives "SURVIVAL:2:minecraft:overworld"; a null type or dimension
   * becomes "null".
   */
  private static String targetKey(String type, int number, String dimension) {
    return String.valueOf(type).trim().toUpperCase(Locale.ROOT) + ':' + number + ':'
      + String.valueOf(dimension).trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Sets an opaque white color and the given texture, then builds one quad through the current
   * pose matrix with texture coordinates 0 to 1 across the whole image, draws it and closes the
   * built buffer.
   */
  private static void drawTexture(class_332 graphics, class_2960 texture, float x1, float y1, float x2, float y2) {
    RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    RenderSystem.setShaderTexture(0, texture);
    Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
    class_287 buffer = class_289.method_1348().method_60827(
      class_293.class_5596.field_27382,
      class_290.field_1585);
    buffer.method_22918(matrix, x1, y1, 0F).method_22913(0F, 0F);
    buffer.method_22918(matrix, x1, y2, 0F).method_22913(0F, 1F);
    buffer.method_22918(matrix, x2, y2, 0F).method_22913(1F, 1F);
    buffer.method_22918(matrix, x2, y1, 0F).method_22913(1F, 0F);
    class_9801 built = buffer.method_60800();
    class_286.method_43433(built);
    built.close();
  }

  /**
   * Per-target tile index; files is swapped wholesale and never changed in place, and scanning
   * admits one scan at a time.
   */
  private static final class IndexState {
    final Path tileDirectory;
    final AtomicBoolean scanning = new AtomicBoolean();
    volatile Map<Long, TileFile> files = Map.of();
    volatile long scannedAtMs;
    volatile long revision;

    IndexState(Path tileDirectory) {
      this.tileDirectory = tileDirectory;
    }
  }

  /**
   * bytes is the estimate added to and subtracted from textureBytes for the byte cap.
   */
  private record TextureEntry(class_2960 id, class_1043 texture, long bytes) { }
  /**
   * score counts the world's tiles that lie inside the view's region bounds.
   */
  private record Candidate(Path world, int score) { }
  private record TileFile(Path path, long modifiedAtMs) { }
  private record VisibleTile(int regionX, int regionZ, TileFile file) { }
}
