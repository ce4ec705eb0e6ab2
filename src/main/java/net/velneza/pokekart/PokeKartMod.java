/*
 * Holds the shared SLF4J logger named "pokekart"; the private constructor blocks instances.
 */
package net.velneza.pokekart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PokeKartMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("pokekart");
    private PokeKartMod() {}
}
