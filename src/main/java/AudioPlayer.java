/*
 * Plays one sound resource at a time through a MIDP Player, picking the content type from the file
 * extension. play and resume each build a Player from a class-path resource and start a new thread
 * whose run method realizes, prefetches, sets the loop count and volume, and starts it. pause and
 * stop close the Player rather than suspending it, so resume rebuilds it and playback restarts
 * from the beginning.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements Runnable {

    private Player player;
    private String resourcePath;
    private int loopCount;
    /**
     * Level for VolumeControl.setLevel on its 0 to 100 scale; starts at 70.
     */
    private int volume;
    private Thread playerThread;
    private boolean paused;

    public AudioPlayer() {
        this.resourcePath = null;
        this.loopCount = 0;
        this.volume = 70;
        this.paused = false;
    }

    /**
     * Synchronized like stop, so a stop call waits until this realize-prefetch-start sequence
     * finishes. A null player, left when createPlayer fails in resume, makes the thread end
     * without playing.
     */
    public final synchronized void run() {
        if (this.player != null) {
            try {
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(this.loopCount);
                ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volume);
                this.player.start();
            } catch (MediaException e) {
                Logger.error("AudioPlayer.run():can't play audio", e);
            }

        }
    }

    public final void play(String path, int loopCount) throws IOException, MediaException {
        // A repeat request for the path that is already playing only logs, so a looping track is
        // not restarted on each call.
        if (this.resourcePath != null && this.resourcePath.equals(path) &&
                this.player != null && this.player.getState() == Player.STARTED) {
            Logger.debug("\ufffd\u0638\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        } else {
            // A null path throws inside mimeTypeFor, and an unlisted extension gives a null type
            // that ends in the exception below.
            String mimeType = mimeTypeFor(path);
            this.resourcePath = path;
            if (this.resourcePath != null && mimeType != null) {
                this.loopCount = loopCount;
                this.paused = false;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }

                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), mimeType);
                if (this.playerThread != null) {
                    this.playerThread = null;
                }

                this.playerThread = new Thread(this);
                this.playerThread.start();
            } else {
                throw new NullPointerException("\u03b4\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
            }
        }
    }

    /**
     * Acts only on an indefinitely looping sound (loop count -1) whose Player is not closed (state
     * above Player.CLOSED, which is 0). It closes it via stop and sets paused so that resume knows
     * to rebuild it.
     */
    public final void pause() {
        int state = this.player != null ? this.player.getState() : 0;
        if (state > 0 && this.player != null &&
                this.loopCount == -1 &&
                this.player.getState() > 0) {
            this.paused = true;
            this.stop();
        }

    }

    /**
     * Reopens the remembered resource on a new thread. Creation errors are only printed; player
     * then stays null and run plays nothing.
     */
    public final void resume() {
        if (this.paused && this.resourcePath != null &&
                this.loopCount == -1) {
            this.paused = false;
            if (this.resourcePath == null) {
                throw new NullPointerException("\u03b4\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
            } else {
                InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);

                try {
                    this.player = Manager.createPlayer(stream, mimeTypeFor(this.resourcePath));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }

                if (this.playerThread != null) {
                    this.playerThread = null;
                }

                this.playerThread = new Thread(this);
                this.playerThread.start();
            }
        }
    }

    public final synchronized void stop() {
        if (this.player != null && this.player.getState() != 0) {
            this.player.close();
            this.player = null;
            System.gc();
        }

        this.playerThread = null;
    }

    /**
     * Takes the text after the last dot, lower-cased, so "/bg.MID" gives "mid" and then
     * "audio/midi". With no dot, or an unlisted extension (which is also logged), it returns null.
     */
    private static String mimeTypeFor(String path) {
        String mimeType = null;
        int lastDotIndex;
        if ((lastDotIndex = path.lastIndexOf('.')) >= 0) {
            String suffix;
            if ((suffix = path.substring(lastDotIndex + 1).toLowerCase()).equals("mpg") || suffix.equals("avi")) {
                mimeType = "video/mpeg";
            } else if (!suffix.equals("mid") && !suffix.equals("kar") && !suffix.equals("wof")) {
                if (suffix.equals("wav")) {
                    mimeType = "audio/x-wav";
                } else if (suffix.equals("jts")) {
                    mimeType = "audio/x-tone-seq";
                } else if (suffix.equals("txt")) {
                    mimeType = "audio/x-txt";
                } else if (suffix.equals("amr")) {
                    mimeType = "audio/amr";
                } else if (suffix.equals("awb")) {
                    mimeType = "audio/amr-wb";
                } else if (suffix.equals("gif")) {
                    mimeType = "image/gif";
                } else {
                    Logger.debug("\ufffd\ufffd\ufffd\u0178\ufffd\u02bd\ufffd\ufffd\u05a7\ufffd\ufffd");
                }
            } else {
                mimeType = "audio/midi";
            }
        }

        return mimeType;
    }
}
