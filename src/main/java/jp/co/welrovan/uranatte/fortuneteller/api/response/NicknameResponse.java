/*
 * Reply type that adds the "nickname" string to the shared fields.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

import com.google.gson.annotations.SerializedName;

public class NicknameResponse extends BaseResponse {

    @SerializedName("nickname")
    public String nickname;

}
