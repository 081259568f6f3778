/*
 * Drives the last screen before a ride request is sent. It loads the shared draft booking from
 * BookingCache, shows its addresses and lets the user change pickup time and date, payment method
 * and card, passenger and luggage counts, vehicle type, notes and voucher, writing each choice
 * back into the draft. Each resume asks for a fare estimate when a dropoff is required, and the
 * estimate gates the confirm button. Submitting builds a Booking from a snapshot of the draft,
 * adds it to BookingCache and keeps the returned request id. A matching BookingEvent then closes
 * the screen with the new booking id, or re-enables the controls on error.
 */
package com.dorsavia.passenger;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.util.BookingTimeHelper;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.CreditCard;
import com.dorsavia.passenger.model.Fare;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.model.VehicleType;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitHelper;

import nl.bizdrive.android.passenger.R;

import brimedor.AndroidUtils;
import brimedor.AppLog;

public class ConfirmBookingActivity extends PassengerBaseActivity  implements View.OnClickListener {

    // UI state
    volatile Booking draftBooking;
    /**
     * Card used for credit card bookings. It is filled by refreshSelectedCard or by the card
     * picker result, read by validateBookingState, and its id becomes the request's card id at
     * submit.
     */
    private CreditCard selectedCard;

    // Work data
    Long pickupTime;
    /**
     * Null means no estimate is known yet. While it is null, a prepaid fleet with a required
     * dropoff fails validation, and setSubmitEnabled keeps confirm disabled for prepaid fleets
     * whose dropoff is not disabled.
     */
    Fare fareEstimate = null;

    /**
     * Id of the pending submit as returned by BookingCache.addBooking, or -1 when nothing is
     * pending. It survives recreation through the saved instance state, and BookingEvents are
     * matched against it.
     */
    private int requestId = -1;
    /**
     * Id returned by AccountRequests.requestFare for the most recent estimate request.
     */
    private int fareRequestId = -1;

    /**
     * Upper bound for the passenger slider. It starts at 1 and takes the fleet maximum when
     * FleetManager reports one.
     */
    private int maxPassengers = 1;
    /**
     * Smaller of maxPassengers and the fleet passenger limit. It is the slider's zero point, so a
     * count is stored as progress plus this value.
     */
    int minPassengers = 0;

    /**
     * Upper bound for the luggage slider, handled the same way as maxPassengers.
     */
    private int maxLuggage = 1;
    /**
     * Zero point of the luggage slider, computed like minPassengers.
     */
    int minLuggage = 0;

    /**
     * Posted in onResume only for fleets with a refresh rate above 5, and removed in onPause so it
     * never runs while the screen is paused.
     */
    private Runnable refreshRunnable = new PeriodicRefreshRunnable(this);


    //                                              Header Views

    /* Back button */
    private Button backButton;
    /* Pickup address */
    private TextView pickupAddressText;
    /* Container view of dropoff location */
    private View dropoffContainer;
    /* Dropoff address */
    private TextView dropoffAddressText;

    //                                             Details Views

    /* Pickup time */
    Button pickupTimeButton;
    /* Pickup date */
    Button pickupDateButton;

    /* Payment method label */
    TextView paymentLabel;
    /* Payment method icon */
    private ImageView paymentIcon;
    /* Container view of the selected payment method */
    View selectedPaymentContainer;
    /* Display and trigger for edit payment intent */
    Button selectCardButton;

    /* container view of payment method selector */
    private View paymentSelectorContainer;
    /* Group containing payment selection radio buttons */
    private RadioGroup paymentSelectorGroup;

    // Passenger controls
    private View passengerContainer;
    /**
     * Progress runs from 0 to maxPassengers - minPassengers and maps to a count by adding
     * minPassengers.
     */
    private SeekBar passengerSlider;
    TextView passengerCountText;
    private View luggageContainer;
    private SeekBar luggageSlider;
    TextView luggageCountText;
    private View vehicleContainer;
    private Button vehicleTypeButton;

    // Notes
    private View notesContainer;
    Button notesButton;
    // Vouchers
    private View voucherContainer;
    Button voucherButton;


    //                                      Submit booking View

    /* Submit button phrase */
    private TextView submitButtonText;
    /* Submit button container view */
    View confirmButton;
    /* When estimate is enabled and payment mode is postpaid, shows the fare estimate */
    private TextView priceEstimateText;

    /**
     * Holds the card radio button only when PayPal is the resolved method; its label is then
     * switched to PayPal.
     */
    private RadioButton paypalRadioButton;

    // Dialog controls
    boolean datePickerVisible = false;
    /**
     * Set when the notes dialog opens. While it is true, another tap only logs a warning instead
     * of stacking a second dialog.
     */
    boolean notesDialogVisible = false;
    /**
     * Guards the voucher dialog against being opened twice, like notesDialogVisible.
     */
    boolean voucherDialogVisible = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_confirm_booking;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_confirm_booking_activity;
    }

    /**
     * Builds the whole screen from the fleet config and the cached draft. Slider bounds are
     * computed first so the count controls can clamp against them. The payment block runs before
     * the selector setup, and the card refresh runs after it, so the card button's final enabled
     * state comes from refreshSelectedCard. Confirm always ends disabled, and a
     * ReenableBusyRunnable is posted for 2000 ms later.
     */
    @SuppressLint("WrongViewCast")
    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        final CompanyConfig fleet = this.getFleetCache();

        // When FleetManager has no maximum, the field defaults of 1 for both passengers and
        // luggage are kept.
        Integer fleetMaxPassengers = FleetManager.getInstance(this).getMaxPassengers();
        Integer fleetMaxLuggage = FleetManager.getInstance(this).getMaxLuggage();

        if (fleetMaxPassengers != null) {
            maxPassengers = fleetMaxPassengers;
        }
        // Example: a fleet maximum of 8 with a passenger limit of 1 gives minPassengers 1 and a
        // slider range of 0..7. A maximum of 0 gives 0 and an empty range.
        minPassengers = maxPassengers < getFleetCache().getPassengerLimit() ? maxPassengers : getFleetCache().getPassengerLimit();

        if (fleetMaxLuggage != null) {
            maxLuggage = fleetMaxLuggage;
        }
        minLuggage = maxLuggage < getFleetCache().getLuggageLimit() ? maxLuggage : getFleetCache().getLuggageLimit();

        if (savedInstanceState != null) {
            // Restoring the pending request id lets onResume show the spinner and keep submit
            // disabled after a rotation.
            requestId = savedInstanceState.getInt("new_booking_request_id", -1);
        }

        backButton = (Button) this.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);

        pickupAddressText = (TextView) this.findViewById(R.id.text_confirm_booking_pickup_address);

        dropoffContainer = this.findViewById(R.id.container_confirm_booking_dropoff);
        dropoffAddressText = (TextView) this.findViewById(R.id.text_confirm_booking_dropoff_address);

        pickupTimeButton = (Button) this.findViewById(R.id.button_confirm_booking_pickup_time);
        pickupDateButton = (Button) this.findViewById(R.id.button_confirm_booking_pickup_date);
        paymentLabel = (TextView) this.findViewById(R.id.label_confirm_booking_payment);
        paymentIcon = (ImageView) this.findViewById(R.id.icon_confirm_booking_payment);
        selectedPaymentContainer = this.findViewById(R.id.container_confirm_booking_selected_payment_method);
        selectCardButton = (Button) this.findViewById(R.id.button_confirm_booking_select_card);
        paymentSelectorContainer = this.findViewById(R.id.container_confirm_booking_payment_method_selector);

        passengerContainer = this.findViewById(R.id.container_confirm_booking_passenger_count);
        passengerSlider = (SeekBar)findViewById(R.id.slider_confirm_booking_passenger_count);
        passengerCountText = (TextView)findViewById(R.id.text_confirm_booking_passenger_count);

        luggageContainer = this.findViewById(R.id.container_confirm_booking_luggage_count);
        luggageSlider = (SeekBar)findViewById(R.id.slider_confirm_booking_luggage_count);
        luggageCountText = (TextView)findViewById(R.id.text_confirm_booking_luggage_count);

        vehicleContainer = this.findViewById(R.id.container_confirm_booking_vehicle_type);
        vehicleTypeButton = (Button) this.findViewById(R.id.button_confirm_booking_vehicle_type);

        notesContainer = findViewById(R.id.container_confirm_booking_notes);
        notesButton = (Button) findViewById(R.id.button_confirm_booking_notes);
        voucherContainer = findViewById(R.id.container_confirm_booking_voucher);
        voucherButton = (Button) findViewById(R.id.button_confirm_booking_voucher);

        confirmButton = this.findViewById(R.id.button_confirm_booking);
        submitButtonText = (TextView)this.findViewById(R.id.text_confirm_booking_button);
        priceEstimateText = (TextView)this.findViewById(R.id.text_confirm_booking_price_estimate);

        // add auto-sizing for button text
        try {
            // Autofit failing only costs the text sizing, so the error is logged and setup
            // continues.
            AutofitHelper.create(submitButtonText);
        } catch (Exception e) {
            AppLog.logError("failed to create autofit textview");
            ErrorLogger.logException(e, "failed to create autofit textview");
        }

        /* Obtain draft booking object and show its addresses */
        {
            // Addresses without text show "---". A draft without an address leaves the layout's
            // text untouched.
            draftBooking = BookingCache.getInstance(this).getDraftBooking();
            if (draftBooking.hasPickupAddress()) {
                Address address = draftBooking.getPickupAddress();
                String pickupText =  address.hasText() ?  address.getText() : "---" ;
                pickupAddressText.setText(pickupText);
            }
            if (draftBooking.hasDropoffAddress()) {
                Address address = draftBooking.getDropoffAddress();
                String dropoffText =  address.hasText() ?  address.getText() : "---" ;
                this.dropoffAddressText.setText(dropoffText);
            }
        }

        /* Render the back button and dropoff container based on the dropoff mode */
        {
            // With a required dropoff, the back button is labelled as returning to dropoff entry;
            // otherwise it returns to pickup.
            if (fleet.getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED) {
                dropoffContainer.setVisibility(View.VISIBLE);
                backButton.setText(R.string.generic_dropoff);
            } else {
                dropoffContainer.setVisibility(View.GONE);
                backButton.setText(R.string.generic_pickup);
            }
        }

        /* Set up pickup time and pickup date labels */
        {
            // pickupTime gets a value only when the time is selectable. The time label is still
            // formatted from the default time, so a fixed-time fleet shows that default.
            this.pickupTime = null;

            BookingTimeHelper helper = new BookingTimeHelper(fleet);
            /* Pickup time */
            if (helper.isTimeSelectable()) {
                this.pickupTime = helper.getDefaultTime();
                pickupTimeButton.setEnabled(true);
                pickupTimeButton.setOnClickListener(this);
            } else {
                pickupTimeButton.setEnabled(false);
            }

            String label = helper.formatTime(this, helper.getDefaultTime(), true);
            pickupTimeButton.setText(label);

            /* Pickup date */
            if (helper.isDateSelectable()) {
                pickupDateButton.setVisibility(View.VISIBLE);
                this.pickupDateButton.setOnClickListener(this);
                pickupDateButton.setEnabled(true);
                // The date label is formatted from this.pickupTime, which only holds a value when
                // the time block above set one.
                String dateLabel = helper.formatDate(this, this.pickupTime, true);
                pickupDateButton.setText(dateLabel);
            } else {
                pickupDateButton.setEnabled(false);
                pickupDateButton.setVisibility(View.GONE);
            }
        }

        /* Set up payment method controls */
        {
            // resolvePaymentMethod also writes the method into the draft when the draft has none,
            // so the draft and these controls agree from the start.
            CommonParams.PAYMENT_METHOD method = this.resolvePaymentMethod(fleet);
            if (method == CommonParams.PAYMENT_METHOD.CASH) {
                paymentLabel.setText(R.string.new_booking_selected_cash);
                selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
                selectCardButton.setEnabled(false);
                selectedPaymentContainer.setVisibility(View.GONE);
            } else if (method == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                paymentLabel.setText(R.string.new_booking_selected_card);
                selectCardButton.setEnabled(true);
                selectCardButton.setOnClickListener(this);
                selectedPaymentContainer.setVisibility(View.VISIBLE);
            } else if (method == CommonParams.PAYMENT_METHOD.PAYPAL) {
                paymentLabel.setText(R.string.new_booking_dialog_payment_method_paypal);
                selectCardButton.setEnabled(true);
                selectedPaymentContainer.setVisibility(View.GONE);

                // set text of card button very first time to paypal
                paypalRadioButton = (RadioButton)this.findViewById(R.id.radiobutton_confirm_booking_payment_method_card);
                paypalRadioButton.setText(R.string.new_booking_dialog_payment_method_paypal);
            }

            int selectionMode = fleet.getPaymentSelectionMode();
            // selection mode 1 hides the payment method selector
            if (selectionMode == 1) {
                paymentSelectorContainer.setVisibility(View.GONE);
                if (fleet.isCashAllowed() || fleet.isPaypalOnly()) {
                    selectedPaymentContainer.setVisibility(View.GONE);
                } else {
                    selectedPaymentContainer.setVisibility(View.VISIBLE);
                }
            } else {
                paymentSelectorContainer.setVisibility(View.VISIBLE);

                selectCardButton.setOnClickListener(this);
                // The card button starts disabled here; for credit card the refreshSelectedCard
                // call below enables it again.
                selectCardButton.setEnabled(false);
                paymentSelectorGroup =  (RadioGroup) this.findViewById(R.id.radiogroup_confirm_booking_payment_method_selector);
                if (method == CommonParams.PAYMENT_METHOD.CASH) {
                    paymentSelectorGroup.check(R.id.radiobutton_confirm_booking_payment_method_cash);
                } else {
                    paymentSelectorGroup.check(R.id.radiobutton_confirm_booking_payment_method_card);
                }
                // Registered after the initial check(), so the programmatic selection does not
                // reach the listener.
                paymentSelectorGroup.setOnCheckedChangeListener(new PaymentSelectorListener(this));

            }

            if (method == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                // Resolves which card to show from the draft's card id or the account's default
                // card.
                refreshSelectedCard();
            }
        }


        // Must run after draftBooking is loaded, because it clamps and writes the draft's
        // passenger and luggage counts and vehicle type.
        updatePassengerAndLuggageControls();
        // Listeners are attached after the initial progress is set.
        luggageSlider.setOnSeekBarChangeListener(new PickupOffsetSeekBarListener(this));
        passengerSlider.setOnSeekBarChangeListener(new PassengerCountSeekBarListener(this));

        if (!fleet.isNotesEnabled()) {
            notesContainer.setVisibility(View.GONE);
        } else {
            this.notesContainer.setVisibility(View.VISIBLE);
            this.notesButton.setEnabled(true);
            // An existing note replaces the button's title text so the user sees what is already
            // entered.
            if (draftBooking.hasNotes()) {
                this.notesButton.setText(draftBooking.getNotes());
            } else {
                this.notesButton.setText(getLocalizedString(R.string.new_booking_dialog_notes_editor_title));
            }
            this.notesButton.setOnClickListener(this);
        }

        if (fleet.isVoucherEnabled()) {
            voucherButton.setEnabled(true);
            voucherContainer.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(this);
            if (draftBooking.hasVoucher()) {
                voucherButton.setText(draftBooking.getVoucher());
            }
        } else {
            voucherButton.setEnabled(false);
            voucherContainer.setVisibility(View.GONE);
        }

        // A null estimate shows the calculating or plain label and disables confirm until an
        // estimate arrives.
        updateSubmitButton(null);

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(this);
        // Confirm is disabled right after being made clickable, with a ReenableBusyRunnable posted
        // on the handler for 2000 ms later.
        confirmButton.setEnabled(false);
        this.getHandler().postDelayed(new ReenableBusyRunnable(this), 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* Check if we are logged on */
        UserAccount account = UserAccountManager.getInstance(this).getAccount();
        if (account == null) {
            AppLog.logDebug("user logged out");
            // Without an account the screen cannot build a booking, so it closes.
            finish();
        } else {
            if (requestId != -1) {
                showBusySpinner();
            } else {
                hideBusySpinner();
            }
            // Allow user to do nothing else but wait for connection to server
            // and pending request completion
            if (requestId != -1) {
                // A submit is still in flight, so every submit-related control stays disabled
                // until its BookingEvent arrives.
                setSubmitEnabled(false);
            }

            // Runs on every resume so that changes made in pickers or other screens are priced
            // again.
            requestFareEstimate();

            if (this.getFleetCache().isCardAllowed() && !getFleetCache().isPaypalOnly()) {
                AppLog.logDebug("requesting creditcards");
                UserAccount user = UserAccountManager.getInstance(this).getAccount();
                CompanyConfig fleet = FleetManager.getInstance(this).getCompanyConfig();
                // Cards are fetched only when the fleet accepts cards and is not PayPal-only; a
                // CardEvent then refreshes the selection.
                CardManager.getInstance(this, user.getId()).fetchCards(fleet, user);
            }

            BookingTimeHelper helper = new BookingTimeHelper(getFleetCache());
            // Example: a time chosen as 10:00 that is resumed when the earliest allowed time is
            // 10:15 becomes 10:15. A null pickupTime stays null.
            if (this.pickupTime != null && pickupTime < helper.getDefaultTime()) {
                this.pickupTime = helper.getDefaultTime();
            }
            this.updatePickupLabels();

            if (this.getFleetCache().getRefreshRate() > 5) {
                // Scheduled only when the fleet's refresh rate is above 5.
                this.getHandler().postDelayed(refreshRunnable, TimeUnit.MINUTES.toMillis(1) - 10); // 10 ms before the minute sets off
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.draftBooking != null) {
            synchronized (draftBooking) {
                BookingCache.getInstance(this).saveBooking(draftBooking);
            }
        }
        this.getHandler().removeCallbacks(refreshRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug("");
        super.onSaveInstanceState(outState);
        // Read back in initViews so a submit in flight is still tracked after recreation.
        outState.putInt("new_booking_request_id", requestId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logDebug("");
        if (requestCode == 533 || requestCode == 534) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("ac_token")) {
                String cardId = data.getStringExtra("ac_token");

                UserAccount account =  UserAccountManager.getInstance(this).getAccount();
                if (account != null) {
                    // The card is looked up by the returned id. With no account, selectedCard
                    // keeps its previous value.
                    this.selectedCard = CardManager.getInstance(this, account.getId()).getCardById(cardId, account.getId());
                }

                if (selectedCard != null) {
                    selectCardButton.setText(selectedCard.getDisplayName());
                    paymentIcon.setImageDrawable(this.getResources().getDrawable(selectedCard.getIconResId()));
                    if (draftBooking != null) {
                        synchronized (draftBooking) {
                            this.draftBooking.setCardId(selectedCard.getId());
                        }
                    }
                }
            }
        } else if (requestCode == 535) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("vt_id")) {
                String vtCode = data.getStringExtra("vt_id");
                // Lookup and all count changes happen under the draft lock, so the vehicle type
                // and counts are updated together.
                synchronized (draftBooking) {
                    FleetManager fleet = FleetManager.getInstance(this);
                    VehicleType type = null;
                    if (!TextUtils.isEmpty(vtCode) && fleet.hasVehicleType(vtCode)) {
                        type = fleet.getVehicleType(vtCode);
                    }
                    // An empty or unknown code stores null, which clears the draft's vehicle type;
                    // the button text is then left unchanged.
                    draftBooking.setVehicleType(type);

                    if (type != null) {
                        // The "any" type has no capacity of its own, so the counts are left as
                        // they are.
                        boolean any = "any".equals(type.getCode());

                        if (any) {
                            vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
                        } else {
                            vehicleTypeButton.setText(type.getName());
                        }

                        // adjust counts to the capacity of the selected vehicle type
                        if (!any) {
                            Integer passengerCount = draftBooking.getPassengerCount();

                            if ( passengerCount == null ) {
                                // A draft without a count is checked against the fleet default.
                                passengerCount = FleetManager.getInstance(this).getDefaultPassengers();
                            }

                            boolean needUpdate = false;
                            // if vehicleType hasPassengerLimit is false, but passengerCount is > 0 update to 0

                            if (type.hasPassengerLimit() == false) {
                                if (passengerCount != 0) {
                                    passengerCount = 0;
                                    needUpdate = true;
                                }
                            } else if ( type.getPassengerLimit() < passengerCount) {
                                // if passengerCount is > vehicleType.passengerLimit, update to passengerLimit value
                                passengerCount = type.getPassengerLimit();
                                needUpdate = true;
                            }

                            if ( needUpdate ) {
                                draftBooking.setPassengerCount(passengerCount);
                                passengerCountText.setText(passengerCount.toString());
                                // Progress is offset by minPassengers to match the slider's range.
                                passengerSlider.setProgress(passengerCount - minPassengers);
                            }
                        }

                        if (!any) {
                            Integer luggageCount = draftBooking.getLuggageCount();

                            if ( luggageCount == null ) {
                                luggageCount = FleetManager.getInstance(this).getDefaultLuggage();
                            }

                            boolean needUpdate = false;
                            // if vehicleType.hasLuggageLimit is false, but luggageCount > 0 update to 0

                            if ( type.hasLuggageLimit() == false ) {
                                if ( luggageCount != 0 ) {
                                    luggageCount = 0;
                                    needUpdate = true;
                                }
                            } else if ( type.getLuggageLimit() < luggageCount ) {
                                // if luggageCount is > vehicleType.getLuggageLimit update to luggageLimit value
                                luggageCount = type.getLuggageLimit();
                                needUpdate = true;
                            }

                            if ( needUpdate ) {
                                draftBooking.setLuggageCount(luggageCount);
                                luggageCountText.setText(luggageCount.toString());
                                luggageSlider.setProgress(luggageCount - minLuggage);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Goes through the same guard as the back button, so a pending submit cannot be left
        // behind.
        this.cancelAndExit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back :
                this.cancelAndExit();
                break;
            case R.id.button_confirm_booking :
                this.submitBooking();
                break;

            case R.id.button_confirm_booking_pickup_time :
                this.showTimePicker();
                break;

            case R.id.button_confirm_booking_pickup_date :
                this.showDatePicker();
                break;

            case R.id.button_confirm_booking_select_card :
                Intent intent = new Intent(this,PaymentManagementActivity.class);
                // 534 is one of the two request codes onActivityResult treats as a card selection.
                this.startActivityForResult(intent, 534);
                this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                break;

            case R.id.button_confirm_booking_vehicle_type :
                Intent i = new Intent(this, VehicleTypeSelectorActivity.class);
                // 535 is the request code onActivityResult reads the vehicle type from.
                this.startActivityForResult(i, 535);
                this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                break;
            case R.id.button_confirm_booking_notes :
                this.showNotesDialog();
                break;
            case R.id.button_confirm_booking_voucher :
                this.showVoucherDialog();
                break;
        }
    }

    // ----------------------------------------------------------
    // Work Methods
    // ----------------------------------------------------------

    private CommonParams.PAYMENT_METHOD resolvePaymentMethod(CompanyConfig fleet) {
        CommonParams.PAYMENT_METHOD method = fleet.getPaymentMethod();

        // Set paypal as payment method if the fleet is set to paypal-only mode
        if (getFleetCache().isPaypalOnly()) {
            method = CommonParams.PAYMENT_METHOD.PAYPAL;
            this.draftBooking.setPaymentMethod(CommonParams.PAYMENT_METHOD.PAYPAL);
        }

        // Payment method may be overridden by draft booking, check it
        synchronized (draftBooking) {
            if (draftBooking.hasPaymentMethod()) {
                method = draftBooking.getPaymentMethod();
            } else {
                this.draftBooking.setPaymentMethod(method);
                BookingCache.getInstance(this).saveBooking(this.draftBooking);
            }
        }

        return method;
    }

    /**
     * Snapshots the draft under its lock and builds the request from the copy, so later edits
     * cannot change a request being built. The request is created only after validateBookingState
     * passes.
     */
    private void submitBooking() {
        final CompanyConfig fleet = getFleetCache();
        final Booking draft;

        synchronized (draftBooking) {
            draft = draftBooking.copy();
        }

        // convert draft to a request
        String cardId = null;
        // A card id is sent only for credit card payment with a selected card; other methods send
        // null.
        if (draft.hasPaymentMethod() && draft.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD && this.selectedCard != null) {
            cardId = this.selectedCard.getId();
        }

        // Only pass vehicleType to the request if vehicle type selection is enabled and
        // the selection is different from AnyVehicle
        VehicleType vehicleType = null;
        if (fleet.isVehicleTypeSelectable()) {
            vehicleType = draft.hasVehicleType() ? draft.getVehicleType() : null;
            // "any" is sent as no vehicle type, which leaves the choice open.
            if (vehicleType != null && "any".equals(vehicleType.getCode())) {
                vehicleType = null;
            }
        }

        String voucher = draft.hasVoucher() ? draft.getVoucher() : null;

        // if payment mode is prepaid and payment method is card or paypal then PHASE.DRAFT
        // otherwise PHASE.INCOMING
        Booking.PHASE phase = Booking.PHASE.INCOMING;
        if (fleet.getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) {
            if (draft.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                phase = Booking.PHASE.DRAFT;
            }
        }
        if (fleet.getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID) {
            if (draft.getPaymentMethod() == CommonParams.PAYMENT_METHOD.PAYPAL) {
                phase = Booking.PHASE.DRAFT;
            }
        }

        int errorMessageId = validateBookingState();

        if (errorMessageId != -1) {
            // The alert shows the first failing check, and nothing is submitted.
            AlertMessage alert = new AlertMessage(this.getLocalizedString(R.string.dialog_error_title), this.getLocalizedString(errorMessageId), true, -1, -1);
            AppController.getInstance().showAlert(alert);
        } else {
            // The pickup time comes from this.pickupTime, not from the draft copy.
            Booking request = Booking.create(
                    fleet,
                    draft.getPickupAddress(),
                    draft.getDropoffAddress(),
                    this.pickupTime,
                    draft.getPaymentMethod(),
                    cardId,
                    this.fareEstimate,
                    draft.getPassengerCount(),
                    draft.getLuggageCount(),
                    phase,
                    vehicleType,
                    draft.getNotes(),
                    voucher
            );


            if (request != null) {
                // -1 from addBooking means nothing was queued, so the controls stay active. Any
                // other id disables submit and shows the spinner until the matching BookingEvent
                // arrives.
                this.requestId = BookingCache.getInstance(this).addBooking(request);
                if (requestId != -1) {
                    this.setSubmitEnabled(false);
                    this.showBusySpinner();
                }
            } else {
                AppLog.logError("implementation error");
            }
        }
    }

    /**
     * Re-renders both pickup buttons from pickupTime, or from the default time when pickupTime is
     * null. The date button is hidden when dates are not selectable.
     */
    final void updatePickupLabels() {
        BookingTimeHelper helper = new BookingTimeHelper(getFleetCache());
        long time = helper.getDefaultTime();
        if (pickupTime != null) {
            time = pickupTime;
        }

        /* Set labels and visibility of "Pick up time" button */
        if (helper.isTimeSelectable()) {
            pickupTimeButton.setEnabled(true);
        } else {
            pickupTimeButton.setEnabled(false);
        }

        String label = helper.formatTime(this, time, true);
        pickupTimeButton.setText(label);

        /* Set the label of "pick up date" button */
        if (helper.isDateSelectable()) {
            pickupDateButton.setVisibility(View.VISIBLE);
            pickupDateButton.setEnabled(true);
            String dateLabel = helper.formatDate(this, time, true);
            pickupDateButton.setText(dateLabel);
        } else {
            pickupDateButton.setEnabled(false);
            pickupDateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps the draft's counts into the slider ranges and writes them back, then shows the
     * vehicle type from the draft, falling back to the fleet default. maxPassengers,
     * minPassengers, maxLuggage and minLuggage must already be set.
     */
    private void updatePassengerAndLuggageControls() {
        FleetManager.getInstance(this).refresh();

        if (getFleetCache().isPassengerCountEnabled()) {
            passengerContainer.setVisibility(View.VISIBLE);

            /* Set up passenger count controls */
            passengerSlider.setMax(maxPassengers - minPassengers);
            {
                Integer count = null;

                synchronized (draftBooking) {
                    if (draftBooking.hasPassengerCount()) {
                        count = draftBooking.getPassengerCount();
                    }

                    // A missing count falls back to the fleet default before clamping.
                    if (count == null) {
                        count = FleetManager.getInstance(this).getDefaultPassengers();
                    }

                    if (count > maxPassengers) {
                        count = maxPassengers;
                    }

                    // The lower bound is applied last. Example: with min 1 and max 8, a count of
                    // 10 becomes 8, a count of 0 becomes 1, and the slider shows count - 1.
                    if (count < minPassengers) {
                        count = minPassengers;
                    }

                    // Written back so the draft holds the same value the slider shows.
                    draftBooking.setPassengerCount(count);
                }

                passengerSlider.setProgress(count - minPassengers);
                passengerCountText.setText(Integer.toString(count));
            }
        } else {
            passengerContainer.setVisibility(View.GONE);
        }

        if (getFleetCache().isLuggageCountEnabled()) {
            luggageContainer.setVisibility(View.VISIBLE);

            luggageSlider.setMax(maxLuggage - minLuggage);
            {
                Integer count = null;

                synchronized (draftBooking) {
                    if (draftBooking.hasLuggageCount()) {
                        count = draftBooking.getLuggageCount();
                    }

                    if (count == null) {
                        count = FleetManager.getInstance(this).getDefaultLuggage();
                    }

                    if (count > maxLuggage) {
                        count = maxLuggage;
                    }

                    if (count < minLuggage) {
                        count = minLuggage;
                    }

                    draftBooking.setLuggageCount(count);
                }
                luggageSlider.setProgress(count - minLuggage);
                luggageCountText.setText(Integer.toString(count));
            }
        } else {
            luggageContainer.setVisibility(View.GONE);
        }

        if (!FleetManager.getInstance(this).hasVehicleTypes()) {
            vehicleContainer.setVisibility(View.GONE);
        } else {
            vehicleContainer.setVisibility(View.VISIBLE);

            vehicleTypeButton.setOnClickListener(this);
            vehicleTypeButton.setEnabled(true);

            VehicleType type = FleetManager.getInstance(this).getDefaultVehicleType();

            synchronized (draftBooking) {
                if (draftBooking != null && draftBooking.hasVehicleType()) {
                    // A type already in the draft wins. Otherwise the fleet default is stored in
                    // the draft, if there is one.
                    type = draftBooking.getVehicleType();
                } else if (type != null) {
                    draftBooking.setVehicleType(type);
                }
            }

            if (type != null) {
                if ( "any".equals(type.getCode()) ) {
                    vehicleTypeButton.setText(getLocalizedString(R.string.any_vehicle));
                } else {
                    vehicleTypeButton.setText(type.getName());
                }
            } else {
                // Neither the draft nor the fleet has a type, so the button is left blank.
                AppLog.logError("error in vehicle type handling");
                vehicleTypeButton.setText("");
            }
        }
    }

    /**
     * When the draft's vehicle (or the fleet default) is too small for the counts, it looks for a
     * type that fits. It scans the fleet's types in list order and takes the first one that has
     * both a passenger and a luggage limit large enough. If none fits, it lowers luggage or
     * passengers by one, depending on reduceLuggage, and tries again, for at most as many rounds
     * as there are types.
     */
    void fitSelectionToVehicle(boolean reduceLuggage) {
        synchronized (draftBooking) {

            VehicleType type = null;

            if (draftBooking.hasVehicleType()) {
                type = draftBooking.getVehicleType();
            }

            if (type == null) {
                type = FleetManager.getInstance(this).getDefaultVehicleType();
            }

            // bump vehicle level up until enough seating room is reached
            if (type == null) {
                AppLog.logError("no vehicles in the fleet");
            } else if ("any".equals(type.getCode())) {
                // don't need to do anything.
            } else if ((type.hasPassengerLimit() && type.getPassengerLimit() < draftBooking.getPassengerCount()) ||
                    (type.hasLuggageLimit() && type.getLuggageLimit() < draftBooking.getLuggageCount())) {
                List<VehicleType> types = FleetManager.getInstance(this).getVehicleTypes();
                boolean found = false;
                int count = types.size();
                // Example: with 3 types, the largest seating 4, and 5 passengers, round 1 finds
                // nothing and drops passengers to 4. Round 2 then picks the first type seating at
                // least 4.
                while (!found && count > 0) {
                    AppLog.logDebug("iteration round " + count);
                    for (VehicleType t : types) {
                        if (t.hasPassengerLimit() && t.getPassengerLimit() >= draftBooking.getPassengerCount() &&
                                t.hasLuggageLimit() && t.getLuggageLimit() >= draftBooking.getLuggageCount()) {
                            // The first match in list order wins, so list order decides which
                            // larger type is chosen.
                            vehicleTypeButton.setText(t.getName());
                            draftBooking.setVehicleType(t);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        if (reduceLuggage) {
                            Integer luggage = draftBooking.getLuggageCount() - 1;
                            draftBooking.setLuggageCount(luggage);
                            // The label and slider follow each decrement so the UI matches the
                            // draft.
                            luggageCountText.setText(luggage.toString());
                            luggageSlider.setProgress(luggage - minLuggage);
                        } else {
                            Integer passenger = draftBooking.getPassengerCount() - 1;
                            draftBooking.setPassengerCount(passenger);
                            passengerCountText.setText(passenger.toString());
                            passengerSlider.setProgress(passenger - minPassengers);
                        }
                    }
                    count -= 1;
                }
            }
        }
    }

    /**
     * Returns -1 when the booking is valid. Otherwise it reports a human readable message key
     * why the booking is not valid.
     * @return a human readable message why booking is not valid or -1.
     */
    private int validateBookingState() {
        // Checks run in a fixed order, card first, then fare, then vehicle type, and only the
        // first failure is reported.
        int errorMessageId = -1;
        synchronized (draftBooking) {
            if (draftBooking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
                // check if the card is still valid
                if (selectedCard == null) {
                    errorMessageId = R.string.payment_message_select_or_add_card;
                } else if (selectedCard.isExpired()) {
                    errorMessageId = R.string.payment_message_selected_card_expired;
                }
            }

            // The fare check applies only to prepaid fleets with a required dropoff, where the
            // price must be known before submitting.
            if (errorMessageId == -1 &&
                    getFleetCache().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED &&
                        getFleetCache().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID && this.fareEstimate == null) {
                errorMessageId = R.string.confirmation_error_calculating_fare;
            }

            // A missing vehicle type is an error only when the fleet actually offers vehicle
            // types.
            if (errorMessageId == -1 && !draftBooking.hasVehicleType() && FleetManager.getInstance(this).hasVehicleTypes()) {
                errorMessageId = R.string.new_booking_dialog_error_failed_to_find_vehicle;
            }
        }

        return  errorMessageId;
    }


    private void showTimePicker() {
        // The chosen time reaches PickupTimePickerListener, which holds this activity.
        TimePickerBuilder tpb = new TimePickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.MyCustomBetterPickerTheme);

        tpb.show();
        // The handler is added after show().
        tpb.addTimePickerDialogHandler(new PickupTimePickerListener(this));
    }

    /**
     * Opens the calendar at the date of pickupTime. Calendar months are zero-based, and the value
     * is passed on unchanged.
     */
    private void showDatePicker() {
        if (datePickerVisible) {
            AppLog.logWarning("date picker dialog already visible");
        } else {
            datePickerVisible = true;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.pickupTime);

            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog
                    .newInstance(new PickupDatePickerListener(this), year, month, day);
            calendarDatePickerDialog.show(getSupportFragmentManager(), "fragment_date_picker_name");
        }
    }

    /**
     * Fetches the information of the selected card and updates the selector fields.
     */
    final void refreshSelectedCard() {
        // Requires a logged-in account, because getAccount() is dereferenced directly.
        String accountId = UserAccountManager.getInstance(this).getAccount().getId();
        if (draftBooking != null) {
            synchronized (draftBooking) {
                if (draftBooking.hasCardId()) {
                    selectedCard = CardManager.getInstance(this, accountId).getCardById(draftBooking.getCardId(), accountId);
                }
            }
        }

        // With no card id in the draft, the previous selectedCard is kept; the account's default
        // card is used only when nothing is selected.
        if (selectedCard == null) {
            selectedCard = CardManager.getInstance(this, accountId).getDefaultCard(accountId);
        }

        if (selectedCard != null) {
            selectCardButton.setText(selectedCard.getDisplayName());
            paymentIcon.setImageDrawable(this.getResources().getDrawable(selectedCard.getIconResId()));
        } else {
            // No card exists, so the button invites the user to add one.
            selectCardButton.setText(getLocalizedString(R.string.generic_click_here_to_add_new));
            paymentIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_credit_card_generic_black));
        }

        // Enabled in every case, so the user can always open payment management from here.
        selectCardButton.setEnabled(true);
    }

    private void showNotesDialog() {
        if (notesDialogVisible) {
            AppLog.logWarning("notes dialog already visible");
        } else {
            notesDialogVisible = true;
            // The editor starts with the draft's current note. The OK and cancel listeners get the
            // same EditText to read the result from.
            EditText editText = new EditText(this);
            editText.setHint(R.string.editor_message_hint);
            synchronized (draftBooking) {
                if (draftBooking.hasNotes()) {
                    editText.setText(draftBooking.getNotes());
                }
            }

            DialogInterface.OnClickListener okListener = new NotesDialogOkListener(this, editText);
            DialogInterface.OnClickListener cancelListener = new NotesDialogCancelListener(this, editText);

            AndroidUtils.showEditDialog(this,
                    this.getLocalizedString(R.string.new_booking_dialog_notes),
                    null,
                    editText, true,
                    R.drawable.ic_notebook,
                    this.getLocalizedString(R.string.button_ok),
                    okListener,
                    this.getLocalizedString(R.string.button_cancel),
                    cancelListener);
        }
    }

    private void showVoucherDialog() {
        AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] askAndValidateVoucher called");
        if (voucherDialogVisible) {
            AppLog.logWarning("[CONFIRM BOOKING ACTIVITY] voucher dialog already visible");
        } else {
            voucherDialogVisible = true;
            EditText editText = new EditText(this);
            // Voucher input is forced to upper-case characters.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            synchronized (draftBooking) {
                if (draftBooking.hasVoucher()) {
                    editText.setText(draftBooking.getVoucher());
                }
            }

            DialogInterface.OnClickListener okListener = new VoucherDialogOkListener(this, editText);
            DialogInterface.OnClickListener cancelListener = new VoucherDialogCancelListener(this, editText);

            AndroidUtils.showEditDialog(this,
                    this.getLocalizedString(R.string.confirmation_popup_promo_code_title),
                    null,
                    editText, true,
                    R.drawable.ic_voucher,
                    this.getLocalizedString(R.string.button_ok),
                    okListener,
                    this.getLocalizedString(R.string.button_cancel),
                    cancelListener);
        }
    }

    /**
     * Enables or disables the submit controls. With prepaid payment and an enabled dropoff,
     * the submit button stays disabled until a fare estimate is available.
     */
    void setSubmitEnabled(boolean enabled) {
        // The card button is usable only while controls are enabled and the draft pays by credit
        // card.
        if (enabled && draftBooking.getPaymentMethod() == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
            selectCardButton.setEnabled(true);
        } else {
            selectCardButton.setEnabled(false);
        }
        this.voucherButton.setEnabled(enabled);

        // enabled was true
        if (enabled) {
            // Example: a prepaid fleet whose dropoff is not DISABLED and has no estimate keeps
            // confirm off even when enabled is true; postpaid fleets turn it on.
            if (getFleetCache().getPaymentMode() == CommonParams.PAYMENT_MODE.PREPAID &&
                    getFleetCache().getDropoffMode() != CommonParams.DROPOFF_MODE.DISABLED &&
                    fareEstimate == null) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(enabled);
            }
            return;
        }
        confirmButton.setEnabled(enabled);
    }

    /**
     * Only a required dropoff triggers a request. Confirm is disabled and the spinner shown, and
     * the result is delivered to FareResponseCallback.
     */
    final void requestFareEstimate() {
        if (getFleetCache().getDropoffMode() == CommonParams.DROPOFF_MODE.REQUIRED) {
            final Booking draft;
            synchronized (draftBooking) {
                draft = draftBooking.copy();
            }

            confirmButton.setEnabled(false);
            this.showBusySpinner();

            FareResponseCallback cb = new FareResponseCallback(this);
            String vehicleTypeCode = draft.hasVehicleType() ? draft.getVehicleType().getCode() : null;
            String voucher = draft.hasVoucher() ? draft.getVoucher() : null;
            // Counts come from the sliders, not the draft: progress 2 with minLuggage 1 sends 3. A
            // disabled count sends 0.
            int luggageCount = getFleetCache().isLuggageCountEnabled() ? luggageSlider.getProgress() + minLuggage : 0;
            int passengerCount = getFleetCache().isPassengerCountEnabled() ? passengerSlider.getProgress() + minPassengers : 0;
            this.fareRequestId = AccountRequests.requestFare(getFleetCache(),
                    draft.getPickupAddress(), draft.getDropoffAddress(), this.pickupTime, vehicleTypeCode,
                    draft.getPaymentMethod(), voucher, luggageCount, passengerCount, cb);
        } else {
            AppLog.logDebug("not required and prepaid");
        }
    }

    private void cancelAndExit() {
        // While a submit is pending the screen cannot be left; an alert tied to the pending
        // requestId is shown instead.
        if (requestId != -1) {
            AlertMessage alert = new AlertMessage(this.getLocalizedString(R.string.title_attention),
                    this.getLocalizedString(R.string.generic_wait_request_completion),
                    true, 3500, requestId);
            AppController.getInstance().showAlert(alert);
        } else {
            this.hideCurrentKeyboard();

            // Leaving without submitting returns RESULT_CANCELED and plays the reverse slide
            // animation.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
        }
    }


    // ----------------------------------------------------------
    // Event Handlers
    // ----------------------------------------------------------

    /**
     * When a new booking is added to the booking cache, the BookingCache creates a
     * NEW event. If the request being completed by the server is the active request,
     * then this Activity closes itself and returns the id of the new booking.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(BookingEvent event) {
        AppLog.logDebug("Received BookingEvent: " + event.type);
        // ignore non-matching event
        if (event.requestId == -1 || event.requestId != requestId) {
            AppLog.logDebug("event ignored");
        } else if (event.type == BookingEvent.TYPE.NEW) {
            // Unregistered before finishing so no further events reach a closing activity.
            EventBus.getDefault().unregister(this);
            AppLog.logDebug("booking with request id " + event.requestId + " successful");
            Long eta = null;
            synchronized (draftBooking) {
                if (draftBooking.hasEta()) {
                    eta = draftBooking.getEta();
                }
            }

            hideBusySpinner();
            this.requestId = -1;
            Intent intent = new Intent();
            // The caller receives the id of the first booking created by this request under
            // "cb_new_id".
            intent.putExtra("cb_new_id", event.getFirstBookingId());

            // apply the ETA received with the fare request to the newly created booking
            if (eta != null) {
                // The ETA stored in the draft is copied into the new booking and saved; a failed
                // save is only logged.
                Booking b = BookingCache.getInstance(this).getBookingById(event.getFirstBookingId());
                if (b != null) {
                    AppLog.logDebug("applying eta time received from fare request");
                    b.setEta(eta);
                    if (!BookingCache.getInstance(this).updateBooking(b)) {
                        AppLog.logError("persisting booking failed");
                    }
                }
            }
            // The draft is reloaded from the cache, so later code sees the current cached draft.
            draftBooking = BookingCache.getInstance(this).getDraftBooking();

            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
        } else if (event.type == BookingEvent.TYPE.ERROR) {
            AppLog.logWarning("booking with request id " + event.requestId + " failed");
            this.hideBusySpinner();
            // A failed submit re-enables the controls and clears requestId, so the user can retry
            // or leave.
            this.setSubmitEnabled(true);
            this.requestId = -1;
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);
        AppLog.logDebug("type = " + event.type);
        // Bounds are recomputed from fresh fleet data before the controls are clamped again.
        // Unlike initViews, a missing maximum becomes 0 here, giving a minimum of 0 and an empty
        // slider range.
        if (event.type == AppEvent.TYPE.FLEET_DATA_UPDATED || event.type == AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED) {
            Integer fleetMaxPassengers = FleetManager.getInstance(this).getMaxPassengers();
            if ( fleetMaxPassengers == null) {
                fleetMaxPassengers = 0;
            }
            this.maxPassengers = fleetMaxPassengers;

            this.minPassengers = maxPassengers < getFleetCache().getPassengerLimit() ? maxPassengers : getFleetCache().getPassengerLimit();
            Integer fleetMaxLuggage = FleetManager.getInstance(this).getMaxLuggage();
            if ( fleetMaxLuggage == null) {
                fleetMaxLuggage = 0;
            }
            this.maxLuggage = fleetMaxLuggage;
            this.minLuggage = maxLuggage < getFleetCache().getLuggageLimit() ? maxLuggage : getFleetCache().getLuggageLimit();
            this.updatePassengerAndLuggageControls();

        } else if (event.type == AppEvent.TYPE.DRAFT_BOOKING_UPDATED) {
            // Locks the old object while the field is replaced by the cached draft.
            synchronized (this.draftBooking) {
                draftBooking = BookingCache.getInstance(this).getDraftBooking();
                AppLog.logDebug("draft booking object updated");
            }
        } else {
            AppLog.logError("ignoring event, nothing to be done here");
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CardEvent event) {
        if (event.type == CardEvent.TYPE.NEW_OR_UPDATED) {
            // New or changed cards can change the default card or make the selected card's details
            // stale.
            refreshSelectedCard();
        }
    }

    /**
     * Lays out the submit label for the fleet's payment mode. Prepaid fleets put the estimate into
     * the centred button text, and postpaid fleets show it in a separate line with the label moved
     * to the top at 24 sp. Confirm is enabled exactly when an estimate string is present.
     */
    void updateSubmitButton(String priceEstimate) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) submitButtonText.getLayoutParams();

        final CompanyConfig fleet = getFleetCache();
        CommonParams.PAYMENT_MODE mode = fleet.getPaymentMode();

        if (mode == CommonParams.PAYMENT_MODE.PREPAID) {
            // removeRule is available only from API 17, so older versions clear the rule with
            // addRule(rule, 0).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }

            params.addRule(RelativeLayout.CENTER_VERTICAL);
            priceEstimateText.setVisibility(View.GONE);
            this.submitButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getDimension(R.dimen.blue_footer_button_text_size));
            // Without an estimate the prepaid label shows a calculating message instead of a
            // price.
            if (TextUtils.isEmpty(priceEstimate)) {
                this.submitButtonText.setText(getLocalizedString(R.string.confirmation_booking_pre_payment_calculating));
            } else {
                this.submitButtonText.setText(String.format(getLocalizedString(R.string.confirmation_booking_pre_payment), priceEstimate));
            }
        } else if (mode == CommonParams.PAYMENT_MODE.POSTPAID) {
            this.submitButtonText.setText(getLocalizedString(R.string.confirmation_booking_post_payment));
            // No estimate: the label is centred alone and the estimate line is hidden.
            if (TextUtils.isEmpty(priceEstimate)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                }

                params.addRule(RelativeLayout.CENTER_VERTICAL);
                priceEstimateText.setVisibility(View.GONE);
                this.submitButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.blue_footer_button_text_size));
            } else {
                // With an estimate the label moves to the top so the estimate line fits below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }

                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                priceEstimateText.setVisibility(View.VISIBLE);
                this.submitButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
                String extPriceEstimate = getLocalizedString(R.string.booking_estimated_price)+" "+priceEstimate;
                priceEstimateText.setText(extPriceEstimate);
            }
        } else {
            AppLog.logError("paymentMode " + mode + " not implemented");
        }
        // Setting the params again applies the rule changes made above.
        submitButtonText.setLayoutParams(params);

        // An empty or null estimate always disables confirm, whatever the payment mode.
        if ( TextUtils.isEmpty(priceEstimate) ) {
            this.confirmButton.setEnabled(false);
        } else {
            this.confirmButton.setEnabled(true);
        }
    }
}
