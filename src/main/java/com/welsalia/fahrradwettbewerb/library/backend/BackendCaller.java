/*
 * Runs one backend or weather API call off the UI thread, retrying failed attempts, and passes the
 * parsed result to a response handler on the UI thread. doInBackground drives the retry loop and
 * calls sendRequest once per attempt. sendRequest stamps client details onto the request object
 * and picks the URL, payload and login cookie by call type. It then sends a POST when there is a
 * payload and a GET otherwise, stores any new login cookie in the shared State, and parses the
 * body into the matching response type. Parse failures become response objects with success false,
 * while a BackendCallFailedException marks the whole BackendResponse as failed, which is what
 * triggers another attempt. A please-wait dialog and retry toasts are posted to the activity's UI
 * thread along the way, and onPostExecute hands the final response to the handler.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welsalia.fahrradwettbewerb.library.Constants;
import com.welsalia.fahrradwettbewerb.library.MotherOfAllActivities;
import com.welsalia.fahrradwettbewerb.library.MyApplication;
import com.welsalia.fahrradwettbewerb.library.POIType;
import com.welsalia.fahrradwettbewerb.library.R;
import com.welsalia.fahrradwettbewerb.library.State;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * AsyncTask whose input is a BackendRequest and whose result is a BackendResponse; only the first
 * element of the varargs request array is ever read.
 */
public class BackendCaller extends AsyncTask<BackendRequest, Integer, BackendResponse> {

	private static final Logger logger = Logger.getLogger(BackendCaller.class);
	
	/**
	 * Needed for more than UI: it supplies the connectivity check, string resources, the
	 * application object (API URLs and the weather helper) and runOnUiThread for the dialog and
	 * toasts, so the constructor rejects null.
	 */
	private Activity activity;
	/**
	 * Receives the final response, together with the activity, in onPostExecute.
	 */
	private BackendCallerResponseHandler responseHandler;
	/**
	 * When true, every attempt that ends in a BackendCallFailedException shows a retry toast,
	 * including the final attempt.
	 */
	private boolean showErrorAndRetryMsg;
	/**
	 * Upper bound on sendRequest calls per task; a value of zero or less skips the loop entirely,
	 * so doInBackground returns null.
	 */
	private int maxAttempts;
	
	/**
	 * Defaults: retry toasts on and up to 3 attempts, which with the 10-second pause between
	 * attempts means at most 20 seconds of waiting on top of the three requests.
	 */
	public BackendCaller(Activity activity, BackendCallerResponseHandler responseHandler){
		this(activity, responseHandler, true, 3);
	}
	
	/**
	 * Fields are assigned before the null check, but the exception still prevents the object from
	 * being returned, so a caller never holds a BackendCaller without an activity.
	 */
	public BackendCaller(Activity activity, BackendCallerResponseHandler responseHandler,
			boolean showErrorAndRetryMsg, int maxAttempts){
		this.activity = activity;
		this.responseHandler = responseHandler;
		this.showErrorAndRetryMsg = showErrorAndRetryMsg;
		this.maxAttempts = maxAttempts;

		if (activity == null) {
			throw new RuntimeException("BackendCaller constructor was called with null activity");
		}

	}

	/**
	 * Retries sendRequest until one attempt completes without a BackendCallFailedException or
	 * maxAttempts is used up, and returns the last response. A parse failure does not count as an
	 * exception here, so it ends the loop at once with a response whose inner success flag is
	 * false. If every attempt fails, the returned response is the last failed one with its attempt
	 * number set, e.g. attempt 3 with the default settings.
	 */
	@Override
	protected BackendResponse doInBackground(BackendRequest... request) {
		
		int attempt = 0;
		boolean success = false;
		BackendResponse backendResponse = null;
		while (attempt < this.maxAttempts && !success){

			// wait before attempting again
			if (attempt > 0){
				try {
					// The pause happens only between attempts, never before the first; an
					// interrupt just cuts the wait short and the next attempt runs anyway.
					Thread.sleep(10000);
				} catch (InterruptedException e) {}
			}

			// Incremented before sending, so attempt numbers in the log and in responses start at
			// 1.
			attempt++;
			logger.i("sending request (attempt #" + attempt + ")");

			// there no point trying the network call without any connectivity
			if (Utilities.isNetworkAvailable(activity)) {

				// The response is replaced on every attempt, so earlier failed responses are not
				// kept.
				backendResponse = sendRequest(request);
				if (backendResponse.exceptionWasThrown()) {
					// Only failed responses get their attempt number stamped here; a successful
					// one is never stamped in this loop.
					backendResponse.setAttempt(attempt);
					logger.i("exception was thrown in sendRequest() - attempt #" + attempt + "!");
					
					if (showErrorAndRetryMsg){
						// The toast has to be built on the UI thread, so it is posted there; this
						// background thread continues to the next sleep without waiting for it.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// The previous toast is cancelled before this one is registered as
								// the last toast, so a later toast can in turn cancel this one.
								LastToastHolder.cancelLastToast();
								// The retry text comes from string resources and is wrapped in an
								// HTML font tag so that Html.fromHtml renders it coloured.
								Toast last = Toast.makeText(activity, Html.fromHtml("<font color='#ff9800'>" + activity.getResources().getString(R.string.backendCallFailedRetrying) + "</font>"), Toast.LENGTH_LONG);
								// Anchored at the bottom with the app-wide vertical offset from
								// Constants.
								last.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
								last.show();
								LastToastHolder.setLastToast(last);

							}
						});
					}
				}
				else {
					// Ends the loop; backendResponse now holds this attempt's result.
					success = true;
				}
			}
			else {
				// Without connectivity the loop is abandoned rather than retried. A failed
				// response carrying the call type, the current attempt number and a
				// RuntimeException is built directly and returned at once.
				logger.w("!!!! no network connectivity !!!!");
				BackendResponse ret = new BackendResponse();
				ret.setCallType(request[0].getCallType());
				ret.setExceptionWasThrown(true);
				ret.setAttempt(attempt);
				ret.setThrowable(new RuntimeException("no internet connection"));
				ret.setResponseObj(null);

				return ret;
			}

		}
		
		// Reached only after the loop; holds the successful response, or the last failed one when
		// every attempt threw.
		return backendResponse;
	}
	
	/**
	 * Performs a single attempt: prepares the request, sends it over HttpClient and wraps the
	 * outcome in a new BackendResponse. Only BackendCallFailedException is turned into a failed
	 * response; parse errors are absorbed per call type, and the finally block hides the
	 * please-wait dialog however the try block ends.
	 */
	protected BackendResponse sendRequest(BackendRequest... request){

		logger.i("sending request: " + request[0].getCallType());

		// Shared State from StateHolder; its loginCookieValue is read for outgoing calls and
		// overwritten when the server sends a new cookie.
		State s = StateHolder.getState();

		// The push user id is looked up on every attempt. The statements that follow cast the
		// request object to BaseRequest to set platform, language, this id and the app version, so
		// every request object must extend BaseRequest.
		String oneSignalUserId = OneSignal.getDeviceState().getUserId();
		logger.i("onesignal userid: " + oneSignalUserId);

		((BaseRequest)request[0].getRequestObj()).setPlatform("Android");
		((BaseRequest)request[0].getRequestObj()).setLanguage(Locale.getDefault().getLanguage());
		((BaseRequest)request[0].getRequestObj()).setOneSignalUserId(oneSignalUserId);
		((BaseRequest)request[0].getRequestObj()).setAppVersion("8.75");

		// One Gson instance serves both for serializing the payload and for parsing the reply.
		Gson gson = new Gson();
		
		// The call type is copied onto the response up front, so the handler can tell which call
		// it belongs to even when the attempt fails.
		BackendResponse ret = new BackendResponse();
		ret.setCallType(request[0].getCallType());

		// the activity showing the please wait dialog (null if none is shown)
		MotherOfAllActivities dialogActivity = null;
		// The dialog is shown only for activities that extend MotherOfAllActivities, and never for
		// the version check or the sponsors banner call. dialogActivity stays null otherwise and
		// is later handed to the local cache processing.
		if (activity instanceof MotherOfAllActivities && request[0].getCallType() != CallType.CHECK_APP_VERSION && request[0].getCallType() != CallType.GET_SPONSORS_BANNER){
			dialogActivity = (MotherOfAllActivities)activity;
			// Showing the dialog is posted to the UI thread, and the network work below starts
			// without waiting for it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MotherOfAllActivities)activity).showPleaseWaitDialog(request[0].getCallType());
				}
			});
		}

		try {

			// Defaults that the switch overrides per call type: a null urlStr means no HTTP call
			// at all, a null payloadStr means GET instead of POST, and cookieValuesToSend stays
			// null for calls that do not send the login cookie.
			String urlStr = null;
			String payloadStr = null;
			boolean isJsonRequest = true;
			boolean refreshLocation = false;
			String[] poiIdsThatWereSent = null;
			POIType poiTypeThatWasSent = null;
			RankingRequest rankingRequest;
			OverviewRequest overviewRequest;
			MessagesRequest messagesRequest;
			SponsorsBannerRequest sponsorsBannerRequest;
			SponsorsRequest sponsorsRequest;
			GetFoundPOIsRequest getFoundPOIsRequest;
			DynamicChallengesRequest dynamicChallengesRequest;
			String cookieValuesToSend = null;

			// First pass by call type decides URL, payload and cookie. Most calls send the stored
			// login cookie and serialize their request object to JSON. The version check, sponsors
			// banner, local cache fill and weather calls do not send the cookie, and login sends
			// it only conditionally.
			switch (request[0].getCallType()){
			
				case CHECK_APP_VERSION:
					// Fixed URL and no payload, so this call goes out as a GET.
					urlStr = "https://backend.example/Projects/Fahrradwettbewerb/getLatestVersion.php";
					break;
					
				case OVERVIEW:
					cookieValuesToSend = s.loginCookieValue;
					// Backend URLs are looked up per call type from the application object rather
					// than built here.
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					overviewRequest = (OverviewRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(overviewRequest);
					break;
					
				case RANKING:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					rankingRequest = (RankingRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(rankingRequest);
					break;
					
				case GET_SPONSORS_BANNER:
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					sponsorsBannerRequest = (SponsorsBannerRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(sponsorsBannerRequest);
					break;
					
				case SPONSORS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					sponsorsRequest = (SponsorsRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(sponsorsRequest);
					break;

				case GET_FOUND_POIS:
					cookieValuesToSend = s.loginCookieValue;
					// This call still has a payload, so it goes through sendPostRequest, but with
					// isJsonRequest false.
					isJsonRequest = false;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					getFoundPOIsRequest = (GetFoundPOIsRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(getFoundPOIsRequest);
					break;

				case RECORD:
					// The recorded distance is copied into the response before the request is
					// sent, so it is present even if the call later fails or the reply cannot be
					// parsed.
					ret.setDistanceKmJustRecorded(((RecordRequest)request[0].getRequestObj()).getValue());
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					RecordRequest recordRequest = (RecordRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(recordRequest);
					break;
					
				case FILL_LOCAL_CACHE:
					// Makes no HTTP call. urlStr stays null, the poi challenge data is processed
					// directly on this background thread, and the second switch leaves the
					// response object unset.
					FillLocalCacheRequest flcRequest = (FillLocalCacheRequest)request[0].getRequestObj();
					Utilities.processPoiChallengesData(activity.getApplication(), s, flcRequest.getPoiChallenges(), dialogActivity, activity);
					break;

				case OPENWEATHERMAP:
					OpenweathermapRequest openweathermapRequest = (OpenweathermapRequest)request[0].getRequestObj();
                    // A non-null area query string from the weather activity takes priority over
                    // raw coordinates.
                    String areaQuery = ((MyApplication)activity.getApplication()).getWeatherActivity().getOpenweathermapAreaQueryStringForLocation(openweathermapRequest.getLocation());

                    if (areaQuery != null){
                        logger.i("getting weather info via query string");
                        urlStr = Constants.OPENWEATHERMAP_API_URL_FOR_STRING_QUERY;
                        try {
                            // The query is URL-encoded before substitution, so e.g. a name
                            // containing a space gets a plus sign in its place in the URL.
                            urlStr = urlStr.replace("${query}", URLEncoder.encode(areaQuery, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        logger.i("getting weather info via location");
                        // Coordinates are inserted with String.valueOf, e.g. a latitude of 48.1
                        // becomes the text 48.1 in place of the lat placeholder.
                        urlStr = Constants.OPENWEATHERMAP_API_URL_FOR_LOCATION_QUERY
                                .replace("${lat}", String.valueOf(openweathermapRequest.getLocation().getLatitude()))
                                .replace("${lon}", String.valueOf(openweathermapRequest.getLocation().getLongitude()));
                    }

                    // The flag is copied to the response after parsing, whether or not parsing
                    // succeeds.
                    refreshLocation = openweathermapRequest.getSystemTriesToRefreshLocation();
                    // With no payload the request goes through sendGetRequest anyway; isJsonRequest only
                    // affects calls that have a payload.
                    isJsonRequest = false;
					break;

				case MESSAGES:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					messagesRequest = (MessagesRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(messagesRequest);
					break;
					
				case SEND_MESSAGE:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					SendMessageRequest smRequest = (SendMessageRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(smRequest);
					break;

				case SAVE_CUSTOM_GOAL:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					SaveCustomGoalRequest saveCustomGoalRequest = (SaveCustomGoalRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(saveCustomGoalRequest);
					break;

				case DELETE_CUSTOM_GOAL:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					DeleteCustomGoalRequest deleteCustomGoalRequest = (DeleteCustomGoalRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(deleteCustomGoalRequest);
					break;

				case SAVE_FOUND_POIS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					SaveFoundPOIsRequest saveFoundPOIsRequest = (SaveFoundPOIsRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(saveFoundPOIsRequest);

					// these must be returned in the response
					poiIdsThatWereSent = ((SaveFoundPOIsRequest)request[0].getRequestObj()).getKobold_id();
					poiTypeThatWasSent = ((SaveFoundPOIsRequest)request[0].getRequestObj()).getPoiType();

					break;

				case TIMELINE_EVENTS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					TimelineEventsRequest timelineEventsRequest = (TimelineEventsRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(timelineEventsRequest);
					break;

				case GOALS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					GoalsRequest goalsRequest = (GoalsRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(goalsRequest);
					break;

				case TEAM_RACES:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					GetMyRacesRequest getMyRacesRequest = (GetMyRacesRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(getMyRacesRequest);
					break;

				case TEAM_RACE_RANKING:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					GetRaceRankingRequest getRaceRankingRequest = (GetRaceRankingRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(getRaceRankingRequest);
					break;

				case TEAM_MEMBERS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					GetTeamMembersRequest getTeamMembersRequest = (GetTeamMembersRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(getTeamMembersRequest);
					break;

				case DYNAMIC_CHALLENGES:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					dynamicChallengesRequest = (DynamicChallengesRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(dynamicChallengesRequest);
					break;
				
				case LOGIN:
					LoginRequest loginRequest = (LoginRequest)request[0].getRequestObj();
					// put the cookie only if no password was entered
					if (loginRequest.getPassword() == null){
						cookieValuesToSend = s.loginCookieValue;
					}
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					payloadStr = gson.toJson(loginRequest);
					break;
					
				case CHOOSE_GOAL:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					ChooseGoalRequest chooseGoalRequest = (ChooseGoalRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(chooseGoalRequest);
					break;

				case REMOVE_GOAL:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					RemoveGoalRequest removeGoalRequest = (RemoveGoalRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(removeGoalRequest);
					break;

				case UPDATE_ENTRY:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					UpdateEntryRequest updateEntryRequest = (UpdateEntryRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(updateEntryRequest);
					break;
					
				case RECORD_ZAEHLERSTAND_CHANGE:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					RecordZaehlerstandChangeRequest recordZaehlerstandChangeRequest = (RecordZaehlerstandChangeRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(recordZaehlerstandChangeRequest);
					break;
					
				case DELETE_ZAEHLERSTAND_ENTRY:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					// Deletion reuses the change-request type for its payload, and its reply is
					// parsed as the change-response type in the second switch.
					RecordZaehlerstandChangeRequest deleteZaehlerstandEntryRequest = (RecordZaehlerstandChangeRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(deleteZaehlerstandEntryRequest);
					break;

				case SEARCH_FRIENDS:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					FriendSearchRequest friendSearchRequest = (FriendSearchRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(friendSearchRequest);
					break;

				case SEND_FRIEND_REQUEST:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					SendFriendRequest sendFriendRequest = (SendFriendRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(sendFriendRequest);
					break;

				case CONFIRM_FRIEND:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					ConfirmFriendRequest confirmFriendRequest = (ConfirmFriendRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(confirmFriendRequest);
					break;

				case REJECT_FRIEND:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					RejectFriendRequest rejectFriendRequest = (RejectFriendRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(rejectFriendRequest);
					break;

				case DELETE_FRIEND:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					DeleteFriendRequest deleteFriendRequest = (DeleteFriendRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(deleteFriendRequest);
					break;

				case RZA_ENTRIES:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					RzaEntriesRequest rzaEntriesRequest = (RzaEntriesRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(rzaEntriesRequest);
					break;

				case SAVE_RZA_ENTRY:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					SaveRzaEntryRequest saveRzaEntryRequest = (SaveRzaEntryRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(saveRzaEntryRequest);
					break;

				case MESSAGE_READ:
					cookieValuesToSend = s.loginCookieValue;
					urlStr = ((MyApplication)activity.getApplication()).getApiUrl(request[0].getCallType());
					MessageReadRequest messageReadRequest = (MessageReadRequest)request[0].getRequestObj();
					payloadStr = gson.toJson(messageReadRequest);
					break;

				default:
					// Any new call type has to be added to both switches. If it is missing here,
					// it fails before sending; either way the exception is caught below, so
					// doInBackground treats it like any failed attempt and retries it.
					throw new BackendCallFailedException("unrecognized call type: " + request[0].getCallType());
			}
			
			String responseStr = null;
			// Skipped only for the local cache fill, the one call type that leaves urlStr null.
			if (urlStr != null){
				
				// Login payloads are kept out of the log because they can contain the password.
				if (!request[0].getCallType().equals(CallType.LOGIN)){
					logger.i("payload: " + payloadStr);
				}
				
				HttpClient httpClient = new HttpClient();
				// Every call that reaches this branch is a backend call with a JSON body, sent
				// under the fw_login cookie name with certificate checking on.
				if (payloadStr != null){
					
                    String cookieNameToSend = "fw_login";
                    boolean checkCertificates = true;
					responseStr = httpClient.sendPostRequest(urlStr, payloadStr, true, cookieNameToSend, cookieValuesToSend, checkCertificates, isJsonRequest);

				}
				else {
					// The GET path sends no payload and adds no login cookie.
					responseStr = httpClient.sendGetRequest(urlStr, true);
				}
				// Runs after either request type. If the server set a new login cookie, it
				// replaces the stored one in the shared State so later calls send it; an absent
				// cookie leaves the stored value untouched.
				String newlyReceivedCookieValue = httpClient.getReceivedCookieValue("fw_login");
				if (newlyReceivedCookieValue != null){
					s.loginCookieValue = newlyReceivedCookieValue;
				}
				
			}
				
			// Second pass parses responseStr into the response class for the call type. The common
			// pattern catches any Throwable from parsing and substitutes a fresh response with
			// success false, so a malformed body never makes the attempt count as failed and is
			// not retried.
			switch (request[0].getCallType()){
			
				case OVERVIEW:	

					OverviewResponse overviewResponse;
					try {
						overviewResponse = gson.fromJson(responseStr, OverviewResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						overviewResponse = new OverviewResponse();
						overviewResponse.setSuccess(false);
					}
					ret.setResponseObj(overviewResponse);							
					break;
					
				case RANKING:	

					RankingResponse rankingResponse;
					try {
						rankingResponse = gson.fromJson(responseStr, RankingResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						rankingResponse = new RankingResponse();
						rankingResponse.setSuccess(false);
					}
					ret.setResponseObj(rankingResponse);							
					break;
					
				case GET_SPONSORS_BANNER:	

					SponsorsBannerResponse sponsorsBannerResponse;
					try {
						sponsorsBannerResponse = gson.fromJson(responseStr, SponsorsBannerResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse sponsors banner server response!", e);
						sponsorsBannerResponse = new SponsorsBannerResponse();
						sponsorsBannerResponse.setSuccess(false);
					}
					ret.setResponseObj(sponsorsBannerResponse);							
					break;
					
				case SPONSORS:	

					SponsorsResponse sponsorsResponse;
					try {
						sponsorsResponse = gson.fromJson(responseStr, SponsorsResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse sponsors server response!", e);
						sponsorsResponse = new SponsorsResponse();
						sponsorsResponse.setSuccess(false);
					}
					ret.setResponseObj(sponsorsResponse);							
					break;
					
				case CHECK_APP_VERSION:		
					
					CheckAppVersionResponse checkAppVersionResponse;
					try {
						checkAppVersionResponse = gson.fromJson(responseStr, CheckAppVersionResponse.class);

						// Parsing alone does not set success for the version check; it becomes
						// true only when version codes are present. A null body makes Gson return
						// null, and the getter call then throws into the catch, giving a failed
						// response.
						if (checkAppVersionResponse.getLatestVersionCodes() != null){
							checkAppVersionResponse.setSuccess(true);
						}

					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						checkAppVersionResponse = new CheckAppVersionResponse();
						checkAppVersionResponse.setSuccess(false);
					}
					ret.setResponseObj(checkAppVersionResponse);							
					break;
				
				case LOGIN:		
					
					LoginResponse loginResponse;
					try {
						loginResponse = gson.fromJson(responseStr, LoginResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						loginResponse = new LoginResponse();
						loginResponse.setSuccess(false);
					}
					ret.setResponseObj(loginResponse);							
					break;
				
				case SEND_MESSAGE:		
					
					SendMessageResponse sendMessageResponse;
					try {
						sendMessageResponse = gson.fromJson(responseStr, SendMessageResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						sendMessageResponse = new SendMessageResponse();
						sendMessageResponse.setSuccess(false);
					}
					ret.setResponseObj(sendMessageResponse);							
					break;
					
				case MESSAGES:		
					
					MessagesResponse messagesResponse;
					try {
						messagesResponse = gson.fromJson(responseStr, MessagesResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						messagesResponse = new MessagesResponse();
						messagesResponse.setSuccess(false);
					}
					ret.setResponseObj(messagesResponse);							
					break;
					
				case MESSAGE_READ:

					MessageReadResponse messageReadResponse;
					try {
						messageReadResponse = gson.fromJson(responseStr, MessageReadResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						messageReadResponse = new MessageReadResponse();
						messageReadResponse.setSuccess(false);
					}
					ret.setResponseObj(messageReadResponse);
					break;

				case TIMELINE_EVENTS:

					TimelineEventsResponse timelineEventsResponse;
					try {
						timelineEventsResponse = gson.fromJson(responseStr, TimelineEventsResponse.class);
					} catch (JsonSyntaxException e) {
						logger.e("invalid json syntax!", e);
						// Wrapped in its own catch so that a null body, which would throw on
						// length(), cannot escape the parse handling.
						try {
							logger.i("response chunk length: " + responseStr.length());
							// Cuts off at most 3000 characters per log line until nothing is left;
							// e.g. a 7000-character body is logged as 3000, 3000 and 1000
							// characters. responseStr is consumed in the process and is not read
							// again.
							while (responseStr.length() > 0){
								int chunkSize = 3000;
								if (responseStr.length() >= chunkSize){
									logger.i("response chunk: " + responseStr.substring(0, chunkSize));
									responseStr = responseStr.substring(chunkSize);
								}
								else {
									logger.i("response chunk: " + responseStr);
									responseStr = "";
								}
							}
						}
						catch (Throwable t){}
						timelineEventsResponse = new TimelineEventsResponse();
						timelineEventsResponse.setSuccess(false);
					}
					catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						timelineEventsResponse = new TimelineEventsResponse();
						timelineEventsResponse.setSuccess(false);
					}
					ret.setResponseObj(timelineEventsResponse);
					break;

				case UPDATE_ENTRY:		
					
					UpdateEntryResponse updateEntryResponse;
					try {
						updateEntryResponse = gson.fromJson(responseStr, UpdateEntryResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						updateEntryResponse = new UpdateEntryResponse();
						updateEntryResponse.setSuccess(false);
					}
					ret.setResponseObj(updateEntryResponse);							
					break;
					
				case OPENWEATHERMAP:

                    OpenweathermapResponse openweathermapResponse;
                    try {
                        openweathermapResponse = gson.fromJson(responseStr, OpenweathermapResponse.class);
                        // An empty body parses to null; the catch below turns it into a failed response.
                        if (openweathermapResponse == null) throw new IllegalStateException("empty response");
                    } catch (Throwable e) {
                        logger.e("failed to parse openweathermap server response!", e);
                        openweathermapResponse = new OpenweathermapResponse();
                        openweathermapResponse.setSuccess(false);
                    }
                    openweathermapResponse.setSystemTriesToRefreshLocation(refreshLocation);
                    ret.setResponseObj(openweathermapResponse);
					break;

				case RECORD:		
					
					RecordResponse recordResponse;
					try {
						recordResponse = gson.fromJson(responseStr, RecordResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						recordResponse = new RecordResponse();
						recordResponse.setSuccess(false);
					}
					ret.setResponseObj(recordResponse);							
					break;
					
				case SEARCH_FRIENDS:

					FriendSearchResponse friendSearchResponse;
					try {
						friendSearchResponse = gson.fromJson(responseStr, FriendSearchResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						friendSearchResponse = new FriendSearchResponse();
						friendSearchResponse.setSuccess(false);
					}
					ret.setResponseObj(friendSearchResponse);							
					break;
					
				case SEND_FRIEND_REQUEST:

					SendFriendRequestResponse sendFriendRequestResponse;
					try {
						sendFriendRequestResponse = gson.fromJson(responseStr, SendFriendRequestResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						sendFriendRequestResponse = new SendFriendRequestResponse();
						sendFriendRequestResponse.setSuccess(false);
					}
					ret.setResponseObj(sendFriendRequestResponse);
					break;

				case DELETE_FRIEND:

					DeleteFriendResponse deleteFriendResponse;
					try {
						deleteFriendResponse = gson.fromJson(responseStr, DeleteFriendResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						deleteFriendResponse = new DeleteFriendResponse();
						deleteFriendResponse.setSuccess(false);
					}
					ret.setResponseObj(deleteFriendResponse);
					break;

				case CONFIRM_FRIEND:

					ConfirmFriendResponse confirmFriendResponse;
					try {
						confirmFriendResponse = gson.fromJson(responseStr, ConfirmFriendResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						confirmFriendResponse = new ConfirmFriendResponse();
						confirmFriendResponse.setSuccess(false);
					}
					ret.setResponseObj(confirmFriendResponse);
					break;

				case REJECT_FRIEND:

					RejectFriendResponse rejectFriendResponse;
					try {
						rejectFriendResponse = gson.fromJson(responseStr, RejectFriendResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						rejectFriendResponse = new RejectFriendResponse();
						rejectFriendResponse.setSuccess(false);
					}
					ret.setResponseObj(rejectFriendResponse);
					break;

				case CHOOSE_GOAL:		
					
					ChooseGoalResponse chooseGoalResponse;
					try {
						chooseGoalResponse = gson.fromJson(responseStr, ChooseGoalResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse choose goal server response!", e);
						chooseGoalResponse = new ChooseGoalResponse();
						chooseGoalResponse.setSuccess(false);
					}
					ret.setResponseObj(chooseGoalResponse);							
					break;
					
				case REMOVE_GOAL:		
					
					RemoveGoalResponse removeGoalResponse;
					try {
						removeGoalResponse = gson.fromJson(responseStr, RemoveGoalResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse remove goal server response!", e);
						removeGoalResponse = new RemoveGoalResponse();
						removeGoalResponse.setSuccess(false);
					}
					ret.setResponseObj(removeGoalResponse);							
					break;

				case SAVE_CUSTOM_GOAL:

					SaveCustomGoalResponse saveCustomGoalResponse;
					try {
						saveCustomGoalResponse = gson.fromJson(responseStr, SaveCustomGoalResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse save custom goal server response!", e);
						saveCustomGoalResponse = new SaveCustomGoalResponse();
						saveCustomGoalResponse.setSuccess(false);
					}
					ret.setResponseObj(saveCustomGoalResponse);
					break;

				case DELETE_CUSTOM_GOAL:

					DeleteCustomGoalResponse deleteCustomGoalResponse;
					try {
						deleteCustomGoalResponse = gson.fromJson(responseStr, DeleteCustomGoalResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse save custom goal server response!", e);
						deleteCustomGoalResponse = new DeleteCustomGoalResponse();
						deleteCustomGoalResponse.setSuccess(false);
					}
					ret.setResponseObj(deleteCustomGoalResponse);
					break;

				case GOALS:

					GoalsResponse goalsResponse;
					try {
						goalsResponse = gson.fromJson(responseStr, GoalsResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse goals server response!", e);
						goalsResponse = new GoalsResponse();
						goalsResponse.setSuccess(false);
					}
					ret.setResponseObj(goalsResponse);
					break;

				case RECORD_ZAEHLERSTAND_CHANGE:		
					
					RecordZaehlerstandChangeResponse recordZaehlerstandChangeResponse;
					try {
						recordZaehlerstandChangeResponse = gson.fromJson(responseStr, RecordZaehlerstandChangeResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse record zaehlerstand change server response!", e);
						recordZaehlerstandChangeResponse = new RecordZaehlerstandChangeResponse();
						recordZaehlerstandChangeResponse.setSuccess(false);
					}
					ret.setResponseObj(recordZaehlerstandChangeResponse);							
					break;
					
				case DELETE_ZAEHLERSTAND_ENTRY:		
					
					RecordZaehlerstandChangeResponse deleteZaehlerstandEntryResponse;
					try {
						deleteZaehlerstandEntryResponse = gson.fromJson(responseStr, RecordZaehlerstandChangeResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse delete zaehlerstand entry server response!", e);
						deleteZaehlerstandEntryResponse = new RecordZaehlerstandChangeResponse();
						deleteZaehlerstandEntryResponse.setSuccess(false);
					}
					ret.setResponseObj(deleteZaehlerstandEntryResponse);							
					break;
					
				case SAVE_FOUND_POIS:		

					SaveFoundPOIsResponse saveFoundPOIsResponse;
					try {
						saveFoundPOIsResponse = gson.fromJson(responseStr, SaveFoundPOIsResponse.class);
						// An empty body parses to null; the catch below turns it into a failed response.
						if (saveFoundPOIsResponse == null) throw new IllegalStateException("empty response");
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						saveFoundPOIsResponse = new SaveFoundPOIsResponse();
						saveFoundPOIsResponse.setSuccess(false);
					}

					// Set after the try/catch, so the sent ids and type reach the handler on both
					// the parsed and the fallback response.
					saveFoundPOIsResponse.setPOIIdsThatWereSent(poiIdsThatWereSent);
					saveFoundPOIsResponse.setPOITypeThatWasSent(poiTypeThatWasSent);

					ret.setResponseObj(saveFoundPOIsResponse);							
					break;

				case GET_FOUND_POIS:

					GetFoundPOIsResponse getFoundPOIsResponse;
					try {
						getFoundPOIsResponse = gson.fromJson(responseStr, GetFoundPOIsResponse.class);

					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						getFoundPOIsResponse = new GetFoundPOIsResponse();
						getFoundPOIsResponse.setSuccess(false);
					}
					ret.setResponseObj(getFoundPOIsResponse);
					break;

				case RZA_ENTRIES:

					RzaEntriesResponse rzaEntriesResponse;
					try {
						rzaEntriesResponse = gson.fromJson(responseStr, RzaEntriesResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						rzaEntriesResponse = new RzaEntriesResponse();
						rzaEntriesResponse.setSuccess(false);
					}
					ret.setResponseObj(rzaEntriesResponse);
					break;

				case SAVE_RZA_ENTRY:

					SaveRzaEntryResponse saveRzaEntryResponse;
					try {
						saveRzaEntryResponse = gson.fromJson(responseStr, SaveRzaEntryResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse server response!", e);
						saveRzaEntryResponse = new SaveRzaEntryResponse();
						saveRzaEntryResponse.setSuccess(false);
					}
					ret.setResponseObj(saveRzaEntryResponse);
					break;

				case DYNAMIC_CHALLENGES:

					DynamicChallengesResponse dynamicChallengesResponse;
					try {
						dynamicChallengesResponse = gson.fromJson(responseStr, DynamicChallengesResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse dynamic challenges server response!", e);
						dynamicChallengesResponse = new DynamicChallengesResponse();
						dynamicChallengesResponse.setSuccess(false);
					}
					ret.setResponseObj(dynamicChallengesResponse);
					break;

				case TEAM_RACES:

					GetMyRacesResponse getMyRacesResponse;
					try {
						getMyRacesResponse = gson.fromJson(responseStr, GetMyRacesResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse team races server response!", e);
						getMyRacesResponse = new GetMyRacesResponse();
						getMyRacesResponse.setSuccess(false);
					}
					ret.setResponseObj(getMyRacesResponse);
					break;

				case TEAM_RACE_RANKING:

					GetRaceRankingResponse getRaceRankingResponse;
					try {
						getRaceRankingResponse = gson.fromJson(responseStr, GetRaceRankingResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse team race ranking server response!", e);
						getRaceRankingResponse = new GetRaceRankingResponse();
						getRaceRankingResponse.setSuccess(false);
					}
					ret.setResponseObj(getRaceRankingResponse);
					break;

				case TEAM_MEMBERS:

					GetTeamMembersResponse getTeamMembersResponse;
					try {
						getTeamMembersResponse = gson.fromJson(responseStr, GetTeamMembersResponse.class);
					} catch (Throwable e) {
						logger.e("failed to parse team members server response!", e);
						getTeamMembersResponse = new GetTeamMembersResponse();
						getTeamMembersResponse.setSuccess(false);
					}
					ret.setResponseObj(getTeamMembersResponse);
					break;

				// There is no body to parse; the response keeps only its call type and, having no
				// exception, counts as a success in doInBackground.
				case FILL_LOCAL_CACHE:
					break;
					
				default:
					// A call type missing from this switch fails here after its request has
					// already been sent, and is retried like any other failed attempt.
					throw new BackendCallFailedException("unrecognized call type: " + request[0].getCallType());
			}
			
		}
		catch (BackendCallFailedException e){
			// Only this exception type is caught; it marks the response as failed with the
			// exception attached, which is the signal doInBackground uses to retry.
			logger.e("failed to call backend!", e);
			ret.setExceptionWasThrown(true);
			ret.setThrowable(e);
		}
		finally {

			// hide the please wait dialog in any case
			if (activity instanceof MotherOfAllActivities){
				// Hiding is posted for every MotherOfAllActivities caller, including the two call
				// types that never showed the dialog.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MotherOfAllActivities)activity).hidePleaseWaitDialog();
					}
				});
			}
		}

		// Returned both on success and after a caught BackendCallFailedException; callers tell the
		// two apart through exceptionWasThrown.
		return ret;

	}

	/**
	 * AsyncTask runs this on the UI thread with doInBackground's result, which is null only when
	 * maxAttempts was zero or less.
	 */
	@Override
   protected void onPostExecute(BackendResponse response) {
		logger.i("handling response ...");
		responseHandler.handleResponse(response, activity);
    }
	
}
