// Stand-in for Play Services basement internals (not served by any registry): GoogleCertificates' certificate data
// (com.google.android.gms.common.zzc.zzc), extended by the 32 decompiled classes in com.google.android.gms.common.
// Equal when their bytes are; the hash comes from the constructor's bytes, as in the real class.
package zzc;

import java.util.Arrays;

public abstract class zzc {
    private final int hash;

    protected zzc(byte[] bytes) {
        hash = Arrays.hashCode(bytes);
    }

    protected abstract byte[] zzmV();

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof zzc && Arrays.equals(zzmV(), ((zzc) o).zzmV());
    }
}
