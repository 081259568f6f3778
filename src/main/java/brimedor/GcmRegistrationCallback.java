package brimedor;

/**
 * Invoked on the registration task's background thread, not the UI thread.
 */
public interface GcmRegistrationCallback {
	/**
	 * will be called when the registration task finishes, with the registration id or null on failure
	 */
	void onRegistered(String registrationId);
}
