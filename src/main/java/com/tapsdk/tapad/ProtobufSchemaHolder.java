/*
 * Holds shared protobuf schema objects. extensionSchema is created reflectively from a class name
 * when this class initialises, and is null when that class is absent or cannot be instantiated.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.protobuf.l_2;
import com.tapsdk.tapad.protobuf.m_2;

public final class ProtobufSchemaHolder {

    public static final m_2 schemaFactory = new m_2();

    public static final l_2<?> extensionSchema = loadFullSchema();

    private static l_2<?> loadFullSchema() {
        try {
            Class<?> clazz = Class.forName("com.tapsdk.tapad.protobuf.ExtensionSchemaFull");
            return (l_2<?>) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
           return null;
        }
    }
}
