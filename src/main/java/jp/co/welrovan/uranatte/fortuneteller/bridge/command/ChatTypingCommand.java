/*
 * Tells the chat service that the user is typing in the current channel when the page sends
 * chatTyping; without a service, the page receives the work_error message through handleError.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// sending typing to Twilio service
public class ChatTypingCommand extends BridgeCommand {

    protected ChatTypingCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        TwilioChatService chatService = bridge.getChatService();

        if (chatService == null) {
            reportError(AppUtils.getString(R.string.work_error), bridge);
            return;
        }

        chatService.sendTypingToCurrent();
    }
}
