/*
 * Gives the five channel callbacks shown here empty bodies, so a subclass can override only the
 * channel events it handles; being abstract, the class is used only through such subclasses.
 */
package jp.co.welrovan.uranatte.fortuneteller.chat;

import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Member;
import com.twilio.chat.Message;

public abstract class ChannelListenerAdapter implements ChannelListener {

	@Override
	public void onMemberAdded(Member member){

	}

	@Override
	public void onMemberDeleted(Member member){

	}

	@Override
	public void onMessageAdded(Message message){

	}
	
	@Override
	public void onMessageDeleted(Message message){
		
	}

	@Override
	public void onSynchronizationChanged(Channel channel){

	}
	
}
