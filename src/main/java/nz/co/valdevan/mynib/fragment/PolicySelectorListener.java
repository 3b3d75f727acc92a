package nz.co.valdevan.mynib.fragment;

/**
 * Hears the policy chosen in a PolicySelector.
 */
public interface PolicySelectorListener extends PolicyListener {
}
