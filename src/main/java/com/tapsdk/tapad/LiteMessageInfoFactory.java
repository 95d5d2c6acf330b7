/*
 * Supplies message schema info for protobuf lite message classes by asking each class's default
 * instance to build it; INSTANCE is a shared singleton.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

public final class LiteMessageInfoFactory implements MessageInfoProvider {
    public static final LiteMessageInfoFactory INSTANCE = new LiteMessageInfoFactory();

    @Override
    public final boolean isSupported(Class<?> clazz) {
        return GeneratedMessageLite.class.isAssignableFrom(clazz);
    }

    @Override
    public final LiteMessageInfo messageInfoFor(Class<?> messageType) {
        // Non-lite classes are rejected up front, and any failure while building is rethrown as an
        // unchecked exception that names the class.
        if (!GeneratedMessageLite.class.isAssignableFrom(messageType)) {
            throw new IllegalArgumentException("Unsupported message type: " + messageType.getName());
        }

        try {
            return (LiteMessageInfo) GeneratedMessageLite
                    .getDefaultInstance(messageType.asSubclass(GeneratedMessageLite.class))
                    .buildMessageInfo();
        } catch (Exception e) {
            throw new RuntimeException("Unable to get message info for " + messageType.getName(), e);
        }
    }
}
