package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

/**
 * Answers true or false depending on whether the "complete" attribute was written.
 */
class ChannelCompleteListener extends StatusListener {
  final ChannelCompleteHandler handler;
  ChannelCompleteListener(ChannelCompleteHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onError(ErrorInfo errorInfo) {
    // The error is logged and reported under the channel name passed to the handler.
    AppUtils.logError("Error complete channel: " + errorInfo.getMessage());
    Puree.send(new EnvLogEntry(handler.channelName, "chat", "completeChannel", true, errorInfo.getMessage()));
    if(handler.callback != null)
      handler.callback.onResult(false);
  }

  @Override
  public void onSuccess() {
    if(handler.callback != null)
      handler.callback.onResult(true);
  }
}
