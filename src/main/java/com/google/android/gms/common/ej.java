/*
 * Hands its constructor bytes to the superclass; zzmV returns the bytes zzc.zza.zzbW produces from
 * a fixed literal.
 */
package com.google.android.gms.common;

final class ej extends zzc.zzc {
    ej(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
