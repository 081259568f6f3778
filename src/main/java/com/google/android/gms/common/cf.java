/*
 * Same shape as c: array forwarded to zzc$zzc, zzmV overridden.
 */
package com.google.android.gms.common;

final class cf extends zzc$zzc {

    cf(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
