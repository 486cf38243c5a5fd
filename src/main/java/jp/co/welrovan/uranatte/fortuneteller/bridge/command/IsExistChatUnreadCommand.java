/*
 * Asks the chat service whether any unread messages exist and passes the answer to
 * resChatExistUnread; without a service, the page gets the work_error message.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// send whether unread messages exist
public class IsExistChatUnreadCommand extends BridgeCommand {

    protected IsExistChatUnreadCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        TwilioChatService chatService = bridge.getChatService();

        if (chatService == null) {
            reportError(AppUtils.getString(R.string.work_error), bridge);
            return;
        }

        chatService.hasUnreadMessages(new TwilioChatService.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean exist) {
                // %b prints a null Boolean as false, so a null result reaches the page as
                // resChatExistUnread(false).
                String js =
                    String.format("bridgeService.resChatExistUnread(%b);", exist);

                bridge.evaluateScript(js);
            }
        });
    }
}
