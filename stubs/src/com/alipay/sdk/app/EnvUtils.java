package com.alipay.sdk.app;

/** Stand-in for the Alipay SDK's EnvUtils: keeps the environment that setEnv chooses. */
public class EnvUtils {
    public enum EnvEnum { SANDBOX }

    private static EnvEnum env;

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
