/*
 * Handles chatComplete by asking the chat service to mark a chat as finished; with no service or
 * no chat name it does nothing and reports no error.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.manager.ChatReadingStore;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// reading is completed command
public class ChatCompleteCommand extends BridgeCommand {
    protected ChatCompleteCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        final TwilioChatService chatService = bridge.getChatService();
        final String chatName = getParameter("chat_name");

        // The chat_name query parameter wins; when it is absent, the store's active chat name is
        // used, and if that is null too nothing happens.
        String activeChatName = chatName != null ?
                chatName : ChatReadingStore.getInstance().getActiveChatName();

        if (chatService != null && activeChatName != null) {
            chatService.completeChannelSync(activeChatName);
        }
    }
}
