/*
 * Wraps a chain of IOExceptions. The constructor's exception becomes the fixed cause and also the
 * current exception. Each a(IOException) call makes the new exception current and attaches the
 * previous one to it as a suppressed exception, and a() returns the current one.
 */
package com.paypal.android.sdk;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ll extends Exception {

    private IOException lastException;

    // Throwable.addSuppressed is looked up reflectively as it is missing on older platforms
    private static final Method addSuppressedExceptionMethod;
    static {
        // The lookup happens once at class load. The result is null when Throwable has no
        // addSuppressed, and then a(IOException) simply replaces the current exception.
        Method m;
        try {
            m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            m = null;
        }
        addSuppressedExceptionMethod = m;
    }

    public ll(IOException ioException) {
        super(ioException);
        // The cause stays this first exception, while lastException moves forward with later
        // calls.
        this.lastException = ioException;
    }

    public final IOException a() {
        return lastException;
    }

    public final void a(IOException ioException) {
        IOException oldIoException = this.lastException;
        // Example: after ll(e1) and a(e2), a() returns e2, e2 lists e1 as suppressed, and
        // getCause() is still e1.
        if (addSuppressedExceptionMethod != null) {
            try {
                // If the reflective call fails it is ignored, and the replacement below still
                // happens.
                addSuppressedExceptionMethod.invoke(ioException, oldIoException);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        this.lastException = ioException;
    }

}
