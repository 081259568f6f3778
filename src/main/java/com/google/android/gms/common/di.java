/*
 * Passes its byte array up to zzc.zzc; zzmV delegates to zzc.zza.zzbW with a constant.
 */
package com.google.android.gms.common;

final class di extends zzc.zzc {
    di(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
