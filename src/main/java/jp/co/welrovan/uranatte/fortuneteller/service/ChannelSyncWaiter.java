package jp.co.welrovan.uranatte.fortuneteller.service;

import com.twilio.chat.Channel;
import com.twilio.chat.Member;
import com.twilio.chat.Message;

import jp.co.welrovan.uranatte.fortuneteller.chat.ChannelListenerAdapter;

/**
 * Waits until the channel has at least metadata, then delivers its creator once.
 */
class ChannelSyncWaiter extends ChannelListenerAdapter {

  final FirstMemberResolver resolver;
  final Channel watchedChannel;

  ChannelSyncWaiter(FirstMemberResolver resolver, Channel ch){
    this.resolver = resolver;
    this.watchedChannel = ch;
  }

  @Override
  public void onSynchronizationChanged(Channel channel) {
    super.onSynchronizationChanged(channel);
    if (channel.getSynchronizationStatus().isAtLeast(Channel.SynchronizationStatus.METADATA)) {
      // Events for other channels are ignored, so the listener stays attached.
      if(channel.getUniqueName().equals(resolver.channelName)) {
        // Removed before the callback so a later sync change cannot deliver again.
        watchedChannel.removeListener(this);
        resolver.callback.onResult(resolver.service.nullIfEmpty(channel.getCreatedBy()));
      }
    }
  }

  @Override
  public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {
  }

  @Override
  public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
  }

  @Override
  public void onTypingStarted(Channel channel, Member member) {
  }

  @Override
  public void onTypingEnded(Channel channel, Member member) {
  }

}
