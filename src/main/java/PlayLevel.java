/*
 * Drives the player character on one level map: each update turns key bits into an action, runs it
 * through a per-state transition table, steps the position from per-state animation tables, then
 * pushes the player out of walls and onto surfaces. All player data lives in the int array state,
 * whose slot meanings are listed at its declaration; the animation tables are indexed by state[0]
 * and by the sequence position state[11]. Checkpoint and exit tables keyed by the game's
 * difficulty and level decide when progress is written to save records and when getState reports
 * death or a finished map. Drawing is split into drawSprites for the player, arm, aim marker and
 * blood, and drawHud for bars, slots, ammo and timer.
 */
import javax.microedition.lcdui.Graphics;

final public class PlayLevel extends SceneNode
{
    // level exit per map: {map x, map y, goal count} or {map x, map y, tile x, tile y[, goal count]}
    private int[][] exits = {
            new int[] { 1, 1, 82, 7 },
            new int[] { 1, 2, 4 },
            new int[] { 1, 3, 94, 12 },
            null,
            null,
            null,
            new int[] { 3, 1, 82, 13, 6 },
            new int[] { 3, 2, 71, 36, 8 },
            new int[] { 3, 3, 106, 12 }
    };
    // {map x, map y, tile x, tile y[, required goal count[, barrier x, barrier y, respawn x, respawn y]]}
    private int[][] checkpoints = {
            new int[] { 1, 1, 61, 21, -1 },
            new int[] { 1, 2, 1, 9 },
            new int[] { 1, 2, 58, 21, 1, 58, 19, 58, 18 },
            new int[] { 1, 3, 1, 24 },
            new int[] { 1, 3, 37, 30, -1 },
            new int[] { 1, 3, 80, 34, -1 },
            new int[] { 3, 1, 1, 2 },
            new int[] { 3, 1, 59, 14, 3, 59, 12, 59, 11 },
            new int[] { 3, 2, 1, 2 },
    	    new int[] { 3, 2, 61, 21, -1 },
            new int[] { 3, 3, 1, 4 },
    };
    // the running game
    private GameLoop loop = Operation.game;
    // checkpoint barrier sprite
    protected static Sprite checkpointLimiter;
    // textpanel
    protected TextPanel messageBox = new TextPanel(new String[] { "" }, -100, -100, 112, 122, 0, true, false, true, true, 8);
    // player state values:
    // 0 state, 2 previous state, 3 state changed, 4 action, 5 last input, 6/7 x/y, 8/9 last x/y,
    // 10 extra x step, 11 sequence position, 12 dir x, 13 dir y, 14 health, 15 fall start y,
    // 16 goal counter, 17 goal, 18 timer mode, 19/20 minutes/seconds, 21 checkpoint, 22 ammo,
    // 23 weapon, 24 aim angle, 25 blood offset, 26 blood timer, 27 total score, 28 mission score,
    // 29 level ended, 30 sprite dir, 31 previous dir x, 32 blink counter
    protected int[] state = new int[33];
    // missions
    private String scoreText;
    /**
     * Counters per scoring rule of recordScore: slot 0 finished missions, 1 alarms, 2 soldiers;
     * slot 3 is only read by buildScoreText, at 50 points each. They persist as four 4-byte ints
     * in save record 5, and saveCheckpoint always writes slot 0 as zero.
     */
    private int[] missionCounts = new int[4]; 
    // sprites
    protected Sprite playerSprite;
    /**
     * Frame is weapon*2, or weapon*2+1 in state 16; placeSprites hides it whenever the body frame
     * index is 5 or more.
     */
    protected Sprite armSprite;
    // arm offsets {x, y} per frame, five frames per weapon
    private int[] armOffsets = {
            -3, -4,
            0, -12,
            0, -11,
            -3, -8,
            -2, -12,
            5, -3,
            9, -10,
            8, -11,
            5, -8,
            6, -10,
            // side
            10, -15, 
    };
    /**
     * Drawn by drawSprites while the counter state[26] is positive, at the player's x and
     * state[25] pixels above the feet.
     */
    private Sprite bloodSprite;
    /**
     * Its two halves frame the weapon slots: drawHud outlines the slot of weapon state[23] in
     * bright red and the other in dark red.
     */
    private ImageSprite hudLeft;
    private ImageSprite hudRight;
    // timer
    protected TextPanel timerText;
    // misc
    protected TextPanel messageText;
    // ammo counter
    private TextPanel ammoText;
    // sinus Lookup Table
    private int[] sinTable = { 0, 9, 17, 26, 34, 42, 50, 57, 64, 71, 77, 82, 87 };
    /**
     * Sine and cosine scaled by 100 in 5-degree steps from 0 to 60 degrees. adjustAim keeps
     * state[24] within -50..50, so the index |angle|/5 reaches at most 10; angle 30 gives index 6,
     * sin 50 and cos 87.
     */
    private int[] cosTable = { 100, 99, 98, 97, 94, 91, 87, 82, 77, 71, 64, 57, 50 };
    // animation info, indexed by state
    private int[][] stepX = {
            null,
            null,
            null,
            {3,3},
            {7,7},
            null,
            null,
            {0,0,0,7},
            {11,0,0,7},            
            null,
            null,
            null,
            null,
            null,
            {0,9, 6,6,6, 4,4,4,4,4},
            null,
            null,
            null,
    };
    /**
     * Vertical pixels per step, indexed by state and then by state[11]; update multiplies each
     * entry by the vertical direction state[13], so one row can move up or down. stepX works the
     * same way with state[10] added and the facing state[12] as factor. applyAction uses the first
     * entry of the current row as the rise for action 15.
     */
    private int[][] stepY = {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {21,0,0,10},
            {6,0,0,10},
            null,
            {8,0,0,8, 0,0},
            {9,0,0,15, 0,0,8, 0,0},
            {0,0,0,15, 0,0,9},
            {1,6,7,7,0,-7,-7,-7},
            {1,6,7,7, 0,0,0, -7,-7,-7},
            {7},
            null,
            null,
    };
    /**
     * A row's length is also how many position steps the state takes: update steps only while
     * state[11] is below it, and chooseAction emits action 10 once it is reached. Row 16 is
     * replaced by stabFrames or shotFrames in updateAnimation.
     */
    private int[][] frameSequences = {
            null,
            null,
            { 3 },
            { 1, 2 },
            { 1, 2 },
            { 0 },
            { 5 },
            {6,6,6, 3},
            {6,6,6, 3},
            {8},
            {7,7,7 , 8,8,8},
            {6,6,6, 7,7,7, 8,8,8},
            {7,7,7, 6,6,6, 3},
            {4,4,4,4,4,4,4,4},
            {4,4,4,4,4,4,4,4,4,4},
            {4},
            {3},
            {3},
    };
    private int[] stabFrames = { 1, 1 };
    private int[] shotFrames = { 3 };
    // surface type at the probe points: 1 ladder, 0 solid, 2 floor or -1 if nothing
    private int[] surfaceTypes = new int[7];
    // state transitions: one row per state, one column per action; 0 = not allowed
    private int[][] transitions = {
            null,
            null,
            { 3, 3, 5, 13, 16, 18,19,17,14,14,1,15,0,0,15, 0,0,0,0, 0,0 },
            { 4, 4, 0, 14, 16, 0,0,0,14,14,2,0,0,2,15, 0,0,0,0, 0,0 },
            { 1, 1, 0, 14, 16, 0,0,0,14,14,2,0,0,2,15, 0,0,0,0, 0,0 },
            { 4, 4,11,2, 16, 18,19,17,2,2,1,0,0,0,15,  0,0,0,0, 0,0 },
            { 0, 0,15,7, 0,18,0,0,0,0, 0,0,0,0,0,    0,0,0,0, 0,0 },
            { 0, 0, 0, 0, 0,0,0,0,0,0,2,5,0,0,0,     0,0,0,0, 0,0 },
            { 0, 0,0,0, 0,0,0,0,0,0,2,5,0,0,0,       0,0,0,0, 0,0 },
            { 12,12, 10,10, 0,18,0,0,14,14, 0,15, 2,0,0,   0,0,0,0,0,2 },
            { 0,0,1,1,0,0,0,0, 0,0,  9,15,2,0,0,  0,0,0,0,0,12 },
            { 0,0,0,0,0,0,0,0,0,0,9,0,0,0,0,0,0,0,0,0,0 },
            { 0,0,0,0,0,0,0,0,0,0,2,0,0,0,0,0,0,0,0,0,0 },
            { 0,0,0,0,0,0,0,0,0,0,2,15,2,0,0,8,6,9,0,0,0 },
            { 0,0,0,0,0,0,0,0,0,0,15,15,2,15,0,8,6,9,0,0,0 },
            { 1,1,0,0,0,0,0,0,0,0,2,0,2,0,1,0,6,9,0,0,0 },
            { 0,0,0,0,0,0,0,0,0,0,2,0,0,0,15,0,0,0,0,0,0 },
            { 4, 4, 1, 1, 16, 0,0,2,14,14,1,0,0,0, 0,0,0,0, 0,0,0 },
    };
    /**
     * Row of transitions for state[0]; every place that changes state[0] reloads it. Indexing it
     * with an action column gives the next state, 0 refuses the action and 1 replays the current
     * animation once finished. Columns 0 to 9 come from keys, 10 marks an ended animation, 11 to
     * 17 and 20 come from collision probes.
     */
    private int[] actionTable;
    // tilemap
    protected TileMap tileMap = loop.getTileMap();

    /**
     * startX and startY are tile coordinates, used only when no checkpoint has been reached yet
     * (state[21] is 0).
     */
    public PlayLevel(int startX, int startY)
    {
        // text panel
        messageText = new TextPanel(new String[] { "" }, -100, -100, 112, 122, 0, true, false, true, true, 8);
        // load checkpoint barrier sprite
        checkpointLimiter = new Sprite("/chkpnt_limiter.spr");
        // Top-left anchor so placeBarrier can put it at barrier tile * 16 directly. The field is
        // static, so all instances share this sprite.
        checkpointLimiter.setAnchor(0, 0);
        // blood sprite  
        bloodSprite = new Sprite("/blood.spr");
        bloodSprite.setAnchor((bloodSprite.getWidth()) / 2, (bloodSprite.getHeight()) / 2);
        // load hud portions
        hudLeft = new ImageSprite("/hud_unten_l.png", 3, 118);
        hudRight = new ImageSprite("/hud_unten_r.png", 3, 117);
        hudRight.setPosX(128 - hudRight.getWidth() - 3);
        // actor sprite
        playerSprite = new Sprite("/main_basic.spr");
        // Bottom-centre anchor, so state[6] and state[7] are the player's feet, which the
        // collision probes in chooseAction rely on.
        playerSprite.setAnchor((playerSprite.getWidth()) / 2, playerSprite.getHeight() - 1);
        // arms
        armSprite = new Sprite("/main_arm.spr");
        armSprite.setAnchor((armSprite.getWidth()) / 2, (armSprite.getHeight()) - 1);
        // ammo
        ammoText = new TextPanel(new String[] { String.valueOf(state[22]) }, hudLeft.getPosX() + hudLeft.getWidth() + 5, 117, 100, 100, 0, false, false, true, true, 8);
        // set default state
        actionTable = transitions[2];
        state[0] = 2;
        state[12] = 1;
        state[13] = 1;
        state[14] = 100;
        state[22] = 50;
        state[23] = 0;
        // Valid save records overwrite the defaults just set, including the position from the
        // saved tile.
        loadSave();
        // set position
        if (state[21] == 0)
        {
            // Without a reached checkpoint, the given start tile wins over any position read from
            // the save.
            setPosition(startX, startY);
        }
        else
        {
            // state[21] counts reached checkpoints, so index state[21]-1 is the last one. Every
            // 4-field entry sits at tile column 1 of a map; resuming there clears the ended flag,
            // timer mode, goal counter, mission score and mission counters.
            if (checkpoints[state[21] - 1].length == 4)
            {
                state[29] = 0;
                state[18] = 0;
                state[16] = 0;
                state[28] = 0;
                missionCounts = new int[4];
            }
        }
        // updateAnimation must load the state-2 sequence before placeSprites reads the current
        // frame to place the arm; placeBarrier depends on state[21] as restored by loadSave.
        updateAnimation();
        setupTimer();
        placeBarrier();
        placeSprites();
    }

    /**
     * Resets the player to idle, facing right, at tile (startX, startY); saved, when not null,
     * supplies {checkpoint, health, weapon, ammo, total score} in that order.
     */
    public final void restoreState(int startX, int startY, int[] saved)
    {
        // The field initialiser captured the tile map at construction; fetching it again makes
        // collisions and scrolling use the map the loop now holds.
        tileMap = loop.getTileMap();
        // reset states
        actionTable = transitions[2];
        state[0] = 2;
        state[12] = 1;
        state[13] = 1;
        setPosition(startX, startY);
        placeSprites();
        // level not ended
        state[29] = 0;
        // save recovered player states
        if (saved != null)
        {
            state[21] = saved[0];
            state[14] = saved[1];
            state[23] = saved[2];
            state[22] = saved[3];
            state[27] = saved[4];
        }
    }

    public final void clearBloodEffect()
    {
        state[26] = -1;
    }

    /**
     * Reads records 1, 2 and 5 in the layouts saveCheckpoint writes. Record 1: tile x, tile y,
     * health, weapon, total score (4 bytes), mission score (4 bytes), goal counter, checkpoint
     * count. Record 2: ammo as 4 bytes. Record 5: one 4-byte int per counter.
     */
    private void loadSave()
    {
        // first save record       
        byte[] record = null;
        // Fewer than 14 bytes leaves position, health, weapon, scores, goal counter and checkpoint
        // at their defaults.
        if ( (record = loop.loadRecord(1)).length >= 14)
        {
            setPosition(record[0], record[1]);
            state[14] = record[2];
            state[23] = record[3];
            byte[] bytes = new byte[4];
            bytes[0] = record[4];
            bytes[1] = record[5];
            bytes[2] = record[6];
            bytes[3] = record[7];
            state[27] = Operation.bytesToInt(bytes);

            bytes[0] = record[8];
            bytes[1] = record[9];
            bytes[2] = record[10];
            bytes[3] = record[11];
            state[28] = Operation.bytesToInt(bytes);
            state[16] = record[12];
            state[21] = record[13];
        }
        // ammo record
        if ( (record = loop.loadRecord(2))[0] != -100 && record[1] != -100 && record[2] != -100 && record[3] != -100)
        {

            // Ammo is taken only when none of its four bytes is -100; otherwise the default stays.
            byte[] bytes = new byte[4];
            bytes[0] = record[0];
            bytes[1] = record[1];
            bytes[2] = record[2];
            bytes[3] = record[3];

            state[22] = Operation.bytesToInt(bytes);
        }
        // missions
        if ( (record = loop.loadRecord(5)).length / 4 == missionCounts.length)
        {
            // Integer division accepts 16 to 19 bytes; each counter is then checked alone, so one
            // with a -100 byte keeps its current value.
            for (int i = 0; i < missionCounts.length; i++)
            {

                if (record[i * 4] != -100 && record[i * 4 + 1] != -100 && record[i * 4 + 2] != -100 && record[i * 4 + 3] != -100)
                {

                    byte[] bytes = new byte[4];
                    bytes[0] = record[i * 4];
                    bytes[1] = record[i * 4 + 1];
                    bytes[2] = record[i * 4 + 2];
                    bytes[3] = record[i * 4 + 3];
                    missionCounts[i] = Operation.bytesToInt(bytes);
                }
            }
        }
    }

    /**
     * Draws nothing while the player sprite is hidden. Otherwise blacks out the top and bottom 13
     * pixel rows, then paints the HUD halves, health bar, slots, ammo count and, if set up, the
     * goal counter or countdown.
     */
    public final void drawHud(Graphics g)
    {
        if (playerSprite.isHidden() == false)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 13);// top
            g.fillRect(0, 115, 128, 13);// bottom
            hudLeft.paint(g);
            hudRight.paint(g);
            g.setColor(0x880000);
            // health bar out
            g.fillRect(44, 5, 40, 3);
            // unselected weapon slot
            g.drawRect( (state[23] == 1) ? hudLeft.getPosX() - 2 : hudLeft.getPosX() + (hudLeft.getWidth() / 2) + 1, 116, 12, 11);
            // right hud slots
            g.drawRect(hudRight.getPosX() - 2, 116, 12, 11);
            g.drawRect(hudRight.getPosX() + (hudRight.getWidth() / 2) + 1, 116, 12, 11);
            // health bar in
            g.setColor(0xff0000);
            // Width scales health over 40 pixels: health 55 gives 40*55/100 = 22; the thin lines
            // above and below frame the bar.
            g.fillRect(44, 5, 40 * state[14] / 100, 3);
            g.fillRect(44, 3, 40, 1);
            g.fillRect(44, 9, 40, 1);

            // selected weapon slot
            g.drawRect( (state[23] == 0) ? hudLeft.getPosX() - 2 : hudLeft.getPosX() + (hudLeft.getWidth() / 2) + 1, 116, 12, 11);

            // blinking hud slot
            if (state[1] == 2)
            {
                // The blink counter cycles 0 to 5 per drawHud call and the outline shows for 0 to
                // 2, so three calls on, three off.
                state[32] = (state[32] + 1) % 6;
                if (state[32] < 3)
                    g.drawRect(hudRight.getPosX() - 2, 116, 12, 11);
            }
            else if (state[1] == 1 || state[1] == 3)
            {
                state[32] = (state[32] + 1) % 6;
                if (state[32] < 3)
                    g.drawRect(hudRight.getPosX() + (hudRight.getWidth() / 2) + 1, 116, 12, 11);
            }

            // ammo
            ammoText.setText(String.valueOf(state[22]));
            ammoText.paint(g);
            // time+goal
            if (timerText != null)
            {
                // Timer mode 1 shows collected over required goals, e.g. 2/6.
                if (state[18] == 1)
                    timerText.setText(state[16] + "/" + state[17]);
                else if (state[18] == 2)
                {
                    // Mode 2 is the countdown, read in units where 600 make a minute and 10 a
                    // second, as in setupTimer. When the last digit reads 9 the seconds drop by
                    // one, wrapping from 0 to 59 and taking a minute; the text reads
                    // minutes:seconds:0digit, e.g. 2:03:04.
                    int mSec = (loop.countdown) % 10;
                    if (mSec == 9 && state[20] == 0)
                    {
                        state[20] = 59;
                        state[19]--;
                    }
                    else if (mSec == 9)
                    {
                        state[20]--;
                    }
                    String sec = state[20] > 9 ? Integer.toString(state[20]) : "0" + state[20];
                    timerText.setText(state[19] + ":" + sec + ":0" + mSec);
                }
                // paint timer    
                timerText.paint(g);
            }
        }
    }


    public final void drawSprites(Graphics g)
    {
        playerSprite.draw(g);// main
        armSprite.draw(g);// arm
        if (state[0] == 17)// aim
        {
            g.setColor(0xff0000);
            // The marker sits 20 pixels from a point 16 pixels above the feet, in the facing
            // direction; positive angles go up. Angle 30 gives x offset 20*87/100 = 17 times the
            // facing and y offset 20*50/100 = 10 upward.
            g.drawRect( (20 * cosTable[Math.abs(state[24]) / 5] / 100) * state[12]
                            + (state[6] - tileMap.getScrollX()),
                    (20 * sinTable[Math.abs(state[24]) / 5] / 100)
                            * ( (state[24] > 0) ? -1 : 1)
                            + state[7] - 16
                            - tileMap.getScrollY(), 1, 1);
        }
        // Post-decrement: blood is drawn while the counter was still positive, so spawnBlood's
        // value of 1 shows it on one call; afterwards the counter keeps falling below zero.
        if ( (state[26]--) > 0)
        {
            bloodSprite.setPosition(state[6] - tileMap.getScrollX(),
                    state[7] - tileMap.getScrollY() - state[25]);
            bloodSprite.draw(g);
        }      
    }

    /**
     * Toggles weapon 0 and 1, sets the arm's resting frame and mirrors it with orientation 4 when
     * facing left, as updateAnimation does.
     */
    private void changeWeapon()
    {
        state[23] = (state[23] + 1) % 2;
        armSprite.setFrame(state[23] * 2);
        armSprite.setOrientation(state[12] == -1 ? 4 : 0);
    }

    /**
     * Column 3 of chooseAction sets state[13] to -1 and column 2 to 1, giving steps of +5 and -5.
     * A step leaving -50..50 is dropped: from 50, +5 gives 55 and the angle stays 50.
     */
    private void adjustAim()
    {
        // aim step
        int step = -5 * state[13];
        if ( (Math.abs(state[24] + step)) < 51)
        {
            state[24] += step;
        }
    }

    /**
     * Weapon 0 strikes within 20 pixels without ammo. Other weapons use one round and reach the
     * screen edge plus 10 pixels in the facing direction: scroll x 200 and player x 250 facing
     * right give 200+128+10-250 = 88. Weapon 1 also plays its sound and sets the loop's noise flag
     * with noiseTimer 100.
     */
    private void fire()
    {
        if (state[23] == 1)
            loop.getAudio().playSound(3);
        // enemy search range
        int range;
        // short range weapon
        if (state[23] == 0)
        {
            range = 20;
        }
        else
        {
            state[22]--;
            // sniper
            if (state[12] == 1)
            {
                range = tileMap.getScrollX() + 128 + 10 - state[6];
            }
            else
            {
                range = state[6] - (tileMap.getScrollX() - 10);
            }
            if (state[23] == 1)
            {
                loop.noise = true;
                loop.noiseTimer = 100;
            }
        }
        // hit?
        int[] ray = loop.traceShot(state[24], state[12],
                state[6], range, state[7] - 16, 4,
                playerSprite, false);
        // The shot starts 16 pixels above the feet, the aim marker's height. A result whose first
        // entry is 1 names actor ray[3], which takes 1 damage with ray[2] as second argument.
        if (ray != null)
        {
            if (ray[0] == 1)
            {
                loop.actors[ray[3]].takeDamage(1, ray[2]);
            }
        }
    }

    private void takeDamage(int damage)
    {
        state[14] = (state[14] - damage) > 0 ? state[14] - damage : 0;
    }

    public final void heal(int health)
    {
        state[14] = (state[14] + health) > 100 ? 100
                : state[14] + health;
    }

    /**
     * Counts the rule first, then adds its score to both total and mission score. Rule 0 stays at
     * one per mission: a second call undoes its increment and adds nothing. Rules other than 0, 1
     * and 2 are only counted, scoring 0.
     */
    public final void recordScore(int rule, int amount)
    {
        int score = 0;
        missionCounts[rule]++;
        switch (rule)
        {
            case 0: // mission finished, counted once
                if (missionCounts[rule] > 1) {
                	missionCounts[rule]--;
                	return;
                }
                score = 500;
                break;                                
            // alarm
            case 1: // penalty             
                // The penalty grows with amount: amount 2 costs 2*25+25 = 75.
                score = -(amount * 25 + 25);
                break;
            // soldier
            case 2: // bonus
                score = 25;
                break;
        }
        state[27] += score;
        state[28] += score;
    }

    /**
     * Runs each update. state[21] indexes the next checkpoint, triggered by standing on its tile
     * on its difficulty and level. A 4-field entry saves silently, a 5-field one shows a message,
     * and a barrier entry saves only when the goal counter equals its required count, else it
     * warns once. A save writes records 1, 2, 3 and 5 and advances the index.
     */
    private void saveCheckpoint()
    {
        int tileX = state[6] / 16;
        int tileY = state[7] / 16;
        // is checkpoint available
        if (state[21] < checkpoints.length)
        {
            // check map position with saved map position
            if (checkpoints[state[21]][0] == loop.difficulty
                    && checkpoints[state[21]][1] == loop.level
                    && checkpoints[state[21]][2] == tileX
                    && checkpoints[state[21]][3] == tileY)
            {
                // checkpoint specified
                int trigger_x = checkpoints[state[21]][2];
                // Stored one row lower because setPosition puts the feet 2 pixels above the top of
                // the given row: row 21 saved as 22 restores y = 22*16-2 = 350, inside row 21.
                int trigger_y = checkpoints[state[21]][3] + 1;              
                
                // Already warned on this visit: no message and no save until the player leaves the
                // tile and the flag is cleared below.
                if (loop.warnedAtBarrier == true)
                    return;
                // mission conditional checkpoint
                else if (checkpoints[state[21]].length > 5 && loop.warnedAtBarrier == false)
                {
                    loop.pauseGame();
                    loop.showMessageBox();
                    // required goal not reached
                    if (checkpoints[state[21]][4] != state[16])
                    {
                        // The flag stops the warning from repeating every update while the player
                        // stays on the tile; returning without saving means the same checkpoint is
                        // checked again later.
                        loop.warnedAtBarrier = true;
                        messageBox.setText("You have missed\nsomething!\nGo back!\n\nSoftkey:\nClose");
                        // push the player away from the barrier
                        if (state[1] == 0 && state[7] > checkpointLimiter.getY())
                        	state[7] = state[7] + 9;
                        return;
                    }
                    else
                    {
                        // mission info
                        messageBox.setText("Checkpoint\n\n\nSoftkey:\nClose");
                        // force repaint overlay
                        loop.gameCanvas.repaint();
                        // serviceRepaints makes the canvas finish the requested paint before
                        // continuing, so the message shows while the game is paused.
                        loop.gameCanvas.serviceRepaints();
                        // update position
                        trigger_x = checkpoints[state[21]][7];
                        trigger_y = checkpoints[state[21]][8] + 1;
                        // move object
                        checkpointLimiter.setPosition( -100, -100);
                        alignToTile(0);
                    }
                 // default checkpoint   
                }
                else if (checkpoints[state[21]].length == 5)
                {
                    // mission info
                    loop.pauseGame();
                    loop.showMessageBox();                    
                    messageBox.setText("Checkpoint\n\n\nSoftkey:\nClose");
                    // force repaint overlay
                    loop.gameCanvas.repaint();
                    loop.gameCanvas.serviceRepaints();                    
                }
                // update level
                int next = (state[21] < checkpoints.length) ? state[21] + 1
                        : state[21];
                // save position, weapon, scores
                byte[] totalScore = Operation.intToBytes(state[27]);
                byte[] missionScore = Operation.intToBytes(state[28]);
                // The same 14-byte layout loadSave reads. next equals state[21] after the
                // increment below, so a reload counts this checkpoint as reached. Byte casts keep
                // only values in -128..127.
                byte[] place = new byte[] { 
                        (byte) trigger_x, 
                        (byte) trigger_y,// x,y
                        (byte) state[14], (byte) state[23], // hp, weapon                        
                        totalScore[0], totalScore[1], totalScore[2], totalScore[3], // total score
                        missionScore[0], missionScore[1], missionScore[2], missionScore[3], // mission score
                        (byte) state[16], (byte) next, // goal counter, checkpoint                                                  
                };
                byte[] ammo = Operation.intToBytes(state[22]);
                // save mission status
                byte[] counts = new byte[missionCounts.length * 4];

                // Counter 0 (finished missions) is saved as zero, the others as their current
                // values, four bytes each.
                for (int i = 0; i < missionCounts.length; i++)
                {                                       
                    byte[] bytes = (i == 0 ? Operation.intToBytes(0) : Operation.intToBytes(missionCounts[i]));                   
                    for (int k = 0; k < 4; k++)
                        counts[i * 4 + k] = bytes[k];
                }

                byte[] mission = new byte[] { 
                        (byte) loop.difficulty, (byte) loop.level 
                };
                // save data
                loop.saveRecord(place, 1);
                // Record ids: 1 position and scores, 2 ammo, 3 difficulty and level, 5 counters;
                // getState also writes record 4 on death.
                loop.saveRecord(ammo, 2);
                loop.saveRecord(mission, 3);
                loop.saveRecord(counts, 5);
                // next checkpoint
                state[21]++;
                return;
            }            
            // The player is not on the next checkpoint's tile or map, so the warning may show
            // again on the next visit.
            loop.warnedAtBarrier = false;            
        }
    }

    /**
     * @return 0 if pickup can not be used, else 1
     */
    public final int applyPickup(int pickupID, int amount)
    {
        // Health (6) applies only below 100 and ammo (9) only below 99, each returning 1; ammo is
        // capped, so 95 plus 10 gives 99. Any other id returns 0.
        switch (pickupID)
        {
           
            // health
            case 6:
                if (100 - state[14] > 0)
                {
                    heal(amount);
                    return 1;
                }
                break;
                // ammo, up to 99
            case 9:
                if (99 - state[22] > 0)
                {
                    state[22] = (state[22] + amount) > 99 ? 99
                            : state[22] + amount;
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * Damage is always applied; y equal to 999 means no blood, as fall damage in applyAction uses.
     * Otherwise the screen y becomes a height above the feet, capped by the difference of the two
     * sprites' frame origins, and the blood shows for one drawSprites call.
     */
    public final void spawnBlood(int damage, int angle, int y)
    {
        takeDamage(damage);
        if (y != 999)
        {
            bloodSprite.setPosition(state[6] - tileMap.getScrollX(), y);
            state[25] = state[7] - tileMap.getScrollY() - y;
            int maxOffset = playerSprite.getFrameOrigin(playerSprite.getCurrentFrame())
                    - bloodSprite.getFrameOrigin(bloodSprite.getCurrentFrame());
            state[25] = state[25] > maxOffset ? maxOffset
                    : state[25];
            state[26] = 1;
        }
    }

    /**
     * Negative totals show as 0. The alarms line shows the mission score minus all bonuses:
     * mission finished 500, two soldiers 50 and one alarm with amount 4 costing 125 give mission
     * score 425 and alarms value 425 - 550 = -125.
     */
    public final String buildScoreText()
    {
        // is positive?
        int score = (state[27] < 0 ? 0 : state[27]);
        int score_act = state[28];
        // mission score without bonuses
        int normal = state[28] - (25 * missionCounts[2]
                + 50 * missionCounts[3]
                + 500 * missionCounts[0]);
        // result
        scoreText = "Score:~" + score + "\n\n"+
                "This Mission:~" + score_act + 
                "\n\n" + missionCounts[2] + " Soldiers:~" + (25 * missionCounts[2]) 
                + "\n"+ missionCounts[1] + " Alarms:~" + normal + "\n";
        if (missionCounts[0] > 0)
            scoreText += "Mission Finished:~" + (500 * missionCounts[0]);
        return scoreText;
    }

    /**
     * Returns 0 to keep playing, 5 on death, 8 when the map's exit is reached, 7 when that map is
     * level 3 and 6 when it is level 3 of difficulty 3. tileY is the row below the feet.
     */
    public final int getState()
    {
        int gameState = 0;
        int tileX = state[6] / 16;
        int tileY = state[7] / 16 + 1;
        //-------------------| die                        
        if (state[14] <= 0
                    || loop.difficulty == 3 && loop.level == 3
                    && loop.countdown == 0)
        {
            // Death: health at 0, or the countdown of the difficulty 3, level 3 map at 0; message
            // and sound are chosen by cause.
            state[29] = 1;            
            // game over or time                                                           
            if (state[14] == 0)
            {
                messageText.setText("Game\nOver");
                loop.getAudio().playSound(5);
            }               
            else if (loop.countdown == 0)
            {                
                messageText.setText("TOO LATE!!!");
                loop.getAudio().playSound(0);                    
            }
            // force repaint overlay
            loop.gameCanvas.repaint();
            loop.gameCanvas.serviceRepaints();
            gameState = 5;
            // restore last saved position            
            loop.deleteRecords();
            // anything saved yet? player had checkpoints?
            if (state[21] > 0)
            {
                // All records are deleted first; if a checkpoint was reached, a fresh save is
                // written at it with full health, weapon 0, zero scores and counters and the
                // checkpoint count unchanged. A barrier checkpoint respawns at its respawn tile
                // with the goal counter set to its required count.
                int cp_x = checkpoints[state[21] - 1][2];
                int cp_y = checkpoints[state[21] - 1][3] + 1;   
                // checkpoint state 
                state[16] = 0;
                // check if checkpoint is a barrier
                if (checkpoints[state[21] - 1].length > 5)
                {
                    cp_x = checkpoints[state[21] - 1][7];
                    cp_y = checkpoints[state[21] - 1][8] + 1;
                    state[16] = checkpoints[state[21] - 1][4];
                }
                // save
                byte[] place = new byte[] { 
                        (byte) cp_x, (byte) cp_y, 100, 0, // x,y,hp,weapon
                        (byte) 0, (byte) 0, (byte) 0, (byte) 0, // total score
                        (byte) 0, (byte) 0, (byte) 0, (byte) 0, // mission score
                        (byte) state[16], (byte) state[21], // goal counter, checkpointID               
                };

                byte[] mission = new byte[] { 
                        (byte) loop.difficulty, (byte) loop.level 
                };
                byte[] zero = Operation.intToBytes(0);
                byte[] regen = new byte[] { 
                        (byte) 0, zero[0], zero[1], zero[2], zero[3] 
                };
                // save position data 
                loop.saveRecord(place, 1);
                loop.saveRecord(mission, 3);
                loop.saveRecord(regen, 4);
                // mission status
                zero = new byte[missionCounts.length * 4];
                loop.saveRecord(zero, 5);
            }
            // reset timer
            state[18] = 0;
            state[16] = 0;
            timerText = null;
        }

        // is exit reached
        int id = (loop.difficulty - 1) * 3 + loop.level - 1;
        // Exit entry id is (difficulty-1)*3 + level-1: difficulty 3, level 2 gives 7, the entry
        // {3, 2, 71, 36, 8}.
        if (loop.difficulty == exits[id][0] && loop.level == exits[id][1])
        {
            int wonFlag = 0;
            switch (exits[id].length)
            {
                // goal count only
                case 3:
                    if (state[16] == exits[id][2])
                        wonFlag = 1;
                    break;
                    // exit position
                case 4:
                    // The exit row must be the feet row or the one below it: for {1, 1, 82, 7} the
                    // feet must be in row 6 or 7 of column 82.
                    if (exits[id][2] == tileX && exits[id][3] <= tileY && exits[id][3] >= tileY - 1)
                        wonFlag = 1;
                    break;
                    // exit position and goal count
                case 5:
                    if (exits[id][2] == tileX && exits[id][3] <= tileY && exits[id][3] >= tileY - 1
                            && state[16] == exits[id][4])
                        wonFlag = 1;
                    break;
            }
            if (wonFlag != 0)
            {
                gameState = 8;
                if (loop.level == 3)
                {
                    gameState = 7;
                    if (loop.difficulty == 3)
                        gameState = 6;
                }
                // The win stops the goal and timer display, and recordScore(0, 1) then adds the
                // one-time 500.
                state[29] = 1;
                state[18] = 0;
                state[16] = 0;
                timerText = null;
                // next mission
                recordScore(0, 1);
                loop.getAudio().playSound(4);
                messageText.setText("Mission\ncomplete!");
            }
        }
        return gameState;
    }

    /**
     * Most methods read state, which is null afterwards; the static barrier sprite is kept.
     */
    public final void release()
    {
        state = null;
        // textpanel
        if (messageText != null)
        {
            messageText.release();
            messageText = null;
        }
        // hud text
        ammoText.release();
        ammoText = null;
        // timer
        if (timerText != null)
        {
            timerText.release();
            timerText = null;
        }
        // hud images
        hudRight = null;
        hudLeft = null;
        bloodSprite = null;

        armSprite = null;

        playerSprite = null;

    }

    /**
     * A goal counter is used when the exit entry has a goal count (3 or 5 fields), else a
     * countdown on difficulty 3, level 3; with neither, timerText stays null and drawHud skips it.
     */
    private void setupTimer()
    {
        boolean timer = false;
        int id = (loop.difficulty - 1) * 3 + loop.level - 1;
        String timerString = null;
        int timerPos = 0;
        // goal counter for maps with a goal count
        if (exits[id].length == 3 || exits[id].length == 5)
        {
            // The goal count is the last field: {3, 1, 82, 13, 6} gives 6 and the text 0/6.
            state[17] = exits[id][exits[id].length - 1];
            timerString = "0" + "/" + state[17];
            state[18] = 1;
            timer = true;
            timerPos = 100;
        }
        // countdown on the last map
        else if (loop.difficulty == 3 && loop.level == 3)
        {
            timerString = "0:00:00";
            // countdown 1234 gives 2 minutes and (1234-1200)/10 = 3 seconds.
            state[19] = loop.countdown / 600;
            state[20] = (loop.countdown - state[19] * 600) / 10;              
            state[18] = 2;
            timer = true;
            timerPos = 87;
        }
        // setup level
        if (timer == true)
        {
            timerText = new TextPanel(new String[] { timerString }, timerPos, 2, 100, 100, 0, false, false, true,
                    true, 8);
        }
    }

    /**
     * Sets whether the player sprites are hidden
     */
    public final void setHidden(boolean hidden)
    {
        // Also clears the level-ended flag. The arm follows only while the body frame is below 5,
        // matching placeSprites.
        state[29] = 0;
        playerSprite.setHidden(hidden);
        if (playerSprite.getCurrentFrame() < 5)
            armSprite.setHidden(hidden);
    }

    /**
     * Places the barrier sign of the current map
     */
    private void placeBarrier()
    {
        // valid checkpoint?
        if (state[21] < checkpoints.length)
        {
            // Searches back from the next checkpoint's index down to 1, then forward to the end,
            // for a barrier entry on this map; the first match places the sprite. Without a match
            // it keeps its last position.
            int found = 0;
            // search previous barrier checkpoint
            for (int k = state[21]; k > 0; k--)
            {
                // checkpoint is a barrier and on current map
                if (checkpoints[k].length > 5 && checkpoints[k][0] == loop.difficulty && checkpoints[k][1] == loop.level)
                {
                    checkpointLimiter.setPosition(checkpoints[k][5] * 16,
                            checkpoints[k][6] * 16);
                    found = 1;
                    break;
                }
            }
            // search next barrier checkpoint
            if (found == 0)
            {
                for (int k = state[21]; k < checkpoints.length; k++)
                {
                    if (checkpoints[k].length > 5 && checkpoints[k][0] == loop.difficulty && checkpoints[k][1] == loop.level)
                    {
                        checkpointLimiter.setPosition(checkpoints[k][5] * 16,
                                checkpoints[k][6] * 16);
                        return;
                    }
                }
            }
        }
    }

    private void setPosition(int startX, int startY)
    {
        // x is the tile centre, startX*16+8, and y is 2 pixels above the top of row startY: tile
        // (4, 9) gives (72, 142). The last position is set equal, so no movement is seen.
        state[6] = state[8] = (startX * 2 + 1) * 16 / 2;
        state[7] = state[9] = startY * 16 - 2;
    }

    /**
     * Returns 1 when the state changed or a finished animation should replay, 0 otherwise; update
     * then restarts the animation. With force, action is the new state itself rather than a
     * column.
     */
    public final int tryMove(int action, boolean force)
    {
        if (action != -1)
        {
            // turn around
            if (actionTable[action] == 4 && state[12] != state[31])
            {
                // Moving into state 4 while the facing differs from state[31] turns into idle
                // state 2 instead, after pushing out of any wall ahead.
                findFreeSpot();
                state[2] = state[0];
                state[0] = 2;
                actionTable = transitions[state[0]];
                state[10] = 0;
                state[15] = 0;
                return 1;
            }
            else if (actionTable[action] == 11 && surfaceTypes[3] != 1)
            {
                // State 11 needs a ladder under the feet; otherwise the player goes to state 5.
                state[2] = state[0];                
                state[0] = 5;
                actionTable = transitions[state[0]];
                state[10] = 0;
                state[15] = 0;
                return 1;
            }
            else if (actionTable[action] == 12
                    && (state[5] == 1 || state[5] == 0))
            {
                // Leaving state 12 after a left or right input shifts a frame width plus one pixel
                // ahead and starts falling (state 15) downward from the current height.
                state[6] += (playerSprite.getFrameWidth(playerSprite.getCurrentFrame()) + 1)
                        * state[12];
                state[2] = state[0];
                state[0] = 15;
                actionTable = transitions[state[0]];
                state[15] = state[7];
                state[10] = 0;
                state[13] = 1;
                return 1;
            }            
            // block same state
            if ( (actionTable[action] == 0 || actionTable[action] == 1 || actionTable[action] == state[0])
                    && !force)
            {
                // Target 0, 1 or the current state changes nothing unless forced; 1 still returns
                // 1 once the sequence has run out, so the animation restarts.
                if (actionTable[action] == 1
                        && state[11] >= frameSequences[state[0]].length)
                {
                    return 1;
                }
            }
            else
            {
                state[2] = state[0];
                if (force == false)
                    state[0] = actionTable[action];
                else
                    state[0] = action;
                // Entry clears the extra x step and fall start; state 11 snaps to the grid, 15
                // records the fall start and 14 from 4 gets one extra pixel per x step.
                actionTable = transitions[state[0]];
                state[10] = 0;
                state[15] = 0;
                // proceed
                if (state[0] == 11)
                    alignToTile(1);
                else if (state[0] == 15)
                {
                    state[15] = state[7];
                    findFreeSpot();
                }
                else if (state[0] == 14
                        && state[2] == 4)
                {
                    state[10] = 1;
                }
                state[13] = (state[0] == 15 ? 1
                        : state[13]);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Restarts the current state's animation: clears state[11], picks attack frames by weapon in
     * state 16, mirrors body and arm when facing left and uses the arm's attack frame in state 16.
     * state[30] keeps the facing for placeSprites.
     */
    public final void updateAnimation()
    {
        state[11] = 0;
        if (state[0] == 16)
        {
            if (state[23] == 0)
                frameSequences[state[0]] = stabFrames;
            else
                frameSequences[state[0]] = shotFrames;
        }
        // load animation settings from frameSequences
        playerSprite.setSequence(frameSequences[state[0]]);
        playerSprite.prevFrame();
        // set player orientation
        playerSprite.setOrientation(state[12] == -1 ? 4 : 0);
        // arm frame
        armSprite.setFrame(state[0] != 16 ? state[23] * 2
                : state[23] * 2 + 1);
        // set arm orientation
        armSprite.setOrientation(state[12] == -1 ? 4 : 0);
        // remember direction
        state[30] = state[12];
    }

    /**
     * Picks action 10 if the animation ended, then the first key in the fixed order below whose
     * column the state accepts, then collision tests that may replace it; -1 if nothing applies.
     * Aim, weapon and 0x400 react only to pressed. Each candidate goes through applyAction, which
     * may move the player as a side effect.
     */
    private int chooseAction(int pressed, int held)
    {
        int action = -1;
        if (state[11] >= frameSequences[state[0]].length)
        {
            action = applyAction(state[4], 10);
        }
        // key bits, each checked against the action column of the current state
        if ( ((pressed | held) & 4) != 0 && actionTable[0] != 0)
        {
            state[31] = state[12];
            state[12] = -1;
            action = applyAction(state[4], 0);
            state[5] = 0;
        }
        else if ( ((pressed | held) & 0x20) != 0 && actionTable[1] != 0)
        {
            state[31] = state[12];
            state[12] = 1;
            action = applyAction(state[4], 1);
            state[5] = 1;
        }
        else if ( ((pressed | held) & 0x40) != 0 && actionTable[2] != 0)
        {
            if (state[0] != 13 && state[0] != 14)
            {
                state[13] = 1;
            }
            action = applyAction(state[4], 2);
            state[5] = 2;
        }
        else if ( ((pressed | held) & 2) != 0 && actionTable[3] != 0)
        {
            if (state[0] != 15)
            {
                state[13] = -1;
            }
            action = applyAction(state[4], 3);
            state[5] = 3;
        }
        else if ( ((pressed | held) & 0x100) != 0 && actionTable[4] != 0)
        {
            action = applyAction(state[4], 4);
            state[5] = 4;
        }
        else if ( (pressed & 0x10000) != 0 && actionTable[7] != 0)
        {
            action = applyAction(state[4], 7);
            state[5] = 7;
        }
        else if ( ((pressed | held) & 0x20000) != 0 && actionTable[8] != 0)
        {
            state[12] = -1;
            if (state[0] != 15)
                state[13] = -1;
            action = applyAction(state[4], 8);
            state[5] = 8;
        }
        else if ( ((pressed | held) & 0x80000) != 0 && actionTable[9] != 0)
        {
            state[12] = 1;
            if (state[0] != 15)
                state[13] = -1;
            action = applyAction(state[4], 9);
            state[5] = 9;
        }
        else if ( (pressed & 8) != 0 && actionTable[5] != 0)
        {
            action = applyAction(state[4], 5);
            state[5] = 5;
        }
        else if ( (pressed & 0x400) != 0 && actionTable[6] != 0)
        {
            action = applyAction(state[4], 6);
            state[5] = 6;
        }
        else 
        {
            state[5] = -1;
        }
        // temp pos
        int nextX = state[6] + ( (playerSprite.getRightEdge(playerSprite.getCurrentFrame()) + 5) * state[12]);
        // collision probe points
        int height = playerSprite.getFrameOrigin(playerSprite.getCurrentFrame());
        // Seven probes matching surfaceTypes: 0 to 2 ahead at nextX (5 pixels past the right edge)
        // at the feet, head and one tile above the head; 3 below the feet, 4 above the feet, 5 and
        // 6 at 1 and 4 pixels above the head. The frame origin serves as body height.
        int[] probes = new int[] { 
                nextX, state[7] - 1,            
                nextX, state[7] - height,
                nextX, state[7] - height - 16,
                state[6], state[7] + 1, // player feet
                state[6], state[7] - 1,
                state[6], state[7] - height - 1,
                state[6], state[7] - height - 4,
        };
        // collision test probes
        int probe = 0;
        for (int i = 0; i < 7; i++)
        {
            // Ladder is tested first, so a tile that is both ladder and solid counts as ladder.
            int collisionType = tileMap.getTileType(probes[probe], probes[probe + 1]);

            if (tileMap.isLadder(collisionType))
            {
                surfaceTypes[i] = 1;
            }
            else if (tileMap.isSolid(collisionType))
            {
                surfaceTypes[i] = 0;
            }
            else if (tileMap.isFloor(collisionType))
            {
                surfaceTypes[i] = 2;
            }
            else
                surfaceTypes[i] = -1;
            probe += 2;
        }
        // out of space: only the forced action 11 ends here
        if (surfaceTypes[5] != 0 && state[7] - height >= 0 || (action = applyAction(state[4], 11)) != 11)
        {
            // The enclosing test runs these rules when the point above the head is not solid and
            // inside the map top; otherwise action 11 is tried and an accepted 11 is returned.
            // Here, a wall at the feet ahead with room at head height proposes 15.
            if (surfaceTypes[0] == 0 && surfaceTypes[1] != 0 && (action = applyAction(action, 15)) == 15)
                return action;
            // A wall at head height ahead with free space above it and above the head proposes 16.
            if (surfaceTypes[1] == 0 && surfaceTypes[2] != 0 && surfaceTypes[6] != 0 && (action = applyAction(action, 16)) == 16)
                return action;
            // Ladder at the feet and above the head proposes 17 and marks the player on a ladder
            // (state[1] = 0), except in state 14 entered from state 9.
            if (surfaceTypes[4] == 1 && surfaceTypes[5] == 1)
            {
                action = applyAction(action, 17);
                state[1] = 0;
                if (state[0] == 14 && state[2] == 9)
                {
                    state[1] = -1;
                    action = -1;
                }
            }
            // fall test
            if (state[6] != state[8]
                    && (surfaceTypes[0] == 0 || surfaceTypes[1] == 0 || nextX < 0 || nextX > tileMap.getMapWidth() * 16)
                    && (action = applyAction(action, 13)) == 13)
            {
                // The player moved sideways and the probe ahead hit a wall or left the map width;
                // an accepted 13 skips the ground tests below.
                return action;
            }
            // Ground is solid below, a floor below with none at the feet, or a ladder below in
            // state 14 or 15 while off a ladder and not after state 9; it proposes 12.
            if (surfaceTypes[3] == 0 || (surfaceTypes[3] == 2 && surfaceTypes[4] != 2)
                    || ( (surfaceTypes[3] == 1)
                    && (state[0] == 15 || state[0] == 14)
                    && state[1] != 0 && state[2] != 9) )
                action = applyAction(action, 12);
            if (surfaceTypes[3] != 0 && surfaceTypes[3] != 2 && surfaceTypes[3] != 1)
                action = applyAction(action, 14);
            // Was on a ladder but the two probes no longer both see one: propose 20 and clear the
            // marker.
            if (state[1] == 0 && (surfaceTypes[4] != 1 || surfaceTypes[5] != 1))
            {
                action = applyAction(action, 20);
                state[1] = -1;
            }
            return action;
        }
        return action;
    }

    /**
     * A refused nextAction returns the previous candidate, so chooseAction's chain keeps the last
     * accepted one. An accepted one runs its side effects and is returned, except 5 and 6, which
     * keep the previous candidate, and blocked cases, which keep it or return -1.
     */
    private int applyAction(int action, int nextAction)
    {
        if (actionTable[nextAction] != 0)
        {
            if (nextAction == 16)
            {
                // No ledge grab after state 6 or a previous 16. Otherwise y becomes the top of the
                // head's tile row plus frame 5's origin minus 2, and x the tile edge: x 100
                // becomes 112 facing right, 96 facing left.
                if (state[2] == 6 || state[4] == 16)
                {
                    return action;
                }
                // align y to block bottom
                state[7] = (state[7]
                        - playerSprite.getFrameOrigin(playerSprite.getCurrentFrame())) / 16
                        * 16 + playerSprite.getFrameOrigin(5) - 2;
                // align x to block edge
                if (state[12] == 1)
                    state[6] = (state[6] / 16) * 16 + 16;
                else
                    state[6] = (state[6] / 16) * 16;

            }
            else if (nextAction == 15)
            {
                // In state 14 the rise is allowed only at sequence position 1.
                int stepRiseUp = stepY[state[0]][0];
                if (state[0] == 14
                        && state[11] != 1)
                    return action;
                state[7] += stepRiseUp;
            }
            else
            {
                // In state 5, columns 3, 4 and 7 are refused with -1 when the probe 4 pixels above
                // the head is solid.
                if (state[0] == 5
                        && (nextAction == 3 || nextAction == 4 || nextAction == 7)
                        && surfaceTypes[6] == 0)
                {
                    return -1;
                }
                // block move into wall                         
                if (state[0] == 9)
                {
                    // State 9: columns 0 and 8 (left) or 1 and 9 (right) return -1 if the tile 16
                    // pixels that way is solid at feet or head height.
                    int height = playerSprite.getFrameOrigin(playerSprite.getCurrentFrame());
                    if ( (nextAction == 1 || nextAction == 9)
                            && (tileMap.isSolid(tileMap.getTileType(state[6] + 16, state[7] - 1))
                                    || tileMap.isSolid(tileMap.getTileType(state[6] + 16, state[7] - height)))
                            || (nextAction == 0 || nextAction == 8)
                            && (tileMap.isSolid(tileMap.getTileType(state[6] - 16, state[7] - 1))
                                    || tileMap.isSolid(tileMap.getTileType(state[6] - 16, state[7] - height))))
                        return -1;
                }
                else if (nextAction == 17)
                {
                    alignToTile(0);
                }
                else if (state[0] == 15)
                {
                    // Falling: sideways input pushes out of walls, and landing after more than 48
                    // pixels hurts: a 100-pixel fall gives (100-48)/16*16 = 48 damage, 60 pixels
                    // give 0, and from 112 pixels on the 64 or more becomes 100.
                    if (nextAction == 1 || nextAction == 0)
                        findFreeSpot();
                    // fall damage
                    if (nextAction == 12 && state[7] - state[15] > 48)
                    {
                        int applyDamage = (state[7] - state[15] - 48) / 16 * 16;
                        spawnBlood(applyDamage < 50 ? applyDamage : 100, 0, 999);
                    }
                }
                else if (nextAction == 7)
                {
                    // Refused with weapon 0. Row 16, column 10 decides where the attack animation
                    // ends: 17 while aiming, else 2; this edits this instance's transitions table.
                    if (state[23] == 0)
                        return action;
                    if (state[0] == 17)
                    {
                        state[24] = 0;
                        transitions[16][10] = 2;
                    }
                    else
                    {
                        // start aiming
                        transitions[16][10] = 17;
                    }
                }
                else if (state[0] == 17
                        && (nextAction == 3 || nextAction == 2))
                {
                    adjustAim();
                }
                else if (state[0] == 17
                        && (nextAction == 1 || nextAction == 0 || nextAction == 8 || nextAction == 9))
                { // cancel aiming
                    state[24] = 0;
                    transitions[16][10] = 2;
                }
                else if (nextAction == 4)
                {
                    // no ammo
                    if (state[22] <= 0 && state[23] != 0)
                        return action;
                    // Weapon 1 without ammo keeps the previous candidate, so no attack state is
                    // entered.
                    fire();
                }
            }
            // change weapon
            if (nextAction == 5)
            {
                // The weapon change happens here and returns the previous candidate, so it causes
                // no state change.
                changeWeapon();
                return action;
            }
            else if (nextAction == 6)
            {
                return action;
            }
            return nextAction;
        }
        return action;
    }

    /**
     * x goes to its tile centre and y to one pixel above the top of the row holding y+offset: y
     * 350 with offset 0 becomes 335, y 351 with offset 1 becomes 351. In state 14 without a ladder
     * one frame origin above, y drops a tile.
     */
    private void alignToTile(int offset)
    {
        // move
        state[7] = ( (state[7] + offset)
                / 16 * 16) - 1;
        state[6] = (state[6] / 16) * 16 + 8;

        if (state[0] == 14
                && !tileMap.isLadder(tileMap.getTileType(state[6], state[7]
                        - playerSprite.getFrameOrigin(playerSprite.getCurrentFrame() - 1))))
            state[7] += 16;
    }

    /**
     * Steps the player back against the facing one pixel at a time while the point one pixel past
     * the right edge is solid or off the map, for each 16-pixel band up the body. The probe is
     * recomputed from the position before each shift.
     */
    private void findFreeSpot()
    {
        int probeX = state[6] + ( (playerSprite.getRightEdge(playerSprite.getCurrentFrame()) + 1) * state[12]);
        for (int i = 0; i < playerSprite.getFrameOrigin(playerSprite.getCurrentFrame()); i += 16)
            while (tileMap.isSolid(tileMap.getTileType(probeX, state[7] - 1 - i))
                    || (probeX < 0)
                    || (probeX > tileMap.getMapWidth() * 16))
            {
                probeX = state[6] + ( (playerSprite.getRightEdge(playerSprite.getCurrentFrame()) + 1) * state[12]);
                state[6] -= state[12];
            }
    }

    /**
     * Unless in state 7 or 8, an upward move is pushed down until the head leaves solid tiles and
     * the map top. Unless in state 8, a downward move is pushed up out of solid, floor or
     * below-map positions; a ladder at the feet stops this, except in state 15 while off a ladder.
     */
    private void fallToGround()
    {
        if (state[0] != 7 && state[0] != 8)
        {             
            int height = playerSprite.getFrameOrigin(playerSprite.getCurrentFrame());
            // moved up
            if (state[9] > state[7])
            {
                // push out of the ceiling
                while (tileMap.isSolid(tileMap.getTileType(state[6], state[7]
                        - playerSprite.getFrameOrigin(playerSprite.getCurrentFrame())))
                        || (state[7] - height) < 0)
                    state[7]++;
            }
        }
        // moved down
        if (state[0] != 8
                && state[9] < state[7])
        {
            // push back onto the surface
            while ((!tileMap.isLadder(tileMap.getTileType(state[6], state[7]))
                    || state[0] == 15 && state[1] != 0)
                    && (tileMap.isSolid(tileMap.getTileType(state[6], state[7]))
                            || tileMap.isFloor(tileMap.getTileType(state[6], state[7]))
                            || state[7] > tileMap.getMapHeight() * 16))
            {
                state[7]--;
            }
        }
    }



    /**
     * One frame: choose and apply an action, restart the animation on change, take one step,
     * resolve collisions, check the checkpoint, hurt actors landed on, place sprites. state[8] and
     * state[9] keep the pre-step position for the collision code.
     */
    public final void update(int pressed, int held)
    {
    	state[4] = chooseAction(pressed, held);        	
        state[3] = tryMove(state[4], false);
        // animation
        if (state[3] == 1)
            updateAnimation();
        // update position
        if (state[11] < frameSequences[state[0]].length)
        {
            // save last pos
            state[8] = state[6];
            state[9] = state[7];
            // update stepwidth
            if (stepX[state[0]] != null)
                state[6] += ( (stepX[state[0]][state[11]] + state[10])
                        * state[12]);
            // update step height
            if (stepY[state[0]] != null)
                state[7] += (stepY[state[0]][state[11]]
                        * state[13]);
            // next frame
            state[11]++;
            // next animation frame
            playerSprite.nextFrame();
        }
        if (state[0] != 14)
        {
            if (actionTable[13] != 0 && state[8] != state[6])
            {
                findFreeSpot();
            }
            fallToGround();
        }
        else
        {
            // State 14 corrects walls first when the head-height probe ahead was solid, else
            // vertical overlap first.
            if (surfaceTypes[1] == 0)
            {
                findFreeSpot();
                fallToGround();
            }
            else
            {
                fallToGround();
                findFreeSpot();
            }
        }
        // save check
        saveCheckpoint();
        // landing on actors while falling
        if (state[15] > 0)
            for (int i = 0; i < loop.actorCount; i++)
            {
                // While a fall start is recorded, a visible overlapping actor with state[0] at
                // least 24 and state[27] equal to 1 takes 100 damage if the fall began above its
                // state[3] minus its sprite height.
                Sprite actSprite = loop.actors[i].getSprite();                
                if (loop.actors[i].state[0] >= 24
                        && playerSprite.collidesWith(actSprite)
                        && state[15] < (loop.actors[i].state[3] - actSprite.getHeight())
                        && loop.actors[i].state[27] == 1
                        && actSprite.isHidden() == false)
                    loop.actors[i].takeDamage(100, -1);
            }
        // place sprite
        placeSprites();
    }

    /**
     * A weapon-0 attack uses the last offset pair (10, -15); otherwise the pair is weapon*5 +
     * frame, with x mirrored by the facing in state[30].
     */
    private void placeSprites()
    {
        // update sprite position
        playerSprite.setPosition(state[6] - tileMap.getScrollX(), state[7]
                - tileMap.getScrollY());
        int offsetIndex = 0;
        // arm only for the first five frames
        if (playerSprite.getCurrentFrame() < 5)
        {
            armSprite.setHidden(false);
            if (state[0] == 16 && state[23] == 0)
            {
                armSprite.setPosition(
                        state[6] - tileMap.getScrollX()
                                + (armOffsets[armOffsets.length - 2] * state[30]),
                        state[7] - tileMap.getScrollY()
                                + armOffsets[armOffsets.length - 1]);
            }
            else
            {
                // offset pair index: five frames per weapon, two coordinates each
                offsetIndex = state[23] * 5 * 2
                          + playerSprite.getCurrentFrame() * 2;
                // Weapon 1, frame 2: index 10 + 4 = 14, the pair (8, -11); facing left the arm
                // sits 8 pixels left of the feet.
                armSprite.setPosition(
                        state[6] - tileMap.getScrollX()
                                + (armOffsets[offsetIndex] * state[30]),
                        state[7] - tileMap.getScrollY() + armOffsets[offsetIndex + 1]);
            }
        }
        else
        {
            armSprite.setHidden(true);
        }
    }
}
