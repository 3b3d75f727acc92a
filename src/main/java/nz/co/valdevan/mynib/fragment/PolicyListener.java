package nz.co.valdevan.mynib.fragment;

import nz.co.valdevan.mynib.data.model.HealthPolicy;

public interface PolicyListener {
    /**
     * Provide notification of a new policy being selected
     *
     * @param selectedPolicy HealthPolicy selected by the user
     */
    void onPolicySelected(HealthPolicy selectedPolicy);
}
