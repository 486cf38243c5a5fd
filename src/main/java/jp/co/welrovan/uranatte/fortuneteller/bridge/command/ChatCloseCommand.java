/*
 * Handles chatClose by forgetting the current chat and dropping the chat service's channel.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// notify chatting view has gone
public class ChatCloseCommand extends BridgeCommand {

    protected ChatCloseCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        TwilioChatService chatService = bridge.getChatService();

        // The current chat is cleared first and whether or not a chat service exists; only the
        // channel clearing depends on the service.
        AppState.getInstance().setCurrentChat(null);

        if (chatService != null) {
            chatService.clearChannel();
        }
    }
}
