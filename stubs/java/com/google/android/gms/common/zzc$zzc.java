// Stand-in for Play Services basement internals (not served by any registry): the name the decompiled certificate
// classes of this package extend in binary form; see zzc.zzc.
package com.google.android.gms.common;

abstract class zzc$zzc extends zzc.zzc {
    zzc$zzc(byte[] bytes) {
        super(bytes);
    }
}
