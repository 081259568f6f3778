/*
 * Extends zzc.zzc, forwarding its byte array to super, and has zzmV return what zzc.zza.zzbW
 * yields.
 */
package com.google.android.gms.common;

final class fo extends zzc.zzc {
    fo(byte[] str) {
        super(str);
    }

    @Override
    protected byte[] zzmV() {
        return zzc.zza.zzbW("");
    }
}
