// Stand-in for Play Services basement internals (not served by any registry): the binary-form name of zzc.zza.
package com.google.android.gms.common;

final class zzc$zza extends zzc.zza {
}
