/*
 * Fetches the unread message count for the chat named in chat_name and returns it to the page
 * through resChatUnreadCount.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// fetch unread message count
public class GetChatUnreadCommand extends BridgeCommand {

    protected GetChatUnreadCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        TwilioChatService chatService = bridge.getChatService();
        String chatName = getParameter("chat_name");

        if (chatService == null) {
            reportError(AppUtils.getString(R.string.work_error), bridge);
        } else {
            // The count arrives in a callback. Both name and count are formatted with %s inside
            // quotes, so the page receives strings such as ('room', '5'), and a missing name
            // becomes 'null'.
            chatService.fetchUnreadCount(chatName, new TwilioChatService.ResultCallback<Integer>() {
                @Override
                public void onResult(Integer value) {
                    bridge.evaluateScript(String.format("bridgeService.resChatUnreadCount('%s', '%s')", chatName, value));
                }
            });
        }
    }
}
