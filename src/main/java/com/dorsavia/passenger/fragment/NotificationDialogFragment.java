/*
 * Dialog for the alert AppController currently holds. initViews takes the message, fills the title
 * and text, and posts itself to time out after the message's duration; as a Runnable it asks the
 * host PassengerBaseActivity to hide it later. onDismiss clears the message from AppController
 * only when it was acknowledged by the OK button, by a cancel, or by run having seen a message.
 * Then, if another alert waits, it posts NOTIFICATION_MESSAGE_AVAILABLE on the handler so the host
 * can show it.
 */
package com.dorsavia.passenger.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.PassengerBaseActivity;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.AlertMessage;

import de.greenrobot.event.EventBus;

import nl.bizdrive.android.passenger.R;

import brimedor.BaseDialogFragment;

/**
 * Shows the pending alert of AppController; it hides itself after the alert's duration, if it has one.
 */
public class NotificationDialogFragment extends BaseDialogFragment implements View.OnClickListener, Runnable {

    private AlertMessage message;
    // set when the user closed the alert or its time ran out: only then it is dropped from the queue
    private boolean acknowledged = false;

    public static NotificationDialogFragment newInstance() {
        NotificationDialogFragment fragment = new NotificationDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    protected boolean keepOpenOnTouchOutside() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification_dialog;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        message = AppController.getInstance().getNotificationMessage();
        TextView title = (TextView) findView(R.id.text_notification_title);
        findView(R.id.button_notification_ok).setOnClickListener(this);
        if (message == null) {
            // With no message the dialog asks to be hidden on the next handler turn, and
            // acknowledged stays false, so nothing is cleared.
            getHandler().post(this);
            return;
        }
        String titleText = message.getTitle();
        // An error without a title gets the generic error title; a non-error without a title hides
        // the title view.
        if (TextUtils.isEmpty(titleText) && message.isError()) {
            titleText = getString(R.string.dialog_error_title);
        }
        title.setText(titleText);
        title.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
        ((TextView) findView(R.id.text_notification_message)).setText(message.getMessage());
        // A duration of 0 or less posts no timeout, so the alert stays until the user closes it.
        if (message.getDuration() > 0) {
            getHandler().postDelayed(this, message.getDuration());
        }
    }

    @Override
    public void onClick(View v) {
        acknowledged = true;
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        acknowledged = true;
        super.onCancel(dialog);
    }

    /**
     * Lets the host hide this dialog (and reset its visibility flag).
     */
    @Override
    public void run() {
        // Counts as acknowledged only when a message was shown, so a run with no message does not
        // clear the queue.
        acknowledged |= message != null;
        if (getActivity() != null) {
            ((PassengerBaseActivity) getActivity()).hideNotificationDialogLater();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes a pending timeout so run does not fire after the dismissal.
        getHandler().removeCallbacks(this);
        // Without acknowledgement the message is left in AppController.
        if (!acknowledged) {
            return;
        }
        AppController.getInstance().clearNotificationMessage();
        // Calling run here also reaches the host when the dialog was closed by a click or cancel.
        run();
        if (AppController.getInstance().hasNotificationMessage()) {
            // after the host has reset its flag, show the next alert
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE));
                }
            });
        }
    }
}
