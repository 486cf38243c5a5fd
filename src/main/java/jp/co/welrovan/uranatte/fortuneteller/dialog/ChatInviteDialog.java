/*
 * Shows a chat invitation with its message and accept and reject buttons, and it cannot be
 * cancelled. InviteDialogListener reports the choice and the chat name to the hosting activity and
 * the target fragment, whichever implement it. Accept reports at once. Reject first opens a
 * ConfirmDialog targeted at this fragment, and the rejection is reported only when that dialog
 * calls onConfirmed. Neither path dismisses the invite dialog itself. On Android 10 and later,
 * opening the dialog first empties the chat_invite preferences.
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

public class ChatInviteDialog extends DialogFragment implements ConfirmDialog.ConfirmListener {

    /**
     * Read once when the class loads, since the device's API level stays fixed while the process
     * runs.
     */
    private final static int sdkVersion = Build.VERSION.SDK_INT;

    public interface InviteDialogListener {
        void onChatInviteAccepted(ChatInviteDialog chatInviteDialog, String chatName);
        void onChatInviteRejected(ChatInviteDialog chatInviteDialog, String chatName);
    }

    public static ChatInviteDialog newInstance(String chatName, String message) {
        ChatInviteDialog dialog = new ChatInviteDialog();
        Bundle args = new Bundle();
        args.putString("chatName", chatName);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onConfirmCancelled(ConfirmDialog confirmDialog) {
        confirmDialog.dismiss();
    }

    @Override
    public void onConfirmed(ConfirmDialog confirmDialog) {

        // The chat name is read from the arguments because this callback runs after onCreateDialog
        // has returned, outside the reach of its local variable.
        String chatName = getArguments().getString("chatName");

        // If both the activity and the target fragment implement the listener, both receive the
        // rejection, the activity first.
        if( getActivity() instanceof InviteDialogListener ){
            ((InviteDialogListener)getActivity()).onChatInviteRejected(this, chatName);
        }
        if( getTargetFragment() instanceof InviteDialogListener ){
            ((InviteDialogListener)getTargetFragment()).onChatInviteRejected(this, chatName);
        }
        confirmDialog.dismiss();
    }

    /**
     * Removes every entry in the preferences store that AppUtils returns for prefKey. apply()
     * writes the change asynchronously, so the method returns before the change reaches disk.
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
            clearPreferences("chat_invite");
        }

        // Declared final so the accept click listener below can capture it.
        final String chatName = getArguments().getString("chatName");
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog, not an existing view tree, hosts
        // this layout.
        View view = inflater.inflate(R.layout.dialog_chat_invite, null);

        ((TextView)view.findViewById(R.id.message)).setText(message);

        view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( getActivity() instanceof InviteDialogListener ){
                    ((InviteDialogListener)getActivity()).onChatInviteAccepted(ChatInviteDialog.this, chatName);
                }
                if( getTargetFragment() instanceof InviteDialogListener ){
                    ((InviteDialogListener)getTargetFragment()).onChatInviteAccepted(ChatInviteDialog.this, chatName);
                }
            }
        });

        view.findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejection takes a second step: the ConfirmDialog shows the chat_reject text and
                // reports back to this fragment through the target set next.
                DialogFragment dialog = ConfirmDialog.newInstance(getString(R.string.chat_reject));
                dialog.setTargetFragment(ChatInviteDialog.this, 0);
                dialog.show(getFragmentManager(), "");

            }
        });

        // Back presses and outside touches cannot close the dialog, so the two buttons are the
        // only way to respond.
        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
