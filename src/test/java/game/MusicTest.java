package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * With sound on: menu.mid at the title and main menu, one of mig0..2 in a room, and mmg0 in the
 * memory minigame (room 0's trigger plays it with effect 38 before starting the game).
 */
public class MusicTest extends GameHarness {
    /** Index of the only track with a started player, -1 if none or several. */
    private static int playing() {
        int found = -1;
        for (int k = 0; k < MusicPlayer.players.length; k++) {
            if (MusicPlayer.players[k] != null) {
                // A second live player, or one not in STARTED, gives -1, so a track left running
                // next to the new one fails the check.
                if (found != -1 || MusicPlayer.players[k].getState() != Player.STARTED) return -1;
                found = k;
            }
        }
        return found;
    }

    @Test
    public void menuRoomAndMinigameAskForTheirTracks() throws Exception {
        start();
        waitForState(6, 3);
        press(FIRE);
        // Sound must be on, or no player is created and playing() stays -1.
        answerSoundToMenu(true);
        assertEquals("menu.mid", 3, playing());

        newGame();
        int roomTrack = playing();
        assertTrue("mig0..2 in room 1, got " + roomTrack, roomTrack >= 0 && roomTrack <= 2);

        walkUntil(UP, "room 0 through the door", () -> GameCanvas.currentRoom == 0);
        toWorld();
        // Left into the pad's column first, then up onto the pad.
        walkUntil(LEFT, "the memory pad's column", () -> GameCanvas.player.getX() < 90);
        walkUntil(UP, "the memory pad", () -> GameCanvas.player.getYAnchor() < 90);
        // The room track still plays on the pad, until FIRE runs the trigger.
        roomTrack = playing();
        assertTrue("mig0..2 in room 0, got " + roomTrack, roomTrack >= 0 && roomTrack <= 2);
        press(FIRE);
        waitFor("the memory minigame", () -> GameCanvas.gameState == 10 && !GameCanvas.isLoading);
        // midiArr2[0] is the track index the memory minigame asks for.
        assertEquals("mmg0.mid", GameCanvas.midiArr2[0], playing());
    }
}
