package obvovio.calltimer.models;

/**
 * Plain holder for a date and time as the pickers give it: year, 0-based month, day of month,
 * hour and minute; hour and minute start at 0.
 */
public class CallCounts {
    private int year;
    private int month;
    private int day;
    private int hour = 0;
    private int minute = 0;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
