package jp.co.welrovan.uranatte.fortuneteller.service;

import android.util.Log;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.ErrorInfo;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

/**
 * Turns the count into an int; a null count and a failed request both deliver 0.
 */
class UnreadCountCallback extends CallbackListener<Long> {
  final UnreadCountFetcher fetcher;

  UnreadCountCallback(UnreadCountFetcher fetcher) { this.fetcher = fetcher; }
  @Override
  public void onSuccess(Long count) {
    if(fetcher.callback != null) {
      if(count == null) {
        Log.d("TwilioChatService", "count is null");
        fetcher.callback.onResult(0);
      } else {
        fetcher.callback.onResult(count.intValue());
      }
    }
  }

  @Override
  public void onError(ErrorInfo errorInfo) {
    // The error is reported, then 0 is delivered, so callers cannot tell failure from zero.
    Puree.send(new EnvLogEntry(fetcher.channelName, "chat", "getUnreadCount", true, errorInfo.getMessage()));
    if(fetcher.callback != null)
      fetcher.callback.onResult(0);
  }
}
