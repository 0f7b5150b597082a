/*
 * Plays one looping WAV resource at a time through MMAPI. prepare builds and prefetches the
 * player, and play, pause and stop act on it. Any failure leaves player null, and every later call
 * then does nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐, 经 MMAPI 播放 WAV 资源; 设备不能播放时静默
public class SoundPlayer {
    private Player player;
    private int soundId = -1;

    public void prepare(int id) {
        // Releases the previous player first. soundId is updated even if creation fails.
        close();
        soundId = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(Resources.loadBytes(id)), "audio/x-wav");
            // A loop count of -1 repeats forever.
            player.setLoopCount(-1);
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    public int getSoundId() {
        return soundId;
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            return;
        }
    }

    public void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            return;
        }
    }

    public void stop() {
        // Rewinds after pausing, so the next play starts from the beginning.
        pause();
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
