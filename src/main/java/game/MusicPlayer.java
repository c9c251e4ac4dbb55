/*
 * Loads every MIDI track once into memory and plays them through MIDP media players held in a
 * shared static array with one slot per track. getInstance builds the single instance, whose
 * constructor reads each file in trackFiles into a fixed-size buffer. playTrack then wraps those
 * bytes in a stream to make a player. stopTrack, stopAll and getTrackState act on the same static
 * slots, so the array index is the track number throughout.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks.
 */
public final class MusicPlayer {
    public static byte volume = 30;
    public ByteArrayInputStream stream = null;
    public final byte[][] midiData;
    /**
     * This is the same array as trackFiles, so an index picks the same track in midiData, players,
     * trackSizes and trackFiles.
     */
    public final String[] tracks = trackFiles;
    public static Player[] players = new Player[6];
    public static String[] trackFiles = {"/x/mig0.mid", "/x/mig1.mid", "/x/mig2.mid", "/x/menu.mid", "/x/mmg0.mid", "/x/mmg1.mid"};
    /**
     * Each track is read into a buffer of exactly this many bytes, so a longer file is cut off at
     * this size.
     */
    public static int[] trackSizes = {10000, 10000, 10000, 10000, 10000, 10000};
    public static MusicPlayer instance;

    private MusicPlayer() throws Exception {
        midiData = new byte[tracks.length][];

        for (byte i = 0; i < midiData.length; i++) {
            midiData[i] = readResource(tracks[i], trackSizes[i]);
        }
    }

    private byte[] readResource(String path, int size) throws Exception {
        byte[] data = new byte[size];
        InputStream is = getClass().getResourceAsStream(path);

        try {
            // A read may return fewer bytes than requested, so reading goes on until the buffer
            // is full or the stream ends; the rest of a shorter file stays zero.
            int n = 0, r;
            while (n < data.length && (r = is.read(data, n, data.length - n)) > 0) n += r;
        } finally {
            is.close();
        }

        return data;
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            // If loading throws, the exception is dropped and instance stays null, so the next
            // call tries to load again.
            try {
                instance = new MusicPlayer();
            } catch (Exception ex) {
            }
        }

        return instance;
    }

    public static void stopTrack(int i) {
        // The stop call has its own try so that a failed stop, or a null slot, still lets the
        // close below run.
        try {
            players[i].stop();
        } catch (Exception ex) {
        }

        if (players[i] != null) {
            players[i].close();
            players[i] = null;
        }
    }

    public static void stopAll() {
        if (players != null) {
            try {
                for (int i = 0; i < 6; i++)
                    if (players[i] != null) {
                        players[i].stop();
                        players[i].close();
                        players[i] = null;
                    }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * For example "menu.mid" becomes "/x/menu.mid" and gives 3, and a name that matches nothing
     * gives -1.
     */
    public static byte findTrack(String fileName) {
        for (byte i = 0; i < trackFiles.length; i++) {
            if (("/x/" + fileName).equals(trackFiles[i])) {
                return i;
            }
        }

        return -1;
    }

    public final void playTrack(int i, boolean loop) {
        if (i < 0 || i >= midiData.length) {
            return;
        }

        try {
            // An existing player is only started again if it is not running, and it is reused as
            // it is, so the loop argument has no effect here.
            if (players[i] != null) {
                if ((players[i].getState() != Player.STARTED)) {
                    players[i].start();
                }

                return;
            }
        } catch (Exception ex) {
        }

        try {
            // This point is reached only when the slot was empty or the block above threw, in
            // which case the old player is dropped before a new one is made.
            if (players[i] != null) {
                players[i].stop();
                players[i].close();
                players[i] = null;
            }

            stream = new ByteArrayInputStream(midiData[i]);
            players[i] = Manager.createPlayer(stream, "audio/midi");

            if (loop) {
                players[i].setLoopCount(-1);
            }

            players[i].start();
            ((VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);

            stream = null;
        } catch (Exception ex) {
        }
    }

    /**
     * The result is one of the Player state constants, or -1 when the slot holds no player.
     */
    public static int getTrackState(byte trackIdx) {
        if (players[trackIdx] != null) {
            return players[trackIdx].getState();
        } else {
            return -1;
        }
    }
}
