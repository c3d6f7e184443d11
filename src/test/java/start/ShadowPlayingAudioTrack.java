package start;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio output. Robolectric's AudioTrack counts all the audio written to it as played at
 * once, so a player's position runs ahead to the end of what it has loaded; a device plays it at its
 * sample rate. This one plays what it was given at that rate, in real time, from play() until
 * pause() or stop(), so that positions move as the start command's and the tests' time passes.
 * robolectric.properties installs it.
 */
@Implements(AudioTrack.class)
public class ShadowPlayingAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long played;
    private long since = -1;

    private long advance() {
        if (since >= 0) {
            long now = System.nanoTime();
            played += (now - since) * track.getSampleRate() / 1_000_000_000L;
            since = now - (now - since) % (1_000_000_000L / track.getSampleRate());
        }
        return played = Math.min(played, super.getPlaybackHeadPosition());
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) advance();
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (since < 0) since = System.nanoTime();
    }

    @Implementation
    protected void native_pause() {
        advance();
        since = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
    }
}
