/*
 * Checks runtime permissions and explains them before asking. For location and storage, it builds
 * a message with bold subtitles, shows it in a dialog that cannot be cancelled, and requests the
 * permissions only after the user taps Allow. A never-ask-again flag for these two permissions is
 * kept in MalibuSharedPreferences, and the system's app-details screen can be opened so the user
 * can grant a permission there.
 */
package com.obsatro.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.obsatro.bandit.R;
import com.obsatro.malibu.util.MalibuSharedPreferences;

public class PermissionsHelper {

    /**
     * Coarse location counts as granted below Android M without any check; every other case goes
     * through ContextCompat. A null permissionName throws a NullPointerException.
     */
    public static boolean isPermissionGranted(Context context, String permissionName) {
        return (permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && Build.VERSION.SDK_INT < Build
                .VERSION_CODES.M)
                  || ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only coarse location and external-storage writing add text, each as subtitle, newline, body,
     * newline, in the order given. Other names add nothing, so an empty or unrelated array gives
     * an empty message.
     */
    private static Spannable createMessageSpannable(Context context, String[] permissionNames) {

        int locationTextStart = -1;
        int locationTextLength = -1;
        int storageTextStart = -1;
        int storageTextLength = -1;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < permissionNames.length; i++) {
            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissionNames[i])) {
                String locationTitle = context.getString(R.string.dialog_permissions_location_subtitle);
                locationTextLength = locationTitle.length();
                sb.append(locationTitle).append("\n").append(context.getString(R.string.dialog_permissions_location_text)).append("\n");
                // The start is looked up with indexOf after appending, so it is the first place
                // the title occurs. With location first and a 10-character title, the bold range
                // is 0 to 10. If a permission appears twice, the first copy is the one made bold.
                locationTextStart = sb.indexOf(locationTitle);
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionNames[i])) {
                String storageTitle = context.getString(R.string.dialog_permissions_storage_subtitle);
                storageTextLength = storageTitle.length();
                sb.append(storageTitle).append("\n").append(context.getString(R.string.dialog_permissions_storage_text)).append("\n");
                storageTextStart = sb.indexOf(storageTitle);
            }
        }

        Spannable span = new SpannableString(sb.toString());
        if (locationTextStart > -1) {
            // EXCLUSIVE_EXCLUSIVE keeps text inserted right at either edge of the subtitle from
            // becoming bold.
            span.setSpan(new StyleSpan(Typeface.BOLD), locationTextStart, locationTextStart + locationTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (storageTextStart > -1) {
            span.setSpan(new StyleSpan(Typeface.BOLD), storageTextStart, storageTextStart + storageTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    /**
     * Allow dismisses the dialog and then asks the system. The result comes back to the activity's
     * onRequestPermissionsResult with requestCode. Deny finishes the activity.
     */
    public static void showPermissionsDialog(final Activity activity, final String[] permissionsArray, final int requestCode) {


        Spannable messageSpan = createMessageSpannable(activity, permissionsArray);

        TextView messageView = new TextView(activity);
        messageView.setText(messageSpan);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.margin_regular);
        messageView.setPadding(padding, padding, padding, padding);

        // Cancelling is turned off so Back or an outside tap cannot close the dialog without one
        // of the two buttons.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.dialog_permissions_title)
                .setView(messageView)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_permissions_allow_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity, permissionsArray, requestCode);
                    }
                }).setNegativeButton(R.string.dialog_permissions_deny_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        }).show();
    }

    /**
     * The fragment must be attached, since every step uses getActivity. Allow calls the fragment's
     * own requestPermissions, so the result reaches the fragment's callback. Deny here only closes
     * the dialog and leaves the screen open.
     */
    public static void showPermissionsDialog(final Fragment fragment, final String[] permissionsArray, final int requestCode) {

        Spannable messageSpan = createMessageSpannable(fragment.getActivity(), permissionsArray);

        TextView messageView = new TextView(fragment.getActivity());
        messageView.setText(messageSpan);
        int padding = fragment.getActivity().getResources().getDimensionPixelSize(R.dimen.margin_regular);
        messageView.setPadding(padding, padding, padding, padding);

        new AlertDialog.Builder(fragment.getActivity())
                .setCancelable(false)
                .setTitle(R.string.dialog_permissions_title)
                .setView(messageView)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_permissions_allow_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fragment.requestPermissions(permissionsArray, requestCode);
                    }
                }).setNegativeButton(R.string.dialog_permissions_deny_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Opens the system settings page for this app's package. NEW_TASK lets a context that is not
     * an activity start it. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of the back
     * stack and the recent-apps list.
     */
    public static void showAppDetailsScreen(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }


    /**
     * Only location and storage have stored flags; any other permission reads as false. A null key
     * throws.
     */
    public static boolean isPermissionDeniedNeverAskAgain(String permissionKey) {
        boolean deniedNeverAsk = false;

        if (permissionKey.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            deniedNeverAsk = MalibuSharedPreferences.isLocationDeniedNeverAskAgain();
        } else if (permissionKey.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deniedNeverAsk = MalibuSharedPreferences.isStorageDeniedNeverAskAgain();
        }

        return deniedNeverAsk;
    }

    /**
     * Keys other than location and storage are ignored, so nothing is stored for them.
     */
    public static void setPermissionDeniedNeverAskAgain(String permissionKey, boolean deniedNeverAsk) {

        if (permissionKey.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            MalibuSharedPreferences.setLocationDeniedNeverAskAgain(deniedNeverAsk);
        } else if (permissionKey.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MalibuSharedPreferences.setStoragenDeniedNeverAskAgain(deniedNeverAsk);
        }
    }
}
