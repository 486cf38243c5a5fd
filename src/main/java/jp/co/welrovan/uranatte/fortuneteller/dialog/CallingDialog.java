/*
 * Shows an in-call dialog that cannot be cancelled. It has an elapsed-time display and a hang-up
 * button. The hang-up button opens a ConfirmDialog targeted at this fragment. When that
 * confirmation reports back through onConfirmed, HangupListener tells the hosting activity and the
 * target fragment, whichever implement it, and then both dialogs close. The caller keeps the time
 * current by calling updateCount, which also writes the value back into the arguments.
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

public class CallingDialog extends DialogFragment implements ConfirmDialog.ConfirmListener {

    private TextView countText;

    public interface HangupListener {
        void onHangup();
    }

    /**
     * The starting seconds go into the arguments Bundle, which the framework keeps across fragment
     * recreation, so onCreateDialog reads them back from there.
     */
    public static CallingDialog newInstance(int callingCount_sec) {
        CallingDialog dialog = new CallingDialog();
        Bundle args = new Bundle();
        args.putInt("count", callingCount_sec);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onConfirmCancelled(ConfirmDialog confirmDialog) {
        confirmDialog.dismiss();
    }

    @Override
    public void onConfirmed(ConfirmDialog confirmDialog) {
        if( getActivity() instanceof  HangupListener ){
            ((HangupListener)getActivity()).onHangup();
        }
        if( getTargetFragment() instanceof  HangupListener ){
            ((HangupListener)getTargetFragment()).onHangup();
        }
        confirmDialog.dismiss();
        dismiss();
    }

    /**
     * Call this only after onCreateDialog has assigned countText. The value is saved into the
     * arguments first, so a recreated dialog starts from the latest count. For 125 seconds, minute
     * is 2 and second is 5, passed in that order to the calling_time format string.
     */
    public void updateCount(int callingCount_sec) {
        this.getArguments().putInt("count", callingCount_sec);
        int minute = callingCount_sec / 60;
        int second = callingCount_sec % 60;
        countText.setText(String.format(getString(R.string.calling_time), minute, second));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int count = getArguments().getInt("count");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_calling, null);

        countText = view.findViewById(R.id.count);
        updateCount(count);

        view.findViewById(R.id.btn_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = ConfirmDialog.newInstance(getString(R.string.call_hangup));
                // Targeting this fragment lets the ConfirmDialog reach onConfirmed and
                // onConfirmCancelled here through getTargetFragment.
                dialog.setTargetFragment(CallingDialog.this, 0);
                dialog.show(getFragmentManager(), "");
            }
        });

        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }

}
