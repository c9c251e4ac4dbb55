package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.grease.Mid;

/**
 * Memory mini-game: the player repeats a shown sequence of directions.
 */
public final class MemoryBoard {
    /** Directions used by key input and by the recorded player answer. */
    private static int upValue = 1;
    private static int downValue = 0;
    private static int rightValue = 3;
    private static int leftValue = 2;

    /** Number of rounds in this minigame run. */
    private static int maxRounds = 10;
    private static int baseDelay = 500;
    private static int hardDelay = 800;
    /** Time allowed for entering the sequence, in ms. */
    private static int answerTime;

    /** Round counter. */
    private int roundCount = 0;

    /** The current state of the game. */
    private int phase;
    private long deadline;

    /** Number of steps in the sequence. */
    private int sequenceLength = 1;

    /** In hard mode the tiles are hidden while the player answers. */
    private boolean hardMode;
    private Sprite controller;

    /** Points earned for correct steps. */
    public int score = 0;

    /** Score multiplier, raised after each correct round and reset on a wrong step. */
    private int multiplier = 1;

    /** Is the score currently showing? */
    private boolean showingScore;
    private long answerEnd;
    private GameCanvas canvas;
    private Vector sparks;

    /** Time until which sparks and the multiplier are shown. */
    private long timeoutEnd;

    /** The sequence of correct answers, one per step. */
    private static int[] sequence;
    private static int[] playerInput;
    private static int sequenceWidth;
    private static SpriteSheet tiles;

    /** The Current index of Either what player has entered or the sequence shown. */
    private static int inputIndex;
    private static long now;

    /** All rounds played; waiting for the sparks to fade. */
    private boolean finished;

    /** Set once all rounds are played and no sparks remain. */
    public boolean done;

    private int sparkX;
    private int sparkY;
    private int flashLevel = 0;
    private int flashStep = 10;
    private int revealHeight;
    private int progress;

    /** Time when the current controller animation started. */
    private long animStart = 0;
    private int controllerAnim = 0;

    public MemoryBoard(SpriteSheet tiles, int level, int numButtons, GameCanvas canvas) {
        maxRounds = 10;
        sparks = new Vector();
        MemoryBoard.tiles = tiles;
        sequenceLength = level > 10 ? level - 10 : level;
        hardMode = level > 10;
        this.canvas = canvas;
        finished = false;
        answerTime = hardMode ? hardDelay : baseDelay + ((5 - sequenceLength) < 0 ? 0 : (5 - sequenceLength)) * 100;
        answerTime *= sequenceLength;
    }

    public MemoryBoard(SpriteSheet tiles, int level, int numButtons,
        GameCanvas canvas, int numRounds) {
        maxRounds = numRounds;
        sparks = new Vector();
        MemoryBoard.tiles = tiles;
        sequenceLength = level > 10 ? level - 10 : level;
        hardMode = level > 10;
        this.canvas = canvas;
        finished = false;
        answerTime = hardMode ? hardDelay : baseDelay + ((5 - sequenceLength) < 0 ? 0 : (5 - sequenceLength)) * 100;
        answerTime *= sequenceLength;
    }

    public final void showScore() {
        showingScore = true;
    }

    public final void hideScore() {
        showingScore = false;
    }

    public final void reset() {
        restartControllerAnim();
        sequence = new int[sequenceLength];
        playerInput = new int[sequenceLength];
        sequenceWidth = ((sequenceLength * tiles.getLayoutWidth(0)) + (5 * (sequenceLength - 1)));
        phase = 0;
        finished = false;
        multiplier = 1;
        inputIndex = 0;
        roundCount = 0;
        progress = 0;
    }

    private void restartControllerAnim() {
        if (controller != null) {
            animStart = MapView.getTime();
            controllerAnim = 24;
            controller.resetTimer();
            controller.startAnimation(controllerAnim, false);
        }
    }

    private void playControllerAnim(int anim, boolean loop) {
        if (controller != null) {
            animStart = MapView.getTime();
            controller.resetTimer();
            controllerAnim = anim;
            controller.startAnimation(controllerAnim, loop);
        }
    }

    public final void setController(Sprite controller) {
        this.controller = controller;
        controller.deactivate();
        controller.setDirection((byte) 0);
    }

    private void correctRound() {
        playControllerAnim(MathUtil.randomInt(25, 27), false);
        phase = 4;
        timeoutEnd = now + 400L;
        multiplier++;
        addProgress(100 / (maxRounds + 1));
    }

    private void wrongRound() {
        playControllerAnim(28, false);
        phase = 5;
    }

    private void addProgress(int amount) {
        progress += amount;

        if (progress > 100) {
            progress = 100;
        }
    }

    private void showSequence() {
        inputIndex = 0;

        for (int i = 0; i < sequenceLength; i++) {
            pickStep(i);
        }

        deadline = (sequenceLength * 750) + now;
        phase = 2;
        revealHeight = tiles.getLayoutHeight(0);
    }

    private static void pickStep(int idx) {
        int dir = 0;

        // Never repeat the previous step.
        if (idx > 0) {
            while ((dir = MathUtil.randomInt(0, 3)) == sequence[idx - 1]) {
            }
        } else {
            dir = MathUtil.randomInt(0, 3);
        }

        sequence[idx] = dir;
    }

    public final int getProgress() {
        if (GameCanvas.debug) {
            return 100;
        } else {
            return progress;
        }
    }

    public final void releaseController() {
        if (controller != null) {
            controller.activate();
        }
    }

    private void spawnSpark(int x, int y, int color) {
        int randX = MathUtil.randomInt(1, 1) * (MathUtil.randomInt(0, 1) == 0 ? 1 : -1);
        int randY = -20 + MathUtil.randomInt(-10, 10);
        sparks.addElement(new Spark(this, x, y, color, randX, randY));
    }

    public final void update() {
        now = GameCanvas.gameTime;

        if (now < timeoutEnd) {
            for (int i = 0; i < sequenceLength; i++) {
                int shade = MathUtil.randomInt(34, 102);
                int tint = (shade << 16) + shade;
                sparkX = ((Mid.centerX - (sequenceWidth / 2)) +
                    (i * tiles.getLayoutWidth(0)) + (i * 5) + (tiles.getLayoutWidth(0) / 2) +
                    MathUtil.randomInt(-5, 5));
                sparkY = (MenuLayout.bottomY + tiles.getLayoutHeight(0));
                spawnSpark(sparkX + MathUtil.randomInt(-10, 10), sparkY,
                    0xFF00FF00 + tint);
                spawnSpark(sparkX + MathUtil.randomInt(-10, 10), sparkY,
                    0xFF00FF00 + tint);
            }
        }

        switch (phase) {
        case 0:
            Dialog.runScreen(4, 2,
                GameCanvas.langStrings[hardMode ? 217 : 220].toCharArray(),
                null, GameCanvas.smallFont2, canvas, (byte) 1, (byte) 0, 3);
            phase = 1;

            break;

        case 1:

            if ((controller != null) &&
                    controller.sheet.hasEnded(controllerAnim,
                        MapView.getTime() - animStart)) {
                restartControllerAnim();
            }

            if (now > deadline) {
                phase = 2;
                showSequence();
            }

            break;

        case 2:

            if ((controller != null) &&
                    controller.sheet.hasEnded(controllerAnim,
                        MapView.getTime() - animStart)) {
                restartControllerAnim();
            }

            if (now >= deadline) {
                phase = 3;
                answerEnd = (now + answerTime);
            }

            break;

        case 3:

            if ((controller != null) &&
                    controller.sheet.hasEnded(controllerAnim,
                        MapView.getTime() - animStart)) {
                restartControllerAnim();
            }

            if (now < answerEnd) {
                flashLevel += flashStep;

                if (flashLevel > 255) {
                    flashStep = -flashStep;
                    flashLevel = 255;
                } else if (flashLevel < 0) {
                    flashStep = -flashStep;
                    flashLevel = 0;
                }
            } else {
                // If the player is taking too long, assume he is idle.
                for (int i = inputIndex; i < sequenceLength; i++) {
                    playerInput[i] = -1;
                }

                inputIndex = sequenceLength;
            }

            if (inputIndex >= sequenceLength) {
                checkAnswer();
            }

            break;

        case 4:
        case 5:

            if ((controller != null) &&
                    !controller.sheet.hasEnded(controllerAnim,
                        MapView.getTime() - animStart)) {
                break;
            }

            if (roundCount >= maxRounds) {
                finished = true;
            } else {
                showSequence();
                roundCount += 1;
            }

            break;
        }

        updateSparks();

        if (sparks.size() == 0 && finished) {
            done = true;
        }
    }

    private void updateSparks() {
        for (int i = sparks.size() - 1; i >= 0; i--) {
            ((Spark) sparks.elementAt(i)).step();

            if (((Spark) sparks.elementAt(i)).isDead()) {
                sparks.removeElementAt(i);
            }
        }
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, 240, 304);

        for (int i = 0; i < sparks.size(); i++) {
            ((Spark) sparks.elementAt(i)).draw(g);
        }

        switch (phase) {
        case 2:

            for (int i = 0; i < sequenceLength; i++) {
                tiles.drawFrame(g, sequence[i],
                    ((Mid.centerX - (sequenceWidth / 2)) +
                        (i * tiles.getLayoutWidth(0)) + (i * 5)),
                    MenuLayout.bottomY, 0);
            }

            break;

        case 3:
            drawTiles(g);

            // Draw progress bar.
            long remaining = answerEnd - now;
            int totalW = (sequenceLength * tiles.getLayoutWidth(0)) +
                (sequenceLength * 5);
            int barW = (int) (totalW - (remaining * totalW) / answerTime);
            int barGreen = (int) ((remaining * 255) / answerTime);
            g.setColor(255 - barGreen, barGreen, 0);
            g.fillRect((Mid.centerX - (sequenceWidth / 2)),
                (MenuLayout.bottomY + tiles.getLayoutHeight(0)) + 4, barW, 5);
            g.setColor(0xFF00);
            g.drawRect((Mid.centerX - (sequenceWidth / 2)),
                (MenuLayout.bottomY + tiles.getLayoutHeight(0)) + 4, totalW, 5);

            break;

        case 4:
            g.setClip(0, MenuLayout.bottomY + (tiles.getLayoutHeight(0) - revealHeight),
                240, revealHeight);
            revealHeight = revealHeight / 2;

            if (revealHeight < 0) {
                revealHeight = 0;
            }

            drawTiles(g);
            g.setClip(0, 0, 240, 304);

            if ((now < timeoutEnd) && showingScore) {
                GameCanvas.bigFont.drawString(g, "X" + multiplier,
                    240 - (Mid.centerX / 4) + MathUtil.randomInt(-3, 3),
                    (MenuLayout.bottomY - (Mid.centerY / 4)) + MathUtil.randomInt(-3, 3),
                    Graphics.TOP | Graphics.RIGHT);
            }

            break;

        case 5:
            drawTiles(g);

            break;

        default:
            break;
        }

        if (showingScore) {
            String scoreString = "" + score;

            if (score < 10) {
                scoreString = "0" + scoreString;
            }

            if (score < 100) {
                scoreString = "0" + scoreString;
            }

            if (score < 1000) {
                scoreString = "0" + scoreString;
            }

            if (score < 10000) {
                scoreString = "0" + scoreString;
            }

            GameCanvas.smallFont2.drawString(g,
                GameCanvas.langStrings[22] + scoreString, 230,
                4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private void drawTiles(Graphics g) {
        g.setColor(flashLevel, flashLevel, flashLevel);

        for (int i = 0; i < sequenceLength; i++) {
            SpriteSheet tileSheet;
            Graphics tileGraphics;
            int tileIndex;

            if (i >= inputIndex) {
                if (hardMode) {
                    g.fillRect((Mid.centerX - (sequenceWidth / 2)) +
                        (i * tiles.getLayoutWidth(0)) + (i * 5), MenuLayout.bottomY,
                        tiles.getLayoutWidth(0), tiles.getLayoutHeight(0));
                    tileSheet = tiles;
                    tileGraphics = g;
                    tileIndex = 12;
                } else {
                    tileSheet = tiles;
                    tileGraphics = g;
                    tileIndex = sequence[i];
                }
            } else {
                tileIndex = sequence[i] + 4;

                if (playerInput[i] != sequence[i]) {
                    tileIndex = sequence[i] + 8;
                }

                tileSheet = tiles;
                tileGraphics = g;
            }

            tileSheet.drawFrame(tileGraphics, tileIndex,
                ((Mid.centerX - (sequenceWidth / 2)) + (i * tiles.getLayoutWidth(0)) +
                    (i * 5)), MenuLayout.bottomY, 0);
        }
    }

    public final void onKey(char keyChar) {
        if (phase == 2) {
            deadline = now;
        }

        if ((phase == 2) || (phase == 3)) {
            if (inputIndex < sequenceLength) {
                switch (keyChar) {
                case '8':
                case '\u0006':
                    playerInput[inputIndex] = downValue;
                    recordInput(inputIndex, downValue);
                    inputIndex++;

                    break;

                case '6':
                case '\u0004':
                    playerInput[inputIndex] = rightValue;
                    recordInput(inputIndex, rightValue);
                    inputIndex++;

                    break;

                case '2':
                case '\u0005':
                    playerInput[inputIndex] = upValue;
                    recordInput(inputIndex, upValue);
                    inputIndex++;

                    break;

                case '4':
                case '\u0003':
                    playerInput[inputIndex] = leftValue;
                    recordInput(inputIndex, leftValue);
                    inputIndex++;

                    break;

                default:
                    break;
                }
            }
        }
    }

    private void checkAnswer() {
        if (inputMatches()) {
            correctRound();
        } else {
            wrongRound();
        }
    }

    private boolean inputMatches() {
        boolean correct = true;

        for (int i = 0; i < sequenceLength; i++) {
            if (sequence[i] != playerInput[i]) {
                correct = false;
            }
        }

        return correct;
    }

    private void recordInput(int idx, int playerVal) {
        if (sequence[idx] == playerVal) {
            score += multiplier * 10;
        } else {
            multiplier = 1;
        }
    }
}
