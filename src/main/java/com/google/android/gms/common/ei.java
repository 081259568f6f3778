/*
 * Passes the given bytes to the superclass and overrides zzmV to return zzc.zza.zzbW of a constant
 * literal.
 */
package com.google.android.gms.common;

final class ei extends zzc.zzc {
    ei(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
