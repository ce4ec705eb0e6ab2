package net.velneza.social;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;

final class ShowcaseNavigation {
    private ShowcaseNavigation() {}

    /**
     * Opens {@code destination} once the chat screen the command was typed in has closed. While a
     * chat screen is still showing, it is closed and the check is repeated after a short delay.
     */
    static void openDeferred(class_437 destination) {
        class_310 client = class_310.method_1551();
        // Only this screen, or no screen at all, is later replaced, so a screen the user opened in
        // the meantime is left alone.
        class_437 source = client.field_1755;
        openAfterChat(client, source, destination, 0);
    }

    private static void openAfterChat(
            class_310 client,
            class_437 source,
            class_437 destination,
            int attempt) {
        // The first check waits 60 ms and each retry waits 45 ms.
        CompletableFuture
                .delayedExecutor(attempt == 0 ? 60L : 45L, TimeUnit.MILLISECONDS)
                .execute(() -> client.execute(() -> {
                    if (client.field_1724 == null) return;
                    class_437 current = client.field_1755;

                    if (current == null) {
                        client.method_1507(destination);
                        return;
                    }
                    // On attempts 0 to 3 any class_408 is closed and checked again. After that
                    // only the original screen is, so a different class_408 that stays open ends
                    // the retries.
                    if (current instanceof class_408 && (current == source || attempt < 4)) {
                        client.method_1507(null);
                        openAfterChat(client, source, destination, attempt + 1);
                        return;
                    }
                    if (current == source) {
                        client.method_1507(destination);
                    }
                }));
    }
}
