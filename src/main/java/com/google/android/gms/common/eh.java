/*
 * Subclass of zzc.zzc that hands its bytes to the superclass and overrides zzmV with
 * zzc.zza.zzbW's result.
 */
package com.google.android.gms.common;

final class eh extends zzc.zzc {
    eh(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
