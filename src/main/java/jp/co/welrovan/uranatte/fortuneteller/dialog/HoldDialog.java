/*
 * Shows the fixed dialog_hold layout with no buttons or listeners wired here, and it ignores back
 * presses and outside touches, so it stays until code dismisses it.
 */
package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.welrovan.uranatte.fortuneteller.R;

public class HoldDialog extends DialogFragment {

    /**
     * The arguments Bundle is empty because the dialog takes no parameters.
     */
    public static HoldDialog newInstance() {
        HoldDialog dialog = new HoldDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_hold, null);

        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
