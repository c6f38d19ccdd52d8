// Stand-in for Adjust's AdjustEvent (outside code that cannot be had here): an event token.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
