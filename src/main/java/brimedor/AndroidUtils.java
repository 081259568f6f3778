package brimedor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.List;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////////////
//
//                              Android Utils
//
///////////////////////////////////////////////////////////////////////////////////

/**
 * class for utilization methods
 *
 */
public class AndroidUtils {

    private static String packageName = null;
    private static String versionName = null;
    private static int versionCode = -1;

    private static int spareInt1 = -1;
    private static int spareInt2 = -1;

    /**
     * @return true if current thread is UI thread; false otherwise.
     */
    public static boolean isUiThread() {
        boolean result = (Looper.getMainLooper().getThread() == Thread.currentThread());

        AppLog.logDebug("is UI thread: " + result);
        return result;
    }

    /**
     * shows an Android dialog on the UI (if possible)
     * @param parentActivity
     * @param title mandatory!
     * @param message can be null
     * @param iconId can be 0
     * @param buttonTextPositive can be null
     * @param positiveClickListener can be null - if this is set, the dialog is not cancellable
     * @param buttonTextNeutral can be null
     * @param neutralClickListener null - if this is set, the dialog is not cancellable
     * @param buttonTextNegative can be null
     * @param negativeClickListener null - if this is set, the dialog is not cancellable
     * @return the dialog which was shown, null otherwise (see log message for cause)
     */
    public static AlertDialog showDialog(final Activity parentActivity, final String title, final String message,
                                         final int iconId, final String buttonTextPositive, final DialogInterface.OnClickListener positiveClickListener,
                                         final String buttonTextNeutral, final DialogInterface.OnClickListener neutralClickListener,
                                         final String buttonTextNegative, final DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog alertDialog = null;

        try {
            if (canShowDialog(parentActivity) == false) {
                AppLog.logInfo("dialog cannot be shown anymore");
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(parentActivity, android.R.style.Theme_Holo_Light_Dialog));
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                if (iconId != 0) {
                    alertDialogBuilder.setIcon(iconId);
                }
                if (positiveClickListener != null || neutralClickListener != null || negativeClickListener != null) {
                    alertDialogBuilder.setCancelable(false);
                }

                if (buttonTextPositive != null && positiveClickListener != null) {
                    alertDialogBuilder.setPositiveButton(buttonTextPositive, positiveClickListener);
                }
                if (buttonTextNeutral != null && neutralClickListener != null) {
                    alertDialogBuilder.setNeutralButton(buttonTextNeutral, neutralClickListener);
                }
                if (buttonTextNegative != null && negativeClickListener != null) {
                    alertDialogBuilder.setNegativeButton(buttonTextNegative, negativeClickListener);
                }
                AlertDialog createdDialog = alertDialogBuilder.create();
                createdDialog.show();
                alertDialog = createdDialog;
            }
        } catch (final Exception e) {
            AppLog.logException("error", e);
        }

        return alertDialog;
    }

    /**
     * shows a dialog with an EditText on the UI (if possible)
     * @param parentActivity
     * @param title mandatory!
     * @param message can be null
     * @param iconId can be 0
     * @param buttonTextPositive can be null
     * @param positiveClickListener can be null - if this is set, the dialog is not cancellable
     * @param cancellable unused
     * @param buttonTextNegative can be null
     * @param negativeClickListener null - if this is set, the dialog is not cancellable
     * @param editText the edit text to be shown on the dialog
     * @return the dialog which was shown, null otherwise (see log message for cause)
     */
    public static AlertDialog showEditDialog(final Activity parentActivity, final String title, final String message, final EditText editText,
                                             boolean cancellable, final int iconId, final String buttonTextPositive, final DialogInterface.OnClickListener positiveClickListener,
                                             final String buttonTextNegative, final DialogInterface.OnClickListener negativeClickListener) {

        AlertDialog alertDialog = null;

        try {
            if (canShowDialog(parentActivity) == false) {
                AppLog.logInfo("dialog cannot be shown anymore");
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(parentActivity, android.R.style.Theme_Holo_Light_Dialog));
                alertDialogBuilder.setTitle(title);
                if (!TextUtils.isEmpty(message)) {
                    alertDialogBuilder.setMessage(message);
                }
                if (iconId != 0) {
                    alertDialogBuilder.setIcon(iconId);
                }

                if (editText == null) {
                    AppLog.logError("invalid parameters");
                } else {
                    alertDialogBuilder.setView(editText);
                }

                if (positiveClickListener != null || negativeClickListener != null) {
                    alertDialogBuilder.setCancelable(false);
                }

                if (buttonTextPositive != null && positiveClickListener != null) {
                    alertDialogBuilder.setPositiveButton(buttonTextPositive, positiveClickListener);
                }

                if (buttonTextNegative != null && negativeClickListener != null) {
                    alertDialogBuilder.setNegativeButton(buttonTextNegative, negativeClickListener);
                }

                // create the alert dialog and show it
                AlertDialog createdDialog = alertDialogBuilder.create();
                createdDialog.show();

                // change the divider color
                try {
                    int dividerID = createdDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = createdDialog.findViewById(dividerID);
                    divider.setBackgroundColor(parentActivity.getResources().getColor(android.R.color.transparent));
                } catch (Exception e) {
                    AppLog.logError("styling the edit dialog failed, e = " + e.getMessage());
                }

                alertDialog = createdDialog;
            }
        } catch (final Exception e) {
            AppLog.logException("error", e);
        }

        return alertDialog;
    }

    /**
     * @param activity
     * @return true if we can show dialogs now, false otherwise
     */
    @SuppressLint("NewApi")
    public static boolean canShowDialog(final Activity activity) {
        boolean result = false;

        if (activity == null) {
            AppLog.logError("invalid parameters");
        } else {
            // isDestroyed is only available from API 18, below that only isFinishing is checked
            try {
                boolean destroyed = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    destroyed = activity.isDestroyed();
                }
                boolean isFinishing = activity.isFinishing();
                result = (isFinishing == false && destroyed == false);
            } catch (final Exception e) {
                AppLog.logError("Error in checking isFinishing().");
            }
        }
        return(result);
    }

    /**
     * @param dip
     * @param context
     * @return the pixels version of the given dip measure
     */
    public static int dpToPx(final float dip, final Context context) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float fpixels = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dip;

        return((int) fpixels);
    }

    /**
     * @param context
     * @return the version code of the current package, -1 if it could not be determined
     */
    public static int getVersionCode(final Context context) {
        // if asked the first time, figure it out, then cache it
        if (versionCode == -1) { // not set, use package manager
            PackageInfo pinfo;
            try {
                pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.logError("Could not get package name: " + e);
            }
        } // and it was set, so just return it

        return(versionCode);
    }

    /**
     * gives a name of current version
     * @param context
     * @return the name of current version
     */
    public static String getVersionName(final Context context) {
        if (versionName == null) {
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "ERROR";
            }
        }

        return(versionName);
    }
    /**
     * gives a name of current package
     * @param context
     * @return the name of current package
     */
    public static String getPackageName(final Context context) {
        if (packageName == null) {
            try {
                packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                packageName = "ERROR";
            }
        }

        return(packageName);
    }

    /**
     * @param context
     * @return region code, can be null or empty if none could be determined
     */
    public static String getRegionCode(final Context context) {
        String result = null;
        TelephonyManager myTelephonyManager = null;

        try {
            myTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String phoneNumber = myTelephonyManager.getLine1Number(); // depends on the SIM... can be null or empty, or only zeros
            if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.matches("^0*$")) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                PhoneNumber numberProto = phoneUtil.parse(phoneNumber, null);
                result = phoneUtil.getRegionCodeForNumber(numberProto); // can be null or empty!
                AppLog.logDebug("got the following region code from user's phone number on SIM: " + result);
            }
        } catch (Exception e) {
            AppLog.logInfo("Failed to determine region code from user's phone number on SIM.");
        }

        // then try the SIM
        if (TextUtils.isEmpty(result)) {
            try {
                result = myTelephonyManager.getSimCountryIso().toUpperCase(Locale.US); // can be null or empty!
                AppLog.logDebug("got the following region code from SIM: " + result);
            } catch (Exception e) {
                AppLog.logInfo("Failed to determine region code from the SIM.");
            }
        }

        // if empty then get it from the configuration's locale
        if (TextUtils.isEmpty(result)) {
            try {
                result = context.getResources().getConfiguration().locale.getCountry(); // can be null or empty
                AppLog.logDebug("got the following region code from the locale: " + result);
            } catch (Exception e) {
                AppLog.logInfo("Failed to determine region code from the Locale got in google suggested way.");
            }
        }

        // if empty then use the default locale...
        if (TextUtils.isEmpty(result)) {
            try {
                result = Locale.getDefault().getCountry(); // can be null or empty
                AppLog.logDebug("got the following region code from the DEFAULT locale: " + result);
            } catch (Exception e) {
                AppLog.logInfo("Failed to determine region code from the Device default Locale.");
            }
        }

        return(result);
    }

    /**
     * @param packageName
     * @param context
     * @return true if package is installed on the device, false otherwise
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        boolean result = false;

        if (TextUtils.isEmpty(packageName) || context == null) {
            AppLog.logError("invalid parameters");
        } else {
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            if (apps != null && apps.size() > 0) {
                for (ApplicationInfo applicationInfo : apps) {
                    if (packageName.equals(applicationInfo.packageName)) {
                        AppLog.logDebug(packageName + " found");
                        result = true;
                        break;
                    }
                }
            }
        }

        return(result);
    }

    /**
     * gets the language and country code for this device (using device default parameters)
     *
     * @return null or a correct language code, like: a valid (unfiltered) value for this parameter could be "en_US" or "de_DE" etc
     */
    public static String getLanguageCode() {
        String languageAndCountryCode = Locale.getDefault().toString();  // this is filtered below

        if (TextUtils.isEmpty(languageAndCountryCode) == true) {
            AppLog.logDebug("language and country code device provided is empty or null");
            languageAndCountryCode = null;
        } else {
            // the code is in this format: bg_BG... possibly with an appended variant
            if (languageAndCountryCode.length() > 5 && languageAndCountryCode.charAt(5) == '_') {
                // remove the appended variant if present
                AppLog.logDebug("filtering variant from: " + languageAndCountryCode);
                languageAndCountryCode = languageAndCountryCode.substring(0, 5);
            }

            // ok then verify correctness in the form bg_BG
            if (languageAndCountryCode.length() != 5 || languageAndCountryCode.charAt(2) != '_' || languageAndCountryCode.charAt(3) == '_') {
                AppLog.logDebug("device didn't returned a valid language and country code: " + languageAndCountryCode);
                languageAndCountryCode = null;
            } else {
                AppLog.logDebug("a valid language and country code found: " + languageAndCountryCode);
            }
        }

        return (languageAndCountryCode);
    }
}
