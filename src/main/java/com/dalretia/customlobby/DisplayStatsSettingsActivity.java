/*
 * Settings host that opens the page named by the intent's "kind" extra.
 */
package com.dalretia.customlobby;

public final class DisplayStatsSettingsActivity extends SettingsHostActivity {
    @Override
    String initialPage() { return getIntent().getStringExtra("kind"); }
}
