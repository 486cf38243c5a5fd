package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Spinner dialog kept as one instance per activity and shown with a fixed tag.
 */
public class ProgressDialog extends DialogFragment {

    // One dialog instance per activity
    private static Map<Activity, ProgressDialog> instances = new HashMap<>();
    private Activity activity;

    /**
     * Repeated calls for the same activity return the same instance until that dialog is
     * destroyed. The stored activity supplies the FragmentManager used in show().
     */
    public static ProgressDialog getInstance(Activity activity) {
        ProgressDialog dialog = instances.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog();
            dialog.activity = activity;
            instances.put(activity, dialog);
        }
        return dialog;
    }

    public void show() {
        super.show(activity.getFragmentManager(), "progressDialog");
    }

    @Override
    public void dismiss() {
        // getFragmentManager() is null while the fragment is not added, so dismissing a dialog
        // that is not shown does nothing.
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed, or destroyed with its activity: the map lets go of the activity.
        if (instances.get(activity) == this) {
            instances.remove(activity);
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ProgressBar pb = new ProgressBar(getActivity());
        // SRC_IN tints the indeterminate spinner green.
        pb.getIndeterminateDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        setCancelable(false);
        builder.setView(pb);

        final AlertDialog dialog = builder.create();
        // A transparent background leaves only the spinner visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
