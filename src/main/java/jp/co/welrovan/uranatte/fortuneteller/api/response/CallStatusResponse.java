package jp.co.welrovan.uranatte.fortuneteller.api.response;

import b.c.b.w.c_2;

/**
 * Response body carrying a single call_status value.
 */
public class CallStatusResponse extends BaseResponse {

    @c_2("call_status")
    public String callStatus;

}
