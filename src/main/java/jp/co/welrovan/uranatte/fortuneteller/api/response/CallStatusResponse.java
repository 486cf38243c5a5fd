/*
 * Reply type that adds the "call_status" string to the shared status and error fields.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

import com.google.gson.annotations.SerializedName;

public class CallStatusResponse extends BaseResponse {

    @SerializedName("call_status")
    public String callStatus;

}
