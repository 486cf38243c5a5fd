/*
 * Opens a chat for the page. execute records the chat as current, waits on a worker thread for the
 * chat service to set up the channel, then on the UI thread either reports failure or tells the
 * page whether the reading is still open. The static postChatMessages writes a batch of messages
 * to the chat page only once a call counter reaches its limit. The static resolveChatName sends a
 * chat name back to the page on the main looper.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

// sync data & connect to channel
public class ChatInitCommand extends BridgeCommand {

    protected ChatInitCommand(Uri parsed) {
        super(parsed);
    }

    /**
     * Returns the updated counter, which the caller must pass back on its next call. Example with
     * chatMessageCount 3: counts 0 and 1 come back as 1 and 2; at 2 every message becomes an
     * addCMessage call and is posted, and 2 is returned unchanged.
     */
    public static int postChatMessages(final TwilioChatService.MessageItem[] messages,
                                       final int chatMessageCount,
                                       int chatPostCount,
                                       final BridgeCallback bridge) {
        if (chatPostCount == chatMessageCount - 1) {
            for (int i = 0; i < messages.length; i++) {
                // the body is escaped so it stays inside the JS string literal
                final String jsStatement =
                        String.format("bridgeService.addCMessage('%s', '%s', %b, '%s', %d);",
                                messages[i].getAuthor(),
                                messages[i].getBody().replace("\\", "\\\\").replace("'", "\\'")
                                        .replace("\n", "\\n"),
                                messages[i].isMine(),
                                messages[i].getDate(),
                                messages[i].getRead());
                // Each statement is posted as its own task, in array order.
                MainActivity.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        bridge.evaluateChatScript(jsStatement);
                    }
                });
            }
        } else {
            chatPostCount++;
        }
        return chatPostCount;
    }

    public static void resolveChatName(final String chatName, final BridgeCallback bridge) {
        // A handler on the main looper runs the script there, whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                bridge.evaluateScript(String.format("bridgeService.resChatFName('%s')", chatName));
            }
        });
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        final TwilioChatService chatService = bridge.getChatService();
        final String chatName = getParameter("chat_name");

        // Set before the background work starts, so the chat counts as current even if
        // initialization later fails.
        AppState.getInstance().setCurrentChat(chatName);

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                if (chatService == null) {
                    return Boolean.FALSE;
                }

                // awaitValue blocks this worker thread until channel setup finishes; a false
                // result, like a missing service, becomes an error in onPostExecute.
                if (!chatService.initChannelSync(chatName, bridge).awaitValue()) {
                    return Boolean.FALSE;
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A FALSE result also covers a null chat service, so the chatService calls below
                // are reached only with a service.
                if (!result) {
                    reportError(AppUtils.getString(R.string.work_error), bridge);
                    return;
                }

                if (AppState.getInstance().hasActiveChat()) {
                    chatService.markAllMessagesConsumed();
                }

                // The flag is inverted: completeChatInit(true) means the current channel is not
                // complete yet.
                String js = String.format("bridgeService.completeChatInit(%b)",
                        !chatService.isCurrentChannelComplete());
                bridge.evaluateScript(js);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chatName);
    }
}
