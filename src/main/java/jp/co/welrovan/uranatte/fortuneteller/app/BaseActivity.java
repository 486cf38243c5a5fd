package jp.co.welrovan.uranatte.fortuneteller.app;

/**
 * Gives every screen the process-wide AppState.
 */
public class BaseActivity extends androidx.appcompat.app.c_2 {

    public AppState getAppState() {
        return AppState.getInstance();
    }
}
