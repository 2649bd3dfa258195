/*
 * Plays the first H.264 video track to a Surface and the first AAC audio track through an
 * AudioTrack, both read from one MediaExtractor. prepareVideo builds and starts the decoders in a
 * background task and moves the state to Ready. play then starts a thread that paces samples
 * against the wall clock and feeds each due sample to the decoder of its track. Video frames are
 * rendered at once, while decoded audio is written through a serial queue. pause and seekTo
 * interrupt that thread and replace the audio queue, and a seek restarts the loop if the state is
 * still Playing.
 */
package com.braneto.android.mediaviewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import bolts.Task;

import com.braneto.android.storage.Size;
import com.braneto.android.util.BublQueue;
import com.crashlytics.android.Crashlytics;

import java.nio.ByteBuffer;

public class VideoPlayer {

    /**
     * Set from the video track's width and height in prepareVideo, and stays null when the file
     * has no "video/avc" track.
     */
    private Size videoSize;

    public Size getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(Size videoSize) {
        this.videoSize = videoSize;
    }

    /**
     * Moves from Uninitialized to Ready when preparation finishes, toggles between Playing and
     * Paused, and ends at Released. Position, duration and seeking work only in Ready, Playing or
     * Paused.
     */
    public enum PlaybackState {
        Uninitialized,
        Ready,
        Playing,
        Paused,
        Released
    }

    private MediaExtractor extractor;
    private MediaCodec videoDecoder;
    private MediaCodec audioDecoder;
    /**
     * These stay -1 when no track of that kind was selected.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private Thread playbackThread;
    private BublQueue audioQueue;
    private AudioTrack audioTrack;

    private PlaybackState state = PlaybackState.Uninitialized;

    /**
     * MediaCodec dequeue timeouts are in microseconds, so each wait lasts at most 10 ms.
     */
    private static final int TIMEOUT = 10000;

    public Task prepareVideo(String path, Surface surface) {
        // The returned task finishes only after setup. Calling play before then does nothing,
        // because the state is still Uninitialized.
        return Task.callInBackground(() -> {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            int numTracks = extractor.getTrackCount();
            for (int i=0; i<numTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The null checks keep only the first track of each type. Other tracks are never
                // selected, so the extractor skips their samples.
                if (mime.equals("video/avc") && videoDecoder == null) {
                    extractor.selectTrack(i);
                    videoTrackIndex = i;
                    videoDecoder = MediaCodec.createDecoderByType(mime);

                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

                    setVideoSize(new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)));

                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                } else if (mime.equals("audio/mp4a-latm") && audioDecoder == null) {
                    extractor.selectTrack(i);
                    audioTrackIndex = i;
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(format, null, null, 0);
                    audioQueue = BublQueue.createSerial();

                    int chans = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    // This is 0.2 s of 16-bit PCM. At 44100 Hz stereo it gives 44100*2*2/5 = 35280
                    // bytes, raised below to the platform minimum if that is larger.
                    int buf_size = rate*chans*2/5;

                    int chan_cfg;
                    if (chans == 2) {
                        chan_cfg = AudioFormat.CHANNEL_OUT_STEREO;
                    } else {
                        chan_cfg = AudioFormat.CHANNEL_OUT_MONO;
                    }

                    buf_size = Math.max(AudioTrack.getMinBufferSize(rate, chan_cfg,
                            AudioFormat.ENCODING_PCM_16BIT), buf_size);

                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                            rate, chan_cfg,
                            AudioFormat.ENCODING_PCM_16BIT,
                            buf_size, AudioTrack.MODE_STREAM);

                    audioTrack.play();
                    audioDecoder.start();
                }
            }

            state = PlaybackState.Ready;
            return null;
        });
    }

    /**
     * Each call from Ready or Paused starts a fresh thread, which resumes from the extractor's
     * current sample.
     */
    public synchronized void play() {
        if (state == PlaybackState.Ready || state == PlaybackState.Paused) {
            state = PlaybackState.Playing;

            playbackThread = new Thread(() -> playbackLoop());
            playbackThread.start();
        }
    }

    public synchronized void pause() {
        if (state == PlaybackState.Playing) {
            state = PlaybackState.Paused;
            // The loop stops only when it next checks Thread.interrupted, so a decoder wait
            // already in progress still finishes first.
            playbackThread.interrupt();

            // Pending audio writes are dropped and a new queue is made, so later submits have a
            // live queue to go to. The flush hands the dropped writes' output buffers back to the
            // decoder, as a seek does.
            if (audioQueue != null && !audioQueue.isShutdown()) {
                audioQueue.shutdownNow();
                audioQueue = BublQueue.createSerial();
                audioDecoder.flush();
            }
        }
    }

    public synchronized PlaybackState getState() {
        return state;
    }

    public synchronized int getPosition() {
        if (state == PlaybackState.Ready || state == PlaybackState.Paused || state == PlaybackState.Playing) {
            // Whole seconds of the next sample's timestamp, truncated, so 3.9 s reads as 3.
            return (int)(extractor.getSampleTime() / 1000000);
        } else {
            return -1;
        }
    }

    public synchronized int getDuration() {
        if (state == PlaybackState.Ready || state == PlaybackState.Paused || state == PlaybackState.Playing) {
            // Reads the duration of track 0, whichever type that track is.
            return (int)(extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000000);
        } else {
            return -1;
        }
    }

    public synchronized int getCacheDuration() {
        if (state == PlaybackState.Ready || state == PlaybackState.Paused || state == PlaybackState.Playing) {
            return (int)(extractor.getCachedDuration() / 1000000);
        } else {
            return -1;
        }
    }

    public synchronized Task seekTo(int position) {
        Task task;

        // Before preparation or after release, the seek fails as a task error instead of throwing.
        if (state != PlaybackState.Ready && state != PlaybackState.Playing && state != PlaybackState.Paused) {
            task = Task.forError(new Exception("Incorrect state"));
        } else {
            if (state == PlaybackState.Playing) {
                playbackThread.interrupt();
            }

            // Drops audio writes queued for the old position before the seek runs.
            if (audioQueue != null && !audioQueue.isShutdown()) {
                audioQueue.shutdownNow();
                audioQueue = BublQueue.createSerial();
            }

            task = Task.callInBackground(() -> {
                internalSeekTo(position);
                return null;
            });
        }

        return task;
    }

    private synchronized void internalSeekTo(int position) {
        // The seek snaps to the nearest sync frame, so decoding can restart cleanly. For example,
        // position 5 seeks near 5,000,000 µs. Flushing then discards buffers left from the old
        // position.
        extractor.seekTo((long)position*1000000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        videoDecoder.flush();
        if (audioDecoder != null) audioDecoder.flush();

        // seekTo never changes the state, so a seek while Paused only repositions and leaves play
        // to restart the loop.
        if (state == PlaybackState.Playing) {
            playbackThread = new Thread(() -> playbackLoop());
            playbackThread.start();
        }
    }

    public synchronized void release() {
        // The state is set first, so the getters return -1 from here on.
        state = PlaybackState.Released;
        if (playbackThread != null && !playbackThread.isInterrupted()) {
            playbackThread.interrupt();
        }
        if (audioQueue != null && !audioQueue.isShutdown()) {
            audioQueue.shutdownNow();
        }
        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder.release();
        }
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder.release();
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
        }

        if (extractor != null) {
            extractor.release();
        }
    }

    private void playbackLoop() {
        if (state == PlaybackState.Playing) {
            try {
                MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

                // startTS becomes the clock minus the next sample's media time, so currTS measures
                // media time. Resuming at 2,000,000 µs with the clock at 50,000,000 gives startTS
                // 48,000,000, and one second later currTS is 3,000,000.
                long startTS = System.nanoTime()/1000;
                long sampleTS = extractor.getSampleTime();

                startTS -= sampleTS;

                while (!Thread.interrupted()) {
                    sampleTS = extractor.getSampleTime();
                    long currTS = System.nanoTime()/1000 - startTS;

                    // Until the next sample is due, the loop spins without sleeping.
                    if (currTS >= sampleTS) {

                        // Video decode and render
                        if (extractor.getSampleTrackIndex() == videoTrackIndex) {
                            int frame = dequeueOutputBuffer(videoDecoder, videoInfo);
                            if (frame >= 0) {
                                // Passing true renders the decoded frame to the Surface given to
                                // prepareVideo.
                                videoDecoder.releaseOutputBuffer(frame, true);
                            }
                        }

                        // Audio playback
                        if (extractor.getSampleTrackIndex() == audioTrackIndex) {
                            // A new BufferInfo is made per buffer because the queued write reads
                            // it later, and a shared one would be overwritten by the next dequeue.
                            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();

                            int buff = dequeueOutputBuffer(audioDecoder, audioInfo);
                            if (buff >= 0) {
                                audioQueue.submit(() -> writeAudioBuffer(buff, audioInfo));
                            }
                        }

                        // Loop
                        if (extractor.getSampleTrackIndex() == -1) {
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            videoDecoder.flush();
                            if (audioDecoder != null) audioDecoder.flush();

                            videoInfo = new MediaCodec.BufferInfo();

                            if (audioQueue != null) audioQueue.shutdownNow();
                            audioQueue = BublQueue.createSerial();

                            startTS = System.nanoTime() / 1000;
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception ends the loop for good while the state remains Playing.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    // Fill the input buffer with a sample and get the next output buffer
    private int dequeueOutputBuffer(MediaCodec decoder, MediaCodec.BufferInfo info) {
        int inputBuffer = decoder.dequeueInputBuffer(TIMEOUT);

        if (inputBuffer >= 0) {
            ByteBuffer inBuff = decoder.getInputBuffers()[inputBuffer];
            // When no sample is left, readSampleData returns a negative size, and an empty
            // end-of-stream buffer is queued instead.
            int sampleSize = extractor.readSampleData(inBuff, 0);

            if (sampleSize < 0) {
                sampleSize = 0;
                decoder.queueInputBuffer(inputBuffer, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                decoder.queueInputBuffer(inputBuffer, 0, sampleSize, extractor.getSampleTime(), 0);
            }

            extractor.advance();
        }

        // Negative results such as try-again or format-changed are returned unchanged, and the
        // caller simply skips them.
        return decoder.dequeueOutputBuffer(info, TIMEOUT);
    }

    /**
     * Runs on the serial audio queue, so writes happen one at a time and in order. It copies
     * info.size bytes from info.offset, writes them to the streaming AudioTrack, and only then
     * returns the buffer to the decoder.
     */
    private void writeAudioBuffer(int buff, MediaCodec.BufferInfo info) {
        ByteBuffer out_buff = audioDecoder.getOutputBuffers()[buff];
        byte[] pcm = new byte[info.size];
        out_buff.position(info.offset);
        out_buff.get(pcm);

        audioTrack.write(pcm, 0, info.size);

        audioDecoder.releaseOutputBuffer(buff, false);
    }
}
