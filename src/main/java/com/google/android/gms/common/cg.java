/*
 * Forwards its byte array to the superclass; zzmV delegates to zzc$zza.zzbW.
 */
package com.google.android.gms.common;

final class cg extends zzc$zzc {

    cg(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
