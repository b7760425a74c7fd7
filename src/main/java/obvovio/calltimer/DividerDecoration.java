package obvovio.calltimer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Vertical list divider drawn with the given drawable resource.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int drawableRes) {
        super(context, VERTICAL);
        // The drawable replaces the theme's default divider. A resource id that resolves to no
        // drawable fails here, when the list is built.
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
