package com.yandex.metrica.profile;

/**
 * Stand-in for the AppMetrica analytics SDK's profile attribute (the service is not reachable
 * here): a custom attribute's key and, once given, its value.
 */
public final class Attribute {
    final String key;
    final String value;

    private Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static Attribute customString(String key) {
        return new Attribute(key, null);
    }

    /** @return the update that sets this attribute to value */
    public Attribute withValue(String value) {
        return new Attribute(key, value);
    }
}
