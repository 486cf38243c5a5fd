package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import a.f.l.d_2;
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

    public StartReadingRequest(String userTwilioId, int divinerId, int readingMethod) {
        this.userTwilioId = userTwilioId;
        this.divinerId = divinerId;
        this.readingMethod = readingMethod;
        // Same as the default value. It keeps chat_name out of the params.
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

    @Override
    protected List<d_2<String, Object>> getParams() {
        List<d_2<String, Object>> params = new ArrayList<>();

        // diviner_id and method take the Number branch of the JSON body. A null userTwilioId is
        // skipped there, so the key is absent rather than null. chat_name is added only when the
        // four-argument constructor got a non-null name.
        params.add(new d_2<String, Object>("user_twilio_id", userTwilioId));
        params.add(new d_2<String, Object>("diviner_id", divinerId));
        params.add(new d_2<String, Object>("method", readingMethod));
        if (chatName != null) {
            params.add(new d_2<String, Object>("chat_name", chatName));
        }

        return params;
    }
}
