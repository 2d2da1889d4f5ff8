package com.yandex.metrica;

/**
 * Stand-in for the AppMetrica analytics SDK's configuration (the service is not reachable here):
 * holds just the API key.
 */
public class YandexMetricaConfig {
    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public String getApiKey() {
        return apiKey;
    }

    public static class Builder {
        private final String apiKey;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
