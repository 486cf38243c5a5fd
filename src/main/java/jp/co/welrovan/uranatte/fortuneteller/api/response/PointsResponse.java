/*
 * Reply type that adds four integers mapped from free_point, paid_point, status and short_point; a
 * key missing from the JSON leaves its field at 0.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

import com.google.gson.annotations.SerializedName;

public class PointsResponse extends BaseResponse {

    @SerializedName("free_point")
    public int freePoint;

    @SerializedName("paid_point")
    public int paidPoint;

    @SerializedName("status")
    public int status;

    @SerializedName("short_point")
    public int shortPoint;

}
