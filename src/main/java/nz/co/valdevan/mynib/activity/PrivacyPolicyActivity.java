/*
 * Shows the privacy policy page from a URL resource inside an HtmlFragment. Back closes the screen
 * with RESULT_CANCELED and an empty result intent, calling AppSession.markActive first and leaving
 * with a left-to-right slide.
 */
package nz.co.valdevan.mynib.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.fragment.web.HtmlFragment;
import nz.co.valdevan.mynib.util.AppSession;

public class PrivacyPolicyActivity extends BaseActivity {

    private FrameLayout fragmentHolder;

    @Override
    public void onBackPressed() {
        closeWithResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);
        bindViews();
        showPolicyFragment();
    }

    private void closeWithResult(int code) {
        AppSession.markActive(this);
        Intent intent = new Intent();
        setResult(code, intent);
        finish();
        // Called right after finish so the exit uses these animations instead of the default
        // transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void bindViews() {
        fragmentHolder = (FrameLayout) findViewById(R.id.privacy_policy_fragment_holder);
    }

    private void showPolicyFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        HtmlFragment htmlFragment = HtmlFragment.newInstance(getString(R.string.settings_privacy_policy_url));
        // Four animators are given, so the same slide applies to the back-stack pop as to
        // entering.
        ft.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                R.animator.slide_in_from_right,
                R.animator.slide_out_to_left);
        ft.replace(fragmentHolder.getId(), htmlFragment).addToBackStack(null);
        ft.commit();
    }

}
