/*
 * Hands its constructor byte array to zzc$zzc; zzmV returns zzc$zza.zzbW's bytes.
 */
package com.google.android.gms.common;

final class c extends zzc$zzc {

    c(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
