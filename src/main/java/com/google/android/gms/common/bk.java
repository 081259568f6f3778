/*
 * Passes its byte array to zzc.zzc and supplies zzmV's bytes through zzc.zza.zzbW.
 */
package com.google.android.gms.common;

final class bk extends zzc.zzc {
    bk(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
