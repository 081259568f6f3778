/*
 * Passes its bytes to zzc.zzc and answers zzmV through zzc.zza.zzbW.
 */
package com.google.android.gms.common;

final class z extends zzc.zzc {
    z(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
