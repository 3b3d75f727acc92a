/*
 * ViewPager for the claim photos that adds nothing beyond the constructor used when it is inflated
 * from XML.
 */
package nz.co.valdevan.mynib.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the claim's photos.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
