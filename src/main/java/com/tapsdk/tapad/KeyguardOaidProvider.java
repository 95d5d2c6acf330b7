/*
 * Reads an OAID through reflection on the system KeyguardManager. supported() must run first: it
 * stores the keyguard service in the keyguardManager field and throws OaidException unless the
 * service's isSupported method returns true. doGet then calls the obtainOaid method and reports
 * either its text or an error to the IGetter.
 */
package com.tapsdk.tapad;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

import java.util.Objects;

public final class KeyguardOaidProvider implements IOAID {
    public final Context context;
    public KeyguardManager keyguardManager;

    public KeyguardOaidProvider(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public final void doGet(@NonNull IGetter getter) {
        KeyguardManager keyguardManager = this.keyguardManager;
        if (keyguardManager == null) {
            getter.onOAIDGetError(new OaidException("KeyguardManager not found"));
            return;
        }
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself; a missing
            // method, a failed call or a null result all reach the getter as an OaidException.
            Object oaid = keyguardManager.getClass().getDeclaredMethod("obtainOaid").invoke(this.keyguardManager);
            if (oaid != null) {
                getter.onOAIDGetComplete(oaid.toString());
            } else {
                throw new OaidException("OAID obtain failed");
            }
        } catch (Throwable error) {
            getter.onOAIDGetError(new OaidException(error));
        }
    }

    @Override
    public final String getName() {
        return "Coosea";
    }

    @Override
    public final void supported() {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) this.context.getSystemService("keyguard");
            this.keyguardManager = keyguardManager;
            Object isSupported = keyguardManager.getClass().getDeclaredMethod("isSupported").invoke(this.keyguardManager);
            Objects.requireNonNull(isSupported);
            if (!((Boolean) isSupported).booleanValue()) {
                throw new OaidException("keyguard service is not supported");
            }
        } catch (Throwable error) {
            throw new OaidException(error);
        }
    }
}
