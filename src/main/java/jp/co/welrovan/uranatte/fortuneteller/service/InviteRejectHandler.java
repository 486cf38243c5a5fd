package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Attributes;
import com.twilio.chat.Channel;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes invite "reject" plus this user's Twilio ID as the channel attributes, replacing any
 * others; the decline follows in the listener.
 */
class InviteRejectHandler implements TwilioChatService.ResultCallback<Channel> {

  final TwilioChatService.ResultCallback callback;
  final String channelName;
  InviteRejectHandler(TwilioChatService service, TwilioChatService.ResultCallback callback, String channelName) {
    this.callback = callback;
    this.channelName = channelName;
  }

  @Override
  public void onResult(Channel value) {
    if (value != null) {
      JSONObject atr = new JSONObject();
      try {
        atr.put("invite", "reject");
        atr.put("member", AppState.getInstance().getStore().getTwilioId());
        value.setAttributes(new Attributes(atr), new InviteRejectListener(this, value));
      } catch (JSONException e) {
        e.printStackTrace();
        Puree.send(new EnvLogEntry(value.getUniqueName(), "chat", "inviteReject", true, e.getMessage()));
        if (callback != null)
          callback.onResult(false);
      }
    } else {
      // A missing channel answers false without writing anything.
      Puree.send(new EnvLogEntry(channelName, "chat", "inviteReject", true, "channelが見つからない"));
      if(callback != null)
        callback.onResult(false);
    }
  }
}
