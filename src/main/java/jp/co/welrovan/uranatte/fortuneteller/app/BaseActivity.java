/*
 * Base activity that gives subclasses access to the shared AppState singleton.
 */
package jp.co.welrovan.uranatte.fortuneteller.app;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public AppState getAppState() {
        return AppState.getInstance();
    }
}
