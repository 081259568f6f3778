/*
 * Forwards constructor bytes upward, and its zzmV override computes bytes by calling zzc.zza.zzbW
 * on a literal.
 */
package com.google.android.gms.common;

final class ek extends zzc.zzc {
    ek(byte[] hashBytes) {
        super(hashBytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
