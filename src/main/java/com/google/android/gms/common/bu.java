/*
 * Hands its byte array to the zzc.zzc constructor; zzmV returns the bytes that zzc.zza.zzbW
 * yields.
 */
package com.google.android.gms.common;

final class bu extends zzc.zzc {
    bu(byte[] binder) {
        super(binder);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
