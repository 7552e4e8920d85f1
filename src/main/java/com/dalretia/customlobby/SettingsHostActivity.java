/*
 * A translucent host activity that opens AnyModDialog on the subclass's initialPage, but only on
 * first creation, so a recreated instance does not open a second one.
 */
package com.dalretia.customlobby;

import android.app.Activity;
import android.os.Bundle;

public abstract class SettingsHostActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) AnyModDialog.open(this, initialPage());
    }

    abstract String initialPage();
}
