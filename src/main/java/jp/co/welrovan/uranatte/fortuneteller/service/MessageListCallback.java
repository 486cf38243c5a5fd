package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Message;

import java.util.List;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

/**
 * Hands the fetched list on; an error gives null, which initChannel treats as failure.
 */
class MessageListCallback extends CallbackListener<List<Message>> {

  final MessageFetcher fetcher;
  MessageListCallback(MessageFetcher fetcher) { this.fetcher = fetcher; }

  @Override
  public void onSuccess(List<Message> messages) {
    fetcher.callback.onResult(messages);
  }

  @Override
  public void onError(ErrorInfo errorInfo) {
    AppUtils.logError(errorInfo.getMessage());
    // Reported with the channel's unique name before null is delivered.
    Puree.send(new EnvLogEntry(fetcher.channel.getUniqueName(), "chat", "getMessages", true, errorInfo.getMessage()));
    fetcher.callback.onResult(null);
  }
}
