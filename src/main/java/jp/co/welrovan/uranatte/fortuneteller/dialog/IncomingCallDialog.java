/*
 * Shows an incoming-call prompt that names the caller and cannot be cancelled.
 * IncomingCallListener reports the accept and reject buttons to the hosting activity and the
 * target fragment, whichever implement it. Accepting reports at once. Rejecting opens a
 * ConfirmDialog targeted at this fragment, and the decline is reported only from onConfirmed.
 * Neither path dismisses this dialog. On Android 10 and later, the tel_invite preferences are
 * emptied each time the dialog is built.
 */
package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class IncomingCallDialog extends DialogFragment implements ConfirmDialog.ConfirmListener {

    /**
     * Fixed when the class loads to the device's API level, which onCreateDialog compares with Q.
     */
    private final static int sdkVersion = Build.VERSION.SDK_INT;

    public interface IncomingCallListener {
        void onIncomingCallAccepted(IncomingCallDialog dialog);
        void onIncomingCallDeclined(IncomingCallDialog dialog);
    }

    /**
     * The caller's name is kept in the arguments, so a recreated dialog still shows it.
     */
    public static IncomingCallDialog newInstance(String from) {
        IncomingCallDialog dialog = new IncomingCallDialog();
        Bundle args = new Bundle();
        args.putString("from", from);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Cancelling the confirmation only closes the ConfirmDialog; the incoming-call dialog stays
     * open for another choice.
     */
    @Override
    public void onConfirmCancelled(ConfirmDialog confirmDialog) {
        confirmDialog.dismiss();
    }

    @Override
    public void onConfirmed(ConfirmDialog confirmDialog) {
        // If both the activity and the target fragment implement the listener, both receive the
        // decline, the activity first.
        if( getActivity() instanceof IncomingCallListener ){
            ((IncomingCallListener)getActivity()).onIncomingCallDeclined(this);
        }
        if( getTargetFragment() instanceof  IncomingCallListener ){
            ((IncomingCallListener)getTargetFragment()).onIncomingCallDeclined(this);
        }
        confirmDialog.dismiss();
    }

    /**
     * Empties every key of the store that AppUtils returns for prefKey. apply() commits in the
     * background without blocking the UI thread.
     */
    public void clearPreferences(String prefKey) {
        SharedPreferences sharedPreferences = AppUtils.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On Android 10 and later the stored invite data is cleared when the dialog opens
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            // onCreateDialog also runs when the fragment is recreated, so the clear happens again
            // then.
            clearPreferences("tel_invite");
        }

        // This name is the only argument passed to the call_from format string below.
        String from = getArguments().getString("from");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_incoming_call, null);

        ((TextView)view.findViewById(R.id.message)).setText(String.format(getString(R.string.call_from), from));

        view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getActivity() instanceof IncomingCallListener ){
                    ((IncomingCallListener)getActivity()).onIncomingCallAccepted(IncomingCallDialog.this);
                }
                if( getTargetFragment() instanceof  IncomingCallListener ){
                    ((IncomingCallListener)getTargetFragment()).onIncomingCallAccepted(IncomingCallDialog.this);
                }
            }
        });

        view.findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation uses the call_reject text and reports back here through the
                // target set next.
                DialogFragment dialog = ConfirmDialog.newInstance(getString(R.string.call_reject));
                dialog.setTargetFragment(IncomingCallDialog.this, 0);
                dialog.show(getFragmentManager(), "");

            }
        });
        setCancelable(false);

        builder.setView(view);
        return builder.create();
    }
}
