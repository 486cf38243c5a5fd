package jp.co.welrovan.uranatte.fortuneteller.api.response;

import b.c.b.w.c_2;

/**
 * Response body carrying the id of a reading.
 */
public class ReadingResponse extends BaseResponse {

    @c_2("reading_id")
    public int readingId;

}
