package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.PushManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.network.ApiRequest;
import com.dorsavia.passenger.network.RequestFactory;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.UtilsApplication;

/**
 * The application: owns the request queue (with the token retries of the requests in flight), the alerts waiting
 * to be shown, and the start-up (fleet token, then fleet configuration, then INIT_DONE).
 */
public class AppController extends UtilsApplication {
    private static final long INIT_RETRY_MS = 5000;

    /**
     * This is set in onCreate; before that, getInstance returns null.
     */
    private static volatile AppController instance = null;

    private RequestQueue requestQueue;
    private Handler handler;
    /**
     * These are the requests sent and not yet done, keyed by requestId. retry and resend take them
     * from here to send them again.
     */
    private final Map<Integer, ApiRequest> inFlight = new ConcurrentHashMap<Integer, ApiRequest>();
    /**
     * These are the ids already sent again once. A second refusal of the same id is delivered as
     * it is.
     */
    private final Set<Integer> retried = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Each waiting list is guarded by synchronizing on the list itself. The first entry starts the
     * token request, and later entries wait for its result.
     */
    private final List<RequestResultEvent> waitingForFleetToken = new ArrayList<RequestResultEvent>();
    private final List<RequestResultEvent> waitingForUserToken = new ArrayList<RequestResultEvent>();
    private final Queue<AlertMessage> messages = new ConcurrentLinkedQueue<AlertMessage>();
    /**
     * initialized and pendingIntent are read and written only while holding the lock on this.
     */
    private boolean initialized = false;
    private Intent pendingIntent;
    private volatile String currentBookingPk;

    private final Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            initialize();
        }
    };

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        requestQueue = Volley.newRequestQueue(this);
        initialize();
    }

    //---------------------------------------------------------------------------------------------
    // start-up
    //---------------------------------------------------------------------------------------------

    private void initialize() {
        final FleetManager fleet = FleetManager.getInstance(this);
        AccountRequests.requestFleetToken(new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                if (event.isError()) {
                    // A failed fleet token still ends the start-up if a fleet configuration from
                    // an earlier run is stored.
                    endInitialization(fleet);
                    return;
                }
                fleet.setFleetToken(event.response.optString("access_token", null));
                fleet.refresh(new ApiCallback() {
                    @Override
                    protected void onResponse(RequestResultEvent result) {
                        // This runs whether or not the refresh succeeded; only hasCompanyConfig
                        // decides.
                        endInitialization(fleet);
                    }
                });
            }
        });
    }

    /** Done with a fleet configuration (fetched now or kept from an earlier run), else tries again later. */
    private void endInitialization(FleetManager fleet) {
        if (!fleet.hasCompanyConfig()) {
            AppLog.logWarning("no fleet configuration yet, trying again");
            // The start-up is tried again every 5000 ms for as long as no fleet configuration
            // exists.
            handler.postDelayed(initRunnable, INIT_RETRY_MS);
            return;
        }
        Intent intent;
        // initialized is set and pendingIntent taken under the same lock as setPendingIntent. A
        // push intent is therefore either stored and picked up here, or handled directly there,
        // never both.
        synchronized (this) {
            initialized = true;
            intent = pendingIntent;
            pendingIntent = null;
        }
        DeviceManager.getInstance(this); // checks the Google services, registers with GCM when not done yet
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.INIT_DONE));
        if (intent != null) {
            // The push is handled after INIT_DONE has been posted.
            PushManager.getInstance(this).handlePush(intent);
        }
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** Keeps a GCM intent that came before the start-up was done; it is handled when it is. */
    public void setPendingIntent(Intent intent) {
        synchronized (this) {
            if (!initialized) {
                pendingIntent = intent;
                return;
            }
        }
        PushManager.getInstance(this).handlePush(intent);
    }

    //---------------------------------------------------------------------------------------------
    // requests
    //---------------------------------------------------------------------------------------------

    /** Sends the request (any thread). */
    public void addToQueue(ApiRequest request) {
        // The request is registered before it is queued, so a response on another thread always
        // finds it.
        inFlight.put(request.requestId, request);
        try {
            requestQueue.add(RequestFactory.toVolleyRequest(request));
        } catch (UnsupportedEncodingException e) {
            ErrorLogger.logException(e, "request " + request.requestId + " not sent");
            onRequestDone(request.requestId);
        }
    }

    public void onRequestDone(int requestId) {
        inFlight.remove(requestId);
        retried.remove(requestId);
    }

    /** The request was refused for its fleet token: gets a new one and sends the request again, once. */
    public void retryWithFleetToken(RequestResultEvent event) {
        retry(event, waitingForFleetToken);
    }

    /** The request was refused for the user's token: refreshes it and sends the request again, once. */
    public void retryWithUserToken(RequestResultEvent event) {
        retry(event, waitingForUserToken);
    }

    private void retry(RequestResultEvent event, List<RequestResultEvent> waiting) {
        // The event is delivered as it is when the request is no longer tracked, when it was
        // retried already (add returns false and also marks it), or when it is the fleet-token
        // request itself.
        if (!inFlight.containsKey(event.requestId) || !retried.add(event.requestId)
                || event.requestType == REQUEST_TYPE.PAPI_FLEET_TOKEN) {
            deliver(event);
            return;
        }
        // Only the list is locked; the token request is made outside the lock.
        synchronized (waiting) {
            waiting.add(event);
            if (waiting.size() > 1) {
                return; // a token request is on its way already
            }
        }
        if (waiting == waitingForFleetToken) {
            AccountRequests.requestFleetToken(new TokenCallback(waiting));
        } else {
            UserAccount account = UserAccountManager.getInstance(this).getAccount();
            if (account != null && account.hasRefreshToken()) {
                AccountRequests.refreshTokens(account.getRefreshToken(), new TokenCallback(waiting));
            } else {
                // With no refresh token, null makes every waiting request get its original
                // failure, and then the user is signed out.
                resend(waiting, null);
                signOut();
            }
        }
    }

    /** The user's tokens can't be renewed: the user is signed out. */
    private void signOut() {
        UserAccountManager manager = UserAccountManager.getInstance(this);
        if (manager.getState() == UserAccountManager.STATE.LOGGED_IN) {
            AppLog.logWarning("user token can't be refreshed, signing out");
            manager.logout(true);
        }
    }

    /** Sends the waiting requests again with the token, or delivers their failure when there is none. */
    private void resend(List<RequestResultEvent> waiting, String token) {
        List<RequestResultEvent> events;
        // The batch is copied and cleared under the lock. A refusal that arrives later starts a
        // new token request and does not join this batch.
        synchronized (waiting) {
            events = new ArrayList<RequestResultEvent>(waiting);
            waiting.clear();
        }
        for (RequestResultEvent event : events) {
            ApiRequest request = inFlight.get(event.requestId);
            // Without a token, or when setAccessToken refuses it, the original failure is
            // delivered. A resent request stays in retried, so a second refusal is final.
            if (token != null && request != null && request.setAccessToken(token)) {
                addToQueue(request);
            } else {
                deliver(event);
            }
        }
    }

    /** Hands the result to the request's callback, or to the EventBus, as the response listeners do. */
    private void deliver(RequestResultEvent event) {
        // The request is looked up before onRequestDone removes it.
        ApiRequest request = inFlight.get(event.requestId);
        onRequestDone(event.requestId);
        if (request != null && request.listener != null) {
            request.listener.onRequestResult(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    private String storeUserTokens(JSONObject response) {
        UserAccountManager manager = UserAccountManager.getInstance(this);
        UserAccount account = manager.getAccount();
        String token = response.optString("access_token", null);
        // Without a stored account or an access token this returns null, and the waiting requests
        // get their failures.
        if (account == null || token == null) {
            return null;
        }
        // A missing refresh_token is passed on as null, and a missing expires_in as 0.
        account.setTokens(token, response.optString("refresh_token", null), response.optLong("expires_in", 0));
        account.updateFromJson(response.optJSONObject("account"));
        manager.setAccount(account);
        return token;
    }

    private final class TokenCallback extends ApiCallback {
        final List<RequestResultEvent> waiting;

        TokenCallback(List<RequestResultEvent> waiting) {
            this.waiting = waiting;
        }

        @Override
        protected void onResponse(RequestResultEvent result) {
            // The list this callback was made for tells a fleet token from a user token.
            boolean fleet = waiting == waitingForFleetToken;
            String token = null;
            if (!result.isError()) {
                token = fleet ? result.response.optString("access_token", null) : storeUserTokens(result.response);
            }
            if (fleet && token != null) {
                FleetManager.getInstance(AppController.this).setFleetToken(token);
            }
            // Resending comes before the sign-out, so the waiting requests get their results
            // first.
            resend(waiting, token);
            if (!fleet && token == null && AccountRequests.isRefreshTokenRefused(result)) {
                signOut(); // the server refused the refresh token
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // alerts and state shared with the screens
    //---------------------------------------------------------------------------------------------

    /** Queues the message for the notification dialog and posts NOTIFICATION_MESSAGE_AVAILABLE. */
    public void showAlert(AlertMessage message) {
        // The message is queued before the event is posted, so subscribers find it.
        messages.add(message);
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE));
    }

    public boolean hasNotificationMessage() {
        return !messages.isEmpty();
    }

    /** @return the first queued message, or null */
    public AlertMessage getNotificationMessage() {
        // The message stays queued until clearNotificationMessage, so reading and removing it are
        // separate steps.
        return messages.peek();
    }

    /** Drops the first queued message. */
    public void clearNotificationMessage() {
        messages.poll();
    }

    /** @return the booking the main screen tracks, or null */
    public String getCurrentBookingPk() {
        return currentBookingPk;
    }

    public void setCurrentBookingPk(String bookingPk) {
        currentBookingPk = bookingPk;
    }

    public String getLocalizedString(int id) {
        return getString(id);
    }
}
