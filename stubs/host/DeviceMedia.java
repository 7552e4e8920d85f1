// Stand-in for the device's media framework under Robolectric, which knows no media of its own.
// The "device" plays the media that a run hands it, known by their bytes (the pages copy every
// pick to a random name before they read it): the shadows below give a known video's track to
// MediaExtractor, a frame of its size to MediaMetadataRetriever, and an audio file's duration to
// MediaMetadataRetriever and MediaPlayer. Its video/avc decoder and encoder are Robolectric
// codecs that pass the frames through. Registered for every run in robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class DeviceMedia {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final Map<String, MediaFormat> KNOWN = new ConcurrentHashMap<>();

    private DeviceMedia() {
    }

    /** Makes the device able to play a video with these bytes. */
    public static void video(byte[] content, String mime, int width, int height, long durationUs) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        KNOWN.put(digest(content), format);
    }

    /** Makes the device able to play an audio file with these bytes. */
    public static void audio(byte[] content, long durationMs) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/raw");
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        KNOWN.put(digest(content), format);
    }

    private static String digest(byte[] content) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static boolean isVideo(MediaFormat format) {
        return format != null && format.getString(MediaFormat.KEY_MIME).startsWith("video/");
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            byte[] content = read(path);
            MediaFormat format = KNOWN.get(digest(content));
            if (isVideo(format)) {
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, content);
                ShadowMediaCodec.CodecConfig.Codec passThrough = (in, out) -> out.put(in);
                ShadowMediaCodec.addDecoder(format.getString(MediaFormat.KEY_MIME),
                        new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, passThrough));
                ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                        new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, passThrough));
            }
            super.setDataSource(path);
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            MediaFormat format = KNOWN.get(digest(read(path)));
            DataSource source = DataSource.toDataSource(path);
            if (isVideo(format)) {
                ShadowMediaMetadataRetriever.addFrame(source, -1, Bitmap.createBitmap(
                        format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888));
            }
            if (format != null) {
                ShadowMediaMetadataRetriever.addMetadata(source,
                        MediaMetadataRetriever.METADATA_KEY_DURATION,
                        Long.toString(format.getLong(MediaFormat.KEY_DURATION) / 1000));
            }
            super.setDataSource(path);
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            MediaFormat format = KNOWN.get(digest(read(path)));
            if (format != null) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(
                        (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000), 0));
            }
            super.setDataSource(path);
        }
    }
}
