/*
 * Passes its byte array up to zzc.zzc and overrides zzmV with the result of zzc.zza.zzbW.
 */
package com.google.android.gms.common;

final class bx extends zzc.zzc {
    bx(byte[] binder) {
        super(binder);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
