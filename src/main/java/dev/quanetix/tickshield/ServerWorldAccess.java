package dev.quanetix.tickshield;

import net.minecraft.class_1919;

/**
 * Exposes the event-processing entry point needed for deferred block event replay.
 */
public interface ServerWorldAccess {
	boolean tickshield$processBlockEvent(class_1919 event);
}
