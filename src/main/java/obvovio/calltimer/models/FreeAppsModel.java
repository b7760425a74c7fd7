/*
 * Carries a free-usage allowance between Android components through a Parcel: a byte limit, the
 * covered app names and an unlimited flag. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them: long, string list, then byte. CREATOR lets the platform rebuild
 * instances from that stream. formatLimit turns the limit into display text.
 */
package obvovio.calltimer.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calltimer.full.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import obvovio.calltimer.DataUnit;

/**
 * Parcelable holder for a free-usage allowance: the data limit in bytes (kept in durationMillis,
 * the name it is stored under), the app names it covers, and an unlimited flag.
 */
public class FreeAppsModel implements Parcelable {
    /**
     * The platform looks this field up by name when unparceling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<FreeAppsModel> CREATOR = new Creator<FreeAppsModel>() {
        @Override
        public FreeAppsModel createFromParcel(Parcel source) {
            return new FreeAppsModel(source);
        }

        @Override
        public FreeAppsModel[] newArray(int size) {
            return new FreeAppsModel[size];
        }
    };

    private long durationMillis;
    private ArrayList<String> appNames;
    private boolean unlimited;

    public FreeAppsModel(long limitBytes, ArrayList<String> appNames, boolean unlimited) {
        this.durationMillis = limitBytes;
        // The caller's list is stored as is, so later changes to it show up here.
        this.appNames = appNames;
        this.unlimited = unlimited;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public ArrayList<String> getAppNames() {
        return appNames;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public String formatLimit(Context context) {
        // The unlimited flag takes precedence over any stored byte count.
        if (unlimited) return context.getResources().getString(R.string.unlimited);

        // Format to most suitable units
        DataUnit unit = DataUnit.forValue(durationMillis);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // No space separates the number from the unit name.
        return decimalFormat.format((double) durationMillis/ unit.getDivisor()) + unit.name();
    }

    // Parcel functions

    protected FreeAppsModel(Parcel in) {
        durationMillis = in.readLong();
        appNames = in.createStringArrayList();
        // Any nonzero byte reads as true, which matches the 1 or 0 written below.
        unlimited = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are packed, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reordering these writes without matching the Parcel constructor would misread every
        // field.
        dest.writeLong(durationMillis);
        dest.writeStringList(appNames);
        dest.writeByte(unlimited ? (byte) 1 : 0);
    }
}
