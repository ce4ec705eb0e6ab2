/*
 * Drives the mod end to end for tests. backend() starts a BackendStandIn seeded with a session
 * reply. game() clears the game directory, writes velneza.json pointing all three backend URLs at
 * it, redirects System.out into a Tee and starts StandInGame once. Everything printed is kept in
 * SEEN: type, said, tickUntil and the draw helpers note SEEN's size before acting and answer the
 * text printed after that point. The waiting helpers loop on ":tick 1" with 20 ms sleeps until
 * their text appears or a time limit passes, and they answer what they have even on time-out.
 */
package net.velneza;

import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import standin.StandInGame;
import standin.backend.BackendStandIn;

/**
 * The mod as a player meets it: the backend stand-in on a free port, the mod's settings pointing at it,
 * then the stand-in game started once per test JVM (each test class runs in a JVM of its own).
 */
public final class Play {
    private static final PrintStream CONSOLE = System.out;
    /**
     * Holds every byte printed since game() redirected System.out. Tee writes to it on whichever
     * thread prints and seenSince reads it, both under SEEN's lock.
     */
    private static final ByteArrayOutputStream SEEN = new ByteArrayOutputStream();
    private static BackendStandIn backend;
    private static StandInGame game;
    /**
     * Read only when game() first starts the game, so joinServer must run before that; later calls
     * don't change the running game.
     */
    private static String server = "";

    private Play() {
    }

    /** Starts the backend stand-in, seeded with the session the backend grants on join. */
    public static synchronized BackendStandIn backend() {
        if (backend == null) {
            JsonObject session = new JsonObject();
            session.addProperty("validated", true);
            session.addProperty("session_key", "test-session");
            JsonObject seed = new JsonObject();
            // The seed maps a request path to the JSON body the backend answers with.
            seed.add("/api/sessions/sync", session);
            try {
                Path seedFile = Files.createTempFile("velneza-seed", ".json");
                Files.writeString(seedFile, seed.toString());
                backend = BackendStandIn.start(0, 0, seedFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return backend;
    }

    /** The game to come puts the player on the server of that address (no connection is made to it). */
    public static synchronized void joinServer(String address) {
        server = address;
    }

    /** Starts the mod in the stand-in game (once), with a player named Tester. */
    public static synchronized StandInGame game() {
        if (game == null) {
            String url = "http://127.0.0.1:" + backend().httpPort();
            Path gameDir = FabricLoader.getInstance().getGameDir();
            // Removes files left by an earlier JVM, so each test class starts from a fresh game
            // directory.
            deleteTree(gameDir);
            JsonObject settings = new JsonObject();
            settings.addProperty("backendUrl", url);
            settings.addProperty("npcBackendUrl", url);
            settings.addProperty("loupgarouBackendUrl", url);
            try {
                // Written before StandInGame.start, so the settings file is already in place when
                // the game starts.
                Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("velneza.json"), settings.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Redirected before start, so output printed while the game starts is captured too.
            System.setOut(new PrintStream(new Tee(), true, StandardCharsets.UTF_8));
            game = StandInGame.start("Tester", server);
        }
        return game;
    }

    /** Types the lines in the started game and answers what was printed meanwhile. */
    public static synchronized String type(String... lines) {
        game();
        // Offsets are byte counts of SEEN, so output printed before this call is left out of the
        // answer.
        int from = SEEN.size();
        for (String line : lines) {
            game.handle(line);
        }
        return seenSince(from);
    }

    /** Runs the call as a user's action runs in the game; answers its result, a space, and what was printed meanwhile. */
    public static synchronized String printedBy(Supplier<?> call) {
        game();
        int from = SEEN.size();
        Object result = call.get();
        // Example: a call that returns true and prints nothing answers "true ".
        return result + " " + seenSince(from);
    }

    /** Ticks (at most for twenty seconds) until the output holds the text; answers the output meanwhile. */
    public static synchronized String tickUntil(String text) {
        game();
        return ticksUntil(SEEN.size(), text);
    }

    private static String ticksUntil(int from, String text) {
        ticksWhileNot(() -> seenSince(from).contains(text), 20_000);
        return seenSince(from);
    }

    /** Ticks (at most for ten seconds) until the condition holds. */
    public static synchronized void waitFor(BooleanSupplier done) {
        game();
        ticksWhileNot(done, 10_000);
    }

    /** Ticks, 20 ms apart, until the condition holds or the time is up. */
    private static void ticksWhileNot(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each tick, so one that already holds costs no tick. When
        // time runs out the method returns without failing, and the caller reads what was printed.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            game.handle(":tick 1");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting early.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Types the command, then ticks (at most for twenty seconds) until what was printed since holds the text; answers that. */
    public static synchronized String said(String command, String text) {
        game();
        int from = SEEN.size();
        game.handle(command);
        return ticksUntil(from, text);
    }

    /** Ticks and shows the open screen (at most for ten seconds) until it draws the text; answers the last showing. */
    public static synchronized String screenUntil(String text) {
        return drawnUntil(":screen", text, 10_000);
    }

    /** Ticks and renders the HUD (at most for twenty seconds) until it draws the text; answers the last rendering. */
    public static synchronized String hudUntil(String text) {
        return drawnUntil(":hud", text, 20_000);
    }

    /** Ticks and draws (`:screen` or `:hud`) until the drawing holds the text or the time is up; answers the last drawing. */
    private static String drawnUntil(String draw, String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        // One drawing is always made, even if the time is already up when the loop condition is
        // checked; each further round ticks and draws again.
        String drawn = type(":tick 1", draw);
        while (!drawn.contains(text) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            drawn = type(":tick 1", draw);
        }
        return drawn;
    }

    /** Types the lines, then answers the open screen once it draws the text, as {@link #screenUntil(String)}. */
    public static synchronized String screenAfter(String text, String... lines) {
        type(lines);
        return screenUntil(text);
    }

    /** Ticks (at most for ten seconds) until the backend stand-in got a request whose line holds the text; answers it, or "". */
    public static synchronized String requestUntil(String text) {
        long end = System.currentTimeMillis() + 10_000;
        // A do-while, so the log is searched at least once; between searches the method sleeps 20
        // ms and ticks the game once.
        do {
            for (String line : backend().log()) {
                if (line.contains(text)) {
                    return line;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            type(":tick 1");
        } while (System.currentTimeMillis() < end);
        return "";
    }

    /** The backend stand-in's request lines so far that hold the text, one a line. */
    public static String requests(String text) {
        // Unlike the methods above, this method and requested neither lock nor start the game;
        // they only read the backend's log.
        return String.join("\n", backend().log().stream().filter(l -> l.contains(text)).toList());
    }

    /** Whether the backend stand-in got a request whose line holds the text. */
    public static boolean requested(String text) {
        return backend().log().stream().anyMatch(l -> l.contains(text));
    }

    /** Stores a JSON body on the backend stand-in, as data a test gives it. */
    public static void put(String path, String json) {
        send("PUT", path, json);
    }

    /** What the backend stand-in holds at a path, or null. */
    public static String get(String path) {
        HttpResponse<String> response = send("GET", path, null);
        // Any status other than 200, for example for a path with nothing stored, answers null.
        return response.statusCode() == 200 ? response.body() : null;
    }

    private static HttpResponse<String> send(String method, String path, String json) {
        HttpRequest.BodyPublisher body = json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend().httpPort() + path))
                .method(method, body).build();
        try {
            // A fresh plain HttpClient, so test data reaches the backend directly and not through
            // the mod's SharedHttpClient.
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String seenSince(int from) {
        synchronized (SEEN) {
            // Copies the whole buffer and decodes the bytes from offset from to the current end as
            // UTF-8.
            return new String(SEEN.toByteArray(), from, SEEN.size() - from, StandardCharsets.UTF_8);
        }
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order lists children before their parent, so each directory is empty when it
            // is deleted; failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Everything printed goes to the console and is kept for the test to read. */
    private static final class Tee extends java.io.OutputStream {
        @Override
        public void write(int b) {
            // Writes to the console first, then to SEEN under its lock, so seenSince never reads
            // the buffer while it is being written.
            CONSOLE.write(b);
            synchronized (SEEN) {
                SEEN.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            CONSOLE.write(b, off, len);
            synchronized (SEEN) {
                SEEN.write(b, off, len);
            }
        }
    }
}
