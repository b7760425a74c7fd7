/*
 * Backs a ViewPager whose pages are UsageLevel gauges. Each page is inflated on demand with a
 * progress bar that animates from empty to the item's percentage. Items are appended with addItem
 * before the adapter is attached. Page 1 is laid out as the hotspot gauge, and every other page
 * shows used data with the carrier name. Pages are added to the container when created and removed
 * when the pager destroys them, and isViewFromObject relies on the page view itself being the key
 * object.
 */
package obvovio.calltimer.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calltimer.full.R;

import java.util.ArrayList;

import obvovio.calltimer.models.UsageLevel;

public class ChartPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<UsageLevel> items;

    public ChartPagerAdapter(Context context){
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Sends no change notification, so items must be added before the pager uses this adapter.
     */
    public void addItem(UsageLevel item){
        items.add(item);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UsageLevel item = items.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.item_usage_chart, container, false);
        TextView topTop = (TextView) view.findViewById(R.id.top_top);
        TextView topBottom = (TextView) view.findViewById(R.id.top_bottom);
        TextView topCenter = (TextView) view.findViewById(R.id.top_center);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        TextView center = (TextView) view.findViewById(R.id.center);
        TextView bottom = (TextView) view.findViewById(R.id.bottom);

        // Page order carries meaning: the second page is always drawn as the hotspot share,
        // showing percent and amount, with no unlimited case.
        if (position == 1) {
            topCenter.setText(R.string.item_chart_hotspot_title);
            center.setText(item.getPercentText());
            bottom.setText(item.getAmountText());
        } else {
            topTop.setText(R.string.used);

            String operatorName = getOperatorName();
            if (operatorName == null) topBottom.setText("");
            else topBottom.setText(operatorName);

            // An unlimited plan has no meaningful percentage. The amount moves to the large centre
            // text at 32sp, and the bottom line shows the unlimited label at 14sp.
            if (item.isUnlimited()) {
                center.setText(item.getAmountText());
                center.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                bottom.setText(context.getString(R.string.frag_plan_data_unlimited));
                bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                center.setText(item.getPercentText());
                bottom.setText(item.getAmountText());
            }
        }

        // Runs for every page, the unlimited one included, using whatever percent the item
        // reports.
        animateProgress(progressBar, item.getPercentInt());

        container.addView(view);
        return view;
    }

    private void animateProgress(ProgressBar progressBar, int targetProgress) {
        // Animates the bar's progress property from 0 to the target over 1.5 s, slowing toward the
        // end. Each time the pager recreates a page, the animation replays from 0.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, targetProgress);
        animation.setDuration(1500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison is enough.
        return view == object;
    }

    private String getOperatorName() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }
}
