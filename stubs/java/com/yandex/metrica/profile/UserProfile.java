package com.yandex.metrica.profile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AppMetrica analytics SDK's user profile (the service is not reachable here):
 * the attribute values set through its Builder.
 */
public final class UserProfile {
    private final Map<String, String> attributes;

    private UserProfile(Map<String, String> attributes) {
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    public static class Builder {
        private final Map<String, String> attributes = new LinkedHashMap<>();

        public Builder apply(Attribute update) {
            attributes.put(update.key, update.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(new LinkedHashMap<>(attributes));
        }
    }
}
