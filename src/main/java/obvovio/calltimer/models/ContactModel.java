package obvovio.calltimer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact picked for the free-number list. Gson stores the list in the preferences under these
 * field names, so they must stay as they are.
 */
public class ContactModel implements Parcelable {
    /**
     * Parcelable needs this static field to rebuild contacts from a parcel.
     */
    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel source) {
            return new ContactModel(source);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    private String photoUri;
    private String name;
    private String number;

    public ContactModel(String photoUri, String name, String number) {
        this.photoUri = photoUri;
        this.name = name;
        this.number = number;
    }

    /**
     * Null when the contact has no photo.
     */
    public String getPhotoUri() {
        return photoUri;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    // Parcel functions

    protected ContactModel(Parcel in) {
        // Read in the order writeToParcel writes: photo, name, number.
        photoUri = in.readString();
        name = in.readString();
        number = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors in the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the parcel constructor; a change in one needs the same change in
        // the other.
        dest.writeString(photoUri);
        dest.writeString(name);
        dest.writeString(number);
    }
}
