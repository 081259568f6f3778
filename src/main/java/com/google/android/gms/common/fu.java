/*
 * Subclass of zzc$zzc that hands its byte array to the parent and overrides zzmV.
 */
package com.google.android.gms.common;

final class fu extends zzc$zzc {
    fu(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
