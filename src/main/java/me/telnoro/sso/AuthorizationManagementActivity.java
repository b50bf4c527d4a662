/*
 * Opens an authorization URL in a Custom Tab and returns the outcome to its caller as an activity
 * result. A single flag splits onResume into two passes. The first pass launches the tab. The next
 * one, reached when the user comes back, finishes with RESULT_OK if the current intent carries
 * data and with RESULT_CANCELED otherwise. The endpoint and the flag are kept in the saved
 * instance state, so a recreated activity resumes in the right pass.
 */
package me.telnoro.sso;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

public class AuthorizationManagementActivity extends AppCompatActivity {
    private static final String TAG = "auth";

    public static final String KEY_AUTH_ENDPOINT = "auth_endpoint";
    public static final String EXTRA_EXCEPTION = "extra_exception";

    public static final String KEY_AUTH_STARTED = "auth_started";

    private String mAuthEndpoint;
    private boolean mAuthStarted = false;

    /**
     * Callers start the activity with this intent, and onCreate reads the endpoint extra back.
     */
    public static Intent makeStartIntent(Context ctx, String authEndpoint) {
        Intent startIntent = new Intent(ctx, AuthorizationManagementActivity.class);
        startIntent.putExtra(KEY_AUTH_ENDPOINT, authEndpoint);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the start intent's extras, and after recreation the saved bundle
        // holds both the endpoint and the started flag.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mAuthStarted) {
            try {
                startCustomTabs();
                // The flag is set only after the launch succeeds, so a failed launch never reaches
                // the completion branch.
                mAuthStarted = true;
            } catch (ActivityNotFoundException e) {
                handleActivityNotFound();
                finish();
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException: " + e);
                handleNoAuthEndpoint();
                finish();
            }
        } else  {
            Intent intent = getIntent();
            if (intent.getData() != null) {
                handleAuthorizationComplete();
            } else {
                handleAuthorizationCanceled();
            }
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see the returning intent's data. Without it
        // getIntent would still return the start intent, and every return would count as canceled.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(KEY_AUTH_ENDPOINT, mAuthEndpoint);
        state.putBoolean(KEY_AUTH_STARTED, mAuthStarted);
    }

    private void extractState(Bundle state) {
        if (state == null) {
            handleMissingState();
            finish();
            return;
        }

        mAuthEndpoint = state.getString(KEY_AUTH_ENDPOINT);
        mAuthStarted = state.getBoolean(KEY_AUTH_STARTED, false);
    }

    private void startCustomTabs() {
        Uri address = Uri.parse(mAuthEndpoint);
        Log.d(TAG, "Starting custom tabs at: " + address);
        // This may yield null when no Custom Tabs provider is found, and setPackage(null) then
        // leaves the intent open to any matching app.
        String customTabsPackageName = CustomTabsClient.getPackageName(this, null);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setPackage(customTabsPackageName);
        customTabsIntent.launchUrl(this, address);
    }

    private void handleAuthorizationComplete() {
        Log.d(TAG, "Authorization flow complete");
        // The result carries the returning intent itself, data included.
        setResult(RESULT_OK, getIntent());
    }


    private void handleMissingState() {
        setResult(RESULT_CANCELED, makeErrorIntent(
                "No stored state, unable to handle response"));
    }

    private void handleAuthorizationCanceled() {
        setResult(RESULT_CANCELED, makeErrorIntent(
                "Authorization flow canceled by user"));
    }

    private void handleActivityNotFound() {
        setResult(RESULT_CANCELED, makeErrorIntent(
                "Authorization flow canceled because no activity was found"
                        + " to open the auth URI"));
    }

    private void handleNoAuthEndpoint() {
        setResult(RESULT_CANCELED, makeErrorIntent(
                "Authorization flow canceled because no auth URI was specified"));
    }

    /**
     * Callers read the message from EXTRA_EXCEPTION.
     */
    private Intent makeErrorIntent(String msg) {
        Log.e(TAG, msg);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_EXCEPTION, msg);
        return intent;
    }
}
