/*
 * Forwards its bytes to zzc.zzc and answers zzmV through zzc.zza.zzbW with a constant argument.
 */
package com.google.android.gms.common;

final class dh extends zzc.zzc {
    dh(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
