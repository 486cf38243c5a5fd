package jp.co.welrovan.uranatte.fortuneteller.api.response;

import b.c.b.w.c_2;

/**
 * Response body carrying the user's nickname.
 */
public class NicknameResponse extends BaseResponse {

    @c_2("nickname")
    public String nickname;

}
