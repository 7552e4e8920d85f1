/*
 * Converts the first video track of a file into a silent H.264 Baseline MP4 and reports what it
 * produced. transcode reads the track format, configures a decoder for it and an avc encoder of
 * the same size, then runs one loop that feeds samples to the decoder, copies each decoded frame's
 * bytes into an encoder input buffer and writes encoded output to the muxer. The muxer is started
 * only after the encoder reports its output format. The finally block releases the codecs, the
 * muxer and the extractor on every exit, including cancellation.
 */
package com.dalretia.customlobby;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Re-encodes the video track of a file into a silent H.264 MP4: MediaExtractor reads the track, a
 * decoder for its type hands each frame to a video/avc encoder, and MediaMuxer writes only the
 * encoded video track to the output.
 */
final class VideoTranscoder {
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so no single codec blocks the loop and the cancel flag is
     * checked again soon.
     */
    private static final long TIMEOUT_US = 10_000;

    /**
     * Called on the transcoding thread with a value from 0 to 100 whenever the integer percentage
     * changes, and once more with 100 after the loop.
     */
    interface Progress {
        void report(int percent, String message);
    }

    /**
     * Filled in by transcode: the source type and size, the codec names, the number of encoded
     * samples written, and the larger of the last written timestamp and the declared track
     * duration.
     */
    static final class Result {
        String inputMime;
        String decoderName;
        String encoderName;
        String profile = "Baseline";
        int width;
        int height;
        int frameCount;
        long durationUs;
    }

    private VideoTranscoder() {
    }

    static Result transcode(File source, File output, AtomicBoolean cancelled, Progress progress)
            throws IOException {
        Result result = new Result();
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        boolean muxing = false;
        try {
            extractor.setDataSource(source.getPath());
            MediaFormat input = null;
            // Only the first track whose MIME type starts with video/ is selected and the loop
            // stops there, so audio and any further video tracks never reach the output.
            for (int i = 0; i < extractor.getTrackCount() && input == null; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    input = format;
                }
            }
            if (input == null) throw new IOException("所选文件没有视频轨道。");
            result.inputMime = input.getString(MediaFormat.KEY_MIME);
            result.width = input.getInteger(MediaFormat.KEY_WIDTH);
            result.height = input.getInteger(MediaFormat.KEY_HEIGHT);
            // A missing duration becomes 0, which turns off per-frame progress reports; a missing
            // frame rate falls back to 30.
            long duration = input.containsKey(MediaFormat.KEY_DURATION)
                    ? input.getLong(MediaFormat.KEY_DURATION) : 0;
            int frameRate = input.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? input.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;

            decoder = MediaCodec.createDecoderByType(result.inputMime);
            // No surface is given, so decoded frames come back as ByteBuffers that the loop copies
            // by hand.
            decoder.configure(input, null, null, 0);
            result.decoderName = decoder.getName();
            MediaFormat encoded = MediaFormat.createVideoFormat(OUTPUT_MIME, result.width,
                    result.height);
            encoded.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // At least 1,000,000 bit/s, otherwise width times height times 4: 640×360 gives
            // 921,600, which is raised to 1,000,000, while 1920×1080 gives 8,294,400.
            encoded.setInteger(MediaFormat.KEY_BIT_RATE,
                    Math.max(1_000_000, result.width * result.height * 4));
            encoded.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            encoded.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoded.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
            encoder.configure(encoded, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            result.encoderName = encoder.getName();
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            decoder.start();
            encoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
            // frameIndex holds a decoded frame still waiting for an encoder input buffer, and -1
            // means none is held. extracted, decoded and done mark end of stream at the extractor,
            // at the decoder output and at the encoder output.
            int frameIndex = -1;
            boolean extracted = false;
            boolean decoded = false;
            boolean done = false;
            int track = -1;
            int lastPercent = -1;
            while (!done) {
                // Checked on every pass; the exception leaves through the finally block, which
                // frees all resources.
                if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                    throw new IOException("已取消操作。");
                }
                // Feeds the next sample of the track to the decoder.
                if (!extracted) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the track has no more samples; an empty buffer
                        // flagged end of stream then tells the decoder to flush.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            extracted = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Hands each decoded frame to the encoder once it has a free input buffer; the
                // frame waits meanwhile, so the encoder's output is still drained below.
                if (!decoded && frameIndex < 0) {
                    // A new frame is fetched only while none is held, so a waiting frame is never
                    // lost; try-again and format-change results are negative and leave frameIndex
                    // unset.
                    frameIndex = decoder.dequeueOutputBuffer(frameInfo, TIMEOUT_US);
                }
                int target = frameIndex >= 0 ? encoder.dequeueInputBuffer(TIMEOUT_US) : -1;
                if (target >= 0) {
                    ByteBuffer frame = decoder.getOutputBuffer(frameIndex);
                    ByteBuffer into = encoder.getInputBuffer(target);
                    int size = 0;
                    if (frame != null && into != null && frameInfo.size > 0) {
                        frame.position(frameInfo.offset);
                        // The copy is capped at the encoder buffer's remaining space, and size
                        // records the number of bytes actually copied so the encoder is given that
                        // length.
                        frame.limit(frameInfo.offset + Math.min(frameInfo.size, into.remaining()));
                        size = frame.remaining();
                        into.put(frame);
                    }
                    // The decoder's end-of-stream flag is forwarded even on an empty frame, so the
                    // encoder can finish and emit its own end of stream.
                    decoded = (frameInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.queueInputBuffer(target, 0, size, frameInfo.presentationTimeUs,
                            decoded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    decoder.releaseOutputBuffer(frameIndex, false);
                    frameIndex = -1;
                    if (duration > 0) {
                        // Progress is the frame timestamp over the declared duration, clamped to
                        // 0..100: 1,000,000 µs of 4,000,000 µs gives 25. Only a change of the
                        // integer value triggers a report.
                        int percent = (int) Math.min(100,
                                Math.max(0, frameInfo.presentationTimeUs * 100 / duration));
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.report(percent, "已转换 " + frameInfo.presentationTimeUs / 1000
                                    + " / " + duration / 1000 + " ms");
                        }
                    }
                }
                // Writes the encoded frames; the muxer starts once the encoder names its format.
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The encoder announces its output format before its first sample. The track is
                // added and the muxer started at that point, and muxing records that a stop is now
                // required.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (index >= 0) {
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Codec-config and empty buffers are not written as samples and do not count
                    // as frames.
                    if (!config && info.size > 0 && data != null) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                        result.frameCount++;
                        result.durationUs = Math.max(result.durationUs, info.presentationTimeUs);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // The loop ends only on an encoder buffer flagged end of stream.
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            if (result.frameCount == 0) throw new IOException("转码没有输出任何视频帧。");
            // When the declared duration is longer than the samples, it wins: with the last sample
            // at 3,966,000 µs and a duration of 4,000,000 µs, the result is 4,000,000.
            if (duration > result.durationUs) result.durationUs = duration;
            progress.report(100, "已写入 " + result.frameCount + " 帧");
            muxer.stop();
            // Cleared after a successful stop so that the finally block does not stop the muxer a
            // second time.
            muxing = false;
            return result;
        } finally {
            release(decoder);
            release(encoder);
            if (muxer != null) {
                try {
                    if (muxing) muxer.stop();
                } catch (RuntimeException ignored) {
                }
                muxer.release();
            }
            extractor.release();
        }
    }

    /**
     * A null codec was never created and is skipped; a RuntimeException from stop is ignored so
     * that release still runs.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        codec.release();
    }
}
