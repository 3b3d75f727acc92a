/*
 * Declaration screen that reports the user's answer to the activity that launched it. Agree
 * returns RESULT_OK, while the back button and system back return RESULT_CANCELED. Each path goes
 * through finishWithResult, which marks the session active, sets an empty result intent, finishes
 * and slides out to the right.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.util.AppSession;

public class DeclarationActivity extends BaseActivity {

    private Button backButton;
    private Button agreeButton;

    private void finishWithResult(int resultCode) {
        // The session is marked active on every exit, whether the user agreed or cancelled.
        AppSession.markActive(this);
        setResult(resultCode, new Intent());
        finish();
        // Called after finish so the closing transition uses the slide-right animations instead of
        // the default.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(Activity.RESULT_OK);
            }
        });

        // The buttons are assigned in bindViews, so this must run after it.
        backButton.setTypeface(App.lightTypeface);
        agreeButton.setTypeface(App.lightTypeface);
    }

    private void bindViews() {
        TextView item01 = (TextView) findViewById(R.id.declaration_item_01);
        TextView item02 = (TextView) findViewById(R.id.declaration_item_02);
        TextView item03 = (TextView) findViewById(R.id.declaration_item_03);
        TextView item04 = (TextView) findViewById(R.id.declaration_item_04);
        backButton = (Button) findViewById(R.id.btn_declaration_back);
        agreeButton = (Button) findViewById(R.id.btn_declaration_agree);

        item01.setTypeface(App.lightTypeface);
        // The second item gets the regular typeface and the rest get the light one.
        item02.setTypeface(App.regularTypeface);
        item03.setTypeface(App.lightTypeface);
        item04.setTypeface(App.lightTypeface);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_declaration);
        bindViews();
        setupListeners();
    }
}
