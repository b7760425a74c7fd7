/*
 * Mutable record for one installed app shown as a list row: label, package name, icon and a
 * checked flag. The label and appName accessor pairs read and write the same field, so setting
 * either one changes both. The natural ordering sorts by label.
 */
package obvovio.calltimer.models;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable {
    private String label;
    private String packageName;
    private Drawable icon;
    private boolean selected;

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return label;
    }

    public void setAppName(String appName) {
        this.label = appName;
    }

    /**
     * The checked state of the adapters' rows.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int compareByLabel(AppInfo o) {
        // String.compareTo orders by char value, so case matters and "Zoom" sorts before "apps". A
        // null label on either side throws NullPointerException.
        return this.label.compareTo(o.getLabel());
    }

    @Override
    public int compareTo(Object another) {
        // Because Comparable is raw, the argument must be cast, and comparing against anything
        // other than an AppInfo throws ClassCastException.
        return compareByLabel((AppInfo) another);
    }

}
