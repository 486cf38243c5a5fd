/*
 * Reports that a reading was consumed with POST reading/consume and gets back a PointsResponse.
 * The body carries the chat name, payment count and free flag as JSON.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.PointsResponse;

/**
 * Request: Consume Reading
 *
 */

public class ConsumeReadingRequest extends DivinerRequest<PointsResponse> {

    private Integer readingId;
    private String chatName;
    private int paymentCount;
    private boolean free;

    public ConsumeReadingRequest(String chatName, int paymentCount, boolean free) {
        this.chatName = chatName;
        this.paymentCount = paymentCount;
        this.free = free;
    }

    @Override
    protected String getPath() {
        return "reading/consume";
    }

    @Override
    protected Class<PointsResponse> getResponseClass() {
        return PointsResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * reading_id and chat_name are added only when non-null, while payment_count and free are
     * always sent. For example ("room1", 3, false) gives
     * {"chat_name":"room1","payment_count":3,"free":false}.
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
        params.add(new Pair<String, Object>("payment_count", paymentCount));
        // Boxed to Boolean, so the JSON branch writes it as a JSON boolean rather than a string.
        params.add(new Pair<String, Object>("free", free));

        return params;
    }
}
