/*
 * Shows a message with OK and cancel buttons and passes the choice through ConfirmListener to the
 * hosting activity and the target fragment, whichever implement it. The other dialogs here open it
 * with themselves as the target fragment and decide the outcome in onConfirmed or
 * onConfirmCancelled. Its buttons do not dismiss it, so each listener must call dismiss on the
 * ConfirmDialog it receives.
 */
package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.welrovan.uranatte.fortuneteller.R;

public class ConfirmDialog extends DialogFragment {

    public interface ConfirmListener {
        void onConfirmed(ConfirmDialog confirmDialog);
        void onConfirmCancelled(ConfirmDialog confirmDialog);
    }

    public static ConfirmDialog newInstance(String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_confirm, null);

        ((TextView)view.findViewById(R.id.message)).setText(message);

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity and the target fragment are both notified when both implement
                // ConfirmListener. Neither one is required; if neither implements it, the click
                // does nothing.
                if( getActivity() instanceof ConfirmListener ){
                    ((ConfirmListener)getActivity()).onConfirmed(ConfirmDialog.this);
                }
                if( getTargetFragment() instanceof ConfirmListener ){
                    ((ConfirmListener)getTargetFragment()).onConfirmed(ConfirmDialog.this);
                }
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getActivity() instanceof ConfirmListener ){
                    ((ConfirmListener)getActivity()).onConfirmCancelled(ConfirmDialog.this);
                }
                if( getTargetFragment() instanceof ConfirmListener ){
                    ((ConfirmListener)getTargetFragment()).onConfirmCancelled(ConfirmDialog.this);
                }
            }
        });

        // Cancelling is disabled so the dialog ends only through a listener's answer, never by a
        // back press or an outside touch.
        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
