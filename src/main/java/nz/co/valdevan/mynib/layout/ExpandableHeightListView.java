package nz.co.valdevan.mynib.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list that, when expanded, takes the full height of its rows, so it can
 * sit inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView {

    private boolean expanded;

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Requests a layout so the new mode takes effect on the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // the largest size a measure spec can hold
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                // Fixes the layout height at the full content height, so the surrounding
                // ScrollView scrolls the rows.
                params.height = getMeasuredHeight();
            }
        } else {
            // When collapsed, the list measures as a normal ListView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
