// Stand-in for Google Play services analytics' HitBuilders (not served by any registry):
// builds an event hit as a map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        private EventBuilder put(String key, Object value) {
            hit.put(key, String.valueOf(value));
            return this;
        }

        public EventBuilder setCategory(String category) {
            // The library keys an event hit as &ec, &ea, &el and &ev, plus &t=event, not with
            // these plain names.
            return put("category", category);
        }

        public EventBuilder setAction(String action) {
            return put("action", action);
        }

        public EventBuilder setLabel(String label) {
            return put("label", label);
        }

        public EventBuilder setValue(long value) {
            return put("value", value);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
