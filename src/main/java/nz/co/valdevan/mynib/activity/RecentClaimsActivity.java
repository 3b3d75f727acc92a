/*
 * Shows the recent claims of the selected health policy as an expandable list, with four tabs that
 * sort it by date, type, status or amount. On each resume it makes sure the selected policy is a
 * full resource, fetching it through ApiServiceV1 if needed, and then asks RecentClaimRepo for
 * that policy's claims. Every response comes back through onApiSuccess or onApiError, and the tag
 * passed with it tells the responses apart. Expanding a claim that has no communications chains
 * two more requests, one for the full claim and then one for its communications, before the row is
 * refreshed. The tab handlers, the list listener and these callbacks share the claims list, the
 * sort field and direction, and the expanded row index.
 */
package nz.co.valdevan.mynib.activity;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.adapter.ClaimsAdapter;
import nz.co.valdevan.mynib.component.PolicySelector;
import nz.co.valdevan.mynib.data.api.ApiResponseV1;
import nz.co.valdevan.mynib.data.api.ApiServiceV1;
import nz.co.valdevan.mynib.data.api.ExtendedRetrofitError;
import nz.co.valdevan.mynib.data.model.ClaimCommunication;
import nz.co.valdevan.mynib.data.model.HealthClaim;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.OAuthToken;
import nz.co.valdevan.mynib.data.repo.IApiResponseListener;
import nz.co.valdevan.mynib.data.repo.RecentClaimRepo;
import nz.co.valdevan.mynib.fragment.LoadingListener;
import nz.co.valdevan.mynib.fragment.PolicyListener;
import nz.co.valdevan.mynib.fragment.claims.ClaimsTabFragment;
import nz.co.valdevan.mynib.navigation.MenuItem;
import nz.co.valdevan.mynib.util.ApiErrorDialogs;
import nz.co.valdevan.mynib.util.AppSession;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.TokenStore;

public class RecentClaimsActivity extends BaseActivityWithNav implements IApiResponseListener, LoadingListener, PolicyListener {

    private static final String TAG = RecentClaimsActivity.class.toString();

    private FragmentTabHost tabHost;
    private LinearLayout busyView;
    private TextView busyTextView;
    private ExpandableListView claimsList;
    private TextView footnoteView;
    private TabWidget tabWidget;
    private PolicySelector policySelector;
    private ClaimsAdapter adapter;

    /**
     * Stays null until the first claim list arrives; sortClaims reorders it in place and then
     * notifies the adapter, which showClaimsList builds from this list.
     */
    private List<HealthClaim> claims;
    private List<HealthPolicy> policies;

    // Displays a message if there are no claims.
    private LinearLayout noClaimsView;
    private TextView noClaimsTextView;

    /**
     * Index of the one expanded group, or -1 when none is open; being static, the value outlives a
     * single activity instance.
     */
    private static int expandedPosition = -1;
    /**
     * Together with sortField, decides whether the next click on a tab flips the direction or
     * starts ascending.
     */
    private boolean sortDescending = false;
    private String sortField = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_claims);
        setMenuItemSelected(MenuItem.RECENT_CLAIMS, true, null);
        setTitle(getString(R.string.activity_title_recent_claims));
        bindViews();
        applyTypefaces();
        setupTabs();
        // onCreate runs before onResume, so policies is filled here before updatePolicySelector
        // reads its size.
        loadPolicies();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePolicySelector();
        // Runs on every resume, so the claims are fetched again each time the screen comes back
        // into view.
        loadPolicy();
    }

    // Sets up user interface components
    private void bindViews() {
        policySelector = (PolicySelector) findViewById(R.id.recent_claims_policy_selector);
        tabHost = (FragmentTabHost) findViewById(R.id.recent_claims_tab_host);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        busyView = (LinearLayout) findViewById(R.id.recent_claims_network_busy);
        busyTextView = (TextView) findViewById(R.id.recent_claims_network_busy_text);
        claimsList = (ExpandableListView) findViewById(R.id.recent_claims_list);
        footnoteView = (TextView) findViewById(R.id.label_recent_claims_footnote);
        noClaimsView = (LinearLayout) findViewById(R.id.recent_claims_no_claims);
        noClaimsTextView = (TextView) findViewById(R.id.recent_claims_no_claims_text);
    }

    private void applyTypefaces() {
        footnoteView.setTypeface(App.lightTypeface);
        noClaimsTextView.setTypeface(App.lightTypeface);
        busyTextView.setTypeface(App.regularTypeface);
    }

    // Sets up and configures the four tabs
    private void setupTabs() {
        // The host must be set up with the fragment manager and content container before any
        // addTab call.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        addTab("tab1", R.string.recent_claims_tab_date, ClaimsTabFragment.class);
        addTab("tab2", R.string.recent_claims_tab_type, ClaimsTabFragment.class);
        addTab("tab3", R.string.recent_claims_tab_status, ClaimsTabFragment.class);
        addTab("tab4", R.string.recent_claims_tab_amount, ClaimsTabFragment.class);

        // Replacing each tab view's click listener sends every click through sortClaims before the
        // tab is marked current; indices 0 to 3 follow the addTab order above.
        tabWidget.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortClaims("date");
                tabWidget.setCurrentTab(0);
            }
        });

        tabWidget.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortClaims("type");
                tabWidget.setCurrentTab(1);
            }
        });

        tabWidget.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortClaims("status");
                tabWidget.setCurrentTab(2);
            }
        });

        tabWidget.getChildAt(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortClaims("amount");
                tabWidget.setCurrentTab(3);
            }
        });

        // Starting on "date" means the first date sort counts as a repeat of the same field and
        // flips the direction.
        sortField = "date";
    }

    private void addTab(String tag, int resourceId, Class cls) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(createTabIndicator(getString(resourceId)));
        tabHost.addTab(tabSpec, cls, null);
    }

    // Sort claims using a different comparator, depending on the selected tag.
    private void sortClaims(String tag) {
        // Collapses the open group before reordering, because the sort moves claims to different
        // group positions.
        claimsList.collapseGroup(expandedPosition);
        // Repeating the current field flips the direction, and a new field always starts
        // ascending. For example, date then date gives descending, and date then type gives
        // ascending.
        sortDescending = tag.equals(this.sortField) ? !sortDescending : false;
        this.sortField = tag;

        // A tag that matches no branch leaves this null, so the list is not reordered but the
        // adapter is still notified.
        Comparator comparator = null;

        if (tag.equals("date")) {
            comparator = new DateComparator();
        } else if (sortField.equals("type")) {
            comparator = new TypeComparator();
        } else if (sortField.equals("status")) {
            comparator = new StatusComparator();
        } else if (sortField.equals("amount")) {
            comparator = new AmountComparator();
        }

        // Sorting will be skipped if recent claims haven't been returned from the API.
        if (comparator != null && claims != null) {
            // The list is always sorted ascending first, and reversing it afterwards gives the
            // descending order.
            Collections.sort(claims, comparator);
            if (sortDescending) {
                Collections.reverse(claims);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshClaims() {
        updatePolicySelector();
        setLoading(true);
        requestClaims();
    }

    // Requests recent claims assigned to the selected policy
    private void requestClaims() {
        // The tabs stay disabled while the request runs; the claim-list branch of onApiSuccess and
        // onApiError both enable them again.
        tabWidget.setEnabled(false);
        HealthPolicy selectedPolicy = AppSession.getSelectedPolicy(this);
        // The activity passes itself both as the context and as the listener that receives the
        // response.
        RecentClaimRepo.getInstance().fetchRecentClaims(this, this, selectedPolicy);
    }

    private void requestClaimCommunications(HealthClaim claim) {
        Log.d(TAG, "Requesting /claim_communications");
        RecentClaimRepo.getInstance().fetchClaimCommunications(this, this, claim);
    }

    private void requestFullClaim(HealthClaim claim) {
        RecentClaimRepo.getInstance().fetchFullClaim(this, this, claim);
    }

    // Updates a claim after its details have been loaded from the API
    private void refreshClaim(HealthClaim claim) {
        // indexOf depends on HealthClaim equality. A null claim or one not in the list collapses
        // any open row instead, which is how onApiError closes a row whose load failed.
        if (claims != null) {
            int i = claims.indexOf(claim);
            if (i >= 0) {
                claims.set(i, claim);
            } else if (expandedPosition > -1) {
                claimsList.collapseGroup(expandedPosition);
                expandedPosition = -1;
            }
            adapter.notifyDataSetChanged();
        }
    }

    // Prepares a view for a tab (text)
    private View createTabIndicator(String name) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.tab_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.tab_indicator_text);
        textView.setText(name);
        textView.setTypeface(App.regularTypeface);
        return view;
    }

    private void showClaimsList() {
        claimsList.setVisibility(View.VISIBLE);
        noClaimsView.setVisibility(View.GONE);
        // A new adapter is built for every claim list that arrives, so it always wraps the latest
        // list.
        adapter = new ClaimsAdapter(this, claims);
        claimsList.setAdapter(adapter);
        claimsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Only one group can be expanded at a time.
                if (expandedPosition != -1 && expandedPosition != groupPosition) {
                    claimsList.collapseGroup(expandedPosition);
                }
                expandedPosition = groupPosition;
                // The full claim is requested only while its communications are null, so expanding
                // the same row again after they load sends no request.
                HealthClaim claim = claims.get(groupPosition);
                if (claim.getClaimCommunications() == null) {
                    requestFullClaim(claim);
                }
            }
        });
    }

    // Shows or hides the busy indicator
    @Override
    public void setLoading(boolean loading) {
        // Passing false only hides the busy view; whoever calls it decides whether the list or the
        // no-claims panel appears.
        if (loading) {
            claimsList.setVisibility(View.GONE);
            noClaimsView.setVisibility(View.GONE);
            busyView.setVisibility(View.VISIBLE);
        } else {
            busyView.setVisibility(View.GONE);
        }
    }

    // Opens the list of policies to choose from
    public void openPolicySelector() {
        policySelector.openDropdown();
    }

    public void loadPolicies() {
        policies = AppSession.getPerson(this).getHealthPoliciesOwned();
        policySelector.setPolicies(this, policies);
    }

    public void updatePolicySelector() {
        // The selector appears only when the person owns more than one policy; with one or none it
        // is hidden and its click listener is removed.
        if (policies.size() > 1) {
            policySelector.refreshSelection();
            policySelector.setVisibility(View.VISIBLE);
            policySelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPolicySelector();
                }
            });
        } else {
            policySelector.setVisibility(View.GONE);
            policySelector.setOnClickListener(null);
        }
    }

    @Override
    public void onPolicySelected(HealthPolicy policy) {

        // The choice is saved before loadPolicy runs, because loadPolicy reads the selected policy
        // back from AppSession.
        AppSession.saveSelectedPolicy(this, policy);
        updatePolicySelector();

        // Clears the claim stored in the session, since it belonged to the previous policy.
        AppSession.clearClaim(this);

        loadPolicy();
    }

    private void loadPolicy() {

        HealthPolicy policy = AppSession.getSelectedPolicy(this);

        // A policy that is missing or not a full resource is fetched first; the HealthPolicy
        // branch of onApiSuccess then marks it full, saves it and loads the claims.
        if (policy == null || !policy.getIsFullResource()) {
            setLoading(true);
            OAuthToken token = TokenStore.getToken(this);
            Log.d(TAG, "Requested /full_health_policy");
            ApiServiceV1.getInstance().fetchPolicy(this, policy, token, this);
        } else {

            // Reload the claims with the new policy
            refreshClaims();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The adapter retries its download only when request code 1 comes back with its first
        // permission granted and the list has an adapter.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1 && adapter != null) {
            adapter.retryDownload();
        }
    }

    @Override
    public void onApiError(ApiResponseV1 apiResponse, String tag) {

        Log.e(TAG, "API responded with an error");
        hideBusy(null);
        tabWidget.setEnabled(true);
        ExtendedRetrofitError error = apiResponse.getError();
        // A dialog built from the error details takes priority; without one, a generic dialog is
        // chosen from the status code; if neither exists, no dialog is shown.
        AlertDialog.Builder dialogBuilder = ApiErrorDialogs.buildErrorDialog(this, apiResponse.getErrorDetails(), null);
        AlertDialog alert = null;

        if (dialogBuilder != null) {
            alert = dialogBuilder.create();
            alert.show();
        } else if (error != null) {
            if (error.getStatusCode() != 500) {
                alert = AppUtils.createAlertDialog(this, getString(R.string.generic_api_error_message), getString(R.string.generic_api_error_title));
            } else {
                alert = AppUtils.createAlertDialog(this, getString(R.string.generic_500_message), getString(R.string.generic_500_title));
            }
            alert.show();
        }

        // Shows the no-claims panel when the claim list itself failed or there is nothing to show;
        // a failed detail request leaves a filled list visible.
        if (tag.equals("List" + HealthClaim.class.toString()) || claims == null || claims.size() == 0) {
            claimsList.setVisibility(View.GONE);
            noClaimsView.setVisibility(View.VISIBLE);
        }

        // Passing null collapses any expanded row, whose details could not be loaded.
        refreshClaim(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onApiSuccess(Object result, String tag, Object data) {
        Log.d(TAG, "API response successful");
        setLoading(false);

        // Each branch is chosen by the tag the response came with, except the last, which tests
        // the result's type.
        if (tag.equals("List" + HealthClaim.class.toString())) {
            Log.d(TAG, "Received /recent_claims");
            claims = (List<HealthClaim>) result;
            showClaimsList();
            // An empty list keeps the adapter but shows the no-claims panel in its place.
            if (claims.size() == 0) {
                claimsList.setVisibility(View.GONE);
                noClaimsView.setVisibility(View.VISIBLE);
            } else {
                // Trace: the direction is set to false with field "date", so sortClaims("date")
                // sees a repeat and flips it to true; the list is sorted ascending and then
                // reversed.
                sortDescending = false; // a new list starts newest first
                sortField = "date";
                sortClaims("date");
            }
            // Re-enable tabs
            tabWidget.setEnabled(true);
        } else if (tag.equals(HealthClaim.class.toString())) {
            Log.d(TAG, "Received /health_claim_full");
            HealthClaim claim = (HealthClaim) result;
            // A full claim is not shown yet; its communications are requested next, and the row
            // refreshes only when they arrive.
            requestClaimCommunications(claim);
        } else if (tag.equals(ClaimCommunication.class.toString())) {
            Log.d(TAG, "Received /claim_communications");
            List<ClaimCommunication> claimCommunications = (List<ClaimCommunication>) result;
            HealthClaim claim = null;
            // The data argument carries the claim the communications belong to; if it is not a
            // HealthClaim, the claim stays null and refreshClaim collapses the open row.
            if (data instanceof HealthClaim) {
                claim = (HealthClaim) data;
                claim.setClaimCommunications(claimCommunications);
            }
            refreshClaim(claim);
        } else if (result instanceof HealthPolicy) {

            HealthPolicy policy = (HealthPolicy) result;
            // Marking the policy full lets later loadPolicy calls go straight to the claims
            // without fetching it again.
            policy.setIsFullResource(true);

            // Persist the selected policy
            AppSession.saveSelectedPolicy(this, policy);

            // Reload the claims with the new policy
            refreshClaims();

        }
    }

    /**
     * The message is ignored; this only hides the busy view.
     */
    public void hideBusy(String message) {
        setLoading(false);
    }

    private class TypeComparator implements Comparator<HealthClaim> {
        @Override
        public int compare(HealthClaim data1, HealthClaim data2) {
            // Orders claims by type text, ignoring case.
            return data1.getType().compareToIgnoreCase(data2.getType());
        }
    }

    private class AmountComparator implements Comparator<HealthClaim> {
        @Override
        public int compare(HealthClaim data1, HealthClaim data2) {
            // Uses the natural compareTo of the recent-claim amount value.
            return data1.getAmountForRecentClaim().compareTo(data2.getAmountForRecentClaim());
        }
    }

    private class StatusComparator implements Comparator<HealthClaim> {
        @Override
        public int compare(HealthClaim data1, HealthClaim data2) {
            // Orders claims by status code text, ignoring case, not by any workflow order.
            return data1.getStatus().getCode().compareToIgnoreCase(data2.getStatus().getCode());
        }
    }

    private class DateComparator implements Comparator<HealthClaim> {
        @Override
        public int compare(HealthClaim data1, HealthClaim data2) {
            // Compares the last status update dates as text, ignoring case, so the order is
            // lexical.
            return data1.getLastStatusUpdateDate().compareToIgnoreCase(data2.getLastStatusUpdateDate());
        }
    }

}
