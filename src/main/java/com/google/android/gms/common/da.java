/*
 * Hands constructor bytes to zzc$zzc; zzmV returns whatever zzc$zza.zzbW produces.
 */
package com.google.android.gms.common;

final class da extends zzc$zzc {
    da(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
