package jp.co.welrovan.uranatte.fortuneteller.api.response;

import b.c.b.w.c_2;

/**
 * Point balances returned by the server, with a status code.
 */
public class PointsResponse extends BaseResponse {

    @c_2("free_point")
    public int freePoint;

    @c_2("paid_point")
    public int paidPoint;

    @c_2("status")
    public int status;

    @c_2("short_point")
    public int shortPoint;

}
