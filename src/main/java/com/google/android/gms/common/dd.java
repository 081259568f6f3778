/*
 * Hands its constructor bytes to zzc.zzc; zzmV returns zzc.zza.zzbW's result for a constant
 * argument.
 */
package com.google.android.gms.common;

final class dd extends zzc.zzc {
    dd(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
