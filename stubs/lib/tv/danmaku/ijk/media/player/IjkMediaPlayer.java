/*
 * Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer is not served by any registry). Only the
 * members this project calls. Outline: the ijkplayer stand-in work fills it in.
 */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {

    public static void native_profileBegin(String libName) {
    }

    public void setSpeed(float speed) {
    }

    public void setLooping(boolean looping) {
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }
}
