/*
 * Builds a fixed settings list of section headers and tappable items from string resources, with
 * no data list behind it. Positions run as a header, the data items, a second header, then the
 * general items. getItemViewType marks the headers as type 1, onCreateViewHolder picks a layout by
 * type, and onBindViewHolder maps each position back to its title and click action. Adding a title
 * to either array shifts later positions; the index fields move only with dataTitles' length.
 */
package obvovio.calltimer.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calltimer.full.R;

import obvovio.calltimer.DeviceInfo;
import obvovio.calltimer.activities.AboutActivity;
import obvovio.calltimer.activities.ConfigPlanActivity;
import obvovio.calltimer.activities.PrivacyActivity;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int headerViewType = 1;

    private Context context;
    /**
     * With one data title the layout is 0 header, 1 data item, 2 header, and 3 to 6 for the four
     * items below.
     */
    private int[] dataTitles = {R.string.settings_data};
    private int[] itemTitles = {R.string.settings_share, R.string.settings_privacy,
            R.string.settings_feedback, R.string.settings_about};
    /**
     * Offset by both headers and the data titles: with one data title these are 3, 4, 5 and 6, in
     * the order of itemTitles.
     */
    private final int shareIndex = dataTitles.length + 2;
    private final int privacyIndex = dataTitles.length + 3;
    private final int feedbackIndex = dataTitles.length + 4;
    private final int aboutIndex = dataTitles.length + 5;


    public SettingsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 0 gets the item layout; any other type gets the header layout.
        if (viewType == 0) {
            View main = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings, parent, false);
            holder = new SettingsItemViewHolder(main);
        } else {
            View main = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_header, parent, false);
            holder = new SettingsHeaderViewHolder(main);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int adapterPosition = holder.getAdapterPosition();
        if (holder.getItemViewType() == 1) {
            // Position 0 is the first header; the only other header position is dataTitles.length
            // + 1.
            if (adapterPosition == 0)
                ((SettingsHeaderViewHolder) holder).headerView
                        .setText(context.getString(R.string.settings_header_general));
            else
                ((SettingsHeaderViewHolder) holder).headerView
                        .setText(context.getString(R.string.settings_header_about));
        } else {

            // Past the data section, subtract the data titles and both headers: position 4 gives 4
            // - 1 - 2 = 2, the feedback title, while data items follow the first header, so
            // position 1 maps to index 0.
            if (adapterPosition > dataTitles.length) {
                int itemPosition = adapterPosition - dataTitles.length - 2;
                ((SettingsItemViewHolder) holder).titleView.setText(itemTitles[itemPosition]);
            } else
                ((SettingsItemViewHolder) holder).titleView.setText(dataTitles[adapterPosition - 1]);

            final int clickPosition = ((SettingsItemViewHolder) holder).getAdapterPosition();
            ((SettingsItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Position 1, the data entry, opens plan configuration for a result with
                    // request code 86; the context must be an AppCompatActivity or the cast fails.
                    if (clickPosition == 1) {
                        Intent intent = new Intent(context, ConfigPlanActivity.class);
                        ((AppCompatActivity) context).startActivityForResult(intent, 86);
                    } else if (clickPosition == shareIndex) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                context.getString(R.string.share_message));
                        sendIntent.setType("text/plain");
                        context.startActivity(sendIntent);
                    } else if (clickPosition == privacyIndex) {
                        Intent intent = new Intent(context, PrivacyActivity.class);
                        context.startActivity(intent);
                    } else if (clickPosition == feedbackIndex) {
                        DeviceInfo deviceInfo = new DeviceInfo(context);
                        String details = deviceInfo.getDeviceDetails() + "\n\n" +
                                context.getString(R.string.write_your_comment);
                        // Sends the device details as the body through a bare mailto URI, and
                        // starts only if some app resolves the intent, so with no mail app the tap
                        // does nothing.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));  // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"support@helpdesk.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Support");
                        intent.putExtra(Intent.EXTRA_TEXT, details);
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                    } else if (clickPosition == aboutIndex) {
                        Intent intent = new Intent(context, AboutActivity.class);
                        context.startActivity(intent);
                    }

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two headers plus both title arrays: 1 + 1 + 1 + 4 = 7 rows.
        return 1 + 1 + dataTitles.length + itemTitles.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers sit at position 0 and right after the data titles, which is position 2 here.
        return position == 0 || position == dataTitles.length + 1 ? 1 : 0;
    }

    public class SettingsItemViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public SettingsItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
        }
    }

    public class SettingsHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerView;

        public SettingsHeaderViewHolder(View itemView) {
            super(itemView);
            headerView = (TextView) itemView.findViewById(R.id.header);
        }
    }
}
