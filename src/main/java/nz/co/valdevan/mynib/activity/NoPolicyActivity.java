/*
 * Contact screen with three actions: emailing a member request, opening a configured web page in a
 * chosen app, or logging out after confirmation. onCreate binds the views, then sets fonts and
 * click listeners, in that order, because the last two steps use the bound fields.
 */
package nz.co.valdevan.mynib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.LoginNavigator;

public class NoPolicyActivity extends BaseActivityWithNav {

    private TextView messageText;
    private Button emailButton;
    private Button urlButton;
    private Button logoutButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_policy);
        setIconsVisibility(View.VISIBLE);
        setTitle(getString(R.string.activity_title_contact_us));
        bindViews();
        applyFonts();
        setClickListeners();
    }

    private void bindViews() {
        messageText = (TextView) findViewById(R.id.no_documents_text);
        emailButton = (Button) findViewById(R.id.email_button);
        urlButton = (Button) findViewById(R.id.url_button);
        logoutButton = (Button) findViewById(R.id.no_policy_btn_logout);
    }

    private void applyFonts() {
        messageText.setTypeface(App.lightTypeface);
        emailButton.setTypeface(App.lightTypeface);
        urlButton.setTypeface(App.lightTypeface);
        logoutButton.setTypeface(App.lightTypeface);
    }

    private void openUrl(String urlString) {
        // The VIEW intent is wrapped in a chooser so the user picks the app, and any exception
        // from building or starting the chooser is caught and reported with a short toast instead
        // of ending the screen.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        try {
            Intent pickerIntent = Intent.createChooser(webIntent, getString(R.string.chooser_header_link));
            startActivity(pickerIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Your phone cannot open links", Toast.LENGTH_SHORT).show();
        }
    }

    private void setClickListeners() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string passed here is used as the email subject line for the request.
                AppUtils.sendEmail(NoPolicyActivity.this, "MOBILE APP - Member request");
            }
        });

        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.no_policy_url));
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
    }

    private void confirmLogout() {
        // Unlike the login screen's version, this passes false as the second dialog argument and
        // finishes this activity after opening the login screen, so back does not return here.
        AppSession.showLogoutDialog(this, false, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppSession.logout(NoPolicyActivity.this);
                LoginNavigator.openLogin(NoPolicyActivity.this, LogInTarget.WEB_LOG_IN, false);
                finish();
            }
        });
    }

}
