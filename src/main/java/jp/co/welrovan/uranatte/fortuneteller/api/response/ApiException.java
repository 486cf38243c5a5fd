/*
 * Checked exception whose message goes to Exception, so callers must catch or declare it.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

public class ApiException extends Exception {
    public ApiException(String message, int statusCode) {
        super(message);
    }
}
