package com.dalretia.customlobby;

/** Opens the settings host on the media page. */
public final class VideoSettingsActivity extends SettingsHostActivity {
    @Override
    String initialPage() {
        // The settings host starts on the page this key names.
        return "media";
    }
}
