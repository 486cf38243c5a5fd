package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Channel;
import com.twilio.chat.Messages;

import jp.co.welrovan.uranatte.fortuneteller.util.TimedRepeater;

/**
 * Fetches every message of one channel, retrying while the channel's message list is not yet
 * available.
 */
class MessageFetcher extends TimedRepeater {
    final Channel channel;
    final TwilioChatService.ResultCallback callback;
    MessageFetcher(TwilioChatService service, int delayMs, int maxCount, Channel channel, TwilioChatService.ResultCallback callback) {
      super(delayMs, maxCount);
      this.channel = channel;
      this.callback = callback;
    }

    @Override
    public void onComplete() {
      // Delivers null when the repeater finishes without a result.
      callback.onResult(null);
    }

    @Override
    public void onTick(TimedRepeater timer) {
      Messages m = channel.getMessages();
      if (m == null) {
        timer.start();
        return;
      }
      // Integer.MAX_VALUE asks for all messages at once.
      m.getLastMessages(Integer.MAX_VALUE, new MessageListCallback(this));
    }
  }
