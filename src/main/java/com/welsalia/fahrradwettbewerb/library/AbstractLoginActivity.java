/*
 * Base screen for logging in, with a subclass supplying variant details through setVariantInfo.
 * onCreate restores persisted preferences, lets the subclass re-set its variant info and saves
 * again, then builds the login layout, spacer weights, images and the image cache. On each
 * onResume, initialize wires the widgets from the shared StateHolder State and hands the login to
 * the Controller asynchronously. The login is started either by the button with the typed password
 * or automatically when a persisted login cookie exists. onPause clears cached lists and status
 * fields in State and persists it. The sponsors banner is first shown from the last stored URL,
 * then refreshed through the controller.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import com.welsalia.fahrradwettbewerb.library.util.ImageCache;
import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.StatePersister;
import com.welsalia.fahrradwettbewerb.library.util.Utilities;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Login Activity class.
 */
public abstract class AbstractLoginActivity extends BaseActivity {

    // -----------------------------------------------------------------------
    // member variables
    // -----------------------------------------------------------------------

    /**
     * The logger.
     */
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger(AbstractLoginActivity.class);

    /**
     * Link to the controller.
     */
    private Controller controller;

    /**
     * The LayoutInflater instance.
     */
    private LayoutInflater inflater;

    /**
     * The image cache.
     */
    private ImageCache imageCache;

    // -----------------------------------------------------------------------
    // public methods
    // -----------------------------------------------------------------------

    /**
     * The onCreate method restores the persisted application state, re-sets the variant info,
     * persists the state again and shows the login view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication) getApplication()).setAbstractLoginActivity(this);

        // initialize ui controller class:
        this.controller = new Controller(getApplication());

        // to get a previously set login cookie value we have to retrieve it here:
        StatePersister.restoreState(getApplication(), Constants.KEY_APP_PREFS);
        // then anyway we re-set the variant info:
        this.setVariantInfo();
        // Saving right after setVariantInfo writes any state the subclass changed back to the
        // preferences, together with the restored values such as the login cookie.
        StatePersister.saveState(getApplication(), Constants.KEY_APP_PREFS, true);

        logger.i("creating activity");
        // show login screen:
        this.inflater = this.getLayoutInflater();
        // With a null parent, setContentView on the next line attaches the inflated view to the
        // window.
        View loginLayout = this.inflater.inflate(R.layout.login, null);
        this.setContentView(loginLayout);

        // set spacers weight:
        TableLayout.LayoutParams spacerParam = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                ((MyApplication) this.getApplication()).getLoginScreenTopSpacerWeight());
        // The top spacer takes the configured weight directly.
        findViewById(R.id.verticalSpacerTop).setLayoutParams(spacerParam);
        // The bottom spacer gets 50 minus the top weight, so the two weights always add up to 50.
        // A top weight of 20 leaves 30 for the bottom, placing the login block 40 percent of the
        // way down the spacer space.
        spacerParam = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT,
                50.0F - ((MyApplication) this.getApplication()).getLoginScreenTopSpacerWeight());
        findViewById(R.id.verticalSpacerBottom).setLayoutParams(spacerParam);

        // replace background image
        ImageView bgImage = (ImageView) findViewById(R.id.loginBgImage);
        bgImage.setImageResource(((MyApplication) getApplication()).getLoginBackgroundResourceId());

        // set logo
        ImageView logoView = (ImageView) findViewById(R.id.logoImage);
        // Only the logo view is null-checked; the other views looked up in this class are
        // dereferenced directly and must exist in the layout.
        if (logoView != null) {
            logoView.setImageResource(((MyApplication) this.getApplication()).getLogoResourceId());
        }

        // The cache is created here because setSponsorsBanner, called from onResume after
        // onCreate, loads the banner through it.
        this.imageCache = new ImageCache(this);
        this.imageCache.init();
    }

    /**
     * Activity onPause method.
     * Persists the application state.
     */
    @Override
    public void onPause() {
        super.onPause();
        logger.i("pausing activity");

        // make sure that we start fresh once the user returns
        StateHolder.getState().friendshipRaceRankings = null;
        // Nulling these fields drops the cached rankings, goals, challenges and team races from
        // the shared State, so screens reached after the user returns cannot reuse them.
        StateHolder.getState().activeGoals = null;
        StateHolder.getState().chosenDynamicChallenges = null;
        StateHolder.getState().teamraces = null;

        // remove any status messages (like bad login problems) that is still
        // valid from last try
        StateHolder.getState().loginStatus = null;
        // Clearing loginStatus here keeps initialize from showing a leftover status toast on the
        // next resume.
        StateHolder.getState().backendCallError = null;

        // Saving after the clearing means the persisted copy is taken without these fields.
        StatePersister.saveState(getApplication(), Constants.KEY_APP_PREFS, true);
    }

    /**
     * Activity onResume method.
     * Initializes the UI.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.i("resuming activity");

        // This runs before initialize, which reads the username, login cookie and status from the
        // shared State.
        Utilities.makeSureWeHaveAllData(this);
        this.initialize();

        // get sponsors banner from previously loaded state:
        this.setSponsorsBanner(StateHolder.getState().lastSponsorsBannerUrl);
        // check for updated sponsors banner asynchronously:
        this.controller.getSponsorsBannerAsynchronously();
    }

    /**
     * Initialize the UI.
     */
    public void initialize() {
        // The State is read once for setting up the widgets; the click listener fetches it again
        // itself when it runs.
        final State state = StateHolder.getState();
        // The activity is captured in a final local so the anonymous listeners can pass it to the
        // dialog and toast helpers.
        final Activity thisActivity = this;

        // set widgets' text colors:
        FrameLayout loginView = (FrameLayout) this.findViewById(R.id.loginView);
        // All widgets are looked up under loginView from the layout set in onCreate, so initialize
        // only works after onCreate.
        Button signUpButton = (Button) loginView.findViewById(R.id.signUpButton);
        Button forgotPasswordButton = (Button) loginView.findViewById(R.id.forgotPasswordButton);
        Button alternativeForgotPasswordButton = (Button) loginView.findViewById(R.id.alternativeForgotPasswordButton);
        signUpButton.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showWebviewDialog(thisActivity, ((MyApplication) AbstractLoginActivity.this.getApplication())
                        .getSignUpUrl(), AbstractLoginActivity.this.getResources().getString(R.string.signUp), false);
            }
        });
        forgotPasswordButton.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.showWebviewDialog(thisActivity,
                        ((MyApplication) AbstractLoginActivity.this.getApplication()).getForgotPasswordUrl(),
                        thisActivity.getResources().getString(R.string.forgotPassword),
                        false);
            }
        });
        // determine if we have to show the second forgot password button:
        if (((MyApplication) getApplication()).getForgotPasswordUrl().contains("INACTIVE_tirolmobil.at")) {
            // A forgot-password URL containing this marker switches to the alternative button.
            // Both buttons open the same URL, so only which button is visible changes.
            forgotPasswordButton.setVisibility(View.GONE);
            alternativeForgotPasswordButton.setVisibility(View.VISIBLE);
            alternativeForgotPasswordButton.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
            alternativeForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.showWebviewDialog(thisActivity,
                            ((MyApplication) AbstractLoginActivity.this.getApplication()).getForgotPasswordUrl(),
                            thisActivity.getResources().getString(R.string.forgotPassword),
                            false);
                }
            });
        } else {
            // Visibility is set in both branches so the result does not depend on layout defaults
            // or an earlier call of initialize.
            forgotPasswordButton.setVisibility(View.VISIBLE);
            alternativeForgotPasswordButton.setVisibility(View.GONE);
        }

        // show username in username text field if found:
        final EditText usernameField = (EditText) loginView.findViewById(R.id.usernameField);
        usernameField.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
        // A null or whitespace-only username is skipped, so the field keeps whatever text it
        // already has.
        if (state.username != null && state.username.trim().length() > 0) {
            usernameField.setText(state.username);
        }

        final EditText passwordField = (EditText) loginView.findViewById(R.id.passwordField);
        passwordField.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
        // when there is a login cookie value, we dont offer the password hint:
        if (state.loginCookieValue != null && state.loginCookieValue.trim().length() > 0) {
            // With a stored login cookie the automatic login below disables this field, so no hint
            // is offered. Without one, the localized password hint is set.
            passwordField.setHint(null);
        } else {
            passwordField.setHint(this.getResources().getString(R.string.password));
        }

        // Moving focus to a dummy view leaves both fields unfocused at start. This matters because
        // the focus listeners below clear a field when it gains focus while still holding its
        // placeholder text.
        usernameField.clearFocus();
        findViewById(R.id.dummyFocus).requestFocus();

        final Button loginButton = (Button) loginView.findViewById(R.id.loginButton);
        loginButton.setTextColor(((MyApplication) this.getApplication()).getLoginScreenWidgetsTextColor());
        // A non-empty loginStatus still set from an earlier attempt is shown again as a toast.
        if (state.loginStatus != null && state.loginStatus.trim().length() > 0) {
            // Cancelling the previous toast first avoids stacked messages; storing the new one
            // lets the next message cancel it.
            LastToastHolder.cancelLastToast();
            Toast loginToast = Toast.makeText(this, state.loginStatus, Toast.LENGTH_SHORT);
            loginToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
            loginToast.show();
            LastToastHolder.setLastToast(loginToast);
        }

        // enable all login controls:
        usernameField.setEnabled(true);
        // The fields and the button are re-enabled here because a login attempt disables them.
        passwordField.setEnabled(true);
        loginButton.setEnabled(true);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                State state = StateHolder.getState();
                state.loginStatus = ""
                        + AbstractLoginActivity.this.getResources().getString(R.string.loggingIn);
                LastToastHolder.cancelLastToast();
                Toast loginToast = Toast.makeText(thisActivity, state.loginStatus, Toast.LENGTH_SHORT);
                loginToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
                loginToast.show();
                LastToastHolder.setLastToast(loginToast);

                // disable all login controls:
                usernameField.setEnabled(false);
                // Disabling the controls while the asynchronous login runs stops a second click
                // from starting another login; initialize re-enables them.
                passwordField.setEnabled(false);
                loginButton.setEnabled(false);

                // The username goes into the shared State, while the password is only passed as an
                // argument and is not stored in State here.
                state.username = usernameField.getText().toString();
                // The controller performs the login asynchronously, so this handler returns right
                // away with the controls still disabled.
                AbstractLoginActivity.this.controller.processLoginAsynchronously(passwordField.getText().toString());
            }
        });

        // pre-format username and password field:
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The field is emptied only on gaining focus, and only if it still shows the
                // localized username placeholder, ignoring case and surrounding spaces. For
                // example, a field holding " Username " is cleared when the placeholder is
                // "username".
                if (hasFocus) {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().trim().equalsIgnoreCase(
                            AbstractLoginActivity.this.getResources().getString(R.string.username))) {
                        editText.setText("");
                    }
                }
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().trim().equalsIgnoreCase(
                            AbstractLoginActivity.this.getResources().getString(R.string.password))) {
                        editText.setText("");
                        // The password transformation is applied only here, once the placeholder
                        // text has been cleared from the field.
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            }
        });

        // if we found a persisted login cookie value, perform an automatic login:
        if (state.loginCookieValue != null && state.loginCookieValue.trim().length() > 0) {
            // This branch disables the controls just as a button click does, so the user cannot
            // start a second login alongside the automatic one.
            logger.i("found persisted login cookie value -> automatic login");
            // disable all login controls:
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);
            loginButton.setEnabled(false);

            state.loginStatus = ""
                    + this.getResources().getString(R.string.automaticallyloggingIn);
            LastToastHolder.cancelLastToast();
            Toast loginToast = Toast.makeText(this, state.loginStatus, Toast.LENGTH_SHORT);
            loginToast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
            loginToast.show();
            LastToastHolder.setLastToast(loginToast);
            // Passing null instead of a typed password is what separates this automatic login from
            // the button path above.
            this.controller.processLoginAsynchronously(null);
        } else {
            logger.i("found no persisted login cookie value");
            // Clearing loginStatus means the status toast earlier in this method is not shown on
            // the next call.
            state.loginStatus = null;
        }
    }

    /**
     * Activity onDestroy method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.i("destroying activity");
    }

    /**
     * Set variant specific information.
     */
    @SuppressWarnings("boxing")
    public abstract void setVariantInfo();

    /**
     * Set sponsors banner image.
     *
     * @param sponsorsBannerUrl the url of the banner image
     */
    public void setSponsorsBanner(String sponsorsBannerUrl) {
        // A null or blank URL leaves the banner view and its click handling untouched.
        if (sponsorsBannerUrl == null || sponsorsBannerUrl.trim().length() == 0) {
            // nothing to do
        } else {
            // "calculate" bg image real size:
            ImageView bgImage = (ImageView) findViewById(R.id.loginBgImage);
            // The image matrix holds the scaling the ImageView currently applies to its drawable.
            Matrix matrix = bgImage.getImageMatrix();

            float[] values = new float[9];
            matrix.getValues(values);
            // scale factors of the image matrix:
            float[] scale = new float[2];
            scale[0] = values[Matrix.MSCALE_X];
            scale[1] = values[Matrix.MSCALE_Y];
            // onCreate set a resource on this view, so a drawable is present here.
            Drawable bgActualDrawable = bgImage.getDrawable();
            int bgActualWidth = bgActualDrawable.getIntrinsicWidth();
            int bgActualHeight = bgActualDrawable.getIntrinsicHeight();
            // The real size is the intrinsic size times the matrix scale, rounded to whole pixels.
            // A 400x300 drawable with scales 2.0 and 1.5 becomes 800x450, which is then logged.
            int bgRealWidth = Math.round(bgActualWidth * scale[0]);
            int bgRealHeight = Math.round(bgActualHeight * scale[1]);
            logger.i("bg image real size: " + bgRealWidth + "x" + bgRealHeight);

            ImageView sponsorsBanner = (ImageView) findViewById(R.id.sponsorsBanner);

            try {
                URL url = new URL(sponsorsBannerUrl);
                // The cache loads the image from storage or from the URL and updates the banner
                // view itself, so nothing is returned here.
                this.imageCache.getImageFromUrlOrStorageAndUpdateImageView(url, "png",
                        sponsorsBanner, 0, 0);
            } catch (MalformedURLException e) {
                // should not happen
                logger.e("failed to load sponsors banner image from url: " + sponsorsBannerUrl, e);
            }
            // The banner is made clickable even when the URL was malformed and no image was
            // loaded.
            sponsorsBanner.setClickable(true);

            final Activity thisActivity = this;
            sponsorsBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sponsors screen is opened straight from the login screen, without
                    // checking whether a login has finished.
                    logger.i("starting sponsors activity although user is probably not logged in");
                    Intent i = new Intent(thisActivity, SponsorsActivity.class);
                    thisActivity.startActivity(i);
                }
            });
        }
    }
}
