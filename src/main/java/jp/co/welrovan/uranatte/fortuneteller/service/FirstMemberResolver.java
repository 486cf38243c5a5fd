package jp.co.welrovan.uranatte.fortuneteller.service;

import android.util.Log;

import com.twilio.chat.Channel;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

/**
 * Resolves a channel's creator; an empty creator gives null. If metadata is not yet synchronized,
 * it waits for that instead.
 */
class FirstMemberResolver implements TwilioChatService.ResultCallback<Channel> {

  final TwilioChatService service;
  final String channelName;
  final TwilioChatService.ResultCallback callback;

  FirstMemberResolver(TwilioChatService service, String channelName, TwilioChatService.ResultCallback callback) {

    this.service = service;
    this.channelName = channelName;
    this.callback = callback;
  }

  @Override
  public void onResult(Channel value) {
    if (value == null) {
      Puree.send(new EnvLogEntry(channelName, "chat", "getFirstMemberAsync", true, "channelが見つからない"));
      // Unlike other handlers here, callback must not be null.
      callback.onResult(null);
      return;
    }
    if (value.getSynchronizationStatus().isAtLeast(Channel.SynchronizationStatus.METADATA)) {
      callback.onResult(service.nullIfEmpty(value.getCreatedBy()));
    } else {
      String createdBy = value.getCreatedBy();
      Log.d("twilio", String.format("async:[%s,%s]", value.getSynchronizationStatus().toString(), createdBy));
      // The listener removes itself once metadata is ready, so the result is delivered once.
      value.addListener(new ChannelSyncWaiter(this, value));
    }
  }
}
