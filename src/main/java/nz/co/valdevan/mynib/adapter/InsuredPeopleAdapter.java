/*
 * Feeds an expandable list with one group row per insured person and one child row per cover that
 * person holds, reading both from the supplied list by position. Group rows show the person's
 * name, formatted birth date, gender and a smoker label looked up in a fixed table, and swap their
 * arrow and background with the expanded state. Child rows show the cover name and rebuild a list
 * of option rows each time they are bound. Both row kinds cache their subviews in one holder class
 * kept as the row's tag, so findViewById runs only when a row is first inflated.
 */
package nz.co.valdevan.mynib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.valdevan.mynib.App;
import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.BaseCover;
import nz.co.valdevan.mynib.data.model.InsuredPerson;
import nz.co.valdevan.mynib.data.model.OptionalCover;
import nz.co.valdevan.mynib.util.AppUtils;

/**
 *
 * Implementation of an expandable list view adapter,
 * providing custom view layout for the people details and
 * their included covers.
 *
 */
public class InsuredPeopleAdapter extends BaseExpandableListAdapter {
    // separate collection of smoker status labels for displaying to the user
    private static final Map<String, String> smokerLabels;
    static {
        // Maps the smoker status strings held by an insured person to the text shown; the map is
        // made unmodifiable once the three entries are in, and a lookup for any other status
        // returns null.
        Map<String, String> labels = new HashMap<>();
        labels.put("Smoker", "Yes");
        labels.put("NonSmoker", "No");
        labels.put("Unspecified", "Unspecified");
        smokerLabels = Collections.unmodifiableMap(labels);
    }

    /**
     * Used to fetch the layout inflater on every bind; the list view passed to the constructor is
     * not kept.
     */
    Context context;
    /**
     * Group positions index this list directly, and child positions index each person's cover
     * list.
     */
    List<InsuredPerson> people;

    public InsuredPeopleAdapter(Context context, ExpandableListView listView, List<InsuredPerson> people) {
        this.people = people;
        this.context = context;
    }

    /**
     * The pair (1, 2) returns the third cover of the second person in the list.
     */
    @Override
    public BaseCover getChild(int groupPosition, int childPosition) {
        InsuredPerson person = people.get(groupPosition);
        return person.getCovers().get(childPosition);
    }

    /**
     * Child ids are plain positions within the group, which is why hasStableIds reports false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Inflates a child row only when no recycled view is given, then binds the cover name and
     * regenerates the option rows from the cover's options.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        // The inflater is fetched on every call because it is also needed below for option rows,
        // not only for a fresh row.
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.part_people_on_policy_item_expand, viewGroup, false);
            PeopleViewHolder holder  = new PeopleViewHolder();
            holder.coverName         = convertView.findViewById(R.id.policy_cover_name);
            // The typeface is set once at inflation, and recycled rows keep it.
            holder.coverName.setTypeface(App.lightTypeface);
            holder.coverOptions      = convertView.findViewById(R.id.policy_cover_options);
            convertView.setTag(holder);
        }

        // The holder tag is present whether the row was just inflated or recycled.
        PeopleViewHolder holder = (PeopleViewHolder) convertView.getTag();
        BaseCover cover = getChild(groupPosition, childPosition);
        holder.coverName.setText(cover.getName());

        // add cover options
        holder.coverOptions.removeAllViews();
        // Option rows from a previously bound cover were cleared just above, so a cover with a
        // null or empty options list shows no option rows rather than stale ones.
        if(cover.getOptions() != null && cover.getOptions().size() > 0) {
            for(OptionalCover opt : cover.getOptions()) {
                // Inflating with a null parent drops the layout attributes on the option layout's
                // root; addView then applies the LinearLayout's default parameters.
                View optView = infalInflater.inflate(R.layout.part_people_on_policy_item_expand_option, null);
                TextView optName = optView.findViewById(R.id.policy_cover_option_name);
                optName.setTypeface(App.lightTypeface);
                optName.setText(opt.getName());
                holder.coverOptions.addView(optView);
            }
        }

        // the last child cell gets the list background
        convertView.setBackgroundResource(isLastChild ? R.drawable.expandable_list_background : R.color.grey_0);
        return convertView;
    }

    /**
     * The size of the person's covers list sets how many cover rows appear under that person; the
     * list must be non-null here.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        InsuredPerson person = people.get(groupPosition);
        return person.getCovers().size();
    }

    @Override
    public InsuredPerson getGroup(int groupPosition) {
        return people.get(groupPosition);
    }

    /**
     * One group per insured person.
     */
    @Override
    public int getGroupCount() {
        return people.size();
    }

    /**
     * Group ids are positions, matching hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Create and return the view that represents each expandable row
     * representing insured person details, where parent rows would also
     * have expand indicator
     *
     * @param groupPosition the index of the parent values group being returned
     * @param isExpanded indicates if the parent group is expanded
     * @param convertView view to inflate the values in, if it's null, the method will inflate it
     * @param viewGroup parentGroup to hold the inflated view
     *
     * @return the view
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        // getGroup returns the list element itself, so a null entry reaches the null check below.
        InsuredPerson person = getGroup(groupPosition);

        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Only the group fields of the holder are filled here; child rows fill coverName and
            // coverOptions instead.
            convertView = infalInflater.inflate(R.layout.part_people_on_policy_item, viewGroup, false);
            PeopleViewHolder holder  = new PeopleViewHolder();

            // parent state elements
            holder.personName    = convertView.findViewById(R.id.policy_person_name);
            holder.personBirthday= convertView.findViewById(R.id.policy_person_bday);
            holder.genderTitle   = convertView.findViewById(R.id.policy_person_gender_title);
            holder.gender        = convertView.findViewById(R.id.policy_person_gender);
            holder.smokerTitle   = convertView.findViewById(R.id.policy_person_smoker_title);
            holder.smoker        = convertView.findViewById(R.id.policy_person_smoker);
            holder.groupIndicator= convertView.findViewById(R.id.group_indicator);
            convertView.setTag(holder);
        }

        PeopleViewHolder holder = (PeopleViewHolder) convertView.getTag();
        // A null person leaves the row's views as inflated or as last bound.
        if(person != null) {
            // Typefaces are reapplied on every bind, recycled rows included.
            applyTypefaces(holder);

            // background and up/down arrow depend on the expanded state
            if (!isExpanded) {
                // A collapsed row closes the person's block, so it takes the list background and a
                // down arrow; an expanded row turns grey with an up arrow while its cover rows
                // continue the block.
                convertView.setBackgroundResource(R.drawable.expandable_list_background);
                holder.groupIndicator.setImageResource(R.drawable.grey_down_expand);
            } else {
                convertView.setBackgroundResource(R.color.grey_0);
                holder.groupIndicator.setImageResource(R.drawable.grey_up_expand);
            }

            holder.personName.setText(person.getPerson().getFullNameWithTitle());
            holder.personBirthday.setText(AppUtils.formatDate(person.getPerson().getDateOfBirth()));
            holder.gender.setText(person.getGender());
            // The raw status is translated, so "NonSmoker" shows "No"; a status outside the table
            // yields a null label.
            holder.smoker.setText(smokerLabels.get(person.getSmokerStatus()));
        }

        return convertView;
    }

    /**
     * Sets the group-row faces: name, gender value and smoker value in the regular face, birthday
     * and the two field titles in the light face.
     */
    private void applyTypefaces(PeopleViewHolder holder) {
        holder.personName.setTypeface(App.regularTypeface);
        holder.personBirthday.setTypeface(App.lightTypeface);
        holder.genderTitle.setTypeface(App.lightTypeface);
        holder.gender.setTypeface(App.regularTypeface);
        holder.smokerTitle.setTypeface(App.lightTypeface);
        holder.smoker.setTypeface(App.regularTypeface);
    }

    /**
     * Positions used as ids do not follow an item when the list changes, so the ids are reported
     * as unstable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Cover rows are reported as not selectable.
        return false;
    }

    /**
     * Holder of the insured person and cover list item views
     *
     */
    static class PeopleViewHolder
    {
        /**
         * Group-row views, set only on holders created in getGroupView.
         */
        TextView personName, personBirthday,
                      genderTitle, gender,
                      smokerTitle, smoker;
        ImageView groupIndicator;

        // child views
        TextView coverName;
        /**
         * Container the option rows are added to; it is cleared and refilled on each child bind.
         */
        LinearLayout coverOptions;
    }
}
