/*
 * Extends zzc.zzc, handing its byte array to super, and overrides zzmV to return zzc.zza.zzbW's
 * output.
 */
package com.google.android.gms.common;

final class fn extends zzc.zzc {
    fn(byte[] str) {
        super(str);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
