/*
 * Ends a reading with POST reading/finish and expects a BaseResponse. The reading is named either
 * by id or by chat name.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;

/**
 * Request: Finish Reading
 *
 */

public class FinishReadingRequest extends DivinerRequest<BaseResponse> {

    private Integer readingId;
    private String chatName;

    /**
     * Leaves chatName null, so the body is {"reading_id":N}.
     */
    public FinishReadingRequest(int readingId) {
        this.readingId = readingId;
    }

    /**
     * Leaves readingId null, so the body carries only chat_name.
     */
    public FinishReadingRequest(String chatName) {
        this.chatName = chatName;
    }

    @Override
    protected String getPath() {
        return "reading/finish";
    }

    @Override
    protected Class<BaseResponse> getResponseClass() {
        return BaseResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * Each field is added only when non-null, so either constructor yields one key, e.g.
     * FinishReadingRequest(9) gives {"reading_id":9}.
     */
    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();

        if (readingId != null) {
            params.add(new Pair<String, Object>("reading_id", readingId));
        }
        if (chatName != null) {
            params.add(new Pair<String, Object>("chat_name", chatName));
        }

        return params;
    }
}
