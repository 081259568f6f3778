package com.paypal.android.sdk;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ll extends Exception {

    private IOException b;

    // Throwable.addSuppressed is looked up reflectively as it is missing on older platforms
    private static final Method a;
    static {
        Method m;
        try {
            m = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
        } catch (Exception e) {
            m = null;
        }
        a = m;
    }

    public ll(IOException ioException) {
        super(ioException);
        this.b = ioException;
    }

    public final IOException a() {
        return b;
    }

    public final void a(IOException ioException) {
        IOException oldIoException = this.b;
        if (a != null) {
            try {
                a.invoke(ioException, oldIoException);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        this.b = ioException;
    }

}
