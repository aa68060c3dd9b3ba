/*
 * Helpers for Android runtime permissions: one checks whether permissions are held, one asks
 * whether the system wants a rationale shown, and one shows a dialog that explains the need and
 * requests a single permission on OK. The request goes out with REQUEST_CODE, so the host
 * activity's permission-result callback receives that code.
 */
package com.telmelio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissionUtils {
    private static final int REQUEST_CODE = 1234;
    private static final String PERMISSION = "permission";

    /**
     * With no permissions passed, the loop is skipped and the answer is true; a single missing
     * permission makes it false.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any one permission needs a rationale, and false for an empty list.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explains why the permission is needed; OK asks for it.
     */
    public static void showAlertDialog(FragmentManager fragmentManager, String permission) {
        RationaleDialogFragment dialog = new RationaleDialogFragment();
        Bundle args = new Bundle();
        // The permission travels in the fragment arguments rather than in a field, so it survives
        // when the framework recreates the fragment.
        args.putString(PERMISSION, permission);
        dialog.setArguments(args);
        dialog.show(fragmentManager, PERMISSION);
    }

    public static class RationaleDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message is always about writing to storage, whatever permission was passed in.
            final String permission = getArguments().getString(PERMISSION);
            return new AlertDialog.Builder(getActivity())
                    .setMessage("トークを画像として保存するには、ストレージへの書き込みの許可が必要です")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_CODE);
                        }
                    })
                    .setNegativeButton("CANCEL", null)
                    .create();
        }
    }
}
