package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Attributes;
import com.twilio.chat.Channel;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks a channel complete by writing attributes that hold only "complete": true.
 */
class ChannelCompleteHandler implements TwilioChatService.ResultCallback<Channel> {
  final TwilioChatService.ResultCallback callback;
  final String channelName;
  ChannelCompleteHandler(TwilioChatService service, TwilioChatService.ResultCallback callback, String channelName) {
    this.callback = callback;
    this.channelName = channelName;
  }

  @Override
  public void onResult(Channel value) {
    if(value != null) {
      JSONObject atr = new JSONObject();
      try {
        atr.put("complete", true);

        value.setAttributes(new Attributes(atr), new ChannelCompleteListener(this));
      } catch (JSONException e) {
        e.printStackTrace();
        Puree.send(new EnvLogEntry(value.getUniqueName(), "chat", "completeChannel", true, e.getMessage()));
        if(callback != null)
          callback.onResult(false);
      }
    } else {
      // A missing channel answers false without writing anything.
      Puree.send(new EnvLogEntry(channelName, "chat", "completeChannel", true, "channelが見つからない"));
      if(callback != null)
        callback.onResult(false);
    }
  }
}
