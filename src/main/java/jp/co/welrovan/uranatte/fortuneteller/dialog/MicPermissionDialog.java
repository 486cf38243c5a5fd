/*
 * Shows the dialog_mic_permission layout, which cannot be cancelled. Its OK button runs the
 * listener set through setOkListener, if there is one, and then dismisses the dialog.
 */
package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.welrovan.uranatte.fortuneteller.R;

public class MicPermissionDialog extends DialogFragment {

    /**
     * Held only on this instance and not in the arguments, so it is null after the fragment is
     * recreated, and OK then only dismisses.
     */
    private View.OnClickListener okListener;

    public static MicPermissionDialog newInstance() {
        MicPermissionDialog dialog = new MicPermissionDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOkListener(View.OnClickListener okListener) {
        this.okListener = okListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_mic_permission, null);

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, OK still closes the dialog.
                if (okListener != null) {
                    okListener.onClick(v);
                }
                dismiss();
            }
        });

        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
