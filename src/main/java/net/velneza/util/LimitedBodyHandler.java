/*
 * Collects an HTTP response body into a byte array while counting it, and completes the body with
 * an IOException as soon as the total would pass maxBytes. apply makes a new Body for each
 * response, so each response has its own count and buffer.
 */
package net.velneza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/** Reads a body into a byte array and fails the response once it grows past maxBytes. */
public final class LimitedBodyHandler implements HttpResponse.BodyHandler<byte[]> {
    private final int maxBytes;

    public LimitedBodyHandler(int maxBytes) { this.maxBytes = maxBytes; }

    @Override
    public HttpResponse.BodySubscriber<byte[]> apply(HttpResponse.ResponseInfo info) { return new Body(maxBytes); }

    private static final class Body implements HttpResponse.BodySubscriber<byte[]> {
        private final int maxBytes;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final CompletableFuture<byte[]> result = new CompletableFuture<>();
        private Flow.Subscription subscription;

        Body(int maxBytes) { this.maxBytes = maxBytes; }

        @Override public CompletionStage<byte[]> getBody() { return result; }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            // Asks for all data at once; the size limit is enforced in onNext, not by
            // back-pressure.
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(List<ByteBuffer> buffers) {
            // After an overflow failure the future is done, so any buffers still delivered are
            // ignored.
            if (result.isDone()) return;
            for (ByteBuffer buffer : buffers) {
                // A body of exactly maxBytes is accepted. Past it the connection is dropped and
                // the request fails with an IOException.
                if (buffer.remaining() > maxBytes - bytes.size()) {
                    subscription.cancel();
                    result.completeExceptionally(new IOException("response body exceeds " + maxBytes + " bytes"));
                    return;
                }
                byte[] chunk = new byte[buffer.remaining()];
                buffer.get(chunk);
                bytes.writeBytes(chunk);
            }
        }

        @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        /**
         * After a failure this complete has no effect, because the future is already done.
         */
        @Override public void onComplete() { result.complete(bytes.toByteArray()); }
    }
}
