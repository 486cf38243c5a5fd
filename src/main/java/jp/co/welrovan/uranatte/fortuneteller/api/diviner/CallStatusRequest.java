/*
 * Asks the server for the call status of one reading with GET reading/call-status, sending
 * reading_id as a query parameter, and parses the reply into CallStatusResponse.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.CallStatusResponse;

/**
 * Request: Call Status
 *
 */

public class CallStatusRequest extends DivinerRequest<CallStatusResponse> {

    /**
     * Boxed from the int constructor argument, so it is set whenever the only constructor is used.
     */
    private Integer readingId;

    public CallStatusRequest(int readingId) {
        this.readingId = readingId;
    }

    @Override
    protected String getPath() {
        return "reading/call-status";
    }

    @Override
    protected Class<CallStatusResponse> getResponseClass() {
        return CallStatusResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();

        // A GET request puts this into the URL, e.g. readingId 42 gives
        // "reading/call-status?reading_id=42".
        if (readingId != null) {
            params.add(new Pair<String, Object>("reading_id", readingId));
        }

        return params;
    }
}
