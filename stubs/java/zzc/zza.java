// Stand-in for Play Services basement internals (not served by any registry): com.google.android.gms.common.zzc.zza,
// which turns the certificate strings into bytes.
package zzc;

import java.nio.charset.StandardCharsets;

public class zza {
    public static byte[] zzbW(String data) {
        return data.getBytes(StandardCharsets.ISO_8859_1);
    }
}
