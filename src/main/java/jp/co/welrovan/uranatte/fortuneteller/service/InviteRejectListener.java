package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Channel;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

import com.cookpad.puree.Puree;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;

/**
 * After the attributes are written, declines the invitation and answers true.
 */
class InviteRejectListener extends StatusListener{
  final InviteRejectHandler handler;
  final Channel channel;
  InviteRejectListener(InviteRejectHandler handler, Channel channel) {
    this.handler = handler;
    this.channel = channel;
  }

  @Override
  public void onError(ErrorInfo errorInfo) {
    // The invitation is not declined when writing the attributes fails.
    AppUtils.logError("Error invite reject: " + errorInfo.getMessage());
    Puree.send(new EnvLogEntry(channel.getUniqueName(), "chat", "inviteReject", true, errorInfo.getMessage()));
    if(handler.callback != null)
      handler.callback.onResult(false);
  }

  @Override
  public void onSuccess() {
    // The decline result is not awaited; true is reported once the attributes are written.
    channel.declineInvitation(null);
    if(handler.callback != null)
      handler.callback.onResult(true);
  }
}
