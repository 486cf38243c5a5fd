package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Channel;

/**
 * Resolves a channel to its unconsumed message count; a missing channel gives 0.
 */
class UnreadCountFetcher implements TwilioChatService.ResultCallback<Channel> {

  final TwilioChatService.ResultCallback callback;
  final String channelName;

  UnreadCountFetcher(TwilioChatService service, TwilioChatService.ResultCallback callback, String channelName) {
    this.callback = callback;
    this.channelName = channelName;
  }

  @Override
  public void onResult(Channel value) {
    if(value != null) {
      value.getUnconsumedMessagesCount(new UnreadCountCallback(this));
    } else {
      if(callback != null) {
        callback.onResult(0);
      }
    }

  }
}
