/*
 * Renders a fixed 31-cell day picker with one highlighted day. Tapping a cell moves the highlight
 * and reports the new day to a ProgressListener. Positions are zero-based inside the adapter,
 * while the constructor and getSelectedDay use one-based day numbers.
 */
package obvovio.calltimer.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calltimer.full.R;

import obvovio.calltimer.e.ProgressListener;

public class CalendarAdapter extends RecyclerView.Adapter {

    /**
     * Zero-based index of the highlighted cell; for example, day 15 is stored as 14.
     */
    private int selectedDay = 0;
    /**
     * Holds the labels "1" to "31". Its length sets getItemCount, whatever the length of the
     * actual month.
     */
    private String[] dayLabels = new String[31];

    private ProgressListener listener;

    public CalendarAdapter(ProgressListener listener, int startDay) {
        super();

        for (int i = 0; i < dayLabels.length; i++) {
            dayLabels[i] = String.valueOf(i + 1);
        }

        this.listener = listener;
        this.selectedDay = startDay - 1;
    }

    public class CalendarDayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView dayText;

        public CalendarDayHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.item_calendar_number);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A holder whose row is being removed, or has not been laid out yet, has no position,
            // and acting on it would index past the data.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Rebind the old cell first so it loses its highlight, then the new cell so bindDay
            // paints it as selected.
            notifyItemChanged(selectedDay);
            selectedDay = getAdapterPosition();
            notifyItemChanged(selectedDay);
            // Passes the one-based day, so tapping the first cell reports 1.
            listener.onProgress(getSelectedDay());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return dayLabels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDay((CalendarDayHolder) holder, position);
    }

    public CalendarDayHolder createDayHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calendar_item, parent, false);

        return new CalendarDayHolder(v);
    }

    public void bindDay(CalendarDayHolder holder, int position) {
        holder.dayText.setText(dayLabels[position]);

        // Background and text colour are set in both branches because holders are recycled and
        // would otherwise keep a previous cell's highlight.
        if (selectedDay == position) {
            holder.itemView.setBackgroundResource(R.color.colorPrimary);
            holder.dayText.setTextColor(Color.WHITE);
        } else {
            holder.itemView.setBackgroundResource(R.color.transparent);
            holder.dayText.setTextColor(Color.DKGRAY);
        }
    }

    public int getSelectedDay(){
        return selectedDay + 1;
    }
}
