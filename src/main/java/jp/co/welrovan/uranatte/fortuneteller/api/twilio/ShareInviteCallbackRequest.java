/*
 * Describes a form POST to share/invite_callback. Each constructor picks either a chat name or a
 * From/To pair. getParams always sends InviteType and adds only the keys for the chosen mode.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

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
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> result = new ArrayList<>();

        result.add(new Pair<>("InviteType", inviteType));

        // Only chatName picks the branch, so passing a null chat name to the two-argument
        // constructor sends From and To as null instead of ChatName.
        if (chatName != null)
            result.add(new Pair<>("ChatName", chatName));
        else {
            result.add(new Pair<>("From", from));
            result.add(new Pair<>("To", to));
        }

        return result;
    }

    @Override
    protected String getPath() {
        return "share/invite_callback";
    }

}
