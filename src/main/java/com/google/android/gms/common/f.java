/*
 * Extends zzc.zzc, passing its byte array to super, and overrides zzmV with the result of
 * zzc.zza.zzbW.
 */
package com.google.android.gms.common;

final class f extends zzc.zzc {
    f(byte[] str) {
        super(str);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
