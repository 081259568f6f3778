package brimedor;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * an editor for {@link EncryptedPreferences}
 *
 */
public class EncryptedEditor implements SharedPreferences.Editor {

    // the parent object of this one
    final EncryptedPreferences preferences;

    // the editor to write files to
    protected SharedPreferences.Editor editor;

    // --------------------------------------------------------------------------------------------
    //
    //                                Constructor & Initialization method
    //
    // --------------------------------------------------------------------------------------------
    
    /**
     * Constructor
     *
     * @param encryptedPreferences an {@link EncryptedPreferences} instance
     */
    public EncryptedEditor(EncryptedPreferences encryptedPreferences) {
        this.preferences = encryptedPreferences;
        this.editor = this.preferences.prefs.edit();
    }

    // --------------------------------------------------------------------------------------------
    //
    //                                EncryptedEditor method
    //
    // --------------------------------------------------------------------------------------------

    /**
     * @param key   the key for value being stored
     * @param value string value being stored, can be null
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor encryptString(String key, String value) {
        this.editor.putString(SecureStorage.md5(key), this.preferences.crypto.encrypt(value));
        return(this);
    }

    /**
     *
     * @param key   the key for value being stored
     * @param value boolean value being stored
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor encryptBoolean(String key, boolean value) {
        this.editor.putString(SecureStorage.md5(key), this.preferences.crypto.encrypt(Boolean.toString(value)));
        return(this);
    }

    /**
     * @param key   the key for value being stored
     * @param value int value being stored
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor encryptInt(String key, int value) {
        this.editor.putString(SecureStorage.md5(key), this.preferences.crypto.encrypt(Integer.toString(value)));
        return(this);
    }

    /**
     * @param key   the key for value being stored
     * @param value long value being stored
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor encryptLong(String key, long value) {
        this.editor.putString(SecureStorage.md5(key), this.preferences.crypto.encrypt(Long.toString(value)));
        return(this);
    }

    /**
     * @param key   the key for value being stored
     * @param value float value being stored
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor encryptFloat(String key, float value) {
        int valueint = Float.floatToRawIntBits(value);
        this.editor.putString(SecureStorage.md5(key), this.preferences.crypto.encrypt(Integer.toString(valueint)));
        return(this);
    }

    // --------------------------------------------------------------------------------------------
    //
    //                                EncryptedEditor methods
    //
    // --------------------------------------------------------------------------------------------

    /**
     * clears all entries
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor clearEntries() {
        this.editor.clear();
        return(this);
    }

    /**
     * removes the entry for the given key
     * @return an EncryptedEditor for chaining methods
     */
    public EncryptedEditor removeEntry(String key) {
        this.editor.remove(SecureStorage.md5(key));
        return(this);
    }

    /**
     * @see android.content.SharedPreferences.Editor#clear()
     */
    @Override
    public SharedPreferences.Editor clear() {
        return(clearEntries());
    }

    /**
     * @see android.content.SharedPreferences.Editor#remove(java.lang.String)
     */
    @Override
    public SharedPreferences.Editor remove(String key) {
        return(removeEntry(key));
    }

    /**
     * @see android.content.SharedPreferences.Editor#putBoolean(java.lang.String, boolean)
     */
    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return(encryptBoolean(key, value));
    }

    /**
     * @see android.content.SharedPreferences.Editor#putFloat(java.lang.String, float)
     */
    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return(encryptFloat(key, value));
    }

    /**
     * @see android.content.SharedPreferences.Editor#putInt(java.lang.String, int)
     */
    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return(encryptInt(key, value));
    }

    /**
     * @see android.content.SharedPreferences.Editor#putLong(java.lang.String, long)
     */
    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return(encryptLong(key, value));
    }

    /**
     * @see android.content.SharedPreferences.Editor#putString(java.lang.String, java.lang.String)
     */
    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return(encryptString(key, value));
    }

    @Override
    public android.content.SharedPreferences.Editor putStringSet(String key, Set values) {
        throw (new UnsupportedOperationException());
    }

    @Override
    public void apply() {
        this.editor.apply();
    }

    /**
     * @see android.content.SharedPreferences.Editor#commit()
     */
    @Override
    public boolean commit() {
        return(this.editor.commit());
    }
}
