package com.bytedance.sdk.openadsdk;

/** Stand-in for the CSJ SDK's settings: it keeps the ids, the data and the privacy controller. */
public class TTAdConfig {
    public final String appId;
    public final String appName;
    public final String data;
    public final TTCustomController customController;

    private TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        data = b.data;
        customController = b.customController;
    }

    public static class Builder {
        private String appId;
        private String appName;
        private String data;
        private TTCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder customController(TTCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * These five settings are ignored in this stub, whereas the real CSJ builder records each
         * of them in the config.
         */
        public Builder titleBarTheme(int theme) { return this; }
        public Builder allowShowNotify(boolean allow) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder directDownloadNetworkType(int... types) { return this; }
        public Builder supportMultiProcess(boolean support) { return this; }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
