/*
 * Shows the selected health policy in three tabs, with a dropdown to switch policies when more
 * than one is owned. refreshPolicy uses the stored policy from AppSession if it is flagged full,
 * otherwise it fetches it and stores the reply with that flag. Listeners added through
 * addPolicyListener receive the stored policy after each fetch, selection or resume. While a fetch
 * runs, setLoading swaps the tab content for a busy layout.
 */
package nz.co.valdevan.mynib.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.component.PolicySelector;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.fragment.LoadingListener;
import nz.co.valdevan.mynib.fragment.PolicySelectorListener;
import nz.co.valdevan.mynib.fragment.policy.InsuredPeopleFragment;
import nz.co.valdevan.mynib.fragment.policy.PolicyDetailsFragment;
import nz.co.valdevan.mynib.fragment.policy.PolicyDocumentsFragment;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.TokenStore;

public class PolicyActivity extends BaseActivityWithNav implements IApiResponseListener, PolicySelectorListener, LoadingListener {

    private FragmentTabHost tabHost;
    private PolicySelector policySelector;
    private List<HealthPolicy> policies;
    private LinearLayout busyLayout;
    private FrameLayout tabContent;
    private TextView busyText;

    /**
     * notifyPolicyListeners passes whatever is stored, which may be null or not yet full, for
     * example on resume before the first fetch returns; addPolicyListener passes only a full
     * policy.
     */
    public interface PolicyListener {
        public void applyPolicy(HealthPolicy policy);
    }

    /**
     * addPolicyListener skips duplicates, and nothing in this class removes entries.
     */
    List<PolicyListener> policyListeners = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        // The policy list must be loaded before updateSelectorVisibility, which calls size() on
        // it.
        setMenuItemSelected(MenuItem.POLICY, true, null);
        setTitle(getString(R.string.activity_title_policy));
        bindViews();
        setupTabs();
        populatePolicySelector();
        updateSelectorVisibility();
        refreshPolicy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSelectorVisibility();
        notifyPolicyListeners();
    }

    private void setupTabs() {
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        addTab("tab1", R.string.policy_tab_summary, PolicyDetailsFragment.class);
        addTab("tab2", R.string.policy_tab_people, InsuredPeopleFragment.class);
        addTab("tab3", R.string.policy_tab_documents, PolicyDocumentsFragment.class);
    }

    /**
     * FragmentTabHost creates the tab's fragment from its class when the tab is shown, with null
     * arguments.
     */
    private void addTab(String tabTag, int titleResource, Class tabClass) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tabTag);
        spec.setIndicator(createTabIndicator(getString(titleResource)));
        tabHost.addTab(spec, tabClass, null);
    }

    private View createTabIndicator(String tabLabel) {
        View vtab = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);

        TextView tv = (TextView) vtab.findViewById(R.id.tab_indicator_text);
        tv.setText(tabLabel);
        tv.setTypeface(App.regularTypeface);

        return vtab;
    }

    /**
     * Requires a stored person with a non-null owned-policy list, since setPolicies receives it
     * and updateSelectorVisibility calls size() on it.
     */
    public void populatePolicySelector() {
        Person user = AppSession.getPerson(this);
        policies = user.getHealthPoliciesOwned();
        policySelector.setPolicies(this, policies);
    }

    private void bindViews() {
        policySelector = (PolicySelector) findViewById(R.id.policy_info_policy_selector);
        tabHost = (FragmentTabHost) findViewById(R.id.policy_tab_host);
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        busyLayout = (LinearLayout) findViewById(R.id.policy_network_busy);
        busyText = (TextView) findViewById(R.id.policy_network_busy_text);
        busyText.setTypeface(App.regularTypeface);
    }

    /**
     * A stored full policy is pushed to listeners immediately with the busy layout hidden.
     * Otherwise the busy layout is shown and the stored policy is fetched, and the reply comes
     * back through onApiSuccess.
     */
    private void refreshPolicy() {
        HealthPolicy savedPolicy = AppSession.getSelectedPolicy(this);
        if (savedPolicy != null && savedPolicy.getIsFullResource()) {
            notifyPolicyListeners();
            setLoading(false);
        } else {
            setLoading(true);
            OAuthToken accessToken = TokenStore.getToken(this);
            ApiServiceV1.getInstance().fetchPolicy(this, savedPolicy, accessToken, this);
        }
    }

    private void notifyPolicyListeners() {
        HealthPolicy savedPolicy = AppSession.getSelectedPolicy(this);
        for (PolicyListener listener : policyListeners) {
            listener.applyPolicy(savedPolicy);
        }
    }

    @Override
    public void onApiSuccess(Object response, String requestTag, Object requestBody) {
        setLoading(false);
        if (response instanceof HealthPolicy) {
            HealthPolicy policy = (HealthPolicy) response;
            policy.setIsFullResource(true);
            AppSession.saveSelectedPolicy(this, policy);
            notifyPolicyListeners();
        }
    }

    public void showPolicySelector() {
        policySelector.openDropdown();
    }

    /**
     * For example, two policies show the selector and make a tap open its dropdown, while one or
     * none hides it and clears the click listener.
     */
    public void updateSelectorVisibility() {
        if (policies.size() > 1) {
            policySelector.refreshSelection();
            policySelector.setVisibility(View.VISIBLE);
            policySelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPolicySelector();
                }
            });
        } else {
            policySelector.setVisibility(View.GONE);
            policySelector.setOnClickListener(null);
        }
    }

    @Override
    public void onPolicySelected(HealthPolicy policy) {
        AppSession.saveSelectedPolicy(this, policy);
        updateSelectorVisibility();
        AppSession.clearClaim(this);
        refreshPolicy();
    }

    /**
     * A listener added after the fetch completes gets the full policy at once, and one added
     * earlier receives it later from notifyPolicyListeners.
     */
    public void addPolicyListener(PolicyListener policyListener) {
        HealthPolicy savedPolicy = AppSession.getSelectedPolicy(this);

        if (!policyListeners.contains(policyListener)) {
            policyListeners.add(policyListener);
        }

        if (savedPolicy != null && savedPolicy.getIsFullResource()) {
            policyListener.applyPolicy(savedPolicy);
        }
    }

    @Override
    public void onApiError(ApiResponseV1 result, String requestTag) {
        Log.e(BaseActivityWithNav.logTag, "API responded with an error");
        setLoading(false);
        ExtendedRetrofitError error = result.getError();
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        builder = ApiErrorDialogs.buildErrorDialog(this, result.getErrorDetails(), null);

        if (builder != null) {
            alertDialog = builder.create();
        } else {
            if (error != null) {
                String message, title;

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

        }

        alertDialog.show();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            tabContent.setVisibility(View.GONE);
            busyLayout.setVisibility(View.VISIBLE);
        } else {
            busyLayout.setVisibility(View.GONE);
            tabContent.setVisibility(View.VISIBLE);
        }
    }
}
