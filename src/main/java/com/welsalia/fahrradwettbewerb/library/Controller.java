/*
 * Sends the app's backend calls and handles their answers. Each public ...Asynchronously method
 * builds a BackendRequest with a CallType and a request object, usually signs chosen fields with
 * Utilities.createSecureHash, and starts a new BackendCaller with an Activity and this object as
 * the response handler. BackendCaller then calls handleResponse, which switches on the call type
 * and casts the response object for a private handler. Handlers write results into the shared
 * State from StateHolder, persist it in some cases, refresh the screen they get from
 * MyApplication, and report failures with a red toast or a dialog; several end in
 * handleStandardErrors. Some calls chain into others: a login or overview answer starts a
 * fill-local-cache call, whose answer runs the app version check (login screen) or the
 * post-refresh steps (other screens), and a found-POIs answer always leads to a timeline request.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welsalia.fahrradwettbewerb.library.backend.BackendCaller;
import com.welsalia.fahrradwettbewerb.library.backend.BackendCallerResponseHandler;
import com.welsalia.fahrradwettbewerb.library.backend.BackendRequest;
import com.welsalia.fahrradwettbewerb.library.backend.BackendResponse;
import com.welsalia.fahrradwettbewerb.library.backend.BaseResponse;
import com.welsalia.fahrradwettbewerb.library.backend.Bike;
import com.welsalia.fahrradwettbewerb.library.backend.CallType;
import com.welsalia.fahrradwettbewerb.library.backend.CheckAppVersionRequest;
import com.welsalia.fahrradwettbewerb.library.backend.CheckAppVersionResponse;
import com.welsalia.fahrradwettbewerb.library.backend.CheckAppVersionResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.ChooseGoalRequest;
import com.welsalia.fahrradwettbewerb.library.backend.ChooseGoalResponse;
import com.welsalia.fahrradwettbewerb.library.backend.ConfirmFriendRequest;
import com.welsalia.fahrradwettbewerb.library.backend.ConfirmFriendResponse;
import com.welsalia.fahrradwettbewerb.library.backend.DeleteCustomGoalRequest;
import com.welsalia.fahrradwettbewerb.library.backend.DeleteCustomGoalResponse;
import com.welsalia.fahrradwettbewerb.library.backend.DeleteFriendRequest;
import com.welsalia.fahrradwettbewerb.library.backend.DeleteFriendResponse;
import com.welsalia.fahrradwettbewerb.library.backend.DienstfahrtPointData;
import com.welsalia.fahrradwettbewerb.library.backend.DynamicChallengesRequest;
import com.welsalia.fahrradwettbewerb.library.backend.DynamicChallengesResponse;
import com.welsalia.fahrradwettbewerb.library.backend.FillLocalCacheRequest;
import com.welsalia.fahrradwettbewerb.library.backend.Friend;
import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchRequest;
import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchResponse;
import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.FriendSearchResultDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.FriendshipRaceDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.GetFoundPOIsRequest;
import com.welsalia.fahrradwettbewerb.library.backend.GetFoundPOIsResponse;
import com.welsalia.fahrradwettbewerb.library.backend.GetMyRacesRequest;
import com.welsalia.fahrradwettbewerb.library.backend.GetMyRacesResponse;
import com.welsalia.fahrradwettbewerb.library.backend.GetRaceRankingRequest;
import com.welsalia.fahrradwettbewerb.library.backend.GetRaceRankingResponse;
import com.welsalia.fahrradwettbewerb.library.backend.GetTeamMembersRequest;
import com.welsalia.fahrradwettbewerb.library.backend.GetTeamMembersResponse;
import com.welsalia.fahrradwettbewerb.library.backend.GoalsRequest;
import com.welsalia.fahrradwettbewerb.library.backend.GoalsResponse;
import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;
import com.welsalia.fahrradwettbewerb.library.backend.LastEntriesDataEntry;
import com.welsalia.fahrradwettbewerb.library.backend.LoginRequest;
import com.welsalia.fahrradwettbewerb.library.backend.LoginResponse;
import com.welsalia.fahrradwettbewerb.library.backend.LoginResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.MessageReadRequest;
import com.welsalia.fahrradwettbewerb.library.backend.MessageReadResponse;
import com.welsalia.fahrradwettbewerb.library.backend.MessagesRequest;
import com.welsalia.fahrradwettbewerb.library.backend.MessagesResponse;
import com.welsalia.fahrradwettbewerb.library.backend.OpenweathermapRequest;
import com.welsalia.fahrradwettbewerb.library.backend.OpenweathermapResponse;
import com.welsalia.fahrradwettbewerb.library.backend.OverviewRequest;
import com.welsalia.fahrradwettbewerb.library.backend.OverviewResponse;
import com.welsalia.fahrradwettbewerb.library.backend.OverviewResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.POIChallenge;
import com.welsalia.fahrradwettbewerb.library.backend.RankingRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RankingResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RecordRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RecordResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RecordResponseData;
import com.welsalia.fahrradwettbewerb.library.backend.RecordZaehlerstandChangeRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RecordZaehlerstandChangeResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RejectFriendRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RejectFriendResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RemoveGoalRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RemoveGoalResponse;
import com.welsalia.fahrradwettbewerb.library.backend.RzaEntriesRequest;
import com.welsalia.fahrradwettbewerb.library.backend.RzaEntriesResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SaveCustomGoalRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SaveCustomGoalResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SaveFoundPOIsRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SaveFoundPOIsResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SaveRzaEntryRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SaveRzaEntryResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SendFriendRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SendFriendRequestResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SendMessageRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SendMessageResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SponsorsBannerRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SponsorsBannerResponse;
import com.welsalia.fahrradwettbewerb.library.backend.SponsorsRequest;
import com.welsalia.fahrradwettbewerb.library.backend.SponsorsResponse;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEvent;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEventsRequest;
import com.welsalia.fahrradwettbewerb.library.backend.TimelineEventsResponse;
import com.welsalia.fahrradwettbewerb.library.backend.UpdateEntryRequest;
import com.welsalia.fahrradwettbewerb.library.backend.UpdateEntryResponse;
import com.welsalia.fahrradwettbewerb.library.backend.UpdateEntryResponseData;
import com.welsalia.fahrradwettbewerb.library.util.AlertDialogDecisionHandler;
import com.welsalia.fahrradwettbewerb.library.util.FileCache;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

import static com.welsalia.fahrradwettbewerb.library.Constants.TOAST_Y_OFFSET;

/**
 * Acts as the BackendCallerResponseHandler for every BackendCaller it creates, so all answers come
 * back through handleResponse. Apart from the application reference it keeps no fields of its own;
 * request data comes from the arguments or from StateHolder.getState(), and results go back into
 * that same State object.
 */
public class Controller implements BackendCallerResponseHandler {

    private static final Logger logger = Logger.getLogger(Controller.class);

    // key used for signing the backend requests
    private static final String SECURE_HASH_KEY = "YOUR_SECURE_HASH_KEY";

    /**
     * Upper bound for a recorded distance and for a custom goal value. recordValueAsynchronously
     * and saveCustomGoalAsynchronously lower anything larger to it before logging, hashing and
     * sending, so a value of 150000 is sent and hashed as 100000. No lower bound is applied, so
     * zero or negative values pass through unchanged.
     */
    private static final float MAX_ALLOWED_DISTANCE_PER_ACTIVITY_IN_KM = 100000.0F;

    /**
     * Compared in handleAppVersionCheckResponse with the version code the backend reports for this
     * app's package. Only a strictly greater backend value triggers the new-version message: with
     * this value, a backend answer of 124 triggers it, while 123 or 0 does not.
     */
    private static final int APP_VERSION_CODE = 123;

    /**
     * Kept so each method can cast it to MyApplication and look up the activity that should
     * receive a call's answer, such as the login, rankings, messages or goals screen. Those
     * lookups return whichever instance MyApplication has registered at the time of the call.
     */
    private Application application;


    public Controller(Application application) {
        this.application = application;
    }


    /**
     * Starts the CHECK_APP_VERSION call on the login activity registered in MyApplication. The
     * request object is empty and has no hash. It is started from handleFillLocalCacheResponse
     * when the origin is a login screen, and its handler finishes that login screen on every
     * outcome. This call and fillLocalCacheAsynchronously use the four-argument BackendCaller
     * constructor with (false, 1); those arguments are interpreted by BackendCaller.
     */
    public void checkAppVersionAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.CHECK_APP_VERSION);
        CheckAppVersionRequest requestObj = new CheckAppVersionRequest();
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getAbstractLoginActivity(), this, false, 1).execute(request);
    }


    /**
     * Sends the POI challenge data taken from a login or overview answer as a FILL_LOCAL_CACHE
     * call. The answer's content is not read. handleFillLocalCacheResponse only looks at the type
     * of originatingActivity to choose the next step, so the activity passed here decides whether
     * the login flow continues or the post-refresh steps run.
     */
    public void fillLocalCacheAsynchronously(POIChallenge[] poiChallenges, Activity originatingActivity) {
        logger.i("++++ fillLocalCacheAsynchronously() was called");
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.FILL_LOCAL_CACHE);
        FillLocalCacheRequest requestObj = new FillLocalCacheRequest();
        requestObj.setPoiChallenges(poiChallenges);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this, false, 1).execute(request);
    }


    /**
     * Builds the LOGIN request from the username stored in State and the given password. A null
     * password means logging in with the stored login cookie: the request carries the username and
     * a null password, and the hash uses an empty string in the password position. For example,
     * user "u1" with no password is hashed as ("u1", ""), and with password "p" as ("u1", "p").
     */
    public void processLoginAsynchronously(String password) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.LOGIN);
        // The two log lines record only the login mode and the username; the password is printed
        // as *** and never reaches the log.
        if (password == null) {
            logger.i("logging in with login cookie");
            logger.i("username: " + StateHolder.getState().username);
        } else {
            logger.i("logging in with user/pwd: " + StateHolder.getState().username + "/***");
        }
        LoginRequest requestObj = new LoginRequest();
        requestObj.setUser(StateHolder.getState().username);
        requestObj.setPassword(password);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY, StateHolder.getState().username,
                password == null ? "" : password);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        // Uses the two-argument BackendCaller form. handleLoginResponse then reads the views of
        // the registered login activity directly, so this call expects that login screen to still
        // exist when the answer arrives.
        new BackendCaller(((MyApplication)application).getAbstractLoginActivity(), this).execute(request);
    }


    /**
     * Requests the overview data for the user id in State. The hash covers only that id. A
     * successful answer refreshes the counters, ranks, bikes, friends and RZA fields in State and
     * then starts a fill-local-cache call with the same originatingActivity. That activity
     * therefore also decides which post-refresh step runs in the end.
     */
    public void getOverviewAsynchronously(Activity originatingActivity) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.OVERVIEW);
        logger.i("fetching overview data");
        OverviewRequest requestObj = new OverviewRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Sends one recorded ride. It first applies the distance cap, replaces the current toast with
     * a 'saving' toast, and then fills the RecordRequest. Altitude (hoehenmeter) values that are
     * null or below zero are sent as null, and pause time is converted to whole seconds.
     * handleRecordResponse gets the answer on originatingActivity and looks up the record and
     * overview screens itself.
     */
    public void recordValueAsynchronously(Activity originatingActivity, float value, Integer hoehenmeter, long pauseTimeMillis,
            int userBikeId, String recordingDate, String submissionType, boolean gpsTracked, boolean dienstfahrt, String userInfo,
            DienstfahrtPointData start, DienstfahrtPointData end) {
        // The cap is applied before the value is logged, sent and hashed, so all three see the
        // same capped number.
        if (value > MAX_ALLOWED_DISTANCE_PER_ACTIVITY_IN_KM) {
            value = MAX_ALLOWED_DISTANCE_PER_ACTIVITY_IN_KM;
        }

        // Cancels whatever toast LastToastHolder still tracks before showing the short 'saving'
        // toast, and registers the new one. Any later toast from the answer handler can then
        // cancel it in the same way, so messages replace each other instead of queueing.
        LastToastHolder.cancelLastToast();
        String text = originatingActivity.getResources().getString(R.string.saving);
        Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
        toast.show();
        LastToastHolder.setLastToast(toast);

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.RECORD);
        // Locale.US forces a decimal point, so the log shows 12.30 and not 12,30 on devices with a
        // comma locale. The same format is used for the hash below.
        logger.i("recording value/hoehenmeter/pauseTimeMillis/submissionType/sRad/date/gpsTracked: " + String.format(Locale.US, "%.2f", value) +
                "/" + hoehenmeter + "/" + pauseTimeMillis + "/" + submissionType + "/" + userBikeId + "/" + recordingDate + "/" + gpsTracked);
        RecordRequest requestObj = new RecordRequest();
        requestObj.setValue(value);
        // A negative altitude is sent as null, the same as a missing one. For example, -5 becomes
        // null, while 0 and 120 are sent as they are.
        if (hoehenmeter == null || hoehenmeter < 0) {
            requestObj.setHoehenmeter(null);
        } else {
            requestObj.setHoehenmeter(hoehenmeter);
        }
        // Integer division drops the milliseconds: 90999 ms becomes 90 seconds. The result is then
        // cast to int.
        requestObj.setPausetime((int)(pauseTimeMillis / 1000));
        requestObj.setSubmission_type(submissionType);
        requestObj.setS_Rad(userBikeId);
        requestObj.setDate(recordingDate);
        requestObj.setGpsTracked(gpsTracked);
        requestObj.setDienstfahrt(dienstfahrt);
        requestObj.setUserInfo(userInfo);
        requestObj.setStart(start);
        requestObj.setEnd(end);
        // The hash covers, in this order: the value with two decimals in Locale.US (12.345 becomes
        // "12.35"), the submission type, the bike id, the date, gpsTracked as "true" or "false",
        // and a trailing null. Altitude, pause time, the dienstfahrt flag, user info and the start
        // and end points are sent but are not part of it. Changing this format or argument order
        // changes the signature that goes with the request.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY, String.format(Locale.US, "%.2f", value),
                submissionType, String.valueOf(userBikeId), recordingDate, String.valueOf(gpsTracked), null);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Requests the friendship-race rankings for the current user, signed with the user id alone.
     * The answer goes to the RankingsActivity registered in MyApplication, and
     * handleRankingResponse touches its views straight away.
     */
    public void getRankingsAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.RANKING);
        logger.i("fetching rankings for userId " + StateHolder.getState().userId);
        RankingRequest requestObj = new RankingRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getRankingsActivity(), this).execute(request);
    }


    /**
     * Sends a changed timeline entry. The passed entry object is modified in place: a null,
     * infinite or NaN value is set to null before it is logged, sent and hashed. The caller
     * therefore sees that change too. A 'saving' toast replaces any current toast first.
     */
    public void updateEntryAsynchronously(LastEntriesDataEntry entry, Integer S_Fahrt, String userInfo, Activity originatingActivity) {
        LastToastHolder.cancelLastToast();
        String text = originatingActivity.getResources().getString(R.string.saving);
        Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
        toast.show();
        LastToastHolder.setLastToast(toast);

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.UPDATE_ENTRY);
        State state = StateHolder.getState();
        // NaN and infinity cannot be formatted as a meaningful "%.2f" number for the hash or the
        // backend, so they are treated like a missing value. For example, Float.NaN leads to a
        // null value field and a null first hash component.
        if (entry.getValue() == null || entry.getValue().isInfinite() || entry.getValue().isNaN()) {
            entry.setValue(null);
        }
        logger.i("updating last entry S_Person/S_Rad/Datum/value/hoehenmeter: " + state.userId + "/" +
                entry.getS_Rad() + "/" + entry.getDatum() + "/" +
                (entry.getValue() == null ? null : String.format(Locale.US, "%.2f", entry.getValue())) + "/" +
                entry.getHoehenmeter());

        UpdateEntryRequest requestObj = new UpdateEntryRequest();
        requestObj.setValue(entry.getValue());
        // Same altitude rule as in recordValueAsynchronously: a null or negative altitude is sent
        // as null.
        if (entry.getHoehenmeter() == null || entry.getHoehenmeter() < 0) {
            requestObj.setHoehenmeter(null);
        } else {
            requestObj.setHoehenmeter(entry.getHoehenmeter());
        }
        requestObj.setS_Rad(entry.getS_Rad());
        requestObj.setS_Person(state.userId);
        requestObj.setDate(entry.getDatum());
        requestObj.setS_Fahrt(S_Fahrt);
        requestObj.setUserInfo(userInfo);
        // Hash order: value (two decimals, Locale.US, or null), bike id, user id, date, trailing
        // null. S_Fahrt, the altitude and userInfo are sent but are not part of it.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                entry.getValue() == null ? null : String.format(Locale.US, "%.2f", entry.getValue()),
                String.valueOf(entry.getS_Rad()), String.valueOf(state.userId), entry.getDatum(),
                null);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Returns without any request when MyApplication reports messaging as disabled for the user's
     * region. markMessageAsReadAsynchronously and sendMessageAsynchronously check the same flag
     * first, so none of the three messaging calls reach the backend in such a region.
     */
    public void getMessagesAsynchronously() {
        if (!((MyApplication)application).messagingEnabled(StateHolder.getState().region)) {
            return;
        }

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.MESSAGES);
        logger.i("fetching messages for userId " + StateHolder.getState().userId);
        MessagesRequest requestObj = new MessagesRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getMessagesActivity(), this).execute(request);
    }


    /**
     * Marks one message as read. The hash covers the user id and the message id. On success
     * handleMessageReadResponse drops the cached messages and makes the messages screen load them
     * again.
     */
    public void markMessageAsReadAsynchronously(int messageId) {
        if (!((MyApplication)application).messagingEnabled(StateHolder.getState().region)) {
            return;
        }

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.MESSAGE_READ);
        logger.i("marking message as read (messageId: " + messageId + ")");
        MessageReadRequest requestObj = new MessageReadRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setMessage_id(messageId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(messageId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getMessagesActivity(), this).execute(request);
    }


    /**
     * Sends a message from senderId. It takes the messages activity from MyApplication for both
     * the 'sending' toast and the answer, so that screen must be open; the subject and the text go
     * into the hash unchanged.
     */
    public void sendMessageAsynchronously(int senderId, List<Integer> recipients, String subject, String text) {
        if (!((MyApplication)application).messagingEnabled(StateHolder.getState().region)) {
            return;
        }

        // The activity is fetched before the toast because the toast needs its resources. The same
        // instance is fetched again when the BackendCaller is created.
        MessagesActivity messagesActivity = ((MyApplication)application).getMessagesActivity();
        LastToastHolder.cancelLastToast();
        String toastText = messagesActivity.getResources().getString(R.string.sending);
        Toast toast = Toast.makeText(messagesActivity, toastText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
        toast.show();
        LastToastHolder.setLastToast(toast);

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SEND_MESSAGE);
        logger.i("sending message sender/recipients/subject/text: " + senderId + "/" + recipients + "/" + subject + "/" + text);
        // Joins recipient ids with commas and no spaces: [4, 7, 9] becomes "4,7,9", and [4]
        // becomes "4". An empty list gives an empty string. The same joined string goes into both
        // the request field and the hash.
        StringBuilder recipientsAsString = new StringBuilder();
        if (recipients.size() > 0) {
            recipientsAsString.append(recipients.get(0));
            for (int i = 1; i < recipients.size(); i++) {
                recipientsAsString.append(",");
                recipientsAsString.append(recipients.get(i));
            }
        }
        SendMessageRequest requestObj = new SendMessageRequest();
        requestObj.setS_Person(senderId);
        requestObj.setRecipients(recipientsAsString.toString());
        requestObj.setSubject(subject);
        requestObj.setMessage(text);
        // Hash order is sender id, joined recipients, subject and text. Editing any of them after
        // hashing would make the request and its signature disagree.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(senderId),
                recipientsAsString.toString(),
                subject,
                text);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getMessagesActivity(), this).execute(request);
    }


    /**
     * Asks for weather data for the given location. The request carries no user id and no hash;
     * the flag tells the request whether the system is still trying to refresh the location. The
     * answer is shown by the WeatherActivity registered in MyApplication.
     */
    public void getWeatherAsynchronously(Location currentLocation, boolean systemTriesToRefreshLocation) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.OPENWEATHERMAP);
        logger.i("fetching weather info");
        OpenweathermapRequest requestObj = new OpenweathermapRequest();
        requestObj.setLocation(currentLocation);
        requestObj.setSystemTriesToRefreshLocation(systemTriesToRefreshLocation);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getWeatherActivity(), this).execute(request);
    }


    /**
     * Fetches the sponsors banner for the login activity, with no user id and no hash. It uses the
     * four-argument BackendCaller form with (false, 3), unlike the (false, 1) calls above. A
     * failed answer is only logged.
     */
    public void getSponsorsBannerAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.GET_SPONSORS_BANNER);
        logger.i("fetching sponsors banner");
        SponsorsBannerRequest requestObj = new SponsorsBannerRequest();
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getAbstractLoginActivity(), this, false, 3).execute(request);
    }


    /**
     * Fetches sponsor information without a user id or hash. The answer is rendered by the
     * registered SponsorsActivity.
     */
    public void getSponsorsAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SPONSORS);
        logger.i("fetching sponsors info");
        SponsorsRequest requestObj = new SponsorsRequest();
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getSponsorsActivity(), this).execute(request);
    }


    /**
     * Deletes a meter-reading (Zaehlerstand) entry. It uses the same request type as a meter
     * change, with value -1 marking the deletion. The hash carries the text "-1" in the meter
     * value position. Its answer goes through handleDeleteZaehlerstandEntryResponse, which finds
     * its screen on its own instead of using originatingActivity.
     */
    public void deleteZahlerstandEntryAsynchronously(Activity originatingActivity, int sRad, String date,
            Integer S_Fahrt) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.DELETE_ZAEHLERSTAND_ENTRY);
        logger.i("deleting zaehlerstand entry");
        RecordZaehlerstandChangeRequest requestObj = new RecordZaehlerstandChangeRequest();
        requestObj.setDate(date);
        // The value -1 is what separates this request from a real reading in
        // recordZaehlerstandChangeAsynchronously, which sends the meter value itself.
        requestObj.setValue((float)-1);
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setS_Rad(sRad);
        requestObj.setS_Fahrt(S_Fahrt);
        // Hash order is user id, bike id, value and date, the same order as the meter change
        // below, so the two hashes differ only in the value part.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(sRad),
                "-1",
                date);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Records a meter change for a bike. The meter value is sent as a float but hashed as integer
     * text: 1234 is sent as 1234.0 and hashed as "1234".
     */
    public void recordZaehlerstandChangeAsynchronously(Activity originatingActivity, int sRad, int currentMeterValue, String date,
            Integer S_Fahrt) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.RECORD_ZAEHLERSTAND_CHANGE);
        logger.i("recording zaehlerstand change");
        RecordZaehlerstandChangeRequest requestObj = new RecordZaehlerstandChangeRequest();
        requestObj.setDate(date);
        requestObj.setValue((float)currentMeterValue);
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setS_Rad(sRad);
        requestObj.setS_Fahrt(S_Fahrt);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(sRad),
                String.valueOf(currentMeterValue),
                date);
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Requests the goals page data for the current user, signed with the user id. GoalsActivity
     * rebuilds itself from the whole response object.
     */
    public void getGoalsAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.GOALS);
        logger.i("fetching goals info");
        State state = StateHolder.getState();
        GoalsRequest requestObj = new GoalsRequest();
        requestObj.setS_Person(state.userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getGoalsActivity(), this).execute(request);
    }


    /**
     * Selects goal goalId for the user. The hash covers the user id and the goal id. A successful
     * answer is passed as a whole to GoalsActivity.rebuildGoalsPage.
     */
    public void chooseGoalAsynchronously(int goalId) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.CHOOSE_GOAL);
        logger.i("choosing goal");
        State state = StateHolder.getState();
        ChooseGoalRequest requestObj = new ChooseGoalRequest();
        requestObj.setS_Person(state.userId);
        requestObj.setS_Ziel(goalId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(goalId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getGoalsActivity(), this).execute(request);
    }


    /**
     * Removes a chosen goal. The hash covers the same fields as in chooseGoalAsynchronously, so
     * the call type is what separates the two requests.
     */
    public void removeGoalAsynchronously(int goalId) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.REMOVE_GOAL);
        logger.i("removing goal");
        State state = StateHolder.getState();
        RemoveGoalRequest requestObj = new RemoveGoalRequest();
        requestObj.setS_Person(state.userId);
        requestObj.setS_Ziel(goalId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(goalId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getGoalsActivity(), this).execute(request);
    }


    /**
     * Creates or updates a custom goal. A null goalId means a new goal, and S_Ziel is then left
     * unset. The value is capped like a ride distance, so a goal of 250000 is saved as 100000.
     */
    public void saveCustomGoalAsynchronously(Integer goalId, String title, String description, float value, boolean compatible,
            String erfuellungAb, String erfuellungBis) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SAVE_CUSTOM_GOAL);
        logger.i("saving custom goal");
        if (value > MAX_ALLOWED_DISTANCE_PER_ACTIVITY_IN_KM) {
            value = MAX_ALLOWED_DISTANCE_PER_ACTIVITY_IN_KM;
        }
        State state = StateHolder.getState();
        SaveCustomGoalRequest requestObj = new SaveCustomGoalRequest();
        requestObj.setS_Person(state.userId);
        // Only an existing goal id is copied. Unboxing a null Integer into the setter would throw
        // a NullPointerException.
        if (goalId != null) {
            requestObj.setS_Ziel(goalId);
        }
        requestObj.setTitle(title);
        requestObj.setDescription(description);
        requestObj.setValue(value);
        requestObj.setWettbewerbsbezogen(compatible);
        requestObj.setErfuellung_ab(erfuellungAb);
        requestObj.setErfuellung_bis(erfuellungBis);
        // String.valueOf on a null Integer yields the text "null", so a new goal is hashed as
        // (userId, "null"). Title, description, value, dates and the compatible flag are not
        // hashed.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(goalId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getGoalsActivity(), this).execute(request);
    }


    /**
     * Deletes a custom goal by id, signed with the user id and goal id.
     */
    public void deleteCustomGoalAsynchronously(int goalId) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.DELETE_CUSTOM_GOAL);
        logger.i("deleting custom goal");
        State state = StateHolder.getState();
        DeleteCustomGoalRequest requestObj = new DeleteCustomGoalRequest();
        requestObj.setS_Person(state.userId);
        requestObj.setS_Ziel(goalId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(goalId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getGoalsActivity(), this).execute(request);
    }


    /**
     * Logs the user out locally. It clears cookies in HttpClient and in WebViews, sets the login
     * cookie value and login status in State to null, persists State, opens the main activity
     * class from MyApplication and finishes the calling screen. Other State fields, such as the
     * user id, are left as they are.
     */
    public void processLogout(Activity activityToFinish) {
        logger.i("erasing login cookie value and fb user data");
        // Cookies are cleared before State is persisted, so the stored state and the cookie stores
        // agree that there is no session.
        new HttpClient().eraseAllCookies();
        Utilities.clearAllCookiesCollectedInWebViews(activityToFinish);
        State state = StateHolder.getState();
        state.loginCookieValue = null;
        state.loginStatus = null;
        // Persisting before startActivity means the newly started screen reads the cleared login
        // cookie and status.
        Utilities.explicitlyPersistState(activityToFinish);
        logger.i("starting login activity");
        activityToFinish.startActivity(new Intent(activityToFinish, ((MyApplication)application).getMainActivityClass()));
        logger.i("§§§§ finishing calling activity §§§§");
        activityToFinish.finish();
    }


    /**
     * Requests the timeline events for the current user. It is also started at the end of
     * handleGetFoundPOIsResponseAndGetTimelineEvents on every outcome. The answer goes to the
     * registered TimelineActivity, whose views the handler uses directly.
     */
    public void getTimelineEventsAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.TIMELINE_EVENTS);
        logger.i("fetching timeline events for userId " + StateHolder.getState().userId);
        TimelineEventsRequest requestObj = new TimelineEventsRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getTimelineActivity(), this).execute(request);
    }


    /**
     * Requests the RZA entries for the current user. The answer updates rzaJourneyPercentage and
     * rzaEntries in State and rebuilds the RZA screen.
     */
    public void getRzaEntriesAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.RZA_ENTRIES);
        logger.i("fetching RZA entries for userId " + StateHolder.getState().userId);
        RzaEntriesRequest requestObj = new RzaEntriesRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getRzaActivity(), this).execute(request);
    }


    /**
     * Saves one RZA entry (date and amount). The hash covers user id, date and amount; the
     * eintragAlsFahrt flag is sent but not hashed.
     */
    public void saveRzaEntryAsynchronously(String date, int rza_amount, boolean eintragAlsFahrt) {
        MotherOfAllActivities originatingActivity = ((MyApplication)application).getRzaActivity();
        // The answer goes to the RZA screen when it is registered, otherwise to the timeline
        // screen. handleSaveRzaEntryResponse applies the same fallback again on its own.
        if (originatingActivity == null) {
            originatingActivity = ((MyApplication)application).getTimelineActivity();
        }

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SAVE_RZA_ENTRY);
        logger.i("saving RZA entry for userId " + StateHolder.getState().userId);
        SaveRzaEntryRequest requestObj = new SaveRzaEntryRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setDate(date);
        requestObj.setRza_amount(rza_amount);
        requestObj.setEintragAlsFahrt(eintragAlsFahrt);
        // Hash order is user id, date, amount. For example, (7, "01.03.2024", 1) becomes ("7",
        // "01.03.2024", "1").
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                date,
                String.valueOf(rza_amount));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Searches for users by first name, last name and email. The request fields get the raw
     * arguments. For the hash, String.valueOf turns a null argument into the text "null".
     */
    public void findFriendsAsynchronously(String firstName, String lastName, String email) {
        FriendSearchActivity originatingActivity = ((MyApplication)application).getFriendSearchActivity();
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SEARCH_FRIENDS);
        logger.i("searching for friends of userId " + StateHolder.getState().userId);
        FriendSearchRequest requestObj = new FriendSearchRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setFind_email(email);
        requestObj.setFind_vorname(firstName);
        requestObj.setFind_nachname(lastName);
        // Hash order is user id, first name, last name, email. This differs from the order in
        // which the request fields are set.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(firstName),
                String.valueOf(lastName),
                String.valueOf(email));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Sends a friend request to friendUserId. This and the three calls below build identical
     * requests and hashes (user id, friend id); only the call type differs. All four answers go
     * through handleInviteDeleteConfirmRejectFriendResponse, and only the success string changes.
     */
    public void sendFriendRequestAsynchronously(int friendUserId, Activity originatingActivity) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SEND_FRIEND_REQUEST);
        logger.i("sending friend request from userId " + StateHolder.getState().userId + " to friend userId " + friendUserId);
        SendFriendRequest requestObj = new SendFriendRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setId_friend(friendUserId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(friendUserId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Deletes an existing friendship. The answer shows the 'deleted' string. When sent from a
     * rankings screen, the rankings are reset and fetched again.
     */
    public void deleteFriendAsynchronously(int friendUserId, Activity originatingActivity) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.DELETE_FRIEND);
        logger.i("sending delete friend request from userId " + StateHolder.getState().userId + " for friend userId " + friendUserId);
        DeleteFriendRequest requestObj = new DeleteFriendRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setId_friend(friendUserId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(friendUserId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Confirms a pending friend request from friendUserId. The success toast uses the 'confirmed'
     * string.
     */
    public void confirmFriendAsynchronously(int friendUserId, Activity originatingActivity) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.CONFIRM_FRIEND);
        logger.i("sending confirm friend request from userId " + StateHolder.getState().userId + " for friend userId " + friendUserId);
        ConfirmFriendRequest requestObj = new ConfirmFriendRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setId_friend(friendUserId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(friendUserId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Rejects a pending friend request from friendUserId. The success toast uses the 'rejected'
     * string.
     */
    public void rejectFriendAsynchronously(int friendUserId, Activity originatingActivity) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.REJECT_FRIEND);
        logger.i("sending reject friend request from userId " + StateHolder.getState().userId + " for friend userId " + friendUserId);
        RejectFriendRequest requestObj = new RejectFriendRequest();
        requestObj.setS_Person(StateHolder.getState().userId);
        requestObj.setId_friend(friendUserId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId),
                String.valueOf(friendUserId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Uploads the ids of POIs found on the device but not yet saved. For GOBLIN, LIGHTHOUSE and
     * COLLECTINGFUN it merges the unsaved lists of every challenge of that type into one request.
     * When nothing is unsaved it returns without a call. After a successful save,
     * handleSaveFoundPOIsResponse removes the sent ids from the local unsaved lists.
     */
    public void saveFoundPOIsAsynchronously(Activity originatingActivity, POIType poiType, FileCache fileCache) {
        State state = StateHolder.getState();

        List<String> unsavedFoundPOIIds = new ArrayList<>();
        String[] poiIdsToSend = null;
        switch (poiType) {
            case GOBLIN:
            case LIGHTHOUSE:
            case COLLECTINGFUN:
                logger.i("getting unsaved found pois of all collectingfun challenges now");
                // Lists are read per challenge id that MyApplication knows for the type, using the
                // given FileCache. addAll keeps duplicates, so an id unsaved in two challenges is
                // sent twice.
                for (Integer challengeId : ((MyApplication)originatingActivity.getApplication()).getPOIChallengeIdsForPoiType(poiType)) {
                    List<String> unsavedFoundPOIIdsOfSingleChallenge = Utilities.getUnsavedFoundPOIIds(poiType, challengeId, state,
                            originatingActivity.getApplication(), fileCache);
                    unsavedFoundPOIIds.addAll(unsavedFoundPOIIdsOfSingleChallenge);
                }
                poiIdsToSend = unsavedFoundPOIIds.toArray(new String[0]);
                // The empty check follows the array conversion but comes before any request is
                // built, so an empty list never reaches the backend.
                if (unsavedFoundPOIIds.size() == 0) {
                    logger.i("nothing to save");
                    return;
                }
                break;
        }

        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.SAVE_FOUND_POIS);
        logger.i("saving found POI(s) of type " + poiType.name());
        logger.i("IDs to save: " + poiIdsToSend.toString());
        SaveFoundPOIsRequest requestObj = new SaveFoundPOIsRequest();
        requestObj.setPoiType(poiType);
        requestObj.setS_Person(state.userId);
        requestObj.setKobold_id(poiIdsToSend);
        // The ids are joined with commas for the hash, for example ["a", "b"] becomes "a,b". The
        // array order therefore matters for the signature.
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(state.userId),
                TextUtils.join(",", poiIdsToSend));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Convenience form without a challenge: passing null leaves S_Aktion unset.
     */
    public void getFoundPOIsAndThenTimelineEventsAsynchronously(Activity originatingActivity) {
        getFoundPOIsAndThenTimelineEventsAsynchronously(originatingActivity, null);
    }


    /**
     * Fetches the POI ids the backend has recorded as found. Its handler merges them into the
     * local found lists per challenge and then always requests timeline events, whether or not
     * this call succeeded.
     */
    public void getFoundPOIsAndThenTimelineEventsAsynchronously(Activity originatingActivity, Integer aktionId) {
        State state = StateHolder.getState();
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.GET_FOUND_POIS);
        logger.i("[KOBOLDE FOUND ALL] fetching found POIs - " + state.userId + " / " + aktionId);
        GetFoundPOIsRequest requestObj = new GetFoundPOIsRequest();
        requestObj.setS_Person(state.userId);
        // A null or 0 aktionId both mean no challenge filter; any other id is sent as S_Aktion.
        // The hash covers only the user id either way.
        if (aktionId != null && aktionId != 0) {
            requestObj.setS_Aktion(aktionId);
        }
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(state.userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(originatingActivity, this).execute(request);
    }


    /**
     * Requests the dynamic challenges for the current user, signed with the user id. The answer
     * goes to the registered DynamicChallengesActivity.
     */
    public void getDynamicChallengesAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.DYNAMIC_CHALLENGES);
        logger.i("fetching dynamic challenges info");
        State state = StateHolder.getState();
        DynamicChallengesRequest requestObj = new DynamicChallengesRequest();
        requestObj.setS_Person(state.userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getDynamicChallengesActivity(), this).execute(request);
    }


    /**
     * Requests the team races the user takes part in. The hash covers only the user id.
     */
    public void getTeamRacesAsynchronously() {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.TEAM_RACES);
        logger.i("fetching team races info");
        State state = StateHolder.getState();
        GetMyRacesRequest requestObj = new GetMyRacesRequest();
        requestObj.setS_Person(state.userId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getTeamRacesActivity(), this).execute(request);
    }


    /**
     * Requests the ranking of one team race. raceId is sent but not hashed; the hash holds only
     * the user id.
     */
    public void getTeamRaceRankingAsynchronously(int raceId) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.TEAM_RACE_RANKING);
        logger.i("fetching team race ranking info");
        State state = StateHolder.getState();
        GetRaceRankingRequest requestObj = new GetRaceRankingRequest();
        requestObj.setS_Person(state.userId);
        requestObj.setRace_id(raceId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getTeamRaceRankingActivity(), this).execute(request);
    }


    /**
     * Requests the members of one team in one race. Race and team ids are sent but not hashed.
     */
    public void getTeamMembersAsynchronously(int raceId, int teamId) {
        BackendRequest request = new BackendRequest();
        request.setCallType(CallType.TEAM_MEMBERS);
        logger.i("fetching team members info");
        State state = StateHolder.getState();
        GetTeamMembersRequest requestObj = new GetTeamMembersRequest();
        requestObj.setS_Person(state.userId);
        requestObj.setRace_id(raceId);
        requestObj.setTeam_id(teamId);
        String secureText = Utilities.createSecureHash(SECURE_HASH_KEY,
                String.valueOf(StateHolder.getState().userId));
        requestObj.setSecure(secureText);
        request.setRequestObj(requestObj);
        new BackendCaller(((MyApplication)application).getTeamMembersActivity(), this).execute(request);
    }


    /**
     * BackendCaller's callback for every request started here. The response object is cast to the
     * type that the request's call type implies, so pairing a call type with a different response
     * class would throw ClassCastException. State is read once and passed on, so all handlers
     * write into the same instance.
     */
    @Override
    public void handleResponse(BackendResponse backendResponse, Activity originatingActivity) {
        logger.i("response handler was called");
        State state = StateHolder.getState();
        Object responseObj = backendResponse.getResponseObj();

        // DELETE_ZAEHLERSTAND_ENTRY reuses RecordZaehlerstandChangeResponse, and the four friend
        // call types share one handler with different success strings. Every other case maps to
        // its own handler.
        switch (backendResponse.getCallType()) {
            case CHECK_APP_VERSION:
                handleAppVersionCheckResponse(originatingActivity, backendResponse, (CheckAppVersionResponse)responseObj, state);
                break;
            case FILL_LOCAL_CACHE:
                handleFillLocalCacheResponse(originatingActivity, state);
                break;
            case LOGIN:
                handleLoginResponse(backendResponse, (LoginResponse)responseObj, state);
                break;
            case OVERVIEW:
                handleOverviewResponse(backendResponse, (OverviewResponse)responseObj, state, originatingActivity);
                break;
            case RECORD:
                // The RECORD case also passes the distance that BackendResponse reports as just
                // recorded.
                handleRecordResponse(backendResponse, (RecordResponse)responseObj, state, backendResponse.getDistanceKmJustRecorded(), originatingActivity);
                break;
            case RANKING:
                handleRankingResponse(backendResponse, (RankingResponse)responseObj, state);
                break;
            case UPDATE_ENTRY:
                handleUpdateEntryResponse(backendResponse, (UpdateEntryResponse)responseObj, state, originatingActivity);
                break;
            case MESSAGES:
                handleMessagesResponse(backendResponse, (MessagesResponse)responseObj, state);
                break;
            case MESSAGE_READ:
                handleMessageReadResponse(backendResponse, (MessageReadResponse)responseObj, state);
                break;
            case SEND_MESSAGE:
                handleSendMessageResponse(backendResponse, (SendMessageResponse)responseObj, state);
                break;
            case OPENWEATHERMAP:
                handleOpenweathermapResponse(backendResponse, (OpenweathermapResponse)responseObj, state);
                break;
            case GET_SPONSORS_BANNER:
                handleSponsorsBannerResponse(backendResponse, (SponsorsBannerResponse)responseObj, state);
                break;
            case SPONSORS:
                handleSponsorsResponse(backendResponse, (SponsorsResponse)responseObj, state);
                break;
            case RECORD_ZAEHLERSTAND_CHANGE:
                handleRecordZaehlerstandChangeResponse(backendResponse, (RecordZaehlerstandChangeResponse)responseObj, state, originatingActivity);
                break;
            case DELETE_ZAEHLERSTAND_ENTRY:
                handleDeleteZaehlerstandEntryResponse(backendResponse, (RecordZaehlerstandChangeResponse)responseObj, state);
                break;
            case GOALS:
                handleGoalsResponse(backendResponse, (GoalsResponse)responseObj, state);
                break;
            case CHOOSE_GOAL:
                handleChooseGoalResponse(backendResponse, (ChooseGoalResponse)responseObj, state);
                break;
            case REMOVE_GOAL:
                handleRemoveGoalResponse(backendResponse, (RemoveGoalResponse)responseObj, state);
                break;
            case SAVE_CUSTOM_GOAL:
                handleSaveCustomGoalResponse(backendResponse, (SaveCustomGoalResponse)responseObj, state);
                break;
            case DELETE_CUSTOM_GOAL:
                handleDeleteCustomGoalResponse(backendResponse, (DeleteCustomGoalResponse)responseObj, state);
                break;
            case TIMELINE_EVENTS:
                handleTimelineEventsResponse(backendResponse, (TimelineEventsResponse)responseObj, state);
                break;
            case RZA_ENTRIES:
                handleRzaEntriesResponse(backendResponse, (RzaEntriesResponse)responseObj, state);
                break;
            case SAVE_RZA_ENTRY:
                handleSaveRzaEntryResponse(backendResponse, (SaveRzaEntryResponse)responseObj, state);
                break;
            case SEARCH_FRIENDS:
                handleSearchFriendsResponse(backendResponse, (FriendSearchResponse)responseObj, state);
                break;
            case SEND_FRIEND_REQUEST:
                handleInviteDeleteConfirmRejectFriendResponse(backendResponse, (SendFriendRequestResponse)responseObj, state,
                        R.string.friendRequestWasSent, originatingActivity);
                break;
            case DELETE_FRIEND:
                handleInviteDeleteConfirmRejectFriendResponse(backendResponse, (DeleteFriendResponse)responseObj, state,
                        R.string.deleted, originatingActivity);
                break;
            case CONFIRM_FRIEND:
                handleInviteDeleteConfirmRejectFriendResponse(backendResponse, (ConfirmFriendResponse)responseObj, state,
                        R.string.confirmed, originatingActivity);
                break;
            case REJECT_FRIEND:
                handleInviteDeleteConfirmRejectFriendResponse(backendResponse, (RejectFriendResponse)responseObj, state, R.string.rejected,
                        originatingActivity);
                break;
            case SAVE_FOUND_POIS:
                handleSaveFoundPOIsResponse(backendResponse, (SaveFoundPOIsResponse)responseObj, state, originatingActivity);
                break;
            case GET_FOUND_POIS:
                handleGetFoundPOIsResponseAndGetTimelineEvents(backendResponse, (GetFoundPOIsResponse)responseObj, state,
                        originatingActivity);
                break;
            case DYNAMIC_CHALLENGES:
                handleDynamicChallengesResponse(backendResponse, (DynamicChallengesResponse)responseObj, state);
                break;
            case TEAM_RACES:
                handleTeamRacesResponse(backendResponse, (GetMyRacesResponse)responseObj, state);
                break;
            case TEAM_RACE_RANKING:
                handleTeamRaceRankingResponse(backendResponse, (GetRaceRankingResponse)responseObj, state);
                break;
            case TEAM_MEMBERS:
                handleTeamMembersResponse(backendResponse, (GetTeamMembersResponse)responseObj, state);
                break;
            // A call type without a case is only logged. No screen is updated and no toast is
            // shown.
            default:
                // should never happen
                logger.e("unrecognized call type: " + backendResponse.getCallType());
                break;
        }

    }


    /**
     * Runs after the fill-local-cache step of the login flow. On a successful answer it compares
     * the backend's version code for this app with APP_VERSION_CODE. If the backend's code is
     * higher, it stores a new-version message and the action "goToPlayStorePage" in State as the
     * post-login message and action. It finishes the login activity and starts the post-login
     * activity in every case, so a failed or odd version check never blocks login.
     */
    private void handleAppVersionCheckResponse(Activity originatingActivity, BackendResponse backendResponse,
            CheckAppVersionResponse successResponseObj, State state) {
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get latest app versions call was ok");

            try {
                CheckAppVersionResponseData data = successResponseObj.getLatestVersionCodes();
                // An unknown package name leaves 0, which never exceeds APP_VERSION_CODE, so no
                // new-version message is stored.
                int versionCode = 0;
                // The running app's package name selects which per-app field of the version data
                // is compared. Each case reads a different getter of CheckAppVersionResponseData.
                switch (originatingActivity.getPackageName()) {
                    case "com.welsalia.fahrradwettbewerb.vorarlberg":
                        versionCode = data.getV();
                        break;
                    case "com.welsalia.fahrradwettbewerb.tirol":
                        versionCode = data.getT();
                        break;
                    case "com.welsalia.fahrradwettbewerb.suedtirol":
                        versionCode = data.getST();
                        break;
                    case "com.welsalia.fahrradwettbewerb.liechtenstein":
                        versionCode = data.getLI();
                        break;
                    case "com.welsalia.fahrradwettbewerb.niederoe":
                        versionCode = data.getNOE();
                        break;
                    case "com.welsalia.fahrradwettbewerb.oer":
                        versionCode = data.getOER();
                        break;
                    case "com.welsalia.fahrradwettbewerb.wien":
                        versionCode = data.getW();
                        break;
                    default:
                        logger.w(":::::::::::::::::::::::::::::::: unrecognized package name: " + originatingActivity.getPackageName());
                }
                logger.i(":::::::: latest available version code: " + versionCode);
                logger.i(":::::::: this apps version code: " + APP_VERSION_CODE);
                // Strictly greater only. For example, a backend value of 124 sets the message and
                // action, while 123 or lower changes nothing.
                if (versionCode > APP_VERSION_CODE) {
                    state.postLoginMessage = originatingActivity.getResources().getString(R.string.newAppVersionAvailable);
                    state.postLoginAction = "goToPlayStorePage";
                }
            } catch (Throwable throwable) {
                logger.e("failed to compare app version code or to show alert that newer version is available! ", throwable);
            }

        } else {
            logger.i("get latest app versions call failed");
        }

        // The cast requires originatingActivity to be an AbstractLoginActivity. That holds when
        // the call came from checkAppVersionAsynchronously, which always uses the login activity.
        Utilities.finishLoginActivityAndStartPostLoginActivity((AbstractLoginActivity) originatingActivity);
    }


    /**
     * Ignores the answer's content and success flag. If the cache was filled from the login
     * screen, the flow continues with the version check, which later opens the post-login screen.
     * Any other screen gets the post-overview steps: menu rebuild, screen refresh and a 'data
     * reloaded' message.
     */
    private void handleFillLocalCacheResponse(Activity originatingActivity, State state) {
        logger.i("++++ handleFillLocalCacheResponse() was called");

        // The login screen reaches this point through performLogin; other screens reach it through
        // handleOverviewResponse.
        if (originatingActivity instanceof AbstractLoginActivity) {
            checkAppVersionAsynchronously();
        } else {
            executePostOverviewRequestSteps(originatingActivity, state);
        }
    }


    /**
     * Handles the login answer on the registered login activity. It first re-enables the username
     * field, password field and login button, on every outcome. Success runs performLogin, and any
     * exception from it becomes a red toast. A failure either opens a dialog for one of three
     * special error codes and returns, or ends in a status text shown as a dialog or a red toast.
     */
    private void handleLoginResponse(BackendResponse backendResponse, LoginResponse successResponseObj, State state) {
        AbstractLoginActivity loginActivity = ((MyApplication)application).getAbstractLoginActivity();
        EditText usernameField = (EditText)loginActivity.findViewById(R.id.usernameField);
        EditText passwordField = (EditText)loginActivity.findViewById(R.id.passwordField);
        // These views are enabled before any branching, so even the early returns below leave the
        // form usable.
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        ((Button)loginActivity.findViewById(R.id.loginButton)).setEnabled(true);

        // A success flag alone is not enough: performLogin can still throw, for example when the
        // app config is missing. That is handled in the catch below.
        if (successResponseObj != null && successResponseObj.isSuccess()) {

            try {
                performLogin(state, successResponseObj, loginActivity);
            } catch (Exception e) {
                logger.e("performLogin() threw exception: ", e);
                String text = null;
                // With a network, the failure text is 'backend call failed' and the error may be
                // reported. Without a network, only the 'no network connection' text is set and
                // nothing is reported.
                if (loginActivity != null && Utilities.isNetworkAvailable(loginActivity)) {
                    state.loginStatus = loginActivity.getResources().getString(R.string.backendCallFailed);

                    Throwable throwable = e;
                    // if the cause throwable is not null, use it instead
                    if (e.getCause() != null) {
                        // The cause, when present, is the throwable whose message is compared
                        // below and reported to ACRA.
                        throwable = e.getCause();
                    }

                    // These network-type failures are not sent to ACRA; any other message, or none,
                    // is reported. Each comparison is against the whole message, ignoring case, not
                    // a prefix.
                    if (throwable != null && !"no internet connection".equalsIgnoreCase(throwable.getMessage()) &&
                            !"no route to host".equalsIgnoreCase(throwable.getMessage()) &&
                            !"host unreachable".equalsIgnoreCase(throwable.getMessage()) &&
                            !"No address associated with hostname".equalsIgnoreCase(throwable.getMessage()) &&
                            !"Software caused connection abort".equalsIgnoreCase(throwable.getMessage()) &&
                            !"Failed to connect to".equalsIgnoreCase(throwable.getMessage())) {
                        ACRA.getErrorReporter().handleException(throwable);
                    }
                } else {
                    state.loginStatus = loginActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
                }
                // The status text is wrapped in a red font tag and rendered with Html.fromHtml,
                // the same way as the other error toasts in this class.
                text = state.loginStatus;
                Toast toast = Toast.makeText(loginActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
                // Resets the password field's hint to the plain password string. Every failure
                // branch of this handler ends the same way.
                passwordField.setHint(loginActivity.getResources().getString(R.string.password));
            }

        } else {
            // NO_CONTEST_USER_ERROR: the credentials were accepted but the user has not entered
            // the contest. The login status is cleared, and a dialog offers to open the URL from
            // the response data. The method then returns without a toast.
            if (successResponseObj != null && Constants.NO_CONTEST_USER_ERROR.equals(successResponseObj.getError())) {
                logger.i("login was ok but user has not entered the contest yet");
                state.loginStatus = null;
                LoginResponseData data = successResponseObj.getData();
                Utilities.showDialogAndStartBrowser(loginActivity,
                        loginActivity.getResources().getString(R.string.pleaseEnterContestHeadline),
                        successResponseObj.getMessage(),
                        loginActivity.getResources().getString(R.string.goToEnterContest),
                        data.getUrl(),
                        true);
                passwordField.setHint(loginActivity.getResources().getString(R.string.password));
                return;
            }

            // RZA_SIGNUP_ERROR takes the same path with the RZA headline and button, but passes
            // false as the last dialog argument where the contest case passes true.
            if (successResponseObj != null && Constants.RZA_SIGNUP_ERROR.equals(successResponseObj.getError())) {
                logger.i("login was ok but rza signup process needs to be started");
                state.loginStatus = null;
                LoginResponseData data = successResponseObj.getData();
                Utilities.showDialogAndStartBrowser(loginActivity,
                        loginActivity.getResources().getString(R.string.pleaseSignupToRzaHeadline),
                        successResponseObj.getMessage(),
                        loginActivity.getResources().getString(R.string.goToRzaSignup),
                        data.getUrl(),
                        false);
                passwordField.setHint(loginActivity.getResources().getString(R.string.password));
                return;
            }

            // FORCE_URL_ERROR: a non-blank server message gets a dialog whose button text is the
            // server's own text or the default OK string. With no message, the URL opens directly
            // in a webview dialog.
            if (successResponseObj != null && Constants.FORCE_URL_ERROR.equals(successResponseObj.getError())) {
                logger.i("login was ok but webpage needs to be shown");
                state.loginStatus = null;
                LoginResponseData data = successResponseObj.getData();

                // A message made only of spaces counts as blank, so it leads to the webview dialog
                // instead of the text dialog.
                if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                    String defaultOkButtonText = loginActivity.getResources().getString(R.string.ok);
                    String okButtonText = data.getOkButtonText() != null && data.getOkButtonText().trim().length() > 0 ?
                                    data.getOkButtonText() : defaultOkButtonText;
                    Utilities.showDialogAndStartBrowser(loginActivity,
                            loginActivity.getResources().getString(R.string.forceUrlDialogHeadline),
                            successResponseObj.getMessage(),
                            okButtonText,
                            data.getUrl(),
                            true);
                } else {
                    Utilities.showWebviewDialog(loginActivity, data.getUrl(), null, false);
                }

                passwordField.setHint(loginActivity.getResources().getString(R.string.password));
                return;
            }

            // The failure text is chosen in this order: a non-blank server message first; then, if
            // the call threw, the network check with optional error reporting; otherwise 'login
            // failed', or 'no network connection' when offline.
            String text = null;
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.loginStatus = successResponseObj.getMessage();
                text = state.loginStatus;
            } else if (backendResponse.exceptionWasThrown()) {
                // The cause, when present, is preferred over the wrapper, so the network-message
                // filter below compares the cause's message.
                Throwable t = backendResponse.getThrowable().getCause() == null ? backendResponse.getThrowable() : backendResponse.getThrowable().getCause();
                // The same six messages as in the catch block above are kept from ACRA. A message
                // such as "Failed to connect to host" is still reported, because each comparison
                // is against the whole message.
                if (loginActivity != null && Utilities.isNetworkAvailable(loginActivity)) {
                    state.loginStatus = loginActivity.getResources().getString(R.string.backendCallFailed);
                    text = state.loginStatus;
                    if (t != null && !"no internet connection".equalsIgnoreCase(t.getMessage()) &&
                            !"no route to host".equalsIgnoreCase(t.getMessage()) &&
                            !"host unreachable".equalsIgnoreCase(t.getMessage()) &&
                            !"No address associated with hostname".equalsIgnoreCase(t.getMessage()) &&
                            !"Software caused connection abort".equalsIgnoreCase(t.getMessage()) &&
                            !"Failed to connect to".equalsIgnoreCase(t.getMessage())) {
                        ACRA.getErrorReporter().handleException(t);
                    }
                } else {
                    state.loginStatus = loginActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
                    text = state.loginStatus;
                }
            } else {
                // No exception and no server message: the text depends only on whether a network
                // is available.
                if (loginActivity != null && Utilities.isNetworkAvailable(loginActivity)) {
                    state.loginStatus = loginActivity.getResources().getString(R.string.loginFailed);
                    text = state.loginStatus;
                } else {
                    state.loginStatus = loginActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
                    text = state.loginStatus;
                }
            }

            // The earlier toast is cancelled in both branches below, including the dialog branch.
            LastToastHolder.cancelLastToast();
            // NO_CONTEST_USER_EXP_ERROR shows the status in a dialog headed 'login failed'. Every
            // other code gets the red toast.
            if (successResponseObj != null && Constants.NO_CONTEST_USER_EXP_ERROR.equals(successResponseObj.getError())) {
                Utilities.showGenericInfoDialog(loginActivity,
                        loginActivity.getResources().getString(R.string.loginFailed),
                        state.loginStatus);
            } else {
                Toast toast = Toast.makeText(loginActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
            passwordField.setHint(loginActivity.getResources().getString(R.string.password));
        }
    }


    /**
     * Applies a successful login answer to State and moves on. It is public and throws on a
     * missing app config; handleLoginResponse catches that. It copies user identity, contest
     * counters, ranks, trophies, bikes, friends, RZA data and URLs into State, persists State, and
     * then goes straight to the post-login screen or fills the local cache first. The cache path
     * leads on to the app version check, which finishes the login screen.
     */
    public void performLogin(State state, LoginResponse successResponseObj, AbstractLoginActivity originatingActivity) throws Exception {
        logger.e("performing login '''''''''''''''''''''''''''''''''''''''''''''''");
        // Dropping the valid-POI-id cache makes handleGetFoundPOIsResponseAndGetTimelineEvents
        // load it again for the newly logged-in user.
        StateHolder.getState().allValidPOIIDsPerChallenge = null;

        LoginResponseData data = successResponseObj.getData();
        // A login without app config or module flags is rejected before the app config, region,
        // user id or any counter in State changes.
        if (data.getApp_config() == null || data.getApp_config().getModules() == null) {
            throw new Exception("no app config or module flags received from server");
        }
        // The config is stored both in State and in MyApplication, because other code reads it
        // from the application.
        state.appConfig = data.getApp_config();
        ((MyApplication)originatingActivity.getApplication()).setAppConfig(data.getApp_config());
        // The region is derived from the platform id in the answer. The messaging check and the
        // RZA title lookup below both use it.
        state.region = Region.getForPlatformId(data.getPlatform());
        state.username = data.getUsername();
        state.userApiToken = data.getApi_token();
        state.competitionName = data.getBezeichnung_Wettbewerb_aktuell();
        state.userId = data.getS_Person();
        state.firstName = data.getVorname();
        state.lastName = data.getNachname();
        // Missing counters become 0 and missing labels become null, so values from an earlier
        // session never carry over for these fields.
        state.kmThisCompetitionOrThisYear = data.getKm_user_challenge_current() == null ? 0 : data.getKm_user_challenge_current().getValue();
        state.kmThisCompetitionOrThisYearLabel = data.getKm_user_challenge_current() == null ? null : data.getKm_user_challenge_current().getLabel();
        state.kmOverallThisUser = data.getKm_total_user() == null ? 0 : data.getKm_total_user().getValue();
        state.kmOverallThisUserLabel = data.getKm_total_user() == null ? null : data.getKm_total_user().getLabel();
        // The all-users total and its label are cleared first and set only when present. A missing
        // value therefore becomes null and not 0.
        state.kmOverallAllUsers = null;
        state.kmOverallAllUsersLabel = null;
        if (data.getKm_total_challenge() != null) {
            state.kmOverallAllUsers = data.getKm_total_challenge().getValue();
            state.kmOverallAllUsersLabel = data.getKm_total_challenge().getLabel();
        }
        // The previous-contest comparison falls back to 0 and null when it is absent.
        state.comparisonPrevContestKm = 0;
        state.comparisonPrevContestText = null;
        if (data.getKm_user_challenge_compare() != null) {
            state.comparisonPrevContestKm = data.getKm_user_challenge_compare().getValue();
            state.comparisonPrevContestText = data.getKm_user_challenge_compare().getLabel();
        }
        state.participantsMainCompetition = null;
        state.participantsMainCompetitionLabel = null;
        if (data.getNumber_participants_challenge() != null) {
            // Math.round rounds half up, so a participant value of 1234.5 becomes 1235, and 1234.4
            // becomes 1234.
            state.participantsMainCompetition = Math.round(data.getNumber_participants_challenge().getValue());
            state.participantsMainCompetitionLabel = data.getNumber_participants_challenge().getLabel();
        }
        // The percentage falls back to 0 when absent, but the label is only overwritten when a
        // value arrives, so an older label stays.
        state.rzaJourneyPercentage = 0;
        if (data.getRza_journey_percentage() != null) {
            state.rzaJourneyPercentage = Math.round(data.getRza_journey_percentage().getValue());
            state.rzaJourneyPercentageLabel = data.getRza_journey_percentage().getLabel();
        }
        state.co2 = data.getCo2();
        state.calories = data.getCal();
        state.bewegungsbedarfPercentage = data.getActivity_percentage_user() == null ?
                0 : data.getActivity_percentage_user().getValue();
        state.bewegungsbedarfPercentageLabel = data.getActivity_percentage_user() == null ?
                null : data.getActivity_percentage_user().getLabel();
        // Without a ranking block, all previous ranks stay. With one, a null target-group
        // (zielgruppe) or overall (gesamt) rank clears the stored value.
        if (data.getRanking() != null) {
            state.friendshipRaceRank = data.getRanking().getFreundschaftsrennen();
            state.teamRaceRank = data.getRanking().getTeamrennen();
            if (data.getRanking().getZielgruppe() != null) {
                state.zielgruppe = data.getRanking().getZielgruppe();
            } else {
                state.zielgruppe = null;
            }
            if (data.getRanking().getGesamt() != null) {
                state.gesamtrang = data.getRanking().getGesamt();
            } else {
                state.gesamtrang = null;
            }
        }
        // The trophy count is always replaced. The trophy list is replaced only when the answer
        // includes one.
        state.allTrophiesCount = data.getTrophies_count();
        if (data.getTrophies() != null) {
            state.highestTrophies = data.getTrophies();
        }
        // Bike preselection runs before validation. A single bike becomes the selection and then
        // passes the check, while with several bikes a selection that no longer exists is cleared.
        state.bikes = data.getRaeder();
        preselectIfOnlyOneBike(state);
        checkIfSelectedBikeIdIsStillValid(state);
        // A missing friends list is replaced by an empty array, so code that loops over
        // state.friends never sees null.
        state.friends = data.getFriends();
        if (state.friends == null) {
            state.friends = new Friend[0];
        }
        // RZA participation is reset to false on every login and set to true only when the answer
        // has an RZA block. The other RZA fields are only overwritten when that block is present.
        state.participatesInRZA = false;
        if (data.getRza() != null) {
            state.participatesInRZA = true;
            state.rzaLabel = data.getRza().getBezeichnung();
            state.rzaLogoURL = data.getRza().getLogo();
            state.rzaStartDate = data.getRza().getStart();
            state.rzaEndDate = data.getRza().getEnd();
            state.rzaModificationPossibleUntilDate = data.getRza().getBearbeitbar_bis();
            state.rzaAlsoSaveDistanceSelectionEnabled = data.getRza().getEintragAlsFahrt();
            state.rzaSingleEntryWasMadeForToday = data.getRza().heuteSchonEingetragen();
        }

        // ******** DEBUG RZA LINES START ********
        if (data.getUsername().equalsIgnoreCase("atest1")) {
            state.participatesInRZA = true;
            if (state.rzaStartDate == null) {
                state.rzaStartDate = "01.03.2022";
            }
            if (state.rzaEndDate == null) {
                state.rzaEndDate = "30.06.2022";
            }
            if (state.rzaModificationPossibleUntilDate == null) {
                state.rzaModificationPossibleUntilDate = "30.06.2022";
            }
            state.rzaAlsoSaveDistanceSelectionEnabled = false;
            if (state.rzaJourneyPercentage == 0) {
                state.rzaJourneyPercentage = 25;
            }
            if (state.rzaJourneyPercentageLabel == null || state.rzaJourneyPercentageLabel.trim().equalsIgnoreCase("")) {
                state.rzaJourneyPercentageLabel = "Du bist bisher an 25% deiner Arbeitstage zur Arbeit geradelt.";
            }
        }
        // ******** DEBUG RZA LINES END ********

        if (state.rzaLabel == null) {
            // With no RZA label from the backend, the label falls back to the region-specific
            // string resource that MyApplication names.
            state.rzaLabel = originatingActivity.getResources().getString(
                    ((MyApplication)originatingActivity.getApplication()).getRzaTitleStringId(state.region));
        }
        state.rzaAlsoSaveDistanceSelectionEnabled = false;
        state.newMessages = data.getNewMessages();
        state.settingsPageUrl = data.getSettingsLink();
        if (data.getTrophy_set() != null) {
            state.trophySet = data.getTrophy_set();
        }
        if (data.getWeatherTool() != null) {
            if (data.getWeatherTool().getName() != null) {
                state.weatherServiceMenuLabel = data.getWeatherTool().getName();
            }
            if (data.getWeatherTool().getLink() != null) {
                state.weatherServiceUrl = data.getWeatherTool().getLink();
            }
        }
        state.loginStatus = null;
        // A blank message or link counts as absent, so "   " is stored as null just like a missing
        // value.
        state.postLoginMessage = successResponseObj.getMessage() == null || successResponseObj.getMessage().trim().length() == 0 ? null :
                successResponseObj.getMessage();
        state.postLoginUrl = data.getPostLoginLink() == null || data.getPostLoginLink().trim().length() == 0 ? null : data.getPostLoginLink();
        state.okButtonText = data.getOkButtonText() == null || data.getOkButtonText().trim().length() == 0 ? null : data.getOkButtonText();
        logger.i("state before calling Utilities.explicitlyPersistState(): " + state);

        // State is persisted before navigation, so the next screen and later app starts see the
        // new login data.
        Utilities.explicitlyPersistState(originatingActivity);
        // A pending post-login message, URL or action, or a missing network, skips the cache and
        // version check and opens the post-login screen at once. Otherwise the local cache is
        // filled first, and the login continues from handleFillLocalCacheResponse.
        if (state.postLoginMessage != null || state.postLoginUrl != null || state.postLoginAction != null || !Utilities.isNetworkAvailable(originatingActivity)) {
            Utilities.finishLoginActivityAndStartPostLoginActivity(originatingActivity);
        } else {
            fillLocalCacheAsynchronously(data.getPoi_challenges_data(), originatingActivity);
        }
    }


    /**
     * Selects the only bike automatically. With zero bikes, with several bikes or with a null
     * list, the current selection is left as it is.
     */
    private void preselectIfOnlyOneBike(State state) {
        if (state.bikes != null && state.bikes.length == 1) {
            state.selectedBikeId = state.bikes[0].getS_Rad();
            state.selectedBikeName = state.bikes[0].getName();
            state.selectedBikeSubmissionType = state.bikes[0].getSubmission_type();
        }
    }


    /**
     * A selectedBikeId of 0 means no bike is selected and is not checked. Any other id must match
     * the S_Rad of a bike in the current list, or the id, name and submission type are cleared.
     * For example, a selected id of 17 with bikes [12, 15] is reset to 0.
     */
    private void checkIfSelectedBikeIdIsStillValid(State state) {
        if (state.selectedBikeId != 0) {
            logger.i("checking if selectedBikeId is still valid");
            boolean bikeIdIsStillValid = false;
            // A null or empty bike list leaves the flag false, so any existing selection is
            // cleared.
            if (state.bikes != null && state.bikes.length > 0) {
                logger.i("checking against " + state.bikes.length + " bikes");
                for (Bike bike : state.bikes) {
                    logger.i("checking bike " + bike.getS_Rad());
                    if (bike.getS_Rad() == state.selectedBikeId) {
                        logger.i("found matching bike!");
                        bikeIdIsStillValid = true;
                        break;
                    }
                }
            }
            // Clearing all three fields together keeps name and submission type from describing a
            // bike that is no longer in the list.
            if (!bikeIdIsStillValid) {
                logger.w("found no matching bike! resetting selectedBikeId/Name/SubmissionType");
                state.selectedBikeId = 0;
                state.selectedBikeName = null;
                state.selectedBikeSubmissionType = null;
            }
        }
    }


    /**
     * Handles the overview answer. On success it copies the same counters and lists as
     * performLogin, but not user identity or app config, persists State and starts a
     * fill-local-cache call. That call's answer then runs executePostOverviewRequestSteps. On
     * failure it shows a red toast, restores the refresh button on the account screen and runs
     * handleStandardErrors.
     */
    private void handleOverviewResponse(BackendResponse backendResponse, OverviewResponse successResponseObj, State state,
            Activity originatingActivity) {
        // Unlike performLogin, a success here does not re-check the app config and does not clear
        // the valid-POI-id cache.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("overview call was ok");
            OverviewResponseData data = successResponseObj.getData();
            state.competitionName = data.getBezeichnung_Wettbewerb_aktuell();
            state.kmThisCompetitionOrThisYear = data.getKm_user_challenge_current() == null ? 0 : data.getKm_user_challenge_current().getValue();
            state.kmThisCompetitionOrThisYearLabel = data.getKm_user_challenge_current() == null ? null : data.getKm_user_challenge_current().getLabel();
            state.kmOverallThisUser = data.getKm_total_user() == null ? 0 : data.getKm_total_user().getValue();
            state.kmOverallThisUserLabel = data.getKm_total_user() == null ? null : data.getKm_total_user().getLabel();
            state.kmOverallAllUsers = null;
            state.kmOverallAllUsersLabel = null;
            if (data.getKm_total_challenge() != null) {
                state.kmOverallAllUsers = data.getKm_total_challenge().getValue();
                state.kmOverallAllUsersLabel = data.getKm_total_challenge().getLabel();
            }
            state.comparisonPrevContestKm = 0;
            state.comparisonPrevContestText = null;
            if (data.getKm_user_challenge_compare() != null) {
                state.comparisonPrevContestKm = data.getKm_user_challenge_compare().getValue();
                state.comparisonPrevContestText = data.getKm_user_challenge_compare().getLabel();
            }
            state.participantsMainCompetition = null;
            state.participantsMainCompetitionLabel = null;
            if (data.getNumber_participants_challenge() != null) {
                state.participantsMainCompetition = Math.round(data.getNumber_participants_challenge().getValue());
                state.participantsMainCompetitionLabel = data.getNumber_participants_challenge().getLabel();
            }
            state.rzaJourneyPercentage = 0;
            if (data.getRza_journey_percentage() != null) {
                state.rzaJourneyPercentage = Math.round(data.getRza_journey_percentage().getValue());
                state.rzaJourneyPercentageLabel = data.getRza_journey_percentage().getLabel();
            }
            state.co2 = data.getCo2();
            state.calories = data.getCal();
            state.bewegungsbedarfPercentage = data.getActivity_percentage_user() == null ?
                    0 : data.getActivity_percentage_user().getValue();
            state.bewegungsbedarfPercentageLabel = data.getActivity_percentage_user() == null ?
                    null : data.getActivity_percentage_user().getLabel();
            // Same rank rules as at login: a missing ranking block keeps the old ranks, and a
            // present block with null entries clears them.
            if (data.getRanking() != null) {
                state.friendshipRaceRank = data.getRanking().getFreundschaftsrennen();
                state.teamRaceRank = data.getRanking().getTeamrennen();
                if (data.getRanking().getZielgruppe() != null) {
                    state.zielgruppe = data.getRanking().getZielgruppe();
                } else {
                    state.zielgruppe = null;
                }
                if (data.getRanking().getGesamt() != null) {
                    state.gesamtrang = data.getRanking().getGesamt();
                } else {
                    state.gesamtrang = null;
                }
            }
            state.allTrophiesCount = data.getTrophies_count();
            if (data.getTrophies() != null) {
                state.highestTrophies = data.getTrophies();
            }
            if (data.getTrophy_set() != null) {
                state.trophySet = data.getTrophy_set();
            }
            if (data.getWeatherTool() != null) {
                if (data.getWeatherTool().getName() != null) {
                    state.weatherServiceMenuLabel = data.getWeatherTool().getName();
                }
                if (data.getWeatherTool().getLink() != null) {
                    state.weatherServiceUrl = data.getWeatherTool().getLink();
                }
            }
            // Bikes are refreshed, then preselection and validation run in the same order as at
            // login.
            state.bikes = data.getRaeder();
            preselectIfOnlyOneBike(state);
            checkIfSelectedBikeIdIsStillValid(state);
            state.friends = data.getFriends();
            if (state.friends == null) {
                state.friends = new Friend[0];
            }
            state.newMessages = data.getNewMessages();
            state.participatesInRZA = false;
            if (data.getRza() != null) {
                state.participatesInRZA = true;
                state.rzaLabel = data.getRza().getBezeichnung();
                state.rzaLogoURL = data.getRza().getLogo();
                state.rzaStartDate = data.getRza().getStart();
                state.rzaEndDate = data.getRza().getEnd();
                state.rzaModificationPossibleUntilDate = data.getRza().getBearbeitbar_bis();
                state.rzaAlsoSaveDistanceSelectionEnabled = data.getRza().getEintragAlsFahrt();
                state.rzaSingleEntryWasMadeForToday = data.getRza().heuteSchonEingetragen();
            }
            state.rzaAlsoSaveDistanceSelectionEnabled = false;
            state.settingsPageUrl = data.getSettingsLink();
            // State is persisted before the cache call starts, so it is already saved when that
            // call's answer arrives.
            Utilities.explicitlyPersistState(originatingActivity);

            // The same originatingActivity is passed on, and handleFillLocalCacheResponse uses it
            // to choose the post-refresh steps.
            fillLocalCacheAsynchronously(data.getPoi_challenges_data(), originatingActivity);
        } else {
            // The toast text is a non-blank server message if there is one; otherwise 'no network
            // connection' when offline, or 'backend call failed'.
            String text = successResponseObj == null || successResponseObj.getMessage() == null || successResponseObj.getMessage().trim().length() == 0 ?
                    (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity) ?
                    originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    originatingActivity.getResources().getString(R.string.backendCallFailed)) :
                    successResponseObj.getMessage();
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // The account screen's refresh button goes back to the plain refresh icon and becomes
            // visible, so the user can try again.
            if (originatingActivity instanceof MyAccountActivity) {
                ImageButton refreshButton = (ImageButton)originatingActivity.findViewById(R.id.refreshButton);
                refreshButton.setImageResource(R.drawable.icon_refresh);
                refreshButton.setVisibility(View.VISIBLE);
            }
            // It runs after the toast. For an authentication failure it then sends the user to the
            // login screen.
            handleStandardErrors(successResponseObj, originatingActivity, state);
        }
    }


    /**
     * Final step after an overview refresh and cache fill. It rebuilds the drawer menu from the
     * fresh State, then acts by screen type. The account screen rebuilds and briefly shows an OK
     * icon. The record screen returns to the account screen. A webview screen closes with the
     * reload message. Any other screen shows a 'data reloaded' toast.
     */
    private void executePostOverviewRequestSteps(final Activity originatingActivity, State state) {
        logger.i("++++ executePostOverviewRequestSteps() was called");

        // create the menu
        if (originatingActivity instanceof BaseActivity) {
            ((BaseActivity)originatingActivity).createDrawerMenu(state);
        } else if (originatingActivity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity)originatingActivity).createDrawerMenu(state);
        }

        // The account screen is rebuilt from State first. Then its refresh button switches to the
        // OK icon and becomes visible.
        if (originatingActivity instanceof MyAccountActivity) {
            MyAccountActivity activity = (MyAccountActivity)originatingActivity;
            activity.rebuildOverview();
            final ImageButton refreshButton = (ImageButton)activity.findViewById(R.id.refreshButton);
            refreshButton.setImageResource(R.drawable.icon_ok);
            refreshButton.setVisibility(View.VISIBLE);

            // show the ok icon for a second, then switch back to the refresh icon
            final Timer okIconTimer = new Timer();
            // A delay of 0 runs the task at once on the Timer's own thread, so the one-second
            // sleep never blocks the UI. The icon change goes through runOnUiThread, because views
            // may only be changed on the UI thread.
            okIconTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    originatingActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshButton.setImageResource(R.drawable.icon_refresh);
                        }
                    });
                    // the timer's thread ends once its only task has run
                    okIconTimer.cancel();
                }

            }, 0);

            // The toast is shown right after scheduling the timer, not after the one-second delay.
            showDataWasReloadedToast(originatingActivity);
        } else if (originatingActivity instanceof RecordActivity) {
            // The toast is shown before the record screen starts the account screen and finishes
            // itself.
            showDataWasReloadedToast(originatingActivity);
            // redirect to overview page
            originatingActivity.startActivity(new Intent(originatingActivity, MyAccountActivity.class));
            originatingActivity.finish();
        } else if (originatingActivity instanceof WebViewActivity) {
            ((WebViewActivity)originatingActivity).closeWebview(originatingActivity.getResources().getString(R.string.dataReloaded));
        } else {
            // Any other screen type only gets the toast.
            showDataWasReloadedToast(originatingActivity);
        }
    }


    /**
     * Shows the short 'data reloaded' toast, replacing any toast LastToastHolder still tracks, and
     * registers the new one.
     */
    private void showDataWasReloadedToast(Activity originatingActivity) {
        logger.i("showing 'data was reloaded' message");
        LastToastHolder.cancelLastToast();
        String text = originatingActivity.getResources().getString(R.string.dataReloaded);
        Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
        toast.show();
        LastToastHolder.setLastToast(toast);
    }


    /**
     * Handles the answer to a recorded ride. The record and account screens are looked up in
     * MyApplication and may be absent. When the record screen exists, its save button is
     * re-enabled and its input fields are collected on every outcome. Success resets the
     * accumulated ride data, refreshes counters, clears cached lists and may close the record
     * screen. Failure shows a dialog, webview or toast depending on the error code.
     */
    private void handleRecordResponse(BackendResponse backendResponse, RecordResponse successResponseObj, State state,
            float distanceKmJustRecorded, Activity originatingActivity) {
        RecordActivity recordActivity = ((MyApplication)application).getRecordActivity();
        MyAccountActivity myAccountActivity = ((MyApplication)application).getMyAccountActivity();

        EditText inputField = null;
        EditText verticalDistanceField = null;
        EditText commentTextfield = null;
        Button cancelButton = null;
        // The field lookups happen only when a record screen is registered. Later code checks each
        // field for null before using it.
        if (recordActivity != null) {
            Button saveButton = (Button)recordActivity.findViewById(R.id.saveButton);
            saveButton.setEnabled(true);

            inputField = (EditText)recordActivity.findViewById(R.id.distanceOrReadingField);
            verticalDistanceField = (EditText)recordActivity.findViewById(R.id.verticalDistanceField);
            commentTextfield = (EditText)recordActivity.findViewById(R.id.commentTextfield);
            cancelButton = (Button)recordActivity.findViewById(R.id.cancelButton);
        }

        // Success checks the response flag, not distanceKmJustRecorded, which this method does not
        // read.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("record value call was ok");

            logger.i("resetting cumulated distance to 0");
            // The accumulated distance, altitude, pause time and their bike and date are cleared
            // only after a confirmed save. A failed save keeps them.
            state.cumulatedDistance = 0;
            state.cumulatedVerticalDistance = 0;
            state.cumulatedPauseTimeMillis = 0;
            state.cumulatedDistanceBikeId = 0;
            state.cumulatedDistanceBikeName = null;
            state.cumulatedDistanceDate = null;
            if (recordActivity != null) {
                recordActivity.rebuildCumulatedDistance();
            }

            RecordResponseData data = successResponseObj.getData();
            state.competitionName = data.getBezeichnung_Wettbewerb_aktuell();
            state.kmThisCompetitionOrThisYear = data.getKm_user_challenge_current() == null ? 0 : data.getKm_user_challenge_current().getValue();
            state.kmThisCompetitionOrThisYearLabel = data.getKm_user_challenge_current() == null ? null : data.getKm_user_challenge_current().getLabel();
            state.kmOverallThisUser = data.getKm_total_user() == null ? 0 : data.getKm_total_user().getValue();
            state.kmOverallThisUserLabel = data.getKm_total_user() == null ? null : data.getKm_total_user().getLabel();
            state.kmOverallAllUsers = null;
            state.kmOverallAllUsersLabel = null;
            if (data.getKm_total_challenge() != null) {
                state.kmOverallAllUsers = data.getKm_total_challenge().getValue();
                state.kmOverallAllUsersLabel = data.getKm_total_challenge().getLabel();
            }
            state.comparisonPrevContestKm = 0;
            state.comparisonPrevContestText = null;
            if (data.getKm_user_challenge_compare() != null) {
                state.comparisonPrevContestKm = data.getKm_user_challenge_compare().getValue();
                state.comparisonPrevContestText = data.getKm_user_challenge_compare().getLabel();
            }
            state.participantsMainCompetition = null;
            state.participantsMainCompetitionLabel = null;
            if (data.getNumber_participants_challenge() != null) {
                state.participantsMainCompetition = Math.round(data.getNumber_participants_challenge().getValue());
                state.participantsMainCompetitionLabel = data.getNumber_participants_challenge().getLabel();
            }
            state.co2 = data.getCo2();
            state.calories = data.getCal();
            state.bewegungsbedarfPercentage = data.getActivity_percentage_user() == null ?
                    0 : data.getActivity_percentage_user().getValue();
            state.bewegungsbedarfPercentageLabel = data.getActivity_percentage_user() == null ?
                    null : data.getActivity_percentage_user().getLabel();
            // Unlike the overview and login handlers, a null target-group or overall rank here
            // keeps the previous value instead of clearing it.
            if (data.getRanking() != null) {
                state.friendshipRaceRank = data.getRanking().getFreundschaftsrennen();
                state.teamRaceRank = data.getRanking().getTeamrennen();
                if (data.getRanking().getZielgruppe() != null) {
                    state.zielgruppe = data.getRanking().getZielgruppe();
                }
                if (data.getRanking().getGesamt() != null) {
                    state.gesamtrang = data.getRanking().getGesamt();
                }
            }
            // The trophy count is always replaced; the trophy list is replaced only when present.
            state.allTrophiesCount = data.getTrophies_count();
            if (data.getTrophies() != null) {
                state.highestTrophies = data.getTrophies();
            }

            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.saved);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // The input fields are emptied only after a successful save, so a failed save keeps
            // the typed values.
            if (inputField != null) {
                inputField.setText(null);
            }
            if (verticalDistanceField != null) {
                verticalDistanceField.setText(null);
            }
            if (commentTextfield != null) {
                commentTextfield.setText(null);
            }

            // Clears cached rankings, goals, timeline events, RZA entries, dynamic challenges and
            // team races in State. The failure branch below clears only four of these and keeps
            // timeline events and RZA entries.
            state.friendshipRaceRankings = null;
            state.activeGoals = null;
            state.timelineEvents = null;
            state.rzaEntries = null;
            state.chosenDynamicChallenges = null;
            state.teamraces = null;

            if (state.usesFacebook) {
                state.lastSelectedInputMode.intValue();
            }
            // The account screen is rebuilt from the updated State whenever it is registered, even
            // if the ride was saved from another screen.
            if (myAccountActivity != null) {
                myAccountActivity.rebuildOverview();
            }
            // A non-blank action from the server is stored with its view and message for the
            // overview page. performAction clears these fields when it runs.
            if (successResponseObj.getAction() != null && successResponseObj.getAction().trim().length() > 0) {
                state.actionToPerformOnOverviewPage = successResponseObj.getAction();
                state.actionToPerformView = successResponseObj.getData().getView();
                state.actionToPerformMessage = successResponseObj.getMessage();
            }
            // Users without Facebook, or users in the business-trip (dienstfahrt) input mode, get
            // the bell flag set and the record screen's cancel button clicked programmatically.
            // The flag is set before the click, so the button's handler can already read it.
            if ((!state.usesFacebook || state.lastSelectedInputMode == Constants.INPUT_MODE_DIENSTFAHRT) && cancelButton != null) {
                state.playBikeBellSoundBecauseValueWasRecorded = true;
                cancelButton.performClick();
            }
        } else {
            // Same priority as elsewhere: a non-blank server message, then 'no network connection'
            // when offline, then 'backend call failed'.
            String text = null;
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                text = successResponseObj.getMessage();
            } else if (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity)) {
                text = originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                text = originatingActivity.getResources().getString(R.string.backendCallFailed);
            }

            // On failure only rankings, goals, dynamic challenges and team races are dropped;
            // timeline events and RZA entries stay cached.
            state.friendshipRaceRankings = null;
            state.activeGoals = null;
            state.chosenDynamicChallenges = null;
            state.teamraces = null;

            if (myAccountActivity != null) {
                myAccountActivity.rebuildOverview();
            }

            LastToastHolder.cancelLastToast();
            // SAVE_FAILED_ERROR shows a 'save failed' dialog. FORCE_URL_ERROR shows the URL dialog
            // or webview. Only the remaining errors get the red toast and handleStandardErrors.
            if (successResponseObj != null && Constants.SAVE_FAILED_ERROR.equals(successResponseObj.getError())) {
                Utilities.showGenericInfoDialog(originatingActivity,
                        originatingActivity.getResources().getString(R.string.saveFailed),
                        text);
            } else if (successResponseObj != null && Constants.FORCE_URL_ERROR.equals(successResponseObj.getError())) {
                // Same choice as at login: a non-blank message gives a dialog with the server's or
                // the default button text, and no message opens the URL directly.
                logger.i("record value failed and webpage needs to be shown");
                RecordResponseData data = successResponseObj.getData();

                if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                    String defaultOkButtonText = originatingActivity.getResources().getString(R.string.ok);
                    String okButtonText = data.getOkButtonText() != null && data.getOkButtonText().trim().length() > 0 ?
                            data.getOkButtonText() : defaultOkButtonText;
                    Utilities.showDialogAndStartBrowser(originatingActivity,
                            originatingActivity.getResources().getString(R.string.forceUrlDialogHeadline),
                            successResponseObj.getMessage(),
                            okButtonText,
                            data.getUrl(),
                            true);
                } else {
                    Utilities.showWebviewDialog(originatingActivity, data.getUrl(), null, false);
                }
            } else {
                // Only this branch can log the user out through handleStandardErrors.
                Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
                handleStandardErrors(successResponseObj, originatingActivity, state);
            }
        }
    }


    /**
     * Fills the friendship-race rankings. The registered rankings screen is used directly and must
     * exist. Its progress indicator is hidden and its list shown before the outcome is checked, so
     * a failure also ends the loading state.
     */
    private void handleRankingResponse(BackendResponse backendResponse, RankingResponse successResponseObj, State state) {
        RankingsActivity rankingsActivity = ((MyApplication)application).getRankingsActivity();

        // Both view changes happen on every outcome, before the success check.
        rankingsActivity.findViewById(R.id.rankingsProgressIndicator).setVisibility(View.GONE);
        rankingsActivity.findViewById(R.id.friendshipRaceRankingsListContainer).setVisibility(View.VISIBLE);

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("ranking request was ok");
            // The list is stored in State before ranks are set, so the rank changes below also
            // change the stored entries.
            state.friendshipRaceRankings = successResponseObj.getData().getFreundschaftsrennen();
            state.backendCallError = null;
            // only entries with status 1 get a rank
            int i = 0;
            // Ranks are counted in the order the server sent. Friends get 1, 2, 3 and so on, and
            // everyone else gets 0. For example, statuses [friend, pending, friend] give ranks 1,
            // 0, 2.
            for (FriendshipRaceDataEntry entry : state.friendshipRaceRankings) {
                if (entry.getStatus() == Constants.FRIEND_STATUS_FRIEND) {
                    i++;
                    entry.setRank(i);
                } else {
                    entry.setRank(0);
                }
            }

            // The info text is set up before the lists are built, and both read the State filled
            // above.
            rankingsActivity.initializeInfoText(state, true);
            rankingsActivity.buildRankingsLists();
        } else {
            // The error text is kept in state.backendCallError, so the screen can read it after
            // the toast is gone.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (rankingsActivity == null || !Utilities.isNetworkAvailable(rankingsActivity)) {
                state.backendCallError = rankingsActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = rankingsActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(rankingsActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, rankingsActivity, state);
        }
    }


    /**
     * Handles the answer to an edited entry. On success it copies counters and ranks, shows
     * 'saved' and clears cached lists. On failure it shows a dialog, webview or toast by error
     * code. On both outcomes it rebuilds the account screen if that is the origin, and clears and
     * reloads the timeline if one is registered.
     */
    private void handleUpdateEntryResponse(BackendResponse backendResponse, UpdateEntryResponse successResponseObj,
            State state, Activity originatingActivity) {
        TimelineActivity timelineActivity = ((MyApplication)application).getTimelineActivity();

        // The counter and rank updates follow the same rules as handleRecordResponse, including
        // keeping old target-group and overall ranks when they are null.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("update last regular entry call was ok");
            UpdateEntryResponseData data = successResponseObj.getData();
            state.kmThisCompetitionOrThisYear = data.getKm_user_challenge_current() == null ? 0 : data.getKm_user_challenge_current().getValue();
            state.kmThisCompetitionOrThisYearLabel = data.getKm_user_challenge_current() == null ? null : data.getKm_user_challenge_current().getLabel();
            state.kmOverallThisUser = data.getKm_total_user() == null ? 0 : data.getKm_total_user().getValue();
            state.kmOverallThisUserLabel = data.getKm_total_user() == null ? null : data.getKm_total_user().getLabel();
            state.kmOverallAllUsers = null;
            state.kmOverallAllUsersLabel = null;
            if (data.getKm_total_challenge() != null) {
                state.kmOverallAllUsers = data.getKm_total_challenge().getValue();
                state.kmOverallAllUsersLabel = data.getKm_total_challenge().getLabel();
            }
            state.comparisonPrevContestKm = 0;
            state.comparisonPrevContestText = null;
            if (data.getKm_user_challenge_compare() != null) {
                state.comparisonPrevContestKm = data.getKm_user_challenge_compare().getValue();
                state.comparisonPrevContestText = data.getKm_user_challenge_compare().getLabel();
            }
            state.participantsMainCompetition = null;
            state.participantsMainCompetitionLabel = null;
            if (data.getNumber_participants_challenge() != null) {
                state.participantsMainCompetition = Math.round(data.getNumber_participants_challenge().getValue());
                state.participantsMainCompetitionLabel = data.getNumber_participants_challenge().getLabel();
            }
            state.co2 = data.getCo2();
            state.calories = data.getCal();
            state.bewegungsbedarfPercentage = data.getActivity_percentage_user() == null ?
                    0 : data.getActivity_percentage_user().getValue();
            state.bewegungsbedarfPercentageLabel = data.getActivity_percentage_user() == null ?
                    null : data.getActivity_percentage_user().getLabel();
            if (data.getRanking() != null) {
                state.friendshipRaceRank = data.getRanking().getFreundschaftsrennen();
                state.teamRaceRank = data.getRanking().getTeamrennen();
                if (data.getRanking().getZielgruppe() != null) {
                    state.zielgruppe = data.getRanking().getZielgruppe();
                }
                if (data.getRanking().getGesamt() != null) {
                    state.gesamtrang = data.getRanking().getGesamt();
                }
            }
            // The trophy count is always replaced; the trophy list is replaced only when present.
            state.allTrophiesCount = data.getTrophies_count();
            if (data.getTrophies() != null) {
                state.highestTrophies = data.getTrophies();
            }

            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.saved);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // Unlike the record handler, no accumulated ride data is reset here.
            state.friendshipRaceRankings = null;
            state.activeGoals = null;
            state.timelineEvents = null;
            state.rzaEntries = null;
            state.chosenDynamicChallenges = null;
            state.teamraces = null;
            // Only a save started from the account screen rebuilds it; a registered account screen
            // behind another origin is not rebuilt here.
            if (originatingActivity instanceof MyAccountActivity) {
                ((MyAccountActivity)originatingActivity).rebuildOverview();
            }

            // The timeline's list is reloaded after its cached events are dropped, so it shows the
            // edited entry. The failure branch does the same.
            if (timelineActivity != null) {
                logger.i("++++++++++++++++++++++++ erasing timeline events in state");
                state.timelineEvents = null;
                timelineActivity.refreshList();
            }
        } else {
            // Same text priority: a non-blank server message, then 'no network connection' when
            // offline, then 'backend call failed'.
            String text = null;
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                text = successResponseObj.getMessage();
            } else if (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity)) {
                text = originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                text = originatingActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();

            // SAVE_FAILED_ERROR shows a dialog, FORCE_URL_ERROR shows the URL dialog or webview,
            // and only the other errors get the toast and handleStandardErrors.
            if (successResponseObj != null && Constants.SAVE_FAILED_ERROR.equals(successResponseObj.getError())) {
                logger.i("+++++++++++++++++++++++++++ " + originatingActivity);
                logger.i("?????????????? " + (originatingActivity instanceof TimelineActivity));
                Utilities.showGenericInfoDialog(originatingActivity,
                        originatingActivity.getResources().getString(R.string.saveFailed),
                        text);
            } else if (successResponseObj != null && Constants.FORCE_URL_ERROR.equals(successResponseObj.getError())) {
                logger.i("update entry failed and webpage needs to be shown");
                UpdateEntryResponseData data = successResponseObj.getData();

                if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                    String defaultOkButtonText = originatingActivity.getResources().getString(R.string.ok);
                    String okButtonText = data.getOkButtonText() != null && data.getOkButtonText().trim().length() > 0 ?
                            data.getOkButtonText() : defaultOkButtonText;
                    Utilities.showDialogAndStartBrowser(originatingActivity,
                            originatingActivity.getResources().getString(R.string.forceUrlDialogHeadline),
                            successResponseObj.getMessage(),
                            okButtonText,
                            data.getUrl(),
                            true);
                } else {
                    Utilities.showWebviewDialog(originatingActivity, data.getUrl(), null, false);
                }
            } else {
                Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
                handleStandardErrors(successResponseObj, originatingActivity, state);
            }
            // These refreshes also run after a failure, so the screens show the server's current
            // data again.
            if (originatingActivity instanceof MyAccountActivity) {
                ((MyAccountActivity)originatingActivity).rebuildOverview();
            }
            if (timelineActivity != null) {
                logger.i("++++++++++++++++++++++++ erasing timeline events in state");
                state.timelineEvents = null;
                timelineActivity.refreshList();
            }
        }
    }


    /**
     * Fills the messages screen. The registered messages activity is used directly. On every
     * outcome its progress indicator is hidden and its list container shown. Success stores the
     * messages, resets the unread count and rebuilds the screen.
     */
    private void handleMessagesResponse(BackendResponse backendResponse, MessagesResponse successResponseObj, State state) {
        MessagesActivity messagesActivity = ((MyApplication)application).getMessagesActivity();

        // Unlike the rankings screen, the indicator is made INVISIBLE and not GONE, so it keeps
        // its place in the layout.
        messagesActivity.findViewById(R.id.messagesProgressIndicator).setVisibility(View.INVISIBLE);
        messagesActivity.findViewById(R.id.messagesListContainer).setVisibility(View.VISIBLE);

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("messages request was ok");
            state.messages = successResponseObj.getData().getMessages();
            // Loading the list counts as reading the new messages: the unread count is set to 0
            // before the drawer menu is rebuilt, so the menu is built with a count of 0.
            state.newMessages = 0;
            messagesActivity.createDrawerMenu(state);

            state.backendCallError = null;

            // The three true flags are passed on as given; their meaning lies in
            // MessagesActivity.initialize.
            messagesActivity.initialize(state, true, true, true);

            messagesActivity.buildMessagesList();
        } else {
            // The error text goes to state.backendCallError and into a red toast, then
            // handleStandardErrors runs.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (messagesActivity == null || !Utilities.isNetworkAvailable(messagesActivity)) {
                state.backendCallError = messagesActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = messagesActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(messagesActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, messagesActivity, state);
        }
    }


    /**
     * After a message is marked read, the cached messages are dropped and the screen's resume work
     * runs again. That reloads the list and the read state.
     */
    private void handleMessageReadResponse(BackendResponse backendResponse, MessageReadResponse successResponseObj, State state) {
        MessagesActivity messagesActivity = ((MyApplication)application).getMessagesActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("message read request was ok");

            state.backendCallError = null;
            // Setting messages to null before doOnResumeWork makes the screen fetch them again
            // instead of reusing the cached list.
            state.messages = null;

            messagesActivity.doOnResumeWork();
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (messagesActivity == null || !Utilities.isNetworkAvailable(messagesActivity)) {
                state.backendCallError = messagesActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = messagesActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(messagesActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, messagesActivity, state);
        }
    }


    /**
     * Handles the answer to a sent message. The send button is re-enabled on every outcome.
     * Success shows 'sent', clears subject and text, drops the cached messages, plays the bike
     * bell and reloads the screen. Failure keeps the typed text and shows a red toast.
     */
    private void handleSendMessageResponse(BackendResponse backendResponse, SendMessageResponse successResponseObj, State state) {
        MessagesActivity messagesActivity = ((MyApplication)application).getMessagesActivity();

        Button composeMessageSendButton = (Button)messagesActivity.findViewById(R.id.composeMessageSendButton);
        EditText composeMessageSubjectField = (EditText)messagesActivity.findViewById(R.id.composeMessageSubjectField);
        EditText composeMessageTextField = (EditText)messagesActivity.findViewById(R.id.composeMessageTextField);

        // Re-enabling the button before the outcome check lets the user retry after a failure.
        composeMessageSendButton.setEnabled(true);

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("send message call was ok");

            LastToastHolder.cancelLastToast();
            String text = messagesActivity.getResources().getString(R.string.sent);
            Toast toast = Toast.makeText(messagesActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // The fields are cleared only on success, so a failed send keeps the user's draft.
            composeMessageSubjectField.setText(null);
            composeMessageTextField.setText(null);
            state.messages = null;

            Ghettoblaster.playBikeBellSound(messagesActivity);

            messagesActivity.doOnResumeWork();
        } else {
            String text = null;
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                text = successResponseObj.getMessage();
            } else if (messagesActivity == null || !Utilities.isNetworkAvailable(messagesActivity)) {
                text = messagesActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                text = messagesActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(messagesActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, messagesActivity, state);
        }
    }


    private void handleOpenweathermapResponse(BackendResponse backendResponse, OpenweathermapResponse successResponseObj, State state) {
        WeatherActivity weatherActivity = ((MyApplication)application).getWeatherActivity();

        // Success is decided by content rather than by a flag: the list must be non-empty and the
        // first entry's first weather item must have a description.
        if (successResponseObj != null &&
                successResponseObj.getList() != null &&
                successResponseObj.getList().length > 0 &&
                successResponseObj.getList()[0].getWeather()[0].getDescription() != null) {
            logger.i("openweathermap call was ok");
            weatherActivity.refreshWeatherInfo(successResponseObj);
        } else {
            logger.i("openweathermap call failed");

            // Any failure shows the same weather-specific text; there is no server message or
            // network check.
            LastToastHolder.cancelLastToast();
            String text = weatherActivity.getResources().getString(R.string.weatherFailed);
            Toast toast = Toast.makeText(weatherActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Shows the sponsors banner on the login screen. On success the image URL is stored in State
     * and passed to the registered login activity. A failure is only logged, with no toast.
     */
    private void handleSponsorsBannerResponse(BackendResponse backendResponse, SponsorsBannerResponse successResponseObj, State state) {
        AbstractLoginActivity loginActivity = ((MyApplication)application).getAbstractLoginActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("sponsors banner call was ok");
            // Storing the URL in State as well as passing it to the screen keeps
            // lastSponsorsBannerUrl in step with what is displayed.
            state.lastSponsorsBannerUrl = successResponseObj.getData().getImg();
            loginActivity.setSponsorsBanner(successResponseObj.getData().getImg());
        } else {
            // No message is shown, so a missing banner does not disturb the login screen.
            logger.i("sponsors banner call failed");
        }
    }


    /**
     * Passes a successful answer to the registered sponsors screen. A failure shows 'no network
     * connection' or 'backend call failed'; a server message is not used.
     */
    private void handleSponsorsResponse(BackendResponse backendResponse, SponsorsResponse successResponseObj, State state) {
        SponsorsActivity sponsorsActivity = ((MyApplication)application).getSponsorsActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("sponsors call was ok");
            sponsorsActivity.refreshSponsorsInfo(successResponseObj);
        } else {
            logger.i("sponsors call failed");

            // The text depends only on network availability.
            String text = sponsorsActivity == null || !Utilities.isNetworkAvailable(sponsorsActivity) ?
                    sponsorsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    sponsorsActivity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(sponsorsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Handles the answer to a meter change. Success drops the cached lists, shows 'saved' and
     * plays the bike bell. Failure shows the server message in a dialog, or else a red toast. On
     * every outcome it then closes the meter-change dialog of the record screen, rebuilds the
     * account screen and reloads the timeline when those are registered.
     */
    private void handleRecordZaehlerstandChangeResponse(BackendResponse backendResponse,
            RecordZaehlerstandChangeResponse successResponseObj, State state, Activity originatingActivity) {
        MyAccountActivity myAccountActivity = ((MyApplication)application).getMyAccountActivity();
        TimelineActivity timelineActivity = ((MyApplication)application).getTimelineActivity();

        // This handler does not call handleStandardErrors, so an authentication error here shows a
        // message but does not log the user out.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("record zaehlerstand change call was ok");

            state.friendshipRaceRankings = null;
            state.activeGoals = null;
            state.timelineEvents = null;
            state.rzaEntries = null;
            state.chosenDynamicChallenges = null;
            state.teamraces = null;

            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.saved);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            Ghettoblaster.playBikeBellSound(originatingActivity);
        } else {
            // A non-blank server message goes into a 'save failed' dialog instead of a toast.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(originatingActivity,
                                                originatingActivity.getResources().getString(R.string.saveFailed),
                                                successResponseObj.getMessage());
            } else {
                logger.i("zaehlerstand change call failed");
                String text = originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity) ?
                        originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        originatingActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }

        // The dialog is closed on success and on failure, so the record screen never stays blocked
        // by it.
        if (originatingActivity instanceof RecordActivity) {
            ((RecordActivity)originatingActivity).dismissZaehlerwechselDialog();
        }

        // The account screen is rebuilt after both outcomes, from whatever State now holds.
        if (myAccountActivity != null) {
            myAccountActivity.rebuildOverview();
        }

        // The timeline's cached events are dropped and its list reloaded after both outcomes.
        if (timelineActivity != null) {
            logger.i("++++++++++++++++++++++++ erasing timeline events in state");
            state.timelineEvents = null;
            timelineActivity.refreshList();
        }
    }


    /**
     * Handles the answer to a meter-entry deletion. It does not receive originatingActivity; it
     * picks the registered record screen, or else the timeline screen. Success shows 'deleted' and
     * plays the bell. Failure shows a dialog or toast. On every outcome it runs the same follow-up
     * steps as the meter-change handler.
     */
    private void handleDeleteZaehlerstandEntryResponse(BackendResponse backendResponse,
            RecordZaehlerstandChangeResponse successResponseObj, State state) {
        MyAccountActivity myAccountActivity = ((MyApplication)application).getMyAccountActivity();
        TimelineActivity timelineActivity = ((MyApplication)application).getTimelineActivity();
        // The record screen takes priority; the timeline is used only when no record screen is
        // registered.
        Activity originatingActivity = ((MyApplication)application).getRecordActivity();
        if (originatingActivity == null) {
            originatingActivity = timelineActivity;
        }

        // Unlike the meter change, a successful deletion does not clear the cached lists in State.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("delete zaehlerstand entry call was ok");

            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.deleted);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            Ghettoblaster.playBikeBellSound(originatingActivity);
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(originatingActivity,
                        originatingActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("delete zaehlerstand entry call failed");
                String text = originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity) ?
                        originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        originatingActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }

        if (originatingActivity instanceof RecordActivity) {
            ((RecordActivity)originatingActivity).dismissZaehlerwechselDialog();
        }

        if (myAccountActivity != null) {
            myAccountActivity.rebuildOverview();
        }

        if (timelineActivity != null) {
            logger.i("++++++++++++++++++++++++ erasing timeline events in state");
            state.timelineEvents = null;
            timelineActivity.refreshList();
        }
    }


    /**
     * Rebuilds the goals page from a successful answer. A failure shows only the network-based
     * text; a server message is not shown.
     */
    private void handleGoalsResponse(BackendResponse backendResponse, GoalsResponse successResponseObj, State state) {
        GoalsActivity goalsActivity = ((MyApplication)application).getGoalsActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get goals info call was ok");
            // The whole response object is passed on, so the page reads everything it needs from
            // it.
            goalsActivity.rebuildGoalsPage(successResponseObj);
        } else {
            logger.i("goals call failed");

            // Offline gives 'no network connection'; otherwise 'backend call failed'.
            String text = goalsActivity == null || !Utilities.isNetworkAvailable(goalsActivity) ?
                    goalsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    goalsActivity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(goalsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Rebuilds the goals page after a goal is chosen. A failure shows a non-blank server message
     * in a 'save failed' dialog, or else a network-based red toast.
     */
    private void handleChooseGoalResponse(BackendResponse backendResponse, ChooseGoalResponse successResponseObj, State state) {
        GoalsActivity goalsActivity = ((MyApplication)application).getGoalsActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("choose goal call was ok");
            goalsActivity.rebuildGoalsPage(successResponseObj);
        } else {
            // Unlike handleGoalsResponse, a server message is preferred here and shown in a
            // dialog.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(goalsActivity,
                        goalsActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("choose goal call failed");
                String text = goalsActivity == null || !Utilities.isNetworkAvailable(goalsActivity) ?
                        goalsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        goalsActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(goalsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }
    }


    /**
     * Same handling as choosing a goal: success rebuilds the goals page from the answer, and
     * failure shows a dialog or a toast.
     */
    private void handleRemoveGoalResponse(BackendResponse backendResponse, RemoveGoalResponse successResponseObj, State state) {
        GoalsActivity goalsActivity = ((MyApplication)application).getGoalsActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("remove goal call was ok");
            goalsActivity.rebuildGoalsPage(successResponseObj);
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(goalsActivity,
                        goalsActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("remove goal call failed");
                String text = goalsActivity == null || !Utilities.isNetworkAvailable(goalsActivity) ?
                        goalsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        goalsActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(goalsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }
    }


    /**
     * Handles a saved custom goal. Success shows 'saved' and then rebuilds the goals page. Failure
     * shows the server message in a dialog, or else a network-based red toast.
     */
    private void handleSaveCustomGoalResponse(BackendResponse backendResponse, SaveCustomGoalResponse successResponseObj,
            State state) {
        GoalsActivity goalsActivity = ((MyApplication)application).getGoalsActivity();

        // The toast is shown before the rebuild, so it appears even while the page is being
        // rebuilt.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("save custom goal call was ok");
            LastToastHolder.cancelLastToast();
            String text = goalsActivity.getResources().getString(R.string.saved);
            Toast toast = Toast.makeText(goalsActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            goalsActivity.rebuildGoalsPage(successResponseObj);
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(goalsActivity,
                        goalsActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("save custom goal call failed");
                String text = goalsActivity == null || !Utilities.isNetworkAvailable(goalsActivity) ?
                        goalsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        goalsActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(goalsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }
    }


    /**
     * Handles a deleted custom goal. It works like the save handler, with the 'deleted' string as
     * the success text.
     */
    private void handleDeleteCustomGoalResponse(BackendResponse backendResponse, DeleteCustomGoalResponse successResponseObj,
            State state) {
        GoalsActivity goalsActivity = ((MyApplication)application).getGoalsActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("delete custom goal call was ok");
            LastToastHolder.cancelLastToast();
            String text = goalsActivity.getResources().getString(R.string.deleted);
            Toast toast = Toast.makeText(goalsActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            goalsActivity.rebuildGoalsPage(successResponseObj);
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(goalsActivity,
                        goalsActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("delete custom goal call failed");
                String text = goalsActivity == null || !Utilities.isNetworkAvailable(goalsActivity) ?
                        goalsActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        goalsActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(goalsActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }
    }


    /**
     * Fills the timeline screen, which is used directly. On every outcome the progress indicator
     * is hidden and the list shown. On success the events are stored in server order, with an
     * extra event added in some cases, and the screen is initialized and built. Failure stores and
     * shows an error and runs handleStandardErrors.
     */
    private void handleTimelineEventsResponse(BackendResponse backendResponse, TimelineEventsResponse successResponseObj,
            State state) {
        TimelineActivity timelineActivity = ((MyApplication)application).getTimelineActivity();

        // Both view changes happen before the success check, so a failure also ends the loading
        // state.
        timelineActivity.findViewById(R.id.timelineProgressIndicator).setVisibility(View.INVISIBLE);
        timelineActivity.findViewById(R.id.timelineEventsListContainer).setVisibility(View.VISIBLE);

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("timeline request was ok");

            // The answer's events are copied into a list so extra events can be inserted between
            // them.
            List<TimelineEvent> eventsAsList = new ArrayList<>();
            for (TimelineEvent timelineEvent : successResponseObj.getData()) {
                eventsAsList.add(timelineEvent);
                // After each "km_gesamt" event an extra "poi_collection_levels" event is added,
                // carrying the lighthouse challenge id, but only when the lighthouse POI challenge
                // is enabled for the user's region. For example, [A, km_gesamt, B] becomes [A,
                // km_gesamt, poi_collection_levels, B].
                if (timelineEvent.getType().equals("km_gesamt") &&
                        ((MyApplication)timelineActivity.getApplication()).poiChallengeEnabledForPoiType(POIType.LIGHTHOUSE, StateHolder.getState().region)) {
                    TimelineEvent challengeEvent = new TimelineEvent();
                    challengeEvent.setType("poi_collection_levels");
                    challengeEvent.setS_Aktion(((MyApplication)timelineActivity.getApplication()).getChallengeIdForPoiType(POIType.LIGHTHOUSE));
                    eventsAsList.add(challengeEvent);
                }
            }
            // The array stored in State is what initialize and buildList read.
            state.timelineEvents = eventsAsList.toArray(new TimelineEvent[0]);
            state.backendCallError = null;

            timelineActivity.initialize(state);

            timelineActivity.buildList();
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (timelineActivity == null || !Utilities.isNetworkAvailable(timelineActivity)) {
                state.backendCallError = timelineActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = timelineActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(timelineActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, timelineActivity, state);
        }
    }


    /**
     * Fills the RZA screen, which is used directly. On every outcome the progress indicator is
     * hidden and the list shown. Success stores the journey percentage and the entries, then
     * initializes and builds the screen.
     */
    private void handleRzaEntriesResponse(BackendResponse backendResponse, RzaEntriesResponse successResponseObj, State state) {
        RzaActivity rzaActivity = ((MyApplication)application).getRzaActivity();

        rzaActivity.findViewById(R.id.rzaProgressIndicator).setVisibility(View.INVISIBLE);
        rzaActivity.findViewById(R.id.rzaEntriesListContainer).setVisibility(View.VISIBLE);

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("rza entries request was ok");
            // The percentage from this answer replaces the one set at login or by the overview.
            state.rzaJourneyPercentage = successResponseObj.getData().getRza_journey_percentage();
            state.rzaEntries = successResponseObj.getData().getEntries();
            state.backendCallError = null;

            rzaActivity.initialize(state);

            rzaActivity.buildList();
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (rzaActivity == null || !Utilities.isNetworkAvailable(rzaActivity)) {
                state.backendCallError = rzaActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = rzaActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(rzaActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, rzaActivity, state);
        }
    }


    /**
     * Handles a saved RZA entry. The screen is the registered RZA activity, or else the timeline.
     * Success shows 'saved' and may run a hook on the timeline. Failure shows the server message
     * in a dialog, or else a red toast.
     */
    private void handleSaveRzaEntryResponse(BackendResponse backendResponse, SaveRzaEntryResponse successResponseObj, State state) {
        Activity originatingActivity = ((MyApplication)application).getRzaActivity();
        TimelineActivity timelineActivity = ((MyApplication)application).getTimelineActivity();
        // Same fallback as in saveRzaEntryAsynchronously, worked out again because this handler
        // does not receive originatingActivity.
        if (originatingActivity == null) {
            originatingActivity = timelineActivity;
        }

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("save RZA entry call was ok");
            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.saved);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // The timeline hook runs only while the timeline is on screen: an answer given on the
            // RZA screen (the timeline finished when it opened) may be for another day.
            if (timelineActivity != null && !timelineActivity.isFinishing()) {
                timelineActivity.afterSuccessfulRzaSingleEntrySave();
            }
        } else {
            // This handler does not call handleStandardErrors.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                Utilities.showGenericInfoDialog(originatingActivity,
                        originatingActivity.getResources().getString(R.string.saveFailed),
                        successResponseObj.getMessage());
            } else {
                logger.i("save RZA entry call failed");
                String text = originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity) ?
                        originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                        originatingActivity.getResources().getString(R.string.backendCallFailed);
                LastToastHolder.cancelLastToast();
                Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
                toast.show();
                LastToastHolder.setLastToast(toast);
            }
        }
    }


    /**
     * Shows friend search results. Success clears the stored error and passes the found entries to
     * the registered search screen. Failure stores and shows an error and runs
     * handleStandardErrors.
     */
    private void handleSearchFriendsResponse(BackendResponse backendResponse, FriendSearchResponse successResponseObj, State state) {
        FriendSearchActivity friendSearchActivity = ((MyApplication)application).getFriendSearchActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("search friends request was ok");
            FriendSearchResponseData data = successResponseObj.getData();
            state.backendCallError = null;
            // The count is logged from the same array that builds the list.
            logger.i(data.getGefunden().length + " results found");

            // An empty result array produces an empty list; nothing special is done for zero
            // matches.
            friendSearchActivity.buildFriendSearchList(data.getGefunden());
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (friendSearchActivity == null || !Utilities.isNetworkAvailable(friendSearchActivity)) {
                state.backendCallError = friendSearchActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = friendSearchActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(friendSearchActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
            handleStandardErrors(successResponseObj, friendSearchActivity, state);
        }
    }


    /**
     * successTextId is the string resource for the success toast. On failure, a friend search screen
     * shows an empty result list.
     */
    private void handleInviteDeleteConfirmRejectFriendResponse(BackendResponse backendResponse, BaseResponse successResponseObj, State state,
            int successTextId, Activity originatingActivity) {

        // On success the stored error is cleared and the given string is shown as a short toast.
        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("invite/delete/confirm/reject friend request was ok");
            state.backendCallError = null;
            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(successTextId);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        } else {
            // Same text priority as elsewhere, stored in state.backendCallError before the red
            // toast.
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity)) {
                state.backendCallError = originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = originatingActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            // A failed action on the search screen empties its result list, so entries already
            // shown there are removed.
            if (originatingActivity instanceof FriendSearchActivity) {
                ((FriendSearchActivity)originatingActivity).buildFriendSearchList(new FriendSearchResultDataEntry[0]);
            }

            handleStandardErrors(successResponseObj, originatingActivity, state);
        }

        // A rankings screen drops its cached rankings and fetches them again after both outcomes,
        // so friend statuses match the server.
        if (originatingActivity instanceof RankingsActivity) {
            state.friendshipRaceRankings = null;
            ((RankingsActivity)originatingActivity).resetAndFetchRankings();
        }
    }


    /**
     * Handles uploaded found POIs. On success, each id that was sent is removed from the unsaved
     * list of every challenge of the sent POI type, and each list is written back. A 'saved' toast
     * follows. Failure leaves the unsaved lists unchanged, so the ids can be sent again later, and
     * shows an error.
     */
    private void handleSaveFoundPOIsResponse(BackendResponse backendResponse,
            SaveFoundPOIsResponse successResponseObj, State state, Activity originatingActivity) {

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("save found POIs request was ok");

            // The ids and the type are read back from the response object, so they match the
            // request that was sent.
            for (String poiId : successResponseObj.getPOIIdsThatWereSent()) {
                logger.i("removing POI ID from list of unsaved found POIs: " + poiId);

                switch (successResponseObj.getPOITypeThatWasSent()) {
                    case GOBLIN:
                    case LIGHTHOUSE:
                    case COLLECTINGFUN:
                        // A new FileCache is created for each sent id and serves all challenge
                        // reads for that id.
                        FileCache fileCache = new FileCache(originatingActivity.getApplication(), false);
                        for (Integer challengeId : ((MyApplication)originatingActivity.getApplication()).getPOIChallengeIdsForPoiType(successResponseObj.getPOITypeThatWasSent())) {
                            List<String> unsavedFoundPOIIds = Utilities.getUnsavedFoundPOIIds(successResponseObj.getPOITypeThatWasSent(), challengeId,
                                    state, originatingActivity.getApplication(), fileCache);
                            // List.remove(Object) removes only the first matching occurrence. For
                            // example, sending ["a", "b"] turns a challenge's unsaved list ["a",
                            // "b", "c"] into ["c"].
                            unsavedFoundPOIIds.remove(poiId);
                            Utilities.putUnsavedFoundPOIIds(challengeId, state, unsavedFoundPOIIds);
                        }
                        break;
                }
            }
            // The stored error is cleared only on success.
            state.backendCallError = null;
            LastToastHolder.cancelLastToast();
            String text = originatingActivity.getResources().getString(R.string.savedOneOrMoreFoundPOIs);
            Toast toast = Toast.makeText(originatingActivity, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity)) {
                state.backendCallError = originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = originatingActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            handleStandardErrors(successResponseObj, originatingActivity, state);
        }
    }


    /**
     * Merges the backend's found POI ids into the local found lists. For every generic POI
     * challenge type and each of its challenge ids, a server id is added only if it is a valid id
     * for that challenge and not already stored. After success or failure it always requests the
     * timeline events.
     */
    private void handleGetFoundPOIsResponseAndGetTimelineEvents(BackendResponse backendResponse,
            GetFoundPOIsResponse successResponseObj, State state, Activity originatingActivity) {

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get found POIs request was ok");

            // The challenge types come from Utilities.getAllGenericPOIChallengeTypes; a type
            // without challenge ids is skipped.
            for (POIType poiTypeWithChallenge : Utilities.getAllGenericPOIChallengeTypes()) {
                List<Integer> challengeIds = ((MyApplication)originatingActivity.getApplication()).getPOIChallengeIdsForPoiType(poiTypeWithChallenge);
                // A null id list is skipped, so types without configured challenges add nothing.
                if (challengeIds != null) {
                    for (Integer challengeId : challengeIds) {
                        FileCache fileCache = new FileCache(originatingActivity.getApplication(), false);

                        // The valid-id cache is built on demand: a missing map, a missing entry or
                        // an empty list triggers a load through MyApplication. An empty result is
                        // therefore loaded again on later answers.
                        if (state.allValidPOIIDsPerChallenge == null ||
                                state.allValidPOIIDsPerChallenge.get(challengeId) == null ||
                                state.allValidPOIIDsPerChallenge.get(challengeId).size() == 0) {
                            if (state.allValidPOIIDsPerChallenge == null) {
                                state.allValidPOIIDsPerChallenge = new HashMap<>();
                            }
                            List<String> allValidPOIIDs = ((MyApplication) originatingActivity.getApplication())
                                    .getAllValidPOIIDsForPOITypeAndChallengeId(poiTypeWithChallenge, challengeId,
                                            originatingActivity.getApplication(), fileCache);
                            state.allValidPOIIDsPerChallenge.put(challengeId, allValidPOIIDs);
                        }

                        // The locally stored found ids for the challenge are the starting point,
                        // and server ids are added to them.
                        List<String> foundPOIIds = Utilities.getFoundPOIIds(poiTypeWithChallenge, challengeId,
                                state, originatingActivity.getApplication(), fileCache);

                        // filter found POI IDs using array of all valid POI IDs for the
                        // challenge and add them to the locally stored array
                        for (String poiIdFromResponse : successResponseObj.getData()) {
                            // Example: valid ids ["a", "b", "c"], stored ["a"], server ["a", "b",
                            // "x"] gives ["a", "b"]. "x" is not valid for this challenge, and "a"
                            // is already present.
                            if (state.allValidPOIIDsPerChallenge.get(challengeId).contains(poiIdFromResponse) &&
                                    !foundPOIIds.contains(poiIdFromResponse)) {
                                foundPOIIds.add(poiIdFromResponse);
                            }
                        }

                        // The merged list is written back for each challenge, even when nothing
                        // was added.
                        Utilities.putFoundPOIIds(challengeId, state, foundPOIIds);
                    }
                }
            }
            state.backendCallError = null;
        } else {
            if (successResponseObj != null && successResponseObj.getMessage() != null && successResponseObj.getMessage().trim().length() > 0) {
                state.backendCallError = successResponseObj.getMessage();
            } else if (originatingActivity == null || !Utilities.isNetworkAvailable(originatingActivity)) {
                state.backendCallError = originatingActivity.getResources().getString(R.string.noNetworkConnectionAvailable);
            } else {
                state.backendCallError = originatingActivity.getResources().getString(R.string.backendCallFailed);
            }
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(originatingActivity, Html.fromHtml("<font color='#ff0000'>" + state.backendCallError + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);

            handleStandardErrors(successResponseObj, originatingActivity, state);
        }

        // The timeline is requested after success and after failure, so the timeline shows the
        // merged state whenever the merge took place.
        getTimelineEventsAsynchronously();
    }


    /**
     * Rebuilds the dynamic challenges screen from a successful answer. A failure shows only the
     * network-based text and does not call handleStandardErrors.
     */
    private void handleDynamicChallengesResponse(BackendResponse backendResponse, DynamicChallengesResponse successResponseObj,
            State state) {
        DynamicChallengesActivity dynamicActivity = ((MyApplication)application).getDynamicChallengesActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get dynamic challenges info call was ok");
            dynamicActivity.rebuildDynamicChallengesPage(successResponseObj);
        } else {
            logger.i("dynamic challenges call failed");

            String text = dynamicActivity == null || !Utilities.isNetworkAvailable(dynamicActivity) ?
                    dynamicActivity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    dynamicActivity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(dynamicActivity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Rebuilds the team races screen from a successful answer. A failure shows only the
     * network-based red toast.
     */
    private void handleTeamRacesResponse(BackendResponse backendResponse, GetMyRacesResponse successResponseObj, State state) {
        TeamRacesActivity activity = ((MyApplication)application).getTeamRacesActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get team races info call was ok");
            activity.rebuildTeamRacesPage(successResponseObj);
        } else {
            logger.i("team races call failed");

            String text = activity == null || !Utilities.isNetworkAvailable(activity) ?
                    activity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    activity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(activity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Rebuilds the team race ranking screen from a successful answer. A failure shows only the
     * network-based red toast.
     */
    private void handleTeamRaceRankingResponse(BackendResponse backendResponse, GetRaceRankingResponse successResponseObj, State state) {
        TeamRaceRankingActivity activity = ((MyApplication)application).getTeamRaceRankingActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get team race ranking info call was ok");
            activity.rebuildTeamRaceRankingPage(successResponseObj);
        } else {
            logger.i("team race ranking call failed");

            String text = activity == null || !Utilities.isNetworkAvailable(activity) ?
                    activity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    activity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(activity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Rebuilds the team members screen from a successful answer. A failure shows only the
     * network-based red toast.
     */
    private void handleTeamMembersResponse(BackendResponse backendResponse, GetTeamMembersResponse successResponseObj, State state) {
        TeamMembersActivity activity = ((MyApplication) application).getTeamMembersActivity();

        if (successResponseObj != null && successResponseObj.isSuccess()) {
            logger.i("get team members info call was ok");
            activity.rebuildTeamMembersPage(successResponseObj);
        } else {
            logger.i("team members call failed");

            String text = activity == null || !Utilities.isNetworkAvailable(activity) ?
                    activity.getResources().getString(R.string.noNetworkConnectionAvailable) :
                    activity.getResources().getString(R.string.backendCallFailed);
            LastToastHolder.cancelLastToast();
            Toast toast = Toast.makeText(activity, Html.fromHtml("<font color='#ff0000'>" + text + "</font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, TOAST_Y_OFFSET);
            toast.show();
            LastToastHolder.setLastToast(toast);
        }
    }


    /**
     * Shared ending for most failure paths. Only AUTHENTICATION_FAILED_ERROR does anything: it
     * clears the HttpClient and WebView cookies, sets the login cookie value in State to null,
     * and, when an activity is given, starts the main activity class and finishes that activity.
     * Unlike processLogout, it does not reset loginStatus or persist State.
     */
    private void handleStandardErrors(BaseResponse successResponseObj, Activity originatingActivity, State state) {
        // A null response or any other error code returns without any effect.
        if (successResponseObj != null && Constants.AUTHENTICATION_FAILED_ERROR.equals(successResponseObj.getError())) {
            new HttpClient().eraseAllCookies();
            Utilities.clearAllCookiesCollectedInWebViews(originatingActivity);
            // Only the login cookie value is cleared; other user data in State stays.
            state.loginCookieValue = null;

            // Without an activity, nothing can start the login screen, so the event is only
            // logged.
            if (originatingActivity != null) {
                originatingActivity.startActivity(new Intent(originatingActivity, ((MyApplication)originatingActivity.getApplication()).getMainActivityClass()));
                logger.i("§§§§ finishing activity §§§§");
                originatingActivity.finish();
            } else {
                logger.e("cannot log out, no activity available which can launch the login activity");
            }
        }
    }


    /**
     * Runs an action that the server attached to a response, such as a reached goal or a page to
     * show. The four stored action fields in State are cleared first, so a stored action runs at
     * most once. A null action does nothing.
     */
    public void performAction(final Activity originatingActivity, String action, String view, String message, String url) {
        if (action != null) {
            final State state = StateHolder.getState();
            // The fields are cleared before any dialog opens, so a dialog that is dismissed or
            // never shown does not bring the action back.
            state.actionToPerformOnOverviewPage = null;
            state.actionToPerformView = null;
            state.actionToPerformMessage = null;
            state.actionToPerformUrl = null;

            if (action.equalsIgnoreCase(Constants.SHOW_VIEW_RESPONSE)) {
                // Only the view name "goals" is handled: a question dialog whose positive answer
                // opens GoalsActivity. Any other view name is logged.
                if (view.equalsIgnoreCase("goals")) {
                    Utilities.showGenericQuestionDialog(originatingActivity,
                            originatingActivity.getResources().getString(R.string.goalWasReachedHeadline),
                            message,
                            new AlertDialogDecisionHandler() {
                                @Override
                                public void handlePositiveDecision() {
                                    Intent intent = new Intent(originatingActivity, GoalsActivity.class);
                                    originatingActivity.startActivity(intent);
                                }

                                @Override
                                public void handleNegativeDecision() {
                                }
                            });

                } else {
                    logger.e("######### unrecognized view name: " + view);
                }
            } else if (action.equalsIgnoreCase(Constants.SHOW_WEBVIEW_RESPONSE)) {
                // The user's API token is appended as a query parameter, so a URL U becomes U +
                // "?t=" + token before the webview dialog opens.
                Utilities.showWebviewDialog(originatingActivity, url + "?t=" + StateHolder.getState().userApiToken, message, false);
            } else if (action != null) {
                logger.e("######### unrecognized action: " + action);
            }
        }
    }

}
