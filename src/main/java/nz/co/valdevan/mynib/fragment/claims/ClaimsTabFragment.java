package nz.co.valdevan.mynib.fragment.claims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import nz.co.valdevan.mynib.R;

/**
 * The content of a recent-claims tab. The tabs only sort the list, which
 * the activity shows itself, so the content is empty.
 */
public class ClaimsTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.claims_tab, container, false);
    }
}
