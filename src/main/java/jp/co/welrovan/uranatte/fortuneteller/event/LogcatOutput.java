/*
 * Writes each Puree log, serialized as JSON, to the app's info log under the output type
 * "out_logcat"; configure returns the supplied configuration unchanged.
 */
package jp.co.welrovan.uranatte.fortuneteller.event;

import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonObject;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class LogcatOutput extends PureeOutput {
    @Override
    public String type() {
        return "out_logcat";
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration config) {
        return config;
    }

    @Override
    public void emit(JsonObject message) {
        AppUtils.logInfo("PureeOutput: " + message.toString());
    }

}
