package jp.co.welrovan.uranatte.fortuneteller.app;

/**
 * Gives every screen the process-wide AppState.
 */
public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    public AppState getAppState() {
        return AppState.getInstance();
    }
}
