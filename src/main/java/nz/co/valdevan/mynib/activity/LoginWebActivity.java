/*
 * Runs the login sequence: an optional app-version check, then a web sign-in whose authorization
 * code is exchanged for an OAuth token. After that comes PIN registration or verification in a
 * sliding panel, then fetches of the person record and the full selected policy before the main
 * screen opens. Each API reply arrives in onApiSuccess or onApiError, which branch on the reply
 * type or request tag and start the next request, so every step is triggered by the previous
 * reply. pinStep is shared state that the PIN fragment reads back through getPinMode.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.OAuthTokenRequest;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.model.UpdateCheck;
import nz.co.valdevan.mynib.data.repo.AppUserRepo;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.enums.ApiErrorType;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.enums.PinMode;
import nz.co.valdevan.mynib.fragment.AuthCallbacks;
import nz.co.valdevan.mynib.fragment.NavigationHost;
import nz.co.valdevan.mynib.fragment.OAuthWebFragment;
import nz.co.valdevan.mynib.fragment.PinFragment;
import nz.co.valdevan.mynib.fragment.ZoomAppInfoFragment;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.LoginNavigator;
import nz.co.valdevan.mynib.util.TokenStore;

/**
 * Implements three callback interfaces so the web fragment, the PIN fragment and the API layer all
 * report back to this one instance; every listener argument handed to ApiServiceV1 and AppUserRepo
 * is this.
 */
public class LoginWebActivity extends Activity implements AuthCallbacks, NavigationHost, IApiResponseListener {

    /**
     * Class.toString() gives "class " followed by the fully qualified name, so log lines carry
     * that longer form rather than the simple class name.
     */
    private static final String TAG = LoginWebActivity.class.toString();
    private LinearLayout loginContent;
    private FrameLayout webContent;
    private OAuthWebFragment webFragment;
    private PinFragment pinFragment;

    private RelativeLayout pinPanel;
    /**
     * Null until handleSignInMode or a token reply sets it, and it must be set before animatePinIn
     * calls pinFragment.updateMessages so the panel shows the right step.
     */
    private PinMode pinStep;

    private LinearLayout versionCheckLayout;
    private ProgressBar versionProgress;
    private TextView versionText;

    private String enteredPin;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_form);

        // bindViews must run first because initPinFragment changes pinPanel's visibility and would
        // fail on an unbound field.
        bindViews();
        initPinFragment();

        // With CHECK_VERSION the sign-in mode is started by handleUpdateCheck once the check reply
        // arrives; without it, onPinViewReady starts it, and each path checks the same extra so
        // only one of them applies per launch.
        if (getIntent().hasExtra("CHECK_VERSION")) {
            checkForUpdate();
        }
    }

    /**
     * Reads SIGN_IN_MODE as a LogInTarget and sets up the first step: WEB_LOG_IN shows the web
     * fragment and the login content, while DEFINE_PIN and VALIDATE_PIN slide the PIN panel
     * straight in with the register or verify step. Without the extra nothing happens.
     */
    private void handleSignInMode() {
        Intent i = getIntent();
        if (i.hasExtra("SIGN_IN_MODE")) {
            LogInTarget mode = (LogInTarget) i.getExtras().get("SIGN_IN_MODE");
            switch (mode) {
                case WEB_LOG_IN:
                    AppSession.prepareWebLogin(this);
                    showWebLogin();
                    // Set ahead of time so pinStep is not null before the token reply;
                    // onApiSuccess sets REGISTER_STEP_1 again just before sliding the panel in.
                    setPinStep(PinMode.REGISTER_STEP_1);
                    loginContent.setVisibility(View.VISIBLE);
                    break;
                case DEFINE_PIN:
                    setPinStep(PinMode.REGISTER_STEP_1);
                    startPinSlideIn();
                    break;
                case VALIDATE_PIN:
                    setPinStep(PinMode.VERIFY);
                    startPinSlideIn();
                    break;
            }
        }
    }

    /**
     * Adds the PinFragment into the pin_panel_fragment container once at creation; the panel ends
     * INVISIBLE, which keeps its layout space but hides it until animatePinIn makes it visible.
     */
    private void initPinFragment() {
        pinFragment = new PinFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.pin_panel_fragment, pinFragment);
        ft.commit();
        pinPanel.setVisibility(View.VISIBLE);
        pinPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the panel visible and replaces the content of the pin_panel_layout container with a
     * ZoomAppInfoFragment whose CALLER_TAG argument is LOGIN.
     */
    private void showPinPanel() {
        pinPanel.setVisibility(View.VISIBLE);
        Fragment frag = new ZoomAppInfoFragment();
        Bundle args = new Bundle();
        args.putString("CALLER_TAG", "LOGIN");
        frag.setArguments(args);

        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().replace(R.id.pin_panel_layout, frag).commit();
    }

    private void setPinStep(PinMode step) {
        this.pinStep = step;
    }

    /**
     * Finishing after opening the main screen removes this login screen from the back stack.
     */
    private void finishLogin() {
        LoginNavigator.openMain(this);
        finish();
    }

    /**
     * Runs when the PIN panel has slid out after the full policy arrived: on the first pass, as
     * recorded by TokenStore's app-info flag, the app-info screen is shown and the flag is set, so
     * later logins go straight to finishLogin.
     */
    private void continueAfterPin() {
        if(!TokenStore.hasShownAppInfo(this)){
            showPinPanel();
            TokenStore.setAppInfoShown(this, true);
        }
        else {
            finishLogin();
        }
    }

    /**
     * A fresh fragment is created each time, and the field keeps it so removeWebLogin can take out
     * this same instance when a code or a load error comes back.
     */
    private void showWebLogin() {
        webFragment = new OAuthWebFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(webContent.getId(), webFragment);
        ft.commit();
    }

    private void checkForUpdate() {
        // Shows the banner with its message and spinner before the request, and the reply clears
        // it in onApiSuccess or onApiError.
        showVersionCheck(true, getString(R.string.launch_update_check_message), true);
        ApiServiceV1.getInstance().checkAppUpdate(this, this, 130);
    }

    @Override
    public void onPinEntered(String pin) {
        this.enteredPin = pin;
        TokenStore.savePin(this, pin);
        requestPerson();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public PinMode getPinMode() {
        return pinStep;
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.onActivityResumed();
    }

    @Override
    public void onApiSuccess(Object response, String requestTag, Object requestBody) {
        if (!App.isInForeground()) {
            Log.w(TAG, "Application not in foreground");
            return;
        }

        if (response instanceof UpdateCheck) {
            Log.d(TAG, "Received /update_check");
            showVersionCheck(false, null, false);
            UpdateCheck updateCheck = (UpdateCheck) response;
            handleUpdateCheck(updateCheck);
        } else if (response instanceof OAuthToken) {
            Log.d(TAG, "Received /auth_token");
            TokenStore.saveToken(this, (OAuthToken) response);
            setPinStep(PinMode.REGISTER_STEP_1);
            startPinSlideIn();
            AppSession.trackEvent(R.string.category_authentication, R.string.action_login_finished, this);
        } else if (response instanceof Person) {
            Log.d(TAG, "Received /me");
            Person person = (Person) response;
            TokenStore.savePerson(this, person);
            // Keeps the previously selected policy if the person still owns it (compared with
            // equals), otherwise falls back to the first one. For example, selected B with owned
            // [A, B, C] stays B, while selected D or none gives A. If several entries equal the
            // selection, the loop keeps the last one.
            HealthPolicy selectedPolicy = AppSession.getSelectedPolicy(this);
            List<HealthPolicy> userPolicies = person.getHealthPoliciesOwned();
            if (userPolicies == null || userPolicies.isEmpty()) {
                //User has no policies
                openNoPolicy();
            } else {
                HealthPolicy activePolicy = null;
                for (HealthPolicy policy : userPolicies) {
                    if (policy.equals(selectedPolicy)) {
                        activePolicy = policy;
                    }
                }

                if (activePolicy == null) {
                    //Set the active policy to the first in the list
                    activePolicy = userPolicies.get(0);
                }

                AppSession.saveSelectedPolicy(this, activePolicy);
                fetchFullPolicy();
            }
        } else if (response instanceof HealthPolicy) {
            Log.d(TAG, "Received /full_health_policy");
            HealthPolicy policy = (HealthPolicy) response;
            // Flagged as full so PolicyActivity.refreshPolicy can use this stored copy without
            // fetching it again.
            policy.setIsFullResource(true);
            AppSession.saveSelectedPolicy(this, policy);
            proceedAfterPinOut();
        } else {
            Log.e(TAG, "Received API response (not handled)");
        }
    }

    private void openNoPolicy() {
        LoginNavigator.openNoPolicy(this);
    }

    private void proceedAfterPinOut() {
        slidePinOut(true);
    }

    /**
     * When move is true the login continues only in onAnimationEnd, so the next screen opens after
     * the slide-out has finished; with false the panel just animates away.
     */
    private void slidePinOut(final boolean move) {
        Animation pinSlideOut = AnimationUtils.loadAnimation(this, R.anim.pin_slide_out);
        pinSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (move) {
                    continueAfterPin();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pinPanel.startAnimation(pinSlideOut);
    }

    private void startPinSlideIn() {
        animatePinIn();
    }

    private void animatePinIn() {
        // Messages are refreshed before the animation so the fragment reflects the pinStep set
        // just before this call.
        pinFragment.updateMessages();
        Animation pinSlideIn = AnimationUtils.loadAnimation(this, R.anim.pin_slide_in);
        // The panel must be made visible here because initPinFragment leaves it INVISIBLE, and an
        // animation on an invisible view would not be seen.
        pinPanel.setVisibility(View.VISIBLE);
        pinPanel.startAnimation(pinSlideIn);
    }

    private void bindViews() {
        loginContent = (LinearLayout) findViewById(R.id.login_layout_content);
        webContent = (FrameLayout) findViewById(R.id.frame_web_content);
        FrameLayout pinHolder = (FrameLayout) findViewById(R.id.pin_panel_fragment);
        pinPanel = (RelativeLayout) findViewById(R.id.pin_panel_layout);

        versionCheckLayout = (LinearLayout) findViewById(R.id.launch_version_check);
        versionProgress = (ProgressBar) findViewById(R.id.login_check_version_progress);
        versionText = (TextView) findViewById(R.id.login_check_version_text);
        versionText.setTypeface(App.helveticaTypeface);
    }

    private void fetchFullPolicy() {
        requestFullPolicy();
    }

    /**
     * Reads back the policy that onApiSuccess just stored together with the stored token; the
     * reply returns to onApiSuccess as a HealthPolicy.
     */
    private void requestFullPolicy() {
        HealthPolicy selectedPolicy = AppSession.getSelectedPolicy(this);
        OAuthToken accessToken = TokenStore.getToken(this);
        Log.d(TAG, String.format("Requested /full_health_policy"));
        ApiServiceV1.getInstance().fetchPolicy(this, selectedPolicy, accessToken, this);
    }

    private void requestPerson() {
        Log.d(TAG, "Requested /me");
        // The reply reaches onApiSuccess as a Person, or onApiError, where its error dialog's
        // button resets the PIN entry.
        AppUserRepo.getInstance().fetchPerson(this, this);
    }

    /**
     * Relies on webFragment from showWebLogin, the only place it is assigned.
     */
    private void removeWebLogin() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(webFragment);
        ft.commit();
    }

    private void openUpdateAndFinish(String updateUrl) {
        AppUtils.openUrl(this, updateUrl);
        finish();
    }

    /**
     * Unlike openUpdateAndFinish, this tolerates a null update URL and then just finishes.
     */
    private void finishWithMessage(String updateUrl) {
        if (updateUrl != null) {
            AppUtils.openUrl(this, updateUrl);
        }

        finish();
    }

    /**
     * There are three outcomes. Supported and current goes on to sign-in mode with no dialog.
     * Supported but requiring an update shows a dialog whose Update button opens the update URL
     * and finishes. Unsupported shows a dialog whose Ok button opens the URL if one is present and
     * finishes. Both dialogs get only a positive button, and tapping it ends this activity.
     */
    private void handleUpdateCheck(final UpdateCheck updateCheck) {
        AlertDialog.Builder builder;
        String buttonText;
        DialogInterface.OnClickListener listener;
        if (updateCheck.getIsSupported()) {
            if (updateCheck.getIsUpdateRequired()) {
                builder = AppUtils.createDialog(this, "Update Required", "Please update to continue using the app.");
                buttonText = "Update";
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openUpdateAndFinish(updateCheck.getUpdateUrl());
                    }
                };
            } else {
                handleSignInMode();
                return;
            }

        } else {
            builder = AppUtils.createDialog(this, "We're Sorry", "We no longer support this app.\nPlease login to my Healthco to continue.");
            buttonText = "Ok";
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishWithMessage(updateCheck.getUpdateUrl());
                }
            };
        }

        builder.setPositiveButton(buttonText, listener);
        builder.show();
    }

    /**
     * Always hides the banner first, then shows it only when show is true, with the spinner only
     * when isBusy. For example, (true, null, false) leaves a banner with empty text and no
     * spinner, which is the lost-connection and load-error state.
     */
    private void showVersionCheck(boolean show, String text, boolean isBusy) {
        versionCheckLayout.setVisibility(View.GONE);

        if (show) {
            versionCheckLayout.setVisibility(View.VISIBLE);
            versionText.setText(text);
            versionProgress.setVisibility(View.GONE);
            if (isBusy) {
                versionProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLogoutRequested() {
        AppSession.showLogoutDialog(this, true, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSession.logout(LoginWebActivity.this);
                LoginNavigator.openLogin(LoginWebActivity.this, LogInTarget.WEB_LOG_IN, false);
            }
        });
    }

    @Override
    public void onPinViewReady() {
        if (!getIntent().hasExtra("CHECK_VERSION")) {
            handleSignInMode();
        }
    }

    @Override
    public void onApiError(ApiResponseV1 result, String requestTag) {
        Log.w(TAG, "API responded with an error");
        if (!App.isInForeground()) {
            Log.w(TAG, "Application not in foreground");
            return;
        }

        DialogInterface.OnClickListener listener = null;

        showVersionCheck(false, null, false);

        // A failed update check with any cause other than NO_CONNECTION is treated as supported
        // and current, so sign-in continues; with no connection the banner stays up empty without
        // a spinner.
        if (requestTag != null && requestTag.equals(UpdateCheck.class.toString())) {
            boolean hasConnection = true;
            if (result.getErrorDetails() != null && result.getErrorDetails().getType().equals(ApiErrorType.NO_CONNECTION)) {
                hasConnection = false;
            }

            if (hasConnection) {
                //Update check failed for another reason, so carry on as if the app is supported
                UpdateCheck updateCheck = new UpdateCheck();
                updateCheck.setIsSupported(true);
                updateCheck.setIsUpdateRequired(false);
                handleUpdateCheck(updateCheck);
            } else {
                showVersionCheck(true, null, false);
            }
        } else {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pinFragment.resetPin();
                }
            };
        }

        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        ExtendedRetrofitError error = result.getError();
        builder = ApiErrorDialogs.buildErrorDialog(this, result.getErrorDetails(), listener);

        if (builder != null) {
            alertDialog = builder.create();
        } else {
            if (error != null) {
                if (OAuthToken.class.toString().equals(requestTag) && TokenStore.getToken(this) == null) {
                    String title = null;
                    String message = null;

                    // Status 500 gets its own title and message, and every other status gets the
                    // generic API error text.
                    if (error.getStatusCode() == 500) {
                        message = getString(R.string.generic_500_message);
                        title = getString(R.string.generic_500_title);
                    } else {
                        message = getString(R.string.generic_api_error_message);
                        title = getString(R.string.generic_api_error_title);
                    }
                    alertDialog = AppUtils.createAlertDialog(this, message, title);
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        alertDialog.show();
    }

    @Override
    public void onAuthResult(int errorCode, String description, String failingUrl) {
        // Reached when the web page fails to load: the web fragment is removed and the empty
        // banner is shown behind a load-error dialog.
        Log.d(TAG, String.format("OnErrorLoading web view failed to load URL"));
        removeWebLogin();
        showVersionCheck(true, null, false);
        AlertDialog.Builder builder = AppUtils.createLoadErrorDialog(this, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onAuthCodeReceived(String authCode) {

        removeWebLogin();
        OAuthTokenRequest oAuthTokenRequest = new OAuthTokenRequest();
        oAuthTokenRequest.setAuthCode(authCode);
        oAuthTokenRequest.setClientId(getString(R.string.nib_auth_client_id));
        oAuthTokenRequest.setClientSecret(getString(R.string.nib_auth_secret));
        // Plain concatenation with no separator added, so a base X and endpoint Y give XY.
        oAuthTokenRequest.setRedirectUri(String.format("%s%s", App.authBaseUrl, getString(R.string.auth_redirect_endpoint)));
        Log.d(TAG, String.format("Requesting  /auth_token"));

        AppUserRepo.getInstance().requestToken(this, oAuthTokenRequest, this);
    }
}
