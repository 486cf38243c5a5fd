package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import a.f.l.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The two constructors are exclusive forms: one addresses a From/To pair, the other a named chat.
 */
public class ShareInviteCallbackRequest extends TwilioRequest {

    private String inviteType;
    private String from;
    private String to;
    private String chatName;

    public ShareInviteCallbackRequest(String inviteType, String from, String to) {
        this.inviteType = inviteType;

        this.from = from;
        this.to = to;
        this.chatName = null;
    }

    public ShareInviteCallbackRequest(String inviteType, String chatName) {
        this.inviteType = inviteType;

        this.from = null;
        this.to = null;
        this.chatName = chatName;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected List<d_2<String, Object>> getParams() {
        List<d_2<String, Object>> result = new ArrayList<>();

        result.add(new d_2<>("InviteType", inviteType));

        // A non-null chatName suppresses From and To. If the chat-name constructor gets null, From
        // and To are sent as null.
        if (chatName != null)
            result.add(new d_2<>("ChatName", chatName));
        else {
            result.add(new d_2<>("From", from));
            result.add(new d_2<>("To", to));
        }

        return result;
    }

    @Override
    protected String getPath() {
        return "share/invite_callback";
    }

}
