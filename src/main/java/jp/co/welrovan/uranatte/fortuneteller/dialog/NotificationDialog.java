/*
 * Builds a notification dialog that cannot be cancelled, from the extras of an Intent kept in the
 * arguments: the message, optional button labels, and optional url and js values. When neither url
 * nor js is present, only a close button shows, and it reports onNotificationDismissed. Otherwise
 * open and cancel buttons show: open passes the whole Intent to onNotificationAction, and cancel
 * reports onNotificationDismissed. Callbacks go to the hosting activity and the target fragment,
 * whichever implement NotificationListener, and no button dismisses the dialog itself.
 */
package jp.co.welrovan.uranatte.fortuneteller.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.welrovan.uranatte.fortuneteller.R;

public class NotificationDialog extends DialogFragment {

    public interface NotificationListener {
        void onNotificationDismissed(NotificationDialog dialog);
        void onNotificationAction(NotificationDialog dialog, Intent intent);
    }
    /**
     * The Intent is stored as a Parcelable in the arguments, so it survives fragment recreation
     * along with its extras.
     */
    public static NotificationDialog newInstance(Intent intent) {
        NotificationDialog dialog = new NotificationDialog();
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the open button's listener can hand this same Intent to the listener.
        final Intent intent = getArguments().getParcelable("intent");
        // The Intent must carry an extras Bundle. Every value below is read from it, and any of
        // them may be null.
        String message = intent.getExtras().getString("message");
        String open_btn_txt = intent.getExtras().getString("txt_btn_ok");
        String cancel_btn_txt = intent.getExtras().getString("txt_btn_ng");
        // Here only whether url and js are null matters. Their contents are left to the listener,
        // which receives the full Intent.
        String path = intent.getExtras().getString("url");
        String function = intent.getExtras().getString("js");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_notification, null);

        ((TextView)view.findViewById(R.id.message)).setText(message);
        // All three buttons exist in dialog_notification, and the branch below decides which ones
        // are visible.
        Button btn_open = view.findViewById(R.id.btn_ok);
        Button btn_cancel = view.findViewById(R.id.btn_ng);
        Button btn_close = view.findViewById(R.id.btn_close);
        // Without a URL or script there is nothing to open, so only a close button is shown
        if((path == null) && (function == null)) {
            btn_open.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            btn_close.setVisibility(View.VISIBLE);
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof NotificationListener) {
                        ((NotificationListener) getActivity()).onNotificationDismissed(NotificationDialog.this);
                    }
                    if (getTargetFragment() instanceof NotificationListener) {
                        ((NotificationListener) getTargetFragment()).onNotificationDismissed(NotificationDialog.this);
                    }
                }
            });
        } else {
            // For example, extras with url set and js absent take this branch, so open and cancel
            // show and close is hidden.
            btn_open.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);
            btn_close.setVisibility(View.GONE);
            btn_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof NotificationListener) {
                        ((NotificationListener) getActivity()).onNotificationAction(NotificationDialog.this, intent);
                    }
                    if (getTargetFragment() instanceof NotificationListener) {
                        ((NotificationListener) getTargetFragment()).onNotificationAction(NotificationDialog.this, intent);
                    }
                }
            });
            // A null label keeps the text set in the layout.
            if(open_btn_txt != null) {
                btn_open.setText(open_btn_txt);
            }
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof NotificationListener) {
                        ((NotificationListener) getActivity()).onNotificationDismissed(NotificationDialog.this);
                    }
                    if (getTargetFragment() instanceof NotificationListener) {
                        ((NotificationListener) getTargetFragment()).onNotificationDismissed(NotificationDialog.this);
                    }
                }
            });
            // The cancel label follows the same rule: a null value leaves the layout's text
            // unchanged.
            if(cancel_btn_txt != null) {
                btn_cancel.setText(cancel_btn_txt);
            }
        }

        // Cancelling is disabled, so a notification ends only through the callbacks of whichever
        // buttons are visible.
        setCancelable(false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The window background is cleared after create(), leaving the inflated layout's own
        // drawing as the only visible backdrop.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
