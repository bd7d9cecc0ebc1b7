/*
 * The mod's shared entry point; here it only hands out the mod's logger.
 */
package journeymap.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Journeymap {
    private static final Logger LOGGER = LogManager.getLogger("journeymap");

    public static Logger getLogger() {
        return LOGGER;
    }
}
