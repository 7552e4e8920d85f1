/*
 * Settings screen that opens on the page named by the "kind" intent extra.
 */
package com.dalretia.customlobby;

public final class AppearanceSettingsActivity extends SettingsHostActivity {
    @Override String initialPage() { return getIntent().getStringExtra("kind"); }
}
