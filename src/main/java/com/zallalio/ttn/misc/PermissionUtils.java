/*
 * Asks for fine and coarse location permission in one request, and offers a dialog fragment that
 * explains a refusal. When the dialog is built with the finish flag, it closes its host activity
 * as soon as it is dismissed.
 */
package com.zallalio.ttn.misc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Location permission helpers for MapsActivity: the request, and the dialog shown when it was
 * refused.
 */
public class PermissionUtils {

    /**
     * Both permissions go in one request, so a single result arrives in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static void requestLocationPermissions(AppCompatActivity activity, int requestCode, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, requestCode);
    }

    public static class PermissionDeniedDialog extends DialogFragment {
        private static final String ARG_FINISH = "finish";

        /**
         * The flag travels in the arguments bundle rather than a field, so it survives the
         * fragment being recreated by the system.
         */
        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle args = new Bundle();
            args.putBoolean(ARG_FINISH, finishActivity);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage("The location permission is needed to show where you are.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            super.onDismiss(dialog);
            // The activity is finished only when the flag was set; getActivity() is checked
            // because a detached fragment has no host to finish.
            if (getArguments().getBoolean(ARG_FINISH) && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
