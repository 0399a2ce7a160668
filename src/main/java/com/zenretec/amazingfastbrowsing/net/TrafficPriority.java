/*
 * Holds the process-wide traffic priority, which starts as SPEED, and passes whether streaming is
 * selected on to the shared bandwidth controller.
 */
package com.zenretec.amazingfastbrowsing.net;

import java.util.Objects;

public enum TrafficPriority {
    SPEED,
    REDUNDANT,
    STREAMING;

    private static volatile TrafficPriority selected = SPEED;

    public static TrafficPriority current() {
        return selected;
    }

    /**
     * Synchronized so that concurrent setters cannot leave the stored value and the controller's
     * streaming flag disagreeing.
     */
    public static synchronized void setCurrent(TrafficPriority priority) {
        selected = Objects.requireNonNull(priority, "Traffic priority is required");
        AdaptiveBandwidthController.shared().setStreamingPriority(
                priority == TrafficPriority.STREAMING);
    }
}
