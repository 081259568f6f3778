/*
 * Stores bytes through zzc$zzc and answers zzmV with zzc$zza.zzbW's output.
 */
package com.google.android.gms.common;

final class db extends zzc$zzc {
    db(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected byte[] zzmV() {
        return zzc$zza.zzbW("");
    }
}
