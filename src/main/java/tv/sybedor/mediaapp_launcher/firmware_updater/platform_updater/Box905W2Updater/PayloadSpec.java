/*
 * Holds one payload description as an immutable value put together through a chained builder:
 * newBuilder hands out a Builder, each setter stores one field and returns the same builder, and
 * build copies its current fields into a new PayloadSpec.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import java.util.List;

/**
 * Where UpdateEngine finds the payload: the package URL, the payload's byte range inside it and
 * the lines of payload_properties.txt.
 */
public class PayloadSpec {
    private final String url;
    private final long offset;
    private final long size;
    private final List<String> properties;

    /**
     * The fields are read once, so later setter calls on the builder do not reach this spec,
     * though the properties list is the very object the builder was given.
     */
    private PayloadSpec(Builder builder) {
        url = builder.url;
        offset = builder.offset;
        size = builder.size;
        properties = builder.properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }

    public List<String> getProperties() {
        return properties;
    }

    public static class Builder {
        private String url;
        private long offset;
        private long size;
        /**
         * A field never set stays null for url and properties and 0 for offset and size, and build
         * checks none of them.
         */
        private List<String> properties;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder size(long size) {
            this.size = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            this.properties = properties;
            return this;
        }

        public PayloadSpec build() {
            return new PayloadSpec(this);
        }
    }
}
