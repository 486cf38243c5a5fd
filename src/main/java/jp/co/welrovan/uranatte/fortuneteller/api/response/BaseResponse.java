/*
 * Base for the JSON reply types. Gson fills statusCode and errorMessage from the "status_code" and
 * "error_mes" keys, subclasses add their own annotated fields, and toString prints all of them by
 * reflection.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.response;

import java.lang.reflect.Field;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("status_code")
    public int statusCode;

    @SerializedName("error_mes")
    public String errorMessage;

    /**
     * Lists every SerializedName field, subclass fields first, up to Object, e.g.
     * "{freePoint:3,paidPoint:0,status:1,shortPoint:0,statusCode:0,errorMessage:null}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Walks from the runtime class up the superclass chain, so subclass fields print before
        // statusCode and errorMessage; the printed names are Java field names, not JSON keys.
        for (Class<?> cls = this.getClass(); cls != Object.class && cls != null; cls = cls.getSuperclass())
            for (Field f : cls.getDeclaredFields())
                if (f.isAnnotationPresent(SerializedName.class)) {
                    sb.append(f.getName()).append(':');
                    // setAccessible is not called, so a non-public annotated field ends in the
                    // catch and prints as "<access denied>".
                    try {
                        sb.append(f.get(this));
                    } catch (IllegalAccessException e) {
                        sb.append("<access denied>");
                    }
                    sb.append(',');
                }
        // True only once a field was printed, and then the last character is its trailing comma,
        // e.g. "{a:1," becomes "{a:1"; with no fields the result is "{}".
        if (sb.indexOf(",") >= 0)
            sb.deleteCharAt(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }

}
