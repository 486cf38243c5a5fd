/*
 * Reply type that adds the integer "reading_id" to the shared fields.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

import com.google.gson.annotations.SerializedName;

public class ReadingResponse extends BaseResponse {

    @SerializedName("reading_id")
    public int readingId;

}
