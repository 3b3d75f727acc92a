/*
 * Shows the people insured under the selected policy in an expandable list and keeps it current as
 * PolicyActivity pushes policy updates. onCreateView binds the views, fills the list from the
 * session's selected policy and then registers as a policy listener. Each later applyPolicy
 * refills the same list the adapter holds and notifies it. An expand listener keeps at most one
 * person expanded.
 */
package nz.co.valdevan.mynib.fragment.policy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.activity.PolicyActivity;
import nz.co.valdevan.mynib.adapter.InsuredPeopleAdapter;
import nz.co.valdevan.mynib.data.model.HealthPolicy;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.util.AppSession;

public class InsuredPeopleFragment extends Fragment implements PolicyActivity.PolicyListener {

    /*
    Properties
     */

    private static int expandedGroup = -1;

    /*
    UI
     */

    private View rootView;
    private TextView peopleTitleView;
    private ExpandableListView peopleList;

    /*
    Data
     */

    private InsuredPeopleAdapter adapter;
    /**
     * This one list is given to the adapter, so it is cleared and refilled in place rather than
     * replaced; otherwise the adapter would keep showing stale data.
     */
    private List<InsuredPerson> insuredPersons;

    /*
    Lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get view references
        rootView = inflater.inflate(R.layout.fragment_policy_insured_people, container, false);

        insuredPersons = new ArrayList<>();

        bindViews();

        // The views and the adapter must exist before the listener is registered below, because
        // applyPolicy writes into insuredPersons and notifies the adapter.
        setupList();

        ((PolicyActivity) getActivity()).addPolicyListener(this);

        return rootView;
    }

    @Override
    public void applyPolicy(HealthPolicy policy) {
        if ((policy != null) && (policy.getInsuredPersons() != null)) {
            refreshPeople(policy.getInsuredPersons());
        }
    }

    /*
    Setup
     */

    private void setupList() {
        loadPeople();

        // keep only one group expanded at a time
        peopleList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: with group 0 open, expanding group 2 collapses 0 and records 2.
                // Expanding group 2 again collapses nothing.
                if ((expandedGroup != -1) && (expandedGroup != groupPosition)) {
                    peopleList.collapseGroup(expandedGroup);
                }

                // expandedGroup is static, so every instance of this fragment shares it and it
                // outlives view recreation; -1 means no group is open.
                expandedGroup = groupPosition;
            }
        });
    }

    private void loadPeople() {
        HealthPolicy hp = AppSession.getSelectedPolicy(getActivity());

        // The session policy is used only when it is a full resource; otherwise the adapter starts
        // empty until applyPolicy supplies people.
        if (hp != null && hp.getIsFullResource()) {
            insuredPersons.clear();
            insuredPersons.addAll(hp.getInsuredPersons());
        }

        adapter = new InsuredPeopleAdapter(getActivity(), null, insuredPersons);

        peopleList.setAdapter(adapter);
    }

    private void bindViews() {
        peopleTitleView = rootView.findViewById(R.id.people_on_policy_title);
        peopleList = rootView.findViewById(R.id.people_list);

        peopleTitleView.setTypeface(App.lightTypeface);
    }

    /*
    Actions
     */

    private void refreshPeople(List<InsuredPerson> people) {
        insuredPersons.clear();
        insuredPersons.addAll(people);

        // The adapter is null only before setupList has run; the list is still updated so
        // setupList picks it up.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

}
