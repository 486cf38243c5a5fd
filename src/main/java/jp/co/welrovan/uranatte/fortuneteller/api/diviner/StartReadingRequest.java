/*
 * Starts a reading with POST reading/start and parses the reply into ReadingResponse. The body
 * names the user, the diviner and the reading method, and an optional chat name.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.ReadingResponse;

/**
 * Request: Start Reading
 *
 */

public class StartReadingRequest extends DivinerRequest<ReadingResponse> {

    private String userTwilioId;
    private int divinerId;
    private int readingMethod;
    private String chatName;

    /**
     * Matches the four-argument constructor with chatName null, so chat_name is left out of the
     * body.
     */
    public StartReadingRequest(String userTwilioId, int divinerId, int readingMethod) {
        this.userTwilioId = userTwilioId;
        this.divinerId = divinerId;
        this.readingMethod = readingMethod;
        chatName = null;
    }

    public StartReadingRequest(String userTwilioId, int divinerId, int readingMethod, String chatName) {
        this.userTwilioId = userTwilioId;
        this.divinerId = divinerId;
        this.readingMethod = readingMethod;
        this.chatName = chatName;
    }

    @Override
    protected String getPath() {
        return "reading/start";
    }

    @Override
    protected Class<ReadingResponse> getResponseClass() {
        return ReadingResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * The three ids are always sent and chat_name only when set. For example ("abc", 5, 1) gives
     * {"user_twilio_id":"abc","diviner_id":5,"method":1}.
     */
    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();

        params.add(new Pair<String, Object>("user_twilio_id", userTwilioId));
        params.add(new Pair<String, Object>("diviner_id", divinerId));
        params.add(new Pair<String, Object>("method", readingMethod));
        if (chatName != null) {
            params.add(new Pair<String, Object>("chat_name", chatName));
        }

        return params;
    }
}
