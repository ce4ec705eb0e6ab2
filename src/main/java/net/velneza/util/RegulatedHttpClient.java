/*
 * Wraps another HttpClient so that, unless the velneza.http.legacy system property is true, each
 * async send first passes through a lane-based HttpAdmission and a retry-after gate before
 * reaching the wrapped client. lane() sorts a request into background, long-poll, critical,
 * interactive or media by method, header, path and query. sendAsync hands that lane and the
 * request timeout (20 seconds when none is set) to admission.submit with a task that checks the
 * gate, shortens the timeout by the time already waited, adds a request ID, sends through the
 * delegate and reports the response back to the gate. The blocking send is built on sendAsync.
 */
package net.velneza.util;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

final class RegulatedHttpClient extends HttpClient {
    private final HttpClient delegate;
    private final HttpRetryAfterGate backoff = new HttpRetryAfterGate();
    /**
     * The first argument is fixed at 256 and the four lane sizes come from system properties; the
     * interactive size is raised to at least 2, so a property value of 1 gives 2.
     */
    private final HttpAdmission admission = new HttpAdmission(256,
            Math.max(2, positive("velneza.http.interactive", 8)),
            positive("velneza.http.background", 2),
            positive("velneza.http.media", 2),
            positive("velneza.http.longPoll", 4));

    RegulatedHttpClient(HttpClient delegate) { this.delegate = delegate; }

    /**
     * Integer.getInteger falls back on an absent or unparsable property, and a value outside 1..32
     * (for example 0 or 50) also yields the fallback.
     */
    private static int positive(String key, int fallback) {
        int value = Integer.getInteger(key, fallback);
        return value >= 1 && value <= 32 ? value : fallback;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a GET carrying the background
     * header is BACKGROUND even on a session path.
     */
    static HttpAdmission.Lane lane(HttpRequest request) {
        String path = request.uri().getPath();
        String query = Objects.toString(request.uri().getQuery(), "");
        boolean read = request.method().equals("GET") || request.method().equals("HEAD");
        if (read && request.headers().firstValue("X-VelneZa-Background").map("1"::equals).orElse(false)) {
            return HttpAdmission.Lane.BACKGROUND;
        }
        // The wait markers are plain substring tests, so "max_wait=5" also matches. Because &&
        // binds tighter than ||, timeout_ms only counts on the sync path, and the outer
        // parentheses require GET or HEAD for every marker.
        if (read && (query.contains("wait_ms=") || query.contains("waitMs=") || query.contains("wait=")
                || path.equals("/api/pokekart/sync") && query.contains("timeout_ms="))) {
            return HttpAdmission.Lane.LONG_POLL;
        }
        // Session paths are critical for any method, while battle and travel paths are critical
        // only for methods other than GET and HEAD.
        if (path.startsWith("/api/sessions")
                || path.startsWith("/api/battles") && !read
                || !read && path.startsWith("/api/poke-adventure/travel/")
                || !read && path.startsWith("/api/poke-adventure/groups/travel/")) {
            return HttpAdmission.Lane.CRITICAL;
        }
        // An /api/ path ending in one of these extensions (case-sensitive) falls through to MEDIA,
        // as does any path outside /api/.
        if (path.startsWith("/api/") && !path.matches(".*\\.(png|jpg|jpeg|webp|ogg|mp3|mp4|webm)$")) {
            if (read && (path.contains("/presence") || path.contains("/leaderboards")
                    || path.contains("/cosmetics"))) return HttpAdmission.Lane.BACKGROUND;
            return HttpAdmission.Lane.INTERACTIVE;
        }
        return HttpAdmission.Lane.MEDIA;
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
        return sendAsync(request, handler, null);
    }

    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
            HttpResponse.BodyHandler<T> handler, HttpResponse.PushPromiseHandler<T> push) {
        // With the legacy flag set, the request skips the lane, the gate, the timeout adjustment,
        // the ID header and the telemetry.
        if (Boolean.getBoolean("velneza.http.legacy"))
            return push == null ? delegate.sendAsync(request, handler) : delegate.sendAsync(request, handler, push);
        // The start time is taken before admission so that time spent waiting counts against the
        // request's own timeout.
        long queued = System.nanoTime();
        HttpAdmission.Lane lane = lane(request);
        return admission.submit(lane, request.timeout().orElse(Duration.ofSeconds(20)).toMillis(), () -> {
            // The gate is consulted when the task runs, not at submit time. The wait is rounded up
            // to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and the result is never below
            // 1.
            long retryAfter = backoff.remainingMillis(request, System.currentTimeMillis());
            if (retryAfter > 0)
                return CompletableFuture.failedFuture(new IOException("velneza_http_retry_after:"
                        + Math.max(1, (retryAfter + 999) / 1000)));
            HttpRequest outgoing = request;
            if (request.timeout().isPresent()) {
                // For example, a 10 s timeout with 3 s spent before the task runs leaves 7 s for
                // the wire. When nothing is left, the request fails without being sent; the 20 s
                // default never becomes a request timeout.
                long left = request.timeout().get().toNanos() - (System.nanoTime() - queued);
                if (left <= 0) return CompletableFuture.failedFuture(new HttpTimeoutException("velneza_http_queue_timeout"));
                // The always-true filter copies every header into the rebuilt request.
                outgoing = HttpRequest.newBuilder(request, (key, value) -> true)
                        .timeout(Duration.ofNanos(left)).build();
            }
            // Only /api/ paths get a random ID, and an ID the caller already set is kept.
            if (outgoing.uri().getPath().startsWith("/api/") && outgoing.headers().firstValue("X-Request-ID").isEmpty())
                outgoing = HttpRequest.newBuilder(outgoing, (key, value) -> true)
                        .header("X-Request-ID", UUID.randomUUID().toString()).build();
            long started = ClientPerfTelemetry.begin();
            CompletableFuture<HttpResponse<T>> future = push == null
                    ? delegate.sendAsync(outgoing, handler) : delegate.sendAsync(outgoing, handler, push);
            // Wire time is recorded per lane on both success and failure. Only an actual response
            // is fed to the gate, keyed by the caller's original request.
            return future.whenComplete((value, error) -> {
                ClientPerfTelemetry.end("http.wire." + lane, started);
                if (value != null) backoff.observe(request, value.statusCode(), value.headers(), System.currentTimeMillis());
            });
        });
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        // Unwrapping lets HttpTimeoutException and other IOExceptions, including the gate's
        // retry-after failure, reach the caller unchanged; any other cause is wrapped in a new
        // IOException.
        try { return sendAsync(request, handler).get(); }
        catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof IOException io) throw io;
            throw new IOException(cause);
        }
    }

    Map<String, Long> metrics() { return admission.snapshot(); }

    /**
     * WebSocket creation and configuration queries bypass the admission lanes and return or use
     * the wrapped client's settings.
     */
    @Override public WebSocket.Builder newWebSocketBuilder() { return delegate.newWebSocketBuilder(); }
    @Override public Optional<CookieHandler> cookieHandler() { return delegate.cookieHandler(); }
    @Override public Optional<Duration> connectTimeout() { return delegate.connectTimeout(); }
    @Override public HttpClient.Redirect followRedirects() { return delegate.followRedirects(); }
    @Override public Optional<ProxySelector> proxy() { return delegate.proxy(); }
    @Override public SSLContext sslContext() { return delegate.sslContext(); }
    @Override public SSLParameters sslParameters() { return delegate.sslParameters(); }
    @Override public Optional<Authenticator> authenticator() { return delegate.authenticator(); }
    @Override public HttpClient.Version version() { return delegate.version(); }
    @Override public Optional<Executor> executor() { return delegate.executor(); }
}
