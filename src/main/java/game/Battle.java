package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.grease.Mid;

/**
 * Race scene driven by a {@link Track}. Two modes share the same engine:
 *
 * - mode 0: a car race, optionally against a rival car that steers along precomputed lane
 *   segments; the outcome is kept in {@link #won}.
 * - mode 1: a run past rows of fences and obstacles to the finish line.
 *
 * State is read back through getBonus(), getNitro() and the public fields.
 */
public final class Battle {


    private static int margin= 0;

    /** Highest level accepted by the constructors. */
    private int maxLevel = 3;
    /** Passed to Track.addSprite for cars and obstacles. */
    private int layer = 5;

    private static int trackLength = 10000;
    private static int finishLine = 9600;
    /** Bonus value, reset by each constructor. */
    private static int bonus = 0;

    private int nitro;

    private long launchDeadline;

    /** Time after which another launch may be queued. */
    private long resumeTime;
    private static long elapsed = 0L;
    /** Countdown start time. */
    private static long startTime = 0L;

    /** Rival lane segments: lane index and start position in 16.16. */
    private int segments[][];
    private int segmentIndex = 0;

    /** Time at which the post-finish delay runs out. */
    private long endTime;

    private boolean launchPending;
    public boolean jumpEnabled = false;

    // 0: car race, 1: run
    public int mode =  0;

    private Track.Car playerCar;
    private Track.Car rivalCar;
    private Track track;

    /** 0 intro, 1 countdown, 2 race, 3 finish delay, 4 finished, 5 paused. */
    private int phase;

    private boolean turnLeft;
    private boolean turnRight;
    private boolean decelerating;
    private boolean armed;

    /** Rival top speed in 16.16 units per frame. */
    private static int maxSpeed = 589824;
    /** Player speed in 16.16 units per frame. */
    private int speed = 327680;
    /** Rival speed in 16.16 units per frame. */
    private int rivalSpeed = 327680;
    /** Per-frame steering step; see applyInput. */
    private int lateralStep;

    private long collisionUntil;
    private boolean collided= false;
    private boolean launching = false;
    public boolean finished = false;

    private Image playerIcon;
    private Image rivalIcon;
    private Image barImage;

    /** Battle outcome; consumed by drawHud to pick the result banner. */
    private boolean won = false;

    private boolean twoCar = false;

    public Battle(int level, boolean twoCar, int speedLv) {
        this.twoCar = twoCar;
        mode = 0;
        margin= 10;
        bonus = 0;
        playerIcon = Assets.getInstance().loadImage("mCar.png");
        rivalIcon = Assets.getInstance().loadImage("mCar2.png");
        barImage = Assets.getInstance().loadImage("raceGui.png");

        trackLength = 10000;
        finishLine = trackLength-400;

        track = new Track();
        track.skyline = Assets.getInstance().loadImage("skyline.png");
        Track.configure(100, 10000, 100);
        Track.setSpacing(400);
        Track.setGroundColor(0xFF534637);
        Track.setSkyColor(0xFFAE9B86);
        Track.setHorizonColor(0xFF3361DB);

        track.rightSide = false;

        if(this.twoCar){
            playerCar = track.addSprite("car1", layer, 83, 10, 20, 15, 10, true, 1, Track.STEPS);
            rivalCar = track.addSprite("car2", layer, 20, 10, 20, 15, 10, true, 1, Track.STEPS);

            rivalSpeed = maxSpeed;
            rivalCar.speed = 0;
        }
        else{
            playerCar = track.addSprite("car1", layer, 50, 10, 20, 15, 10, true, 1, 1);
            playerCar.isPlayer = true;
        }
        playerCar.speed= 0;

        if(level > maxLevel)
            level = maxLevel;
        if(level > 0)
            buildSegments(400-75*level);

        phase = 0;
        elapsed=3000;
        Track.setFinishLine(finishLine);
        track.lanes = 3;
        track.sideSprite = new SpriteSheet(Assets.getInstance().loadBytes( "race_side", false), 0, 1, true, false);
        track.prepare();
        nitro = 100;
    }

    public Battle(int level, int speedLv) {
        twoCar= false;
        mode = 1;
        margin= 5;
        bonus = 0;
        playerIcon = Assets.getInstance().loadImage("i_r.png");
        barImage = Assets.getInstance().loadImage("raceGui.png");


        trackLength = 5000;
        finishLine = trackLength-400;

        track = new Track();
        track.skyline = Assets.getInstance().loadImage("skyline2.png");
        Track.configure(100, 5000, 100);
        Track.setSpacing(400);
        Track.setGroundColor(0xFF523211);
        Track.setSkyColor(0xFFB17A42);
        Track.setHorizonColor(0xFFCBF3FA);

        track.rightSide = true;

        playerCar = track.addSprite("c_mc1_run", layer, 50, 10, 18, 10, 10, true, 1, 1);
        playerCar.isPlayer = true;

        playerCar.speed= 0;

        // roadside objects along both edges
        placeTrees(500);

        if(level > maxLevel)
            level = maxLevel;
        if(level > 0){
            placeFences(400-25*level);
            placeHazards((400-25*level)/2);
        }

        phase = 0;
        elapsed=3000;
        Track.setFinishLine(finishLine);
        track.lanes = 3;
        track.prepare();
        nitro = 100;
    }
         private void placeTrees( int spacing) {

        int z = spacing / 2;
        do {
            track.addSprite("os_tr", 1, -15, z, 20, 100, 10, true, 0, Track.STEPS);
        } while ((z += spacing) < (trackLength + 800));


        z = spacing;
        do {
            track.addSprite("os_tr", 1, 100 + 15, z, 20, 100, 10, true, 0, Track.STEPS);
        } while ((z += spacing) < (trackLength + 800));

    }

    private void buildSegments(int spacing) {
        if(spacing < 150)
            spacing = 150;
        int z = 800;
        segments = new int[(trackLength / spacing)][];
        int last = -1;
        segments[++last] = new int[2];
        segments[last][0] = MathUtil.randomInt(0, 1);
        segments[last][1] = 10 << 16;

        int lane;
        do {
            lane = MathUtil.randomInt(0, 2);

            // the rival changes lane when the obstacle lands on its current one
            if (segments[last][0] == lane) {
                int next;
                if (lane >= 2) {
                    next = lane - 1;
                } else {
                    if (lane <= 0) {
                        next = 1;
                    } else {
                        next = lane + (MathUtil.randomInt(0, 1) == 0 ? -1 : 1);
                    }
                }
                segments[++last] = new int[2];
                segments[last][0] = next;

            } else {
                segments[++last] = new int[2];
                segments[last][0] = segments[last - 1][0];
            }
            segments[last][1] = z << 16;

            int r = MathUtil.randomInt(0, 2);
            if (r == 0) {
                track.addSprite("os_br", layer, 16+33*lane, z,10,10,10,true,0,Track.STEPS);
            }else if(r == 1){
                track.addSprite("os_ho", layer, 16+33*lane, z,18,10,10,true,0,Track.STEPS);
            }else{
                track.addSprite("os_oi", layer, 16+33*lane, z,18,10,10,true,0,Track.STEPS);
            }
            z+= spacing;
        }  while ((z < finishLine - (spacing / 2)) );

        for (int i = last + 1; i < segments.length; i++) {
            segments[i] = new int[2];
            segments[i][0] = segments[i - 1][0];
            segments[i][1] = segments[i - 1][1];
        }

    }

    /**
     * Places an "os_ho" or "os_wa" obstacle in a random lane every {@code spacing} units,
     * starting at 400.
     */
    private void placeHazards(int spacing) {
        int z = 400;  //first safe margin
        do {
            int laneX = MathUtil.randomInt(0, 2);
            int kind = MathUtil.randomInt(1, 2);
            if(kind==1)
                 track.addSprite("os_ho", layer, 16+33*laneX, z,18,10,10,true,0,Track.STEPS);
            else
                track.addSprite("os_wa", layer, 16+33*laneX, z,18,10,10,true,0,Track.STEPS);
            z += spacing;


        } while (z < (finishLine - (spacing / 2)));

    }

    private void placeFences(int spacing) {
        if(spacing < 150)   // minimum spacing
            spacing = 150;
        int z = 400*2;  //first safe margin
        do {
            MathUtil.randomInt(0, 2);
            track.addSprite("os_fe", layer, 16, z,18,10,10,true,0,Track.STEPS);
            track.addSprite("os_fe", layer, 16+33, z,18,10,10,true,0,Track.STEPS);
            track.addSprite("os_fe", layer, 16+2*33, z,18,10,10,true,0,Track.STEPS);

        } while ((z += spacing) < finishLine);

    }


    /** Advances the race by one frame. */
    public final void update(){
        if (phase == 1) {   //countdown

            track.cameraZ = playerCar.z - (10 << 16);
            elapsed = GameCanvas.gameTime - startTime;
            if ((3000 - elapsed) < 0) {
                phase = 2;
                if(mode==1)
                    playerCar.setAnimation(1,0);
            }
        } else if (phase == 2) {    //running
            updateCars();

            if (playerCar.z>= finishLine << 16) {  //finish
                if(twoCar && playerCar.z>= finishLine << 16){
                    nitro = 100;
                }
                finishRace(true);
            }
            if (twoCar && rivalCar.z > finishLine << 16) {
                nitro = 0;
                finishRace(false);
            }

        }else if (phase == 3){  //race end animation and waiting end
            updateCars();
            if(mode==0 && track.cameraZ> finishLine << 16){
                track.cameraZ = finishLine<<16;
            }
            if(GameCanvas.gameTime> endTime) {
                phase = 4;
            }
        }else if (phase == 4){    //end of round
            track.cameraZ = finishLine<<16;
            finished= true;
        }


    }

    private void updateCars(){
        if (rivalCar != null) {
                if (rivalSpeed < maxSpeed) {
                    rivalSpeed += 4096;   // acceleration
                }
                if (rivalCar.z > track.cameraZ && rivalSpeed > 0) {
                    rivalSpeed -= 4097;    // slow down while ahead of the camera
                    if (rivalSpeed < 0)
                        rivalSpeed = 1;
                }

                rivalCar.z += rivalSpeed;
                if(segments!=null) {
                    for(segmentIndex = 0 ; (segmentIndex < segments.length)&&(rivalCar.z >= segments[segmentIndex][1]) ; segmentIndex++);

                    if(segmentIndex<0) segmentIndex=0;            //make sure no idx error
                    if(segmentIndex>=segments.length) segmentIndex=segments.length-1;

                    if (rivalCar.x < ((16+33*segments[segmentIndex][0] -1)<<16)) {
                        rivalCar.x += rivalSpeed/6;    // steer slowly toward the segment's lane
                    } else if (rivalCar.x > ((16+33*segments[segmentIndex][0] +1)<<16)) {
                        rivalCar.x -= rivalSpeed/6;
                    }

                }
                rivalCar.setLean(rivalSpeed>>6);

        }

        applyInput();
        if(launchPending){
            {
                playerCar.speed = -1;
                playerCar.setAnimation(2,GameCanvas.gameTime);
                launching = true;
                launchPending = false;
                armed = false;
                launchDeadline = GameCanvas.gameTime + 600;
            }
        }

        if(launching) {
            if(GameCanvas.gameTime> launchDeadline) {
                playerCar.setLean(speed>>16);
                playerCar.setAnimation(1,0);
                launching = false;
                resumeTime = GameCanvas.gameTime + 500;
            }
        }
        if (speed < 655360) {
            speed += 4096;   // acceleration
        }
        playerCar.z += speed;
        if(!launching)
            playerCar.setLean(speed>>13);
        track.cameraZ = playerCar.z - (10 << 16); // camera trails the player

        lateralStep = speed / 5;
        if(!launching)
        {
            int hit = track.checkCollision(playerCar);
            if (!collided && (hit >= 0)) {       //struck an obstacle
                changeNitro(-5);

                speed = speed / 4;
                collisionUntil = GameCanvas.gameTime + 2000;
            }

            if (!launching && (GameCanvas.gameTime < collisionUntil)) {
                collided = true;
                playerCar.setHolding(true);
            } else {
                collided = false;
                playerCar.setHolding(false);
            }
        }

    }

    private void changeNitro(int delta) {
        nitro += delta;
        if (nitro < 0)
            nitro = 0;
        if (nitro > 100)
            nitro = 100;
    }

    /** Runs the track's per-frame advance before painting. */
    public final void advanceTrack() {
        track.advance();
    }

    /**
     * Ends the race with the given outcome and starts the post-finish delay.
     */
    private void finishRace(boolean success)   {
        won = success;
        endTime= (GameCanvas.gameTime + 1000);
        phase = 3;
    }

    public static int getBonus() {
        return bonus;
    }

    public final int getNitro() {
        if ((GameCanvas.debug)
                )
            return 100;
        return nitro;
    }



    /**
     * Applies the held keys to the player during the race: steering within the margins,
     * braking, and queueing a launch when armed and jumps are enabled once the cooldown has passed.
     */
    private void applyInput() {
        if(phase == 2){
            if (turnLeft && !launching) {
                playerCar.x -= lateralStep;
                if (playerCar.x < (margin << 16))
                    playerCar.x = (margin << 16);
            }
            if (turnRight && !launching) {
                playerCar.x += lateralStep;
                if (playerCar.x > ((100-margin) << 16))
                    playerCar.x = ((100-margin) << 16);
            }


            if (decelerating && !launching && !jumpEnabled) {
                speed -= 16384;   // braking
                if (speed < 0)
                    speed = 0;
            }
            if (armed && jumpEnabled && !launching) {
                if(GameCanvas.gameTime> resumeTime){
                    launchPending = true;
                }
            }
        }
    }
    /**
     * Latches key presses. In the intro only the fire key is handled and starts the countdown.
     */
    public final void onKeyPressed(char key){

        if (phase == 0) {
            if (key == '\u0002')
            {
                phase = 1;
                startTime = GameCanvas.gameTime;
            }
            return;
        }
        switch (key) {
            case '\u0003':
            case '4':
                turnLeft = true;
                break;
            case '\u0004':
            case '6':
                turnRight = true;
                break;
            case '\u0006':
            case '8':
                decelerating = true;
                break;
            case '\u0005':
            case '2':
                armed = true;
                break;
            case '\u0001':
                if(phase == 2)
                    enterPause();
                else if(phase == 5)
                    phase = 2;
                break;
        }
    }

    /** Clears all latched input flags. */
    public final void clearKeys() {
        turnLeft = false;
        turnRight = false;
        decelerating= false;
        armed = false;
    }

    private void enterPause() {
        phase = 5;
    }

    /** Releases the matching key latch. */
    public final void onKeyReleased(char key) {
        switch (key) {
            case '\u0003':
            case '4':
                turnLeft = false;
                break;
            case '\u0004':
            case '6':
                turnRight = false;
                break;
            case '\u0005':
            case '2':
                armed= false;
                break;
            case '\u0006':
            case '8':
                decelerating= false;
                break;
        }
    }

    /** Renders the track plus the phase-dependent HUD: progress bar, countdown, and result banners. */
    public final void render(Graphics g) {

        track.render(g);
        drawHud(g);
    }

    private void drawHud(Graphics g) {
        int barX = (barImage.getWidth()-12)<<1;
        barX = (240-barX)>>1;
        g.setColor(0xFFE1E158);
        g.fillRect( barX, 21, (barImage.getWidth()-12)<<1, 4);

        int playerPos = ((barImage.getWidth()-12)*2*(playerCar.z>>16)) / (finishLine);
        if(playerPos>((barImage.getWidth()-12)<<1))
            playerPos = ((barImage.getWidth()-12)<<1);

        g.setColor(0x00FF0000);
        g.fillRect(barX, 21, playerPos, 4);


        g.drawImage(barImage,(240-((barImage.getWidth()-12)))>>1,23, Graphics.HCENTER | Graphics.VCENTER);
        // mirrored copy on the right end of the bar
        g.drawRegion(barImage, 0, 0, barImage.getWidth(), barImage.getHeight(), 2,
                (240+((barImage.getWidth()-12)))>>1,23,  Graphics.HCENTER | Graphics.VCENTER);

        g.drawLine(barX +  playerPos, 19, barX + playerPos, 25);

        if(rivalCar!=null) {
            int rivalPos = ((barImage.getWidth()-12)*2*(rivalCar.z>>16)) / (finishLine);

            if(rivalPos>((barImage.getWidth()-12)<<1))
                rivalPos = ((barImage.getWidth()-12)<<1);

            if (rivalIcon != null)
                g.drawImage(rivalIcon, barX + rivalPos, 17, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (playerIcon != null)
            g.drawImage(playerIcon, barX + playerPos, 17, Graphics.BOTTOM | Graphics.HCENTER);

        if (phase == 1) {   //countdown
            GameCanvas.bigFont.drawString(g, ""+((3000 - elapsed) / 1000),  Mid.centerX, Mid.centerY,
                    Graphics.HCENTER | Graphics.VCENTER);

        }else if(phase==0){
            String gameIntro = (mode == 0) ? GameCanvas.langStrings[218] : GameCanvas.langStrings[219];

            gameIntro = gameIntro.toUpperCase();
            g.setColor(0);
            g.fillRect(0,0,240,304);

            int top = 0;

            if(GameCanvas.screenIndex == 0) top = 35;

            int border = 0;

            GameCanvas.smallFont.drawWrapped(g,gameIntro,1, top +1 ,240,304-(top<<1),Graphics.HCENTER|Graphics.VCENTER);
            GameCanvas.smallFont2.drawWrapped(g,gameIntro,0, top ,240,304-(top<<1),Graphics.HCENTER|Graphics.VCENTER);
        }
        if (phase==3) {   // result banner

            if(mode==0)
                GameCanvas.bigFont.drawString(g, (won?GameCanvas.langStrings[9]:GameCanvas.langStrings[10]),Mid.centerX,
                    101,
                    Graphics.BOTTOM | Graphics.HCENTER);

            else
                GameCanvas.bigFont.drawString(g, GameCanvas.langStrings[28],Mid.centerX,
                        101,
                        Graphics.BOTTOM | Graphics.HCENTER);

        }
    }

    //safe dispose
    public final void dispose() {
        track.release();
        track= null;
    }
}
