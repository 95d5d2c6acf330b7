/*
 * Picks map field schemas once at class load. mapFieldSchema holds the full schema if its class
 * can be loaded and built by reflection, and null on any failure, so users must handle null.
 * defaultSchema always holds a lite schema.
 */
package com.tapsdk.tapad;

public final class ProtobufSchemas {

    public static final com.tapsdk.tapad.protobuf.MapFieldSchema mapFieldSchema;
    public static final com.tapsdk.tapad.protobuf.MapFieldSchemaLite defaultSchema;

    static {
        com.tapsdk.tapad.protobuf.MapFieldSchema instance = null;
        try {
            Class<?> clazz = Class.forName("com.tapsdk.tapad.protobuf.MapFieldSchemaFull");
            instance = (com.tapsdk.tapad.protobuf.MapFieldSchema) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception ignored) {
        }
        mapFieldSchema = instance;
        defaultSchema = new com.tapsdk.tapad.protobuf.MapFieldSchemaLite();
    }
}
