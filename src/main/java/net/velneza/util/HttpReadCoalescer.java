/*
 * Merges identical in-flight GET requests: the first caller's start supplier creates a root
 * future, and later callers with an equal Key subscribe to it. Each caller gets its own dependent
 * future, and the root is cancelled only when every subscriber leaves before it finishes. Map and
 * counter changes happen under the instance lock.
 */
package net.velneza.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

final class HttpReadCoalescer {
    private record Key(URI uri, Map<String, List<String>> headers, Optional<Duration> timeout,
                       Optional<HttpClient.Version> version) {}

    private final class Flight {
        final CompletableFuture<HttpResponse<String>> root;
        int subscribers;
        Flight(CompletableFuture<HttpResponse<String>> root) { this.root = root; }
    }

    private final Map<Key, Flight> reads = new HashMap<>();

    synchronized CompletableFuture<HttpResponse<String>> send(HttpRequest request,
            Supplier<CompletableFuture<HttpResponse<String>>> start) {
        // Requests other than GET, or with a body publisher, always start their own send.
        if (!request.method().equals("GET") || request.bodyPublisher().isPresent()) return start.get();
        Key key = new Key(request.uri(), request.headers().map(), request.timeout(), request.version());
        Flight flight = reads.get(key);
        if (flight == null) {
            CompletableFuture<HttpResponse<String>> root = start.get();
            flight = new Flight(root);
            // Beyond 256 tracked keys, the new flight still runs but is not registered, so later
            // identical requests are not merged into it.
            if (reads.size() < 256) {
                reads.put(key, flight);
                Flight captured = flight;
                // The two-argument remove drops only this flight, never a newer one under the same
                // key.
                root.whenComplete((value, error) -> { synchronized (this) { reads.remove(key, captured); } });
            }
        }
        Flight current = flight;
        current.subscribers++;
        // Cancelling one caller's future leaves the shared root running for the others.
        CompletableFuture<HttpResponse<String>> child = current.root.thenApply(response -> response);
        child.whenComplete((value, error) -> {
            synchronized (this) {
                current.subscribers--;
                if (current.subscribers == 0 && !current.root.isDone()) {
                    reads.remove(key, current);
                    current.root.cancel(false);
                }
            }
        });
        return child;
    }
}
