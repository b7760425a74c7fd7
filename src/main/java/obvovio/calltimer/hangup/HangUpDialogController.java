/*
 * Shows a floating overlay window when a call ends, with the caller's contact photo, their name or
 * raw number, the call length or an unanswered notice, company and place info for the number, plan
 * text and a call-back button. The constructor runs the gate check at once, and the dialog is
 * built only when overlay drawing is allowed, the build is not pro, the preference is on and
 * phone-state permission is granted. Views are filled in synchronously, then a posted Runnable
 * creates the window and starts ad SDK initialization. When the SDK is ready, a native ad is
 * requested and a second overlay dialog is prepared. Cancelling the summary dialog shows that ad
 * dialog once an ad has loaded, so hangUpDialog, adDialog and nativeAd are shared across these
 * asynchronous callbacks.
 */
package obvovio.calltimer.hangup;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calltimer.full.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.BuildFlavor;

public class HangUpDialogController {
    /**
     * Mode values passed to showDialog; only shortCallMode triggers the auto-cancel there.
     */
    private static int shortCallMode = 0;
    private static int longCallMode = 1;
    /**
     * 720000 ms is 12 minutes; answered calls shorter than this count as short.
     */
    private static int longCallThresholdMs = 720000;
    private Context appContext;
    private Dialog hangUpDialog;
    private long callDurationMs;
    private String phoneNumber;
    private Dialog adDialog;
    private NativeAd nativeAd;
    private ViewBinder adViewBinder;
    /**
     * adStartPosition and adRepeatInterval are only handed to the AdapterHelper constructor when
     * the ad view is built.
     */
    private static int adStartPosition = 0;
    private static int adRepeatInterval = 2;
    private SharedPreferences settingsPrefs;

    /**
     * Keeps the application context rather than the caller's, and every dialog is created on it,
     * which is why getWindowType sets an overlay window type.
     */
    public HangUpDialogController(Context context, long callDurationMs, String phoneNumber) {
        appContext = context.getApplicationContext();
        this.callDurationMs = callDurationMs;
        this.phoneNumber = phoneNumber;

        startController();

    }


    private void startController() {
        Log.d("HangUpDialogController", "onCreate: ");
        // Read by startController for the "sp_hang_up_dialog" switch, which defaults to enabled
        // when the key is absent.
        settingsPrefs = appContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        boolean canDrawOverlay = PermissionChecks.canDrawOverlays(appContext);
        boolean isLiteVersion = !BuildFlavor.isPro();
        boolean isHangUpDialogEnabled = settingsPrefs.getBoolean("sp_hang_up_dialog", true);
        boolean hasPhoneStatePermission = PermissionChecks.hasPhoneStatePermission(appContext);

        // All four conditions must hold; otherwise nothing is inflated and no ad SDK work starts.
        if (canDrawOverlay &&
                isLiteVersion &&
                isHangUpDialogEnabled &&
                hasPhoneStatePermission) {

            // A duration of 0 (unanswered) stays in long mode, so that dialog is not
            // auto-cancelled. Example: 300000 ms gives short mode, and 720000 ms gives long mode.
            int mode = longCallMode;

            if (callDurationMs > 0 && callDurationMs < longCallThresholdMs)
                mode = shortCallMode;
            showFinishedCallDialog(mode);

        }
    }


    private void showFinishedCallDialog(final int mode) {

        Log.d("HangUpDialogController", "showFinishedCallDialog: ");

        Calendar now = Calendar.getInstance();

        // Returns 0 when there is no READ_CONTACTS permission, no number or no match; the photo
        // lookup skips 0 and the name then falls back to the number.
        long contactId = lookupContactId(appContext, phoneNumber);
        Bitmap thumbnailBitmap = loadContactPhoto(appContext, contactId);
        String contactName = lookupContactName(appContext, contactId);

        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflated with no parent, so the Dialog becomes the view's parent in showDialog.
        final View dialogView = inflater.inflate(R.layout.hang_up_dialog_view, null);

        final Button closeBtn = dialogView.findViewById(R.id.hang_up_dialog_close);

        ImageView thumbnailView = dialogView.findViewById(R.id.hang_up_dialog_view_thumbnail);
        TextView contactNameView = dialogView.findViewById(R.id.hang_up_dialog_view_contact_name);
        TextView durationView = dialogView.findViewById(R.id.hang_up_dialog_view_duration);
        TextView companyName = dialogView.findViewById(R.id.hang_up_dialog_view_company_name);
        TextView companyPlace = dialogView.findViewById(R.id.hang_up_dialog_view_company_place);
        TextView planInfo = dialogView.findViewById(R.id.hang_up_dialog_plan_info);

        final ImageButton callButton = dialogView.findViewById(R.id.hang_up_dialog_button);

        if (thumbnailBitmap != null)
            thumbnailView.setImageBitmap(thumbnailBitmap);

        if (contactName != null) {
            contactNameView.setText(contactName);
        } else {
            contactNameView.setText(phoneNumber);
        }

        // A duration of 0 is treated as unanswered; any other value is shown as HH:MM:SS by
        // formatDuration.
        if (callDurationMs == 0) {
            durationView.setText(R.string.hang_up_dialog_no_answered);
        } else {
            durationView.setText(formatDuration(callDurationMs));
        }

        // Index 0 fills the company name and index 1 the place; a null entry leaves that view as
        // the layout set it.
        String[] companyInfo = AreaCodeValidator.lookupCompanyInfo(appContext, phoneNumber);

        if (companyInfo[0] != null)
            companyName.setText(companyInfo[0]);

        if (companyInfo[1] != null)
            companyPlace.setText(companyInfo[1]);

        planInfo.setText(getPlanInfo());

        // Base size is 70% of screen width and 50% of height; the window is then enlarged by 5%
        // and 20%. Example: a 1080x1920 screen gives 756x960, and the window ends up 793x1152
        // (about 73.5% by 60%).
        final int dialogWidth = (int) (appContext.getResources().getDisplayMetrics().widthPixels * 0.7);
        final int dialogHeight = (int) (appContext.getResources().getDisplayMetrics().heightPixels * 0.5);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() so the OnCancelListener runs and can show the ad
                // dialog.
                hangUpDialog.cancel();
            }
        });


        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                // Without CALL_PHONE the tap does nothing and the dialog stays open.
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (hangUpDialog != null && hangUpDialog.isShowing()) {
                    // dismiss() does not fire the cancel listener, so calling back skips the ad.
                    // Clearing the field also stops the auto-cancel and the ad content setup from
                    // touching this dialog.
                    hangUpDialog.dismiss();
                    hangUpDialog = null;
                }
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);

            }
        });


        // Runs on a later turn of the Handler's message loop; an existing dialog gets its content
        // replaced, and otherwise a new window is created and ad loading starts.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                if (hangUpDialog != null) {
                    updateDialog(dialogView);
                } else {
                    Log.d("HangUpDialogController", "mDialog is null");
                    showDialog(dialogView, (int) (dialogWidth + (dialogWidth * 0.05)), (int) (dialogHeight + (dialogHeight * 0.2)), mode);

                    if (!BuildFlavor.isPro()) {
                        initMopubSdk(inflater, (int) (dialogWidth + (dialogWidth * 0.05)), (int) (dialogHeight + (dialogHeight * 0.2)));
                    }

                }
            }
        });


    }


    private void showDialog(View dialogView, int width, int height, int mode) {
        hangUpDialog = new Dialog(appContext);
        hangUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hangUpDialog.setContentView(dialogView);


        // The overlay window type lets this Dialog appear over other apps without an activity
        // token.
        hangUpDialog.getWindow().setType(getWindowType());
        hangUpDialog.getWindow().setLayout(width, height);
        hangUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        hangUpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The ad dialog is shown only after onNativeLoad has stored an ad; before that, or
                // if loading failed, cancelling simply closes the summary.
                if (!BuildFlavor.isPro() && nativeAd != null && adDialog != null) {
                    Log.d("mDialog", "onCancel()");
                    adDialog.show();
                }

            }
        });
        hangUpDialog.show();


        // For short calls, auto cancel the dialog after 5 seconds
        if (mode == shortCallMode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isShowing check skips a dialog already closed by the user, and a dialog
                    // cleared by the call button is null here. cancel() again fires the ad
                    // listener.
                    if (hangUpDialog != null && hangUpDialog.isShowing()) {
                        hangUpDialog.cancel();
                    }
                }
            }, 5000);
        }

    }


    /**
     * Initialization is asynchronous; the ad request is made only from the completion callback and
     * reuses the enlarged summary dimensions.
     */
    private void initMopubSdk(final LayoutInflater inflater, final int dialogWidth, final int dialogHeight) {


        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();

        SdkInitializationListener listener = new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {

                Log.d("HangUpDialogController", "MOPUB INITIALIZED");
                loadNativeAd(inflater, dialogWidth, dialogHeight);

            }
        };

        MoPub.initializeSdk(appContext, sdkConfiguration, listener);
    }


    private void loadNativeAd(final LayoutInflater inflater, final int dialogWidth, final int dialogHeight) {

        // The ad dialog is created here with the overlay type, but gets content and size only
        // inside onNativeLoad.
        adDialog = new Dialog(appContext);

        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setType(getWindowType());

        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        MoPubNative.MoPubNativeNetworkListener mListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Storing the ad is what lets the summary dialog's cancel listener show the ad
                // dialog.
                HangUpDialogController.this.nativeAd = nativeAd;

                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onImpression(View view) {
                        Log.d("HangUpDialogController", "onImpression");
                    }

                    @Override
                    public void onClick(View view) {
                        Log.d("HangUpDialogController", "MoPubOnClick");
                        if (adDialog != null) {
                            // Clicking the ad closes the ad dialog.
                            adDialog.dismiss();
                        }
                    }
                });

                View nativeAdMainView = inflater.inflate(R.layout.twitter_ad, null);

                CardView adContainer = nativeAdMainView.findViewById(R.id.twitter_dialog_ad_cardview);


                AdapterHelper mAdapterHelper = new AdapterHelper(appContext, adStartPosition, adRepeatInterval);

                // adViewBinder is read here but assigned further down in this method; that is safe
                // because this callback can only run after makeRequest, which comes after the
                // assignment.
                View adView = mAdapterHelper.getAdView(null, null, nativeAd, adViewBinder);
                adContainer.addView(adView, 0);

                ImageView adCloseBtn = nativeAdMainView.findViewById(R.id.twitter_dialog_ad_close);

                adCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (adDialog != null) {
                            Log.d("HangUpDialogController", "AdCloseClick");
                            adDialog.dismiss();
                        }
                    }
                });

                // Content is attached only while the summary dialog field is set, so after the
                // call button clears it, the ad dialog stays empty.
                if (hangUpDialog != null) {
                    adDialog.setContentView(nativeAdMainView);
                    adDialog.getWindow().setLayout(dialogWidth, dialogHeight);
                }

            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {

            }
        };


        MoPubNative moPubNative = new MoPubNative(appContext, "YOUR_MOPUB_AD_UNIT_ID",
                mListener);

        // Set up how the ad will appear

        adViewBinder = new ViewBinder.Builder(R.layout.twitter_ad_container)
                .mainImageId(R.id.twitter_ad_main_image)
                .iconImageId(R.id.twitter_ad_icon_image)
                .titleId(R.id.twitter_ad_title)
                .textId(R.id.twitter_ad_text)
                .callToActionId(R.id.twitter_ad_button)
                .privacyInformationIconImageId(R.id.twitter_ad_privacy_icon).build();

        MoPubStaticNativeAdRenderer mRenderer = new MoPubStaticNativeAdRenderer(adViewBinder);

        // The renderer is registered before makeRequest so a loaded ad can be rendered with
        // adViewBinder.
        moPubNative.registerAdRenderer(mRenderer);


        moPubNative.makeRequest();
    }


    private void updateDialog(View dialogView) {
        Log.d("HangUpDialogController", "updateDialog: ");
        // Swaps in the new content view and calls onContentChanged on the existing dialog.
        hangUpDialog.setContentView(dialogView);
        hangUpDialog.onContentChanged();

    }


    /**
     * Queries the phone lookup URI with the encoded number and returns the first non-null _ID
     * parsed as a long. It returns 0 if READ_CONTACTS is missing, the number is null or empty, the
     * cursor is null or no row matches.
     */
    private long lookupContactId(final Context context, final String phoneNumber) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return 0L;
        }
        if (phoneNumber != null && phoneNumber.length() > 0) {

            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            Cursor cursor = context.getContentResolver().query(lookupUri, new String[]{PhoneLookup._ID}, null, null, null);

            if (cursor != null) {

                try {
                    while (cursor.moveToNext()) {

                        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
                        if (contactId != null)
                            return Long.parseLong(contactId);
                    }
                } finally {
                    // The finally block closes the cursor even when the loop returns early with a
                    // match.
                    cursor.close();
                }

            }
        }

        return 0L;
    }

    private Bitmap loadContactPhoto(final Context context, final long contactId) {

        // There is no permission check of its own, because a non-zero id only comes from
        // lookupContactId after READ_CONTACTS was granted.
        if (contactId != 0) {
            Uri contactUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

            Cursor avatarCursor = context.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO},
                    null, null, null);

            if (avatarCursor == null) {
                return null;
            }

            try {
                if (avatarCursor.moveToFirst()) {
                    // Reads the PHOTO blob from the contact's photo directory; a missing row or
                    // null blob yields null, and the thumbnail keeps its layout image.
                    byte[] avatarBytes = avatarCursor.getBlob(0);

                    if (avatarBytes != null) {
                        return BitmapFactory.decodeStream(new ByteArrayInputStream(avatarBytes));
                    }

                }
            } finally {
                avatarCursor.close();
            }

        }
        return null;
    }

    /**
     * Selects DISPLAY_NAME for the given _id and returns the first row's value; it returns null
     * without permission, with a null cursor or with no row, such as for id 0.
     */
    private String lookupContactName(final Context context, final long contactId) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Cursor nameCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                "_id = ?",
                new String[]{String.valueOf(contactId)},
                null);

        if (nameCursor == null) {
            return null;
        }

        try {
            if (nameCursor.moveToFirst()) {
                return nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        } finally {
            nameCursor.close();
        }
        return null;
    }

    /**
     * API 26 and later need TYPE_APPLICATION_OVERLAY; older releases use TYPE_SYSTEM_ALERT. Both
     * the summary and ad dialogs use this.
     */
    static int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        }
    }

    private String formatDuration(final long durationMs) {

        // Hours are not wrapped, while minutes and seconds are taken modulo 60. Example: 3725000
        // ms gives 1 h, 62 % 60 = 2 min and 3725 % 60 = 5 s, shown as "01:02:05".
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(durationMs),
                TimeUnit.MILLISECONDS.toMinutes(durationMs) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(durationMs) % TimeUnit.MINUTES.toSeconds(1)
        );
    }

    private String getPlanInfo() {
        // A new UsageTracker is built from the application context on each call, and its text
        // fills the plan info view.
        return new UsageTracker(appContext).getDaysRemainingText();
    }
}
