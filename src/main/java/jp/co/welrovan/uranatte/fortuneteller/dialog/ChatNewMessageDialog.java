/*
 * Shows a notice of a new chat message, with one button to open the chat and one to close the
 * notice, and it cannot be cancelled. Each button passes the chat name from the arguments through
 * ChatNotificationListener to the hosting activity and the target fragment, whichever implement
 * it. Neither button dismisses the dialog itself; it stays on screen until other code closes it.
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

public class ChatNewMessageDialog extends DialogFragment {

    public interface ChatNotificationListener {
        void onOpenChat(ChatNewMessageDialog chatNewMessageDialog, String chatName);
        void onChatNewMessageClosed(ChatNewMessageDialog chatNewMessageDialog, String chatName);
    }

    /**
     * Both values go into the arguments Bundle, so a recreated dialog rebuilds the same text and
     * chat name.
     */
    public static ChatNewMessageDialog newInstance(String chatName, String message) {
        ChatNewMessageDialog dialog = new ChatNewMessageDialog();
        Bundle args = new Bundle();
        args.putString("chatName", chatName);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so both click listeners can capture it.
        final String chatName = getArguments().getString("chatName");
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_chat_new_message, null);

        ((TextView)view.findViewById(R.id.message)).setText(message);

        view.findViewById(R.id.btn_to_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both the activity and the target fragment implement the listener, each
                // receives onOpenChat, the activity first.
                if( getActivity() instanceof ChatNotificationListener ){
                    ((ChatNotificationListener)getActivity()).onOpenChat(ChatNewMessageDialog.this, chatName);
                }
                if( getTargetFragment() instanceof ChatNotificationListener ){
                    ((ChatNotificationListener)getTargetFragment()).onOpenChat(ChatNewMessageDialog.this, chatName);
                }

            }
        });

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing follows the same order, activity then target fragment, and passes the
                // same chat name as the open button.
                if( getActivity() instanceof ChatNotificationListener ){
                    ((ChatNotificationListener)getActivity()).onChatNewMessageClosed(ChatNewMessageDialog.this, chatName);
                }
                if( getTargetFragment() instanceof ChatNotificationListener ){
                    ((ChatNotificationListener)getTargetFragment()).onChatNewMessageClosed(ChatNewMessageDialog.this, chatName);
                }
            }
        });

        // Back presses and outside touches are ignored, so only the two buttons report anything to
        // the listeners.
        setCancelable(false);
        builder.setView(view);
        return builder.create();
    }
}
