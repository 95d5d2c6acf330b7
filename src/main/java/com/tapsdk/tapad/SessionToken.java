/*
 * Holds session credentials and uses them to wrap outgoing request bytes, raw or protobuf, and to
 * unwrap responses. encodeRequest builds "sessionKey.signature.ciphertext", where the ciphertext
 * comes from AesCipher with secretKey and the signature is Base64 of "deviceId.version", then
 * Base64-encodes the whole string. decodeResponse undoes the outer Base64 and decrypts only the
 * text after the last dot. The constructor and update keep sessionKey and signature in step with
 * the fields through refreshSignature.
 */
package com.tapsdk.tapad;

import com.google.protobuf.MessageLite;
import com.tapsdk.tapad.group.utils.CryptoStrategy;

import java.nio.charset.StandardCharsets;

/**
 * Holds the session values used to encode requests and decode responses.
 * As a CryptoStrategy it seals the mediation layer's config requests in the same envelope.
 */
public final class SessionToken implements CryptoStrategy {

    public long sessionId;
    public String secretKey;
    public String deviceId;

    public String sessionKey;
    public String signature;
    public String version;

    public SessionToken(long sessionId, String secretKey, String deviceId) {
        this.sessionId = sessionId;
        this.secretKey = secretKey;
        this.deviceId = deviceId;
        this.version = "1";
        refreshSignature();
    }

    public final void update(long sessionId, String secretKey, String deviceId) {
        boolean shouldRefresh = false;
        
        // Zero, negative and unchanged ids are ignored, as are null, empty or equal strings below,
        // so update only replaces fields with new non-empty values and re-signs only when
        // something changed.
        if (sessionId > 0 && sessionId != this.sessionId) {
            this.sessionId = sessionId;
            shouldRefresh = true;
        }
        
        if (secretKey != null && !secretKey.isEmpty() && !secretKey.equals(this.secretKey)) {
            this.secretKey = secretKey;
            shouldRefresh = true;
        }

        if (deviceId != null && !deviceId.isEmpty() && !deviceId.equals(this.deviceId)) {
            this.deviceId = deviceId;
            shouldRefresh = true;
        }

        // The version is forced back to "1" if it was changed through the public field.
        if (!"1".equals(this.version)) {
            this.version = "1";
            shouldRefresh = true;
        }

        if (shouldRefresh) {
            refreshSignature();
        }
    }

    public final String encodeRequest(byte[] requestBytes) {
        if (requestBytes == null) {
            throw new IllegalArgumentException("Request bytes cannot be null");
        }
        String encryptedContent = AesCipher.encrypt(requestBytes, secretKey);
        StringBuilder builder = new StringBuilder();
        // When refreshSignature has not filled these fields, this falls back to the numeric id and
        // a signature computed inline.
        builder.append(sessionKey != null ? sessionKey : sessionId)
                .append(".");
        if (signature != null) {
            builder.append(signature);
        } else {
            String rawSignature = deviceId + "." + version;
            builder.append(Base64Codec.Holder.INSTANCE.encode(rawSignature.getBytes()));
        }
        builder.append(".")
                .append(encryptedContent);
        byte[] payload = builder.toString().getBytes();
        return Base64Codec.Holder.INSTANCE.encode(payload);
    }

    @Override
    public String encrypt(MessageLite message) {
        return encodeRequest(message.toByteArray());
    }

    public final byte[] decodeResponse(String responseEncoded) {
        if (responseEncoded == null || responseEncoded.isEmpty()) {
            throw new IllegalArgumentException("Response body cannot be null or empty");
        }
        byte[] rawBytes = Base64Codec.Holder.INSTANCE.decode(responseEncoded);
        String payload = new String(rawBytes, StandardCharsets.UTF_8);
        // lastIndexOf ignores every dot before the final one; for example, "a.b.XYZ" passes "XYZ"
        // to decryption.
        int separatorIndex = payload.lastIndexOf('.');
        if (separatorIndex == -1) {
            throw new IllegalArgumentException("Invalid response body format: missing separator");
        }
        String encryptedPayload = payload.substring(separatorIndex + 1);
        return AesCipher.decrypt(encryptedPayload, secretKey);
    }

    public final void refreshSignature() {
        if (deviceId != null && version != null) {
            String raw = deviceId + "." + version;
            try {
                signature = Base64Codec.Holder.INSTANCE.encode(raw.getBytes());
            } catch (Exception ignored) {
                signature = null;
            }
        }
        // sessionKey is set even when deviceId or version is null, in which case the previous
        // signature is kept.
        sessionKey = String.valueOf(sessionId);
    }
}
