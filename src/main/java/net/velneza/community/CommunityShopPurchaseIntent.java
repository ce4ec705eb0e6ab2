package net.velneza.community;

import java.util.UUID;

/** Keeps a stable idempotency key for a purchase while its context stays the same. */
public final class CommunityShopPurchaseIntent {
    private String context = "";
    private String nonce = "";

    /**
     * The same four values keep the same nonce; any change, even back to an earlier context, draws
     * a new one.
     */
    public String key(String actor, String community, String rotation, String offer) {
        String next = actor + '/' + community + '/' + rotation + '/' + offer;
        if (!next.equals(context)) {
            context = next;
            nonce = UUID.randomUUID().toString();
        }
        return nonce;
    }
}
