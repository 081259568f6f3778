/*
 * Hands its byte array to the zzc.zzc constructor; zzmV returns whatever zzc.zza.zzbW gives back.
 */
package com.google.android.gms.common;

final class by extends zzc.zzc {
    by(byte[] binder) {
        super(binder);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
