/*
 * Passes its byte array to zzc$zzc and overrides zzmV to return zzc$zza.zzbW's result.
 */
package com.google.android.gms.common;

final class cz extends zzc$zzc {
    cz(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
