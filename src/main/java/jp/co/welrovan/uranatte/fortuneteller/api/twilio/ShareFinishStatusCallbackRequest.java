/*
 * Describes a form POST to share/finish_status_callback. Each constructor fixes one addressing
 * mode, either a chat name or a From/To pair. getParams always sends FinishStatus and adds only
 * the pair that the mode fills.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ShareFinishStatusCallbackRequest extends TwilioRequest {

    private String finishStatus;
    private String from;
    private String to;
    private String chatName;

    /**
     * From/To mode; chatName is set to null so getParams takes the else branch.
     */
    public ShareFinishStatusCallbackRequest(String finishStatus, String from, String to) {
        this.finishStatus = finishStatus;

        this.from = from;
        this.to = to;
        this.chatName = null;
    }

    /**
     * Chat mode; from and to are cleared so they are never sent alongside ChatName.
     */
    public ShareFinishStatusCallbackRequest(String finishStatus, String chatName) {
        this.finishStatus = finishStatus;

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

        result.add(new Pair<>("FinishStatus", finishStatus));

        // Only chatName picks the branch, so the two-argument constructor given a null chat name
        // sends From and To, both as null.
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
        return "share/finish_status_callback";
    }

}
