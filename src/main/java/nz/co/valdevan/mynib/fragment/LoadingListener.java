package nz.co.valdevan.mynib.fragment;

/**
 * true shows the loading indicator, false hides it.
 */
public interface LoadingListener {
    /**
     * Show loading indicator
     * @param isLoading Boolean to enable loading indicator
     */
    void setLoading(boolean isLoading);
}
