package com.tapsdk.tapad.group.utils;

import com.google.protobuf.MessageLite;

/** How the config interceptors turn a request message into the encrypted text they send ("tap_cryptor"). */
public interface CryptoStrategy {
    String encrypt(MessageLite message) throws Exception;
}
