package nz.co.valdevan.mynib.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;

/**
 * Displays a checklist of items the user will need ready in order to claim
 */
public class ChecklistFragment extends Fragment{

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Styles the checklist items (TextViews)
   * @param view the root view of container containing the checklist items
   */
  private void styleChecklistItems(View view) {

    // Each of the eight IDs must exist in the layout as a TextView. A missing one leaves its
    // variable null, and the matching setTypeface call throws.
    if (view!=null){
      // Lookups use the passed view, not getView(), because onCreateView has not returned yet.
      TextView item01 = (TextView) view.findViewById(R.id.checklist_item_01);
      TextView item02 = (TextView) view.findViewById(R.id.checklist_item_02);
      TextView item03 = (TextView) view.findViewById(R.id.checklist_item_03);
      TextView item04 = (TextView) view.findViewById(R.id.checklist_item_04);

      TextView item05 = (TextView) view.findViewById(R.id.checklist_item_05);
      TextView item06 = (TextView) view.findViewById(R.id.checklist_item_06);
      TextView item07 = (TextView) view.findViewById(R.id.checklist_item_07);
      TextView item08 = (TextView) view.findViewById(R.id.checklist_item_08);

      // Set the Light font face on all the checklist items
      item01.setTypeface(App.lightTypeface);
      item02.setTypeface(App.lightTypeface);
      item03.setTypeface(App.lightTypeface);
      item04.setTypeface(App.lightTypeface);

      item05.setTypeface(App.lightTypeface);
      item06.setTypeface(App.lightTypeface);
      item07.setTypeface(App.lightTypeface);
      item08.setTypeface(App.lightTypeface);
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////
  // OVERRIDDEN METHODS
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout
    View v = inflater.inflate(R.layout.fragment_claim_checklist, container, false);

    // Style the checklist items
    styleChecklistItems(v);

    return v;
  }
}
