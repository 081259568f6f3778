/*
 * Subclass of zzc.zzc that passes its constructor bytes unchanged to the superclass and overrides
 * zzmV.
 */
package com.google.android.gms.common;

final class g extends zzc.zzc {
    g(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
