/*
 * Shared base for the Twilio calls: it fixes the base URL under urlBaseApi plus "twilio/v1/",
 * form-encoded bodies and String replies, so each subclass supplies only method, params and path.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;

public abstract class TwilioRequest extends ApiRequest<String> {

    @Override
    protected String getBaseUrl() {
        return AppConfig.urlBaseApi +"twilio/v1/";
    }

    @Override
    protected Class<String> getResponseClass() {
        return String.class;
    }

    @Override
    protected BodyFormat getBodyType() {
        return BodyFormat.FORM;
    }

}
