/*
 * Subclass of zzc$zzc that hands its byte array to the parent and overrides zzmV.
 */
package com.google.android.gms.common;

final class ft extends zzc$zzc {
    ft(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
