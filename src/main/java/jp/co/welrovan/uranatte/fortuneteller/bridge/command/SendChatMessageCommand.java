/*
 * Sends a chat message in two stages. First a ConsumeReadingRequest reports the channel, message
 * length and free flag to the server. Then, only if the server returns no shortage status, the
 * text goes to the current chat channel. A failed channel send is tried once more with the same
 * text and server response. Outcomes reach the chat page as shortPointCMessage or
 * completeSendCMessage, or the main page as errors tagged API_CALL_FAILED or SEND_MESSAGE_FAILED.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.ConsumeReadingRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.PointsResponse;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import com.cookpad.puree.Puree;

// sending chat message to Twilio chat server
public class SendChatMessageCommand extends BridgeCommand {

    protected SendChatMessageCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        final TwilioChatService chatService = bridge.getChatService();

        if (chatService == null) {
            reportError(AppUtils.getString(R.string.work_error), bridge);
            return;
        }

        final String message = getParameter("message");
        // parseBoolean yields false for anything but a case-insensitive true, including a missing
        // parameter.
        final boolean isFree =
                Boolean.parseBoolean(getParameter("free"));
        final boolean isAddFreeText =
                Boolean.parseBoolean(getParameter("add_free_text"));
        // length of message without newline
        final int messageLength = message.replace("\n", "").length();
        // With add_free_text true, the message is inserted into the chat_free_mes format string;
        // otherwise it is sent as is.
        final String textToSend = isAddFreeText ?
                String.format(AppUtils.getString(R.string.chat_free_mes), message) : message;
        // Read once, before the request, and used only for the server request.
        final String channelName = chatService.getCurrentChannelName();

        // The length counts the raw message without newlines, so "ab\ncd" gives 4; the free-text
        // wrapper added to textToSend is not counted.
        ConsumeReadingRequest request =
                new ConsumeReadingRequest(channelName, messageLength, isFree);

        request.sendRequest(new ApiRequest.ResponseCallback<PointsResponse>() {
            @Override
            public void onSuccess(final PointsResponse response) {
                // Status 3 stops here: the chat page is told the point shortfall and nothing is
                // sent to the channel.
                if (response.status == 3) {
                    String js =
                            String.format("bridgeService.shortPointCMessage(%d)", response.shortPoint);
                    bridge.evaluateChatScript(js);
                    return;
                }

                chatService.sendMessageToCurrent(textToSend, new TwilioChatService.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        if (!value) {
                            // The second attempt reuses this response's point values, so the
                            // server request is not repeated.
                            retrySend(response);
                            return;
                        }

                        String js =
                                String.format("bridgeService.completeSendCMessage(%d, %d);",
                                        response.freePoint, response.paidPoint);

                        bridge.evaluateChatScript(js);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Reached only when the server request fails; the channel is never contacted.
                reportError(
                        String.format(AppUtils.getString(R.string.work_error_with_info), "API_CALL_FAILED"),
                        bridge
                );
            }

            private void retrySend(final PointsResponse response) {
                chatService.sendMessageToCurrent(textToSend, new TwilioChatService.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        if (value) {
                            String js =
                                    String.format( "bridgeService.completeSendCMessage(%d, %d);",
                                            response.freePoint, response.paidPoint);
                            bridge.evaluateChatScript(js);
                        } else {
                            // Once the retry also fails, an EnvLogEntry is sent through Puree
                            // before the page gets the error.
                            Puree.send(new EnvLogEntry("chat", "SendChatMessageCommand", true, "retryMessage失敗"));
                            reportError(
                                    String.format(AppUtils.getString(R.string.work_error_with_info), "SEND_MESSAGE_FAILED"),
                                    bridge
                            );
                        }
                    }
                });
            }
        });
    }
}
