package brimedor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// --------------------------------------------------------------------------------------------
//
//                                Utility methods for encryption
//
// --------------------------------------------------------------------------------------------

/**
 * storage for random and persistent values
 * these are stored on each device separately
 *<p>
 * any of the return methods might throw a runtime exception! catch them if
 * for some reason you cannot guaranty robustness on the system this runs on
 * 
 */
public class SecureStorage {

    // singleton instance of storage
    private static  volatile SecureStorage instance;

    // storage location path
    private String storagePath;

    // the application context
    private static Context appContext;

    // the stored (flipped and base64 encoded) key, cached after the first read
    private String cachedKey = null;

    // the storage holds 5 random chunks of 512..767 bytes each;
    // the byte at the chunk's index selects the offset of the data read from that chunk

    // --------------------------------------------------------------------------------------------
    //
    //                                Constructor & Initialization method
    //
    // --------------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context
     */
    private SecureStorage(final Context context) {
        appContext = context.getApplicationContext();

        // store the path for reuse
        storagePath = getStoragePath(appContext);

        // read from components
        mCipher = createCipher(); // may throw a runtime exception
        mIvParameterSpec = new IvParameterSpec(readBytes(3, mCipher.getBlockSize()));

        // read key (32 bytes)
        mSecretKeySpec = new SecretKeySpec(readBytes(1, 32), "AES");
    }

    /**
     * gets singleton instance (with double-checked locking)
     * @param context
     * @return the singleton instance
     */
    public static SecureStorage getInstance(final Context context) {
        // force init
        if (instance == null) {
            synchronized (SecureStorage.class) {
                if (instance == null) {
                    instance = new SecureStorage(context);
                }
            }
        }
        return(instance);
    } // end of getInstance()

    /**
     * deletes the stored key... next time it's being generated anew
     * and refills the random chunks
     */
    public void reset() {
        synchronized (this) {
            AppLog.logDebug("resetting");

            FileUtils.deleteFile(storagePath, "a5");
            cachedKey = null;

            // refill the random chunks
            fillRandomChunks();
        }
    } // end of reset()

    // --------------------------------------------------------------------------------------------
    //
    //                                Public interface methods
    //
    // --------------------------------------------------------------------------------------------

    /**
     * transform the String to an encrypted String
     *
     * @param plainText String to be transformed
     * @return Encrypted string
     * @throws RuntimeException if anything goes wrong
     */
    public String encrypt(final String plainText) {
        try {
            return(plainText == null ? null : CryptoHelper.encrypt(plainText, getKeyset()).toString());
        } catch (GeneralSecurityException e) {
            AppLog.logException("failed", e);
            throw (new RuntimeException(e));
        } catch (UnsupportedEncodingException e) {
            AppLog.logException("failed", e);
            throw (new RuntimeException(e));
        }
    } // end of encrypt

    /**
     * transform an encrypted String to a String
     *
     * @param cipherTextString Encrypted string to be transformed
     * @return String
     * @throws RuntimeException if anything goes wrong
     */
    public String decrypt(final String cipherTextString) {
        try {
            return(cipherTextString == null ? null : CryptoHelper.decrypt(new CipherText(cipherTextString), getKeyset()));
        } catch (GeneralSecurityException e) {
            AppLog.logException("failed", e);
            throw (new RuntimeException(e));
        } catch (UnsupportedEncodingException e) {
            AppLog.logException("failed", e);
            throw (new RuntimeException(e));
        }
    } // end of decrypt

    // --------------------------------------------------------------------------------------------
    //
    //                                Crypto helper methods
    //
    // --------------------------------------------------------------------------------------------

    /**
     * returns the key from storage or puts a new one
     *
     * @return the Key
     * @throws RuntimeException if something (unexpected) happens
     */
    private CryptoKey getKeyset() {
        CryptoKey cryptoKey;

        // synchronized so that reading, generating and persisting the key is not done concurrently
        synchronized (this) {
            // attempt to read stored key and then flip it to get the right one
            if (cachedKey == null) {
                cachedKey = FileUtils.readFile(storagePath, "a5");
            }

            if (TextUtils.isEmpty(cachedKey)) {
                AppLog.logDebug("key not found, generating & persisting it");

                // create and persist
                try {
                    cryptoKey = CryptoHelper.createKey(readString(1, 32), readBytes(2, 32));
                } catch (GeneralSecurityException e) {
                    AppLog.logException("failed", e);
                    throw (new RuntimeException(e));
                }

                // store
                byte[] data;
                try {
                    data = CryptoHelper.keyToString(cryptoKey).getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    AppLog.logException("failed", e);
                    throw (new RuntimeException(e));
                }
                data = flipBytes(data);
                if (!FileUtils.writeFile(encodeBase64(data), storagePath, "a5", false)) {
                    AppLog.logError("persisting failed");
                    throw (new RuntimeException("persisting failed"));
                }
            } else {
                // read and unmarshal
                try {
                    byte[] data = decodeBase64(cachedKey);
                    data = flipBytes(data);
                    cryptoKey = CryptoHelper.stringToKey(new String(data, "utf-8"));
                } catch (InvalidKeyException e) {
                    AppLog.logException("failed", e);
                    throw (new RuntimeException(e));
                } catch (UnsupportedEncodingException e) {
                    AppLog.logException("failed", e);
                    throw (new RuntimeException(e));
                }
            }
        }

        return(cryptoKey);
    }

    // --------------------------------------------------------------------------------------------
    //
    //                                Random chunk methods
    //
    // --------------------------------------------------------------------------------------------

    /**
     * returns the seed string read from the first random chunk
     * @return the seed
     */
    public String getSeed() {
        String result;
        synchronized (this) {
            result = readString(0, 32);
        }
        return(result);
    }


    /**
     * @param idx
     * @param len
     * @return a random string, null in case of an error
     */
    private String readString(int idx, int len) {
        String result = null;
        try {
            final byte[] data = readBytes(idx, len);
            result = new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logException("not supported", e);
        }
        return(result);
    }

    /**
     * @param idx index of the random chunk to read from
     * @param len length of the data to be read
     * @return returns the data from specified location
     */
    private byte[] readBytes(int idx, int len) {
        byte[] result = null;

        if (idx < 5 && len <= 256) {
            // read (these are flipped, need to flip them again)
            byte[] buff = flipBytes(loadChunk(idx));

            // offset into buff and length
            if (buff != null) {
                // the chunk's byte at idx selects the offset (0..255)
                final int offset = (buff[idx] + (1 << 7));
                result = Arrays.copyOfRange(buff, offset, offset + len);
            }
        }
        return(result);
    }

    /**
     * @param idx
     * @return Loaded AND deserialized chunk on success, null otherwise
     */
    private byte[] loadChunk(int idx) {
        byte[] result = null;
        if (idx < 5) {
            final String path = storagePath;
            final String name = "a" + idx;

            // the last chunk missing means the chunks have to be generated
            if (!FileUtils.fileExists(path, "a4")) {
                fillRandomChunks();
            }

            // chunk is serialized
            final String chunkSerialized = FileUtils.readFile(path, name);
            if (chunkSerialized != null) {
                result = decodeBase64(chunkSerialized);
            }
        }
        return(result);
    }

    /**
     * fills up random chunks
     */
    private void fillRandomChunks() {
        synchronized (this) {
            SecureRandom random = getSecureRandom();
            for (int i = 0; i < 5; ++i) {
                final byte[] chunk = new byte[512 + random.nextInt(256)];
                random.nextBytes(chunk);
                FileUtils.writeFile(encodeBase64(chunk), storagePath, "a" + i, false);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    //                                Private helper methods
    //
    // --------------------------------------------------------------------------------------------

    /**
     * generates random bytes and returns them base64 encoded
     * @param size
     * @return the base64 encoded random bytes
     */
    public String randomString(final int size) {
        byte[] array = new byte[size];
        getSecureRandom().nextBytes(array);
        return(encodeBase64(array));
    }

    /**
     * return the secure random number generator used in this storage
     *
     * @return the secure random number generator
     */
    private SecureRandom getSecureRandom() {
        // initialize the crypto provider before getting the generator
        CryptoHelper.initProvider();

        SecureRandom result;
        try {
            try {
                result = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            } catch (NoSuchProviderException e) {
                AppLog.logWarningWithException("preferred not available", e);
                result = SecureRandom.getInstance("SHA1PRNG");
            }
        } catch (NoSuchAlgorithmException e) {
            AppLog.logException("cannot get any instance", e);
            throw (new RuntimeException(e));
        }
        return(result);
    }

    /**
     * @param context
     * @return location of storage folder
     */
    public static String getStoragePath(final Context context) {
        return(context.getDir("files", Context.MODE_PRIVATE) + "/a");
    }

    /**
     * encodes with base 64 (default flags)
     *
     * @return the encoded bytes
     */
    private static String encodeBase64(final byte[] data) {
        return(Base64.encodeToString(data, Base64.DEFAULT));
    }

    /**
     * converts from base 64
     * @return the decoded bytes
     */
    private static byte[] decodeBase64(final String data) {
        return(Base64.decode(data, Base64.DEFAULT));
    }

    /**
     * flips all bits of the byte
     * @param input
     * @return the flipped byte
     */
    private static byte flipByte(final byte input) {
        return((byte) (-(input) - 1));
    }

    /**
     * flips all the bytes in place and returns the array
     * @param bytes
     * @return the same array, flipped
     */
    private static byte[] flipBytes(final byte[] bytes) {
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = flipByte(bytes[i]);
        }
        return(bytes);
    }

    /**
     * computes the md5 hash of a String as a hex string
     * @param str
     * @return the hex encoded md5 hash, null if md5 is not available
     */
    public static String md5(final String str) {
        String digest = null;
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.reset();
            byte[] bytes = digester.digest(str.getBytes(Charset.forName("UTF-8")));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                hexString.append(Integer.toHexString(0x100 + (bytes[i] & 0x000000FF)).substring(1,3));
            }
            digest = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // won't be happening
        }
        return digest;
    }

    // --------------------------------------------------------------------------------------------
    //
    //                                DEPRECATED code
    //
    // --------------------------------------------------------------------------------------------

    // key read from the random chunks
    @Deprecated
    private SecretKeySpec mSecretKeySpec;

    // initialization vector read from the random chunks
    @Deprecated
    private IvParameterSpec mIvParameterSpec;

    // the cipher created in the constructor
    @Deprecated
    private Cipher mCipher;

    /**
     * @return a cipher for the specific version and/or device
     */
    @Deprecated
    private Cipher createCipher() {
        Cipher result;
        try {
            result = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            // ok
            AppLog.logWarningWithException("cannot get", e);
            result = null;
        } catch (NoSuchPaddingException e) {
            // ok
            AppLog.logWarningWithException("param. not supported", e);
            result = null;
        }
        if (result == null) {
            try {
                result = Cipher.getInstance("AES");
            } catch (Exception e1) {
                AppLog.logException("feature not available", e1);
                throw (new RuntimeException(e1));
            }
        }

        return(result);
    }
}
