package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Battlefield.java
 *
 * The pitch of one match: both teams, the ball, the camera and the states
 * of play (kick-offs, corners, throw-ins, free kicks, goal kicks and
 * penalties).
 */
public final class Battlefield implements Combatant {

    /**
     * The canvas that owns this pitch
     */
    public MatchCanvas game;
    /*
     * Team B values per player, shifted by the level (see applyLevel)
     */
    private int[] levelShotAccuracy;
    private int[] levelTurnChance;
    private int[] levelAttackBonus;
    /**
     * Frames after a kick during which no player takes the ball
     */
    private int kickCooldown;
    /**
     * The state of the battle field
     */
    public int state;
    /**
     * The screen width
     */
    public int screenWidth;
    /**
     * The screen height
     */
    public int screenHeight;
    /**
     * The images used to draw the players of team A, team B and the keeper
     */
    public Image teamAImage;
    public Image teamBImage;
    public Image keeperImage;
    public Animation overlay = null;
    /**
     * The dive sheets of team A and team B
     */
    public Image teamADiveImage, teamBDiveImage;
    /**
     * The ball image (ball on the upper half, its shadow on the lower half)
     * and the marker drawn on the aiming target
     */
    public Image ballImage, markerImage;
    /**
     * The dimensions of one ball frame, the width is the width of the image
     * and the height is half the real height
     */
    private int imageWidth;
    private int imageHalfHeight;
    /**
     * The player index that is the goalkeeper
     */
    public int keeperIndex;
    /**
     * The penalty aiming point, in pixels
     */
    private int targetX;
    private int targetY;
    /**
     * The power of a kick while the fire button is held, from 0 to 255
     */
    public int powerMeter;
    /**
     * The direction the penalty aiming point is moving in
     */
    private boolean movingRight;
    /**
     * Frames until the penalty keeper chooses a new move
     */
    private int actionTimer;
    /**
     * The current move of the penalty keeper (1 left, 2 right, else still)
     */
    private int actionPhase;
    /**
     * The camera limits, in 1/256 px. They are set once in the constructor and applied last in
     * updateCamera.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * The number of frames since the current state started
     */
    public int frameCounter;
    /**
     * The number of players per team
     */
    public int playerCount;
    /*
     * The field dimensions
     */
    public int fieldWidth;
    public int fieldHeight;
    /*
     * The camera offset
     */
    public int cameraX;
    public int cameraY;
    /*
     * The teammate a corner is aimed at
     */
    private int selectedIndex;
    /*
     * The position of the warning box shown on a foul
     */
    private int passDistance;
    /**
     * The screen x where the sliding warning box stops; passDistance never goes below it. This
     * class never assigns it.
     */
    public int minPassDistance;
    /**
     * warnStep cycles 0, 1, 2 every other frame while the warning box slides in, and is 3 once the
     * box has stopped.
     */
    private int warnStep;
    /**
     * The ball position
     */
    public int focusX;
    public int focusY;
    /**
     * The ball position stored when the ball went out of play
     */
    public int savedFocusX;
    public int savedFocusY;
    /**
     * The aiming point of a set piece and the farthest it may lie from the
     * ball
     */
    public int targetFocusX;
    public int targetFocusY;
    /**
     * This is compared with dx * (dx >> 8) + dy * (dy >> 8) of the 1/256 offsets, which is squared
     * pixels times 256. So 27084800 is about 325 px, 10035200 is 198 px and 4147200 is 127 px.
     */
    public int maxFollowDistance;
    /**
     * True while the human team aims a set piece
     */
    public boolean aiming;
    /**
     * The value that controls the speed and direction of the ball.
     */
    public int velocityX;
    public int velocityY;
    /**
     * How much the velocity is reduced each frame
     */
    private int frictionX;
    /**
     * The friction per frame, in 1/256 px per axis. It is applied twice while the ball is on the
     * ground.
     */
    private int frictionY;
    /**
     * The height of the ball above the ground
     */
    public int lift;
    /**
     * True when the kick was capped at full power, the ball is then drawn
     * higher
     */
    private boolean speedCapped;
    /**
     * The rise of the ball and how much of it is lost each frame
     */
    private int brakeX;
    /**
     * brakeX is the upward speed of lift per frame and brakeY what it loses each frame. brakeX
     * never drops below -8 px per frame.
     */
    private int brakeY;
    /**
     * The index of the player that has the ball, -1 if none
     */
    public int activePlayerIndex;
    public Unit selectedPlayer;
    /**
     * While this is above 0, selectPlayer refuses every player. It counts down only in state 2
     * while inPlay.
     */
    private int ownershipTimer;
    /**
     * The array that will take all the players and sort them by their field y
     * value
     */
    private Unit[] drawOrderPlayers;
    /**
     * Scratch arrays refilled on every paint, sized for both teams.
     */
    private int[] drawOrderY;
    public Unit[] teamAPlayers;
    public Unit[] teamBPlayers;
    /**
     * This is always the same array object as teamAPlayers or teamBPlayers, and the code tells the
     * controlled team by comparing references.
     */
    public Unit[] controlledPlayers;
    /**
     * update stores its parameters up, down, left and right here in that order, and every key test
     * uses these field names.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    /**
     * Frames left since each direction key was last held
     */
    public int leftTimer;
    public int rightTimer;
    public int upTimer;
    public int downTimer;
    public boolean firePressed;
    /**
     * A boolean that determines if the ball is free to be played
     */
    public boolean inPlay;
    /**
     * The state to enter after state 26, or -1 for none. setState clears it for every state except
     * 26.
     */
    private int nextState;
    /**
     * nextRandom keeps this within 15 bits.
     */
    private int randomSeed;
    /**
     * The horizontal position of the left goal post
     */
    public int leftGoalX;
    /**
     * The horizontal position of the right goal post
     */
    public int rightGoalX;
    /**
     * Set to the fouled team (1 or other) when a foul happened in this frame
     */
    public int foulPending;
    /**
     * True once a direction key has been tapped twice quickly, until all keys
     * are released
     */
    public boolean buttonPressed;
    /**
     * This keeps buttonPressed from being raised again until every direction timer has run out.
     */
    private boolean buttonLatched;
    public Animation animator;

    /**
     * Creates a new battle field with both teams placed on their starting
     * positions and starts the kick-off of team A.
     *
     * @param game
     * The owning canvas
     * @param onePlayer
     * Uses the alternative positions and values for team B
     * @param pcControl
     * True if team A is the controlled team
     * @param players
     * The number of players per each team
     * @param w
     * The width of the field
     * @param h
     * The height of the field
     * @param marginX
     * The horizontal margin the camera may show outside the field
     * @param marginY
     * The vertical margin the camera may show outside the field
     * @param leftGoal
     * The left goal post
     * @param rightGoal
     * The right goal post
     * @param scrWidth
     * The size of the screen in X
     * @param scrHeight
     * The size of the screen in Y
     * @param ballImage
     * The ball image
     * @param animator
     * The animation of the rolling ball
     */
    public Battlefield(MatchCanvas game, boolean onePlayer, boolean pcControl, int players, int w, int h, int marginX, int marginY, int leftGoal, int rightGoal, int scrWidth, int scrHeight, Image ballImage, Image teamAImage, Image teamBImage, Image keeperImage, Image teamADiveImage, Image teamBDiveImage, Image markerImage, Image teammateImage, Animation animator) {
        // Positions, velocities and lift are fixed point with 8 fraction bits (1/256 px): << 8
        // turns pixels into field units, >> 8 turns them back, and << 7 gives half of a pixel
        // value. Team A defends y = 0 and attacks y = fieldHeight; team B plays the other way
        // round.
        this.game = game;

        this.playerCount = players;

        this.fieldWidth = w;
        this.fieldHeight = h;
        this.screenWidth = scrWidth;
        this.screenHeight = scrHeight;
        // Only the right post is moved 6 px inward, e.g. rightGoal 240 gives 234 << 8 = 59904.
        this.leftGoalX = leftGoal << 8;
        this.rightGoalX = (rightGoal - 6) << 8;


        // Seeding from the clock makes positions and choices differ between matches.
        this.randomSeed = (int) System.currentTimeMillis();

        this.animator = animator;

        //the frame height of the ball is half the real height as the image holds the ball and its shadow
        this.ballImage = ballImage;
        this.imageWidth = ballImage.getWidth();
        this.imageHalfHeight = ballImage.getHeight() >> 1;

        this.teamAImage = teamAImage;
        this.teamBImage = teamBImage;
        this.keeperImage = keeperImage;
        keeperIndex = 0;

        this.teamADiveImage = teamADiveImage;
        this.teamBDiveImage = teamBDiveImage;

        this.markerImage = markerImage;

        //set the limits of the camera
        minCameraX = -marginX << 8;
        minCameraY = -marginY << 8;
        maxCameraX = ((w + marginX) - scrWidth) << 8;
        maxCameraY = ((h + marginY) - scrHeight) << 8;

        //used for depth sorting the players in the draw function
        drawOrderPlayers = new Unit[playerCount * 2];
        drawOrderY = new int[playerCount * 2];

        teamAPlayers = new Unit[playerCount];
        teamBPlayers = new Unit[playerCount];

        // These arrays are filled per player by applyLevel.
        levelShotAccuracy = new int[playerCount];
        levelTurnChance = new int[playerCount];
        levelAttackBonus = new int[playerCount];

        controlledPlayers = pcControl ? teamAPlayers : teamBPlayers;

        Image playerImage;
        // The constructor's mirrored argument turns true at the keeper index, 0, so every player
        // gets true; Unit does not read it (only the field set below counts).
        boolean mirrored = false;
        for (int i = 0; i < playerCount; i++) {
            playerImage = teamAImage;
            if (i == keeperIndex) {
                if (keeperImage != null) {
                    playerImage = keeperImage;
                }
                mirrored = true;
            }

            // The start tables are percentages of the field, e.g. w 384 and 25 give x = 96 px.
            int initialX = (w * Combatant.startX[0][i]) / 100;
            int initialY = (h * Combatant.startY[0][i]) / 100;
            teamAPlayers[i] = new Unit(this, teamAPlayers, initialX << 8, initialY << 8, Combatant.stepLength[0][i], Combatant.numbers[0][i], Combatant.shotAccuracy[0][i], Combatant.skills[0][i], Combatant.turnChance[0][i], Combatant.attackBonus[0][i], Combatant.reactionTicks[0][i], Combatant.foulChance[0][i], i, true, playerImage, teamADiveImage, mirrored);
            if (i == keeperIndex) {
                // The team A keeper is the only mirrored player.
                teamAPlayers[i].mirrored = true;
                mirrored = true;
            }

            //team B is mirrored vertically
            playerImage = teamBImage;
            int x = (w * Combatant.startX[1][i]) / 100;
            // Team B's y percentage is counted from the opposite line, e.g. 10 with h 640 gives
            // 576 px.
            int y = ((100 - Combatant.startY[1][i]) * h) / 100;
            // Two-player matches shift team B's values by level through applyLevel; one-player
            // matches use the alternative tables instead.
            if (!onePlayer) {
                applyLevel(i);
                teamBPlayers[i] = new Unit(this, teamBPlayers, x << 8, y << 8, Combatant.stepLength[1][i], Combatant.numbers[1][i], levelShotAccuracy[i], Combatant.skills[1][i], levelTurnChance[i], levelAttackBonus[i], Combatant.reactionTicks[1][i], Combatant.foulChance[1][i], i, false, playerImage, teamBDiveImage, mirrored);
            } else {
                x = (w * Combatant.altStartX[1][i]) / 100;
                y = ((100 - Combatant.altStartY[1][i]) * h) / 100;
                teamBPlayers[i] = new Unit(this, teamBPlayers, x << 8, y << 8, Combatant.stepLength[1][i], Combatant.numbers[1][i], Combatant.shotAccuracy[1][i], Combatant.altSkills[1][i], Combatant.altTurnChance[1][i], Combatant.altAttackBonus[1][i], Combatant.reactionTicks[1][i], Combatant.foulChance[1][i], i, false, playerImage, teamBDiveImage, mirrored);
            }
        }

        //starting ball position
        focusX = ((nextRandom(512) << 8) + 4096);
        focusY = 143360;
        savedFocusX = focusX;
        savedFocusY = focusY;

        // 0 = team A kick-off
        setState(0);
    }

    /**
     * Sets the current state of the battle field and places the players and
     * the ball for it.
     *
     * @param newState
     * The number for the new state
     */
    private void setState(int newState) {
        //sets the new state of the game
        this.state = newState;
        // Each case places the players and the ball for one state. Only state 26 returns early.
        // States without a case (2, 17, 18, 24, 25) change only the common fields below, then
        // clear nextState and update the camera, so every position stays as it was.
        this.frameCounter = 0;
        this.kickCooldown = 0;
        // aiming is switched back on only by the set pieces the controlled team takes.
        buttonPressed = buttonLatched = aiming = false;

        //the middle player of a team
        int mid = playerCount >> 1;
        if (++mid <= 1) {
            mid = 1;
        }

        int x, y, move, sign;
        switch (state) {

            case 0:
                /*
                 * ******************************************************************
                 * Team A kick-off
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                //both teams move halfway towards their own goal line
                y = fieldHeight << 8;
                // Index 0 is left where it is. Team A halves its y toward line 0, and team B
                // halves its gap to fieldHeight, e.g. fieldHeight 640 and y 400 give 520.
                for (int i = 1; i < playerCount; i++) {
                    teamAPlayers[i].fineY >>= 1;
                    move = (y - teamBPlayers[i].fineY) >> 1;
                    teamBPlayers[i].fineY = y - move;
                }

                //turns the players towards the ball
                updateDirections();

                // The controlled team's mid player gets state 10 when team A is controlled and 7
                // otherwise.
                controlledPlayers[mid].setState(controlledPlayers == teamAPlayers ? Unit.STATE_STEERED : Unit.STATE_WITH_BALL);
                // (fieldWidth + 12) << 7 is 6 px right of the centre spot, e.g. 198 px for width
                // 384.
                teamAPlayers[mid].fineX = (fieldWidth + 12) << 7;
                teamAPlayers[mid].fineY = (fieldHeight - 1) << 7;
                // Frames 0..7 are the eight directions kickBall uses: 0 left, 1 up-left, 2
                // down-left, 3 right, 4 up-right, 5 down-right, 6 up, 7 down. Down points toward
                // fieldHeight.
                teamAPlayers[mid].frame = 2;
                teamAPlayers[mid].hasBall = true;
                // Team B's mid player waits about 33 px right of the centre spot and 37 px below
                // it.
                teamBPlayers[mid].fineX = (fieldWidth + 67) << 7;
                teamBPlayers[mid].fineY = (fieldHeight + 75) << 7;
                teamBPlayers[mid].frame = 1;

                // A second team A player stands 30 px left of the centre; this needs mid + 1 <
                // playerCount.
                mid++;
                teamAPlayers[mid].fineX = (fieldWidth - 60) << 7;
                teamAPlayers[mid].fineY = (fieldHeight) << 7;
                teamAPlayers[mid].frame = 5;
                break;

            case 1:
                /*
                 * ******************************************************************
                 * Team B kick-off
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();


                //both teams move halfway towards their own goal line
                y = fieldHeight << 8;
                for (int i = 1; i < playerCount; i++) {
                    teamAPlayers[i].fineY >>= 1;
                    move = (y - teamBPlayers[i].fineY) >> 1;
                    teamBPlayers[i].fineY = y - move;
                }

                //turns the players towards the ball
                updateDirections();

                // Team B's kicker stands 6 px right of the centre spot and 7.5 px below it.
                teamBPlayers[mid].fineX = (fieldWidth + 12) << 7;
                teamBPlayers[mid].fineY = (fieldHeight + 15) << 7;
                teamBPlayers[mid].frame = 1;
                teamBPlayers[mid].hasBall = true;
                teamAPlayers[mid].fineX = (fieldWidth - 2) << 7;
                teamAPlayers[mid].fineY = (fieldHeight - 70) << 7;
                teamAPlayers[mid].frame = 7;

                mid++;
                teamBPlayers[mid].fineX = (fieldWidth - 60) << 7;
                teamBPlayers[mid].fineY = (fieldHeight + 10) << 7;
                teamBPlayers[mid].frame = 4;
                // The controlled team's player at mid + 1 gets state 10 when team B is controlled
                // and 7 otherwise.
                if (controlledPlayers == teamBPlayers) {
                    controlledPlayers[mid].setState(Unit.STATE_STEERED);
                } else {
                    controlledPlayers[mid].setState(Unit.STATE_WITH_BALL);
                }
                break;

            case 3:
                /*
                 * ******************************************************************
                 * Team A corner kick, left corner
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                // The ball lies just inside the bottom-left corner, on team B's goal line.
                powerMeter = 0;
                focusX = 1 << 8;
                focusY = (fieldHeight - 1) << 8;
                // Every outfield player is placed around the new ball spot, then all turn toward
                // the new ball spot.
                clampPositions();


                //two thirds the way to the goal line
                y = fieldHeight << 8;
                // Each gap to the bottom line shrinks to two thirds, e.g. fieldHeight 640 and y
                // 340 give a gap of 300, which becomes 200, so the new y is 440. Index 0 stays
                // where it is.
                for (int i = 1; i < playerCount; i++) {
                    move = ((y - teamAPlayers[i].fineY) * 2) / 3;
                    teamAPlayers[i].fineY = y - move;
                    move = ((y - teamBPlayers[i].fineY) * 2) / 3;
                    teamBPlayers[i].fineY = y - move;
                }

                // Corner aiming starts at the last teammate.
                selectedIndex = playerCount - 1;

                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamAPlayers) {
                    teamAPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                }

                teamAPlayers[1].hasBall = true;
                // The kicker stands 7 px outside both lines, behind the ball.
                teamAPlayers[1].fineX = -7 << 8;
                teamAPlayers[1].fineY = (fieldHeight + 7) << 8;
                teamAPlayers[1].frame = 4;

                //sets the active player
                selectedPlayer = teamAPlayers[1];
                activePlayerIndex = 1;

                //the first aiming point
                targetFocusX = 10240;
                targetFocusY = (fieldHeight - 20) << 8;
                maxFollowDistance = 27084800;
                // selectPlayer refuses every player while this is above 0, and it counts down only
                // in state 2 while inPlay.
                ownershipTimer = 6;
                selectedPlayer = teamAPlayers[1];
                break;

            case 4:
                /*
                 * ******************************************************************
                 * Team A corner kick, right corner
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = (fieldWidth - 1) << 8;
                focusY = (fieldHeight - 1) << 8;
                clampPositions();


                //two thirds the way to the goal line
                y = fieldHeight << 8;

                for (int i = 1; i < playerCount; i++) {
                    move = ((y - teamAPlayers[i].fineY) * 2) / 3;
                    teamAPlayers[i].fineY = y - move;
                    move = ((y - teamBPlayers[i].fineY) * 2) / 3;
                    teamBPlayers[i].fineY = y - move;
                }

                selectedIndex = playerCount - 1;

                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamAPlayers) {
                    teamAPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                }

                teamAPlayers[1].hasBall = true;
                teamAPlayers[1].fineX = (fieldWidth + 6) << 8;
                teamAPlayers[1].fineY = (fieldHeight + 7) << 8;
                teamAPlayers[1].frame = 1;

                //sets the active player
                selectedPlayer = teamAPlayers[1];
                activePlayerIndex = 1;

                //the first aiming point
                targetFocusX = (fieldWidth - 40) << 8;
                targetFocusY = (fieldHeight - 20) << 8;
                maxFollowDistance = 27084800;
                ownershipTimer = 6;
                selectedPlayer = teamAPlayers[1];
                break;

            case 5:
                /*
                 * ******************************************************************
                 * Team B corner kick, left corner
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = 1 << 8;
                focusY = 1 << 8;
                clampPositions();


                //two thirds the way to the goal line
                for (int i = 1; i < playerCount; i++) {
                    // Team B's corner is at line 0: every y shrinks to two thirds, which moves
                    // players a third of the way toward that line. Index 0 stays.
                    move = (teamAPlayers[i].fineY * 2) / 3;
                    teamAPlayers[i].fineY = move;
                    move = (teamBPlayers[i].fineY * 2) / 3;
                    teamBPlayers[i].fineY = move;
                }

                selectedIndex = playerCount - 1;

                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamBPlayers) {
                    teamBPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                }

                teamBPlayers[1].hasBall = true;
                // The kicker stands exactly on the corner point.
                teamBPlayers[1].fineY = 0 << 8;
                teamBPlayers[1].fineX = 0 << 8;
                teamBPlayers[1].frame = 5;

                //sets the active player
                selectedPlayer = teamBPlayers[1];
                activePlayerIndex = 1;

                //the first aiming point
                targetFocusX = 10240;
                targetFocusY = 5120;

                maxFollowDistance = 27084800;
                ownershipTimer = 6;
                selectedPlayer = teamBPlayers[1];
                break;

            case 6:
                /*
                 * ******************************************************************
                 * Team B corner kick, right corner
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();


                powerMeter = 0;
                focusX = (fieldWidth - 1) << 8;
                focusY = 1 << 8;
                clampPositions();

                //two thirds the way to the goal line
                for (int i = 1; i < playerCount; i++) {
                    move = (teamAPlayers[i].fineY * 2) / 3;
                    teamAPlayers[i].fineY = move;
                    move = (teamBPlayers[i].fineY * 2) / 3;
                    teamBPlayers[i].fineY = move;
                }

                selectedIndex = playerCount - 1;

                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamBPlayers) {
                    teamBPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                }

                teamBPlayers[1].hasBall = true;
                teamBPlayers[1].fineY = 0 << 8;
                teamBPlayers[1].fineX = (fieldWidth + 6) << 8;
                teamBPlayers[1].frame = 2;

                //sets the active player
                selectedPlayer = teamBPlayers[1];
                activePlayerIndex = 1;

                //the first aiming point
                targetFocusX = (fieldWidth - 40) << 8;
                targetFocusY = 5120;
                maxFollowDistance = 27084800;
                ownershipTimer = 6;
                selectedPlayer = teamBPlayers[1];
                break;

            case 7:
                /*
                 * ******************************************************************
                 * Team A throw-in on the left side
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = 1 << 8;
                // The throw-in is taken at the stored out point, kept at least 10 px from both
                // goal lines.
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }
                clampPositions();


                //if its your turn to kick, aim the throw
                if (controlledPlayers == teamAPlayers) {
                    teamAPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamAPlayers[1].hasBall = true;
                teamAPlayers[1].fineX = 1 << 8;
                teamAPlayers[1].fineY = focusY;
                // Frame 3 faces right into the field from the left line.
                teamAPlayers[1].subState = 3;
                teamAPlayers[1].frame = 3;


                //sets the active player
                selectedPlayer = teamAPlayers[1];
                activePlayerIndex = 1;

                //the ball is held up while being thrown
                lift = 4096;
                speedCapped = false;
                targetFocusX = 10240;
                targetFocusY = focusY;
                // 4147200 / 256 = 16200, so the throw aim stays within about 127 px.
                maxFollowDistance = 4147200;

                ownershipTimer = 6;
                selectedPlayer = teamAPlayers[1];
                break;

            case 8:
                /*
                 * ******************************************************************
                 * Team B throw-in on the left side
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();


                powerMeter = 0;
                focusX = 1 << 8;
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }
                clampPositions();

                //if its your turn to kick, aim the throw
                if (controlledPlayers == teamBPlayers) {
                    teamBPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamBPlayers[1].hasBall = true;
                teamBPlayers[1].fineX = 1 << 8;
                teamBPlayers[1].fineY = focusY;
                teamBPlayers[1].subState = 3;
                teamBPlayers[1].frame = 3;

                //sets the active player
                selectedPlayer = teamBPlayers[1];
                activePlayerIndex = 1;

                //the ball is held up while being thrown
                lift = 4096;
                speedCapped = false;
                targetFocusX = 10240;
                targetFocusY = focusY;
                maxFollowDistance = 4147200;
                ownershipTimer = 6;
                selectedPlayer = teamBPlayers[1];
                break;

            case 9:
                /*
                 * ******************************************************************
                 * Team A throw-in on the right side
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = fieldWidth << 8;
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }

                clampPositions();

                //if its your turn to kick, aim the throw
                if (controlledPlayers == teamAPlayers) {
                    teamAPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamAPlayers[1].hasBall = true;
                // The thrower stands 1 px outside the right line and faces left (frame 0).
                teamAPlayers[1].fineX = (fieldWidth + 1) << 8;
                teamAPlayers[1].fineY = focusY;
                teamAPlayers[1].subState = 3;
                teamAPlayers[1].frame = 0;

                //sets the active player
                selectedPlayer = teamAPlayers[1];
                activePlayerIndex = 1;

                //the ball is held up while being thrown
                lift = 4096;
                speedCapped = false;
                targetFocusX = (fieldWidth - 40) << 8;
                targetFocusY = focusY;
                maxFollowDistance = 4147200;
                ownershipTimer = 6;
                selectedPlayer = teamAPlayers[1];
                break;

            case 10:
                /*
                 * ******************************************************************
                 * Team B throw-in on the right side
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = fieldWidth << 8;
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }

                clampPositions();

                //if its your turn to kick, aim the throw
                if (controlledPlayers == teamBPlayers) {
                    teamBPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamBPlayers[1].hasBall = true;
                teamBPlayers[1].fineX = (fieldWidth + 1) << 8;
                teamBPlayers[1].fineY = focusY;
                teamBPlayers[1].subState = 3;
                teamBPlayers[1].frame = 0;

                //sets the active player
                selectedPlayer = teamBPlayers[1];
                activePlayerIndex = 1;

                //the ball is held up while being thrown
                lift = 4096;
                speedCapped = false;
                targetFocusX = (fieldWidth - 40) << 8;
                targetFocusY = focusY;
                maxFollowDistance = 4147200;
                ownershipTimer = 6;
                selectedPlayer = teamBPlayers[1];
                break;

            case 11:
                /*
                 * ******************************************************************
                 * Team A free kick
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                // The free kick is taken at the stored foul point, kept at least 10 px inside
                // every line.
                focusX = savedFocusX;
                if (focusX < (10 << 8)) {
                    focusX = 10 << 8;
                }
                if (focusX > ((fieldWidth << 8) - (10 << 8))) {
                    focusX = ((fieldWidth << 8) - (10 << 8));
                }
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }

                clampPositions();
                // Only the defending team is pushed away from the ball, and its index 0 stays
                // where it is.
                clampPlayers(teamBPlayers);


                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamAPlayers) {
                    teamAPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamAPlayers[1].hasBall = true;
                teamAPlayers[1].fineX = focusX;
                teamAPlayers[1].fineY = focusY;
                teamAPlayers[1].frame = 7;

                activePlayerIndex = 1;


                targetFocusX = focusX;
                // The first aim is 64 px (16384 = 64 << 8) toward team B's goal.
                targetFocusY = focusY + 16384;

                // 10035200 / 256 = 39200, so the aim stays within about 198 px.
                maxFollowDistance = 10035200;
                ownershipTimer = 6;
                selectedPlayer = teamAPlayers[1];

                //close to the goal of team B a wall of defenders is built
                if (focusY > ((2 * fieldHeight / 3) << 8)) {
                    // x and y run from the ball to the centre of team B's goal line, and the aim
                    // starts a third of the way along them.
                    x = (fieldWidth << 7) - focusX;
                    y = (fieldHeight << 8) - focusY;
                    targetFocusX = focusX + x / 3;
                    targetFocusY = focusY + y / 3;

                    //halfway between the ball and the goal
                    x >>= 1;
                    y >>= 1;

                    //unit step along the line to the goal
                    move = (x * (x >> 8)) + (y * (y >> 8));
                    sign = FixedMath.sqrt(move);
                    // A ball exactly on the goal centre gives 0. The step then stays 0 and the
                    // whole wall stands on one spot.
                    if (sign != 0) {
                        sign = 28927 / sign;
                    }
                    // distX and distY form one wall step pointing from the ball toward the goal,
                    // with the same length whatever the distance.
                    int distX = (x * sign) >> 7;
                    int distY = (y * sign) >> 7;

                    x = x + focusX;
                    y = y + focusY;

                    //the wall stands across the line to the goal and faces the ball
                    move = nextRandom(3) + 4;
                    // The row starts (move - 4) / 2 steps to one side. Each next player is moved
                    // by (-distY, distX), which is perpendicular to the line to the goal.
                    x = x + ((distY * (move - 4)) >> 1);
                    y = y - ((distX * (move - 4)) >> 1);
                    // The wall faces back along the line, toward the ball.
                    int ds = Unit.directionOf(-distX, -distY);

                    for (int e = 2; e < move; e++) {
                        teamBPlayers[e].fineX = x;
                        teamBPlayers[e].fineY = y;
                        teamBPlayers[e].frame = ds;
                        x -= distY;
                        y += distX;
                    }
                }
                break;

            case 12:
                /*
                 * ******************************************************************
                 * Team B free kick
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                powerMeter = 0;
                focusX = savedFocusX;
                if (focusX < (10 << 8)) {
                    focusX = 10 << 8;
                }
                if (focusX > ((fieldWidth << 8) - (10 << 8))) {
                    focusX = ((fieldWidth << 8) - (10 << 8));
                }
                focusY = savedFocusY;
                if (focusY < (10 << 8)) {
                    focusY = 10 << 8;
                }
                if (focusY > ((fieldHeight << 8) - (10 << 8))) {
                    focusY = ((fieldHeight << 8) - (10 << 8));
                }

                clampPositions();
                clampPlayers(teamAPlayers);

                //if its your turn to kick, aim the kick
                if (controlledPlayers == teamBPlayers) {
                    teamBPlayers[1].setState(Unit.STATE_STEERED);
                    aiming = true;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                    aiming = false;
                }

                teamBPlayers[1].hasBall = true;
                teamBPlayers[1].fineX = focusX;
                teamBPlayers[1].fineY = focusY;
                teamBPlayers[1].frame = 6;

                activePlayerIndex = 1;


                targetFocusX = focusX;
                targetFocusY = focusY - 16384;

                maxFollowDistance = 10035200;
                ownershipTimer = 6;
                selectedPlayer = teamBPlayers[1];

                //close to the goal of team A a wall of defenders is built
                if (focusY < (1 * fieldHeight / 3 << 8)) {
                    x = (fieldWidth << 7) - focusX;
                    // The line runs toward line 0, so y is negative.
                    y = -focusY;
                    targetFocusX = focusX + x / 3;
                    targetFocusY = focusY + y / 3;

                    //halfway between the ball and the goal
                    x >>= 1;
                    y >>= 1;

                    //unit step along the line to the goal
                    move = (x * (x >> 8)) + (y * (y >> 8));
                    sign = FixedMath.sqrt(move);
                    if (sign != 0) {
                        sign = 28927 / sign;
                    }
                    int distX = (x * sign) >> 7;
                    int distY = (y * sign) >> 7;

                    x = x + focusX;
                    y = y + focusY;

                    //the wall stands across the line to the goal and faces the ball
                    move = nextRandom(3) + 4;
                    x = x + ((distY * (move - 4)) >> 1);
                    y = y - ((distX * (move - 4)) >> 1);
                    int ds = Unit.directionOf(-distX, -distY);

                    for (int e = 2; e < move; e++) {
                        teamAPlayers[e].fineX = x;
                        teamAPlayers[e].fineY = y;
                        teamAPlayers[e].frame = ds;
                        x -= distY;
                        y += distX;
                    }
                }
                break;
            case 13:
                /*
                 * ******************************************************************
                 * Team A goal kick
                 * *******************************************************************
                 */

                powerMeter = 0;
                // Unlike the other set pieces, this does not call resetPlayers: the camera, the
                // ball position and team A stay as they were, and only the ball's motion is
                // stopped.
                leftTimer = rightTimer = upTimer = downTimer = 0;
                inPlay = false;
                velocityX = velocityY = lift = 0;
                speedCapped = false;
                brakeX = brakeY = 0;
                // activePlayerIndex 0 makes the camera follow the player at index 0.
                activePlayerIndex = 0;
                ownershipTimer = 0;

                //team B moves halfway back to its own goal line
                y = fieldHeight << 8;
                for (int i = 0; i < playerCount; i++) {
                    // Every player, index 0 included, gets idle rather than restart.
                    teamAPlayers[i].idle();
                    teamBPlayers[i].idle();
                    move = (y - teamBPlayers[i].fineY) >> 1;
                    teamBPlayers[i].fineY = y - move;
                }
                teamAPlayers[0].setState(controlledPlayers == teamAPlayers ? Unit.STATE_STEERED : Unit.STATE_WITH_BALL);
                teamAPlayers[0].hasBall = true;
                // 60 * 128 equals 30 << 8, so the kicker stands 30 px from line 0, mirroring team
                // B's fieldHeight - 30.
                teamAPlayers[0].fineY = (60 * 128);
                teamAPlayers[0].fineX = (fieldWidth << 7);
                teamAPlayers[0].frame = 7;

                //the keeper has the ball
                selectedPlayer = teamAPlayers[0];
                // This only counts down after the goal kick returns play to state 2 with inPlay,
                // and then it blocks selectPlayer for five frames.
                ownershipTimer = 5;
                break;
            case 14:
                /*
                 * ******************************************************************
                 * Team B goal kick
                 * *******************************************************************
                 */

                powerMeter = 0;
                leftTimer = rightTimer = upTimer = downTimer = 0;
                inPlay = false;
                velocityX = velocityY = lift = 0;
                speedCapped = false;
                brakeX = brakeY = 0;
                activePlayerIndex = 0;
                ownershipTimer = 0;

                //team A moves halfway back to its own goal line
                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].idle();
                    teamBPlayers[i].idle();
                    // Team A halves its y, moving halfway back toward line 0.
                    move = teamAPlayers[i].fineY >> 1;
                    teamAPlayers[i].fineY = move;
                }
                teamBPlayers[0].setState(controlledPlayers == teamBPlayers ? Unit.STATE_STEERED : Unit.STATE_WITH_BALL);
                teamBPlayers[0].hasBall = true;
                // The subtraction binds before the shift, giving (fieldHeight - 30) << 8.
                teamBPlayers[0].fineY = fieldHeight - 30 << 8;
                teamBPlayers[0].fineX = (fieldWidth << 7);
                teamBPlayers[0].frame = 6;


                //the keeper has the ball
                selectedPlayer = teamBPlayers[0];
                ownershipTimer = 5;
                break;

            case 15:
                /*
                 * ******************************************************************
                 * Goal Team A!!
                 * *******************************************************************
                 */

                game.halfTime = true;
                break;

            case 16:
                /*
                 * ******************************************************************
                 * Goal Team B!!
                 * *******************************************************************
                 */

                game.halfTime = true;
                break;

            case 19:
                /*
                 * ******************************************************************
                 * Team A penalty kick!
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                //initial values for the goalkeeper movement
                actionTimer = 10 + nextRandom(20);
                actionPhase = 0;
                // The ball lies 2 px right of the centre (512 = 2 << 8) and 56 px before team B's
                // goal line.
                focusX = (fieldWidth << 7) + 512;
                focusY = (fieldHeight - 56) << 8;
                powerMeter = 0;


                //the aiming point starts in the middle of the goal
                targetX = (fieldWidth >> 1);
                // targetX and targetY are whole pixels, unlike the fixed point targetFocusX and
                // targetFocusY. The aim starts at the centre of the goal line.
                targetY = fieldHeight;
                movingRight = true;

                //keeps the other players out of the penalty area
                for (int i = 1; i < playerCount; i++) {
                    // Everyone but index 0 is held at least 160 px from team B's goal line; the
                    // precedence gives (fieldHeight - 160) << 8.
                    if (teamAPlayers[i].fineY > (fieldHeight - 160) << 8) {
                        teamAPlayers[i].fineY = (fieldHeight - 160) << 8;
                    }
                    if (teamBPlayers[i].fineY > (fieldHeight - 160) << 8) {
                        teamBPlayers[i].fineY = (fieldHeight - 160) << 8;
                    }
                }

                if (controlledPlayers == teamAPlayers) {
                    controlledPlayers[1].setState(Unit.STATE_STEERED);
                    controlledPlayers[1].hasBall = true;
                    controlledPlayers[1].fineX = focusX + 512;
                    // The kicker stands 2 px right of the ball and 4 px above it, facing down.
                    controlledPlayers[1].fineY = focusY - 1024;
                    controlledPlayers[1].frame = 7;
                } else {
                    teamAPlayers[1].setState(Unit.STATE_WITH_BALL);
                    teamAPlayers[1].hasBall = true;
                    teamAPlayers[1].fineX = focusX + 512;
                    teamAPlayers[1].fineY = focusY - 1024;
                    teamAPlayers[1].frame = 7;
                }

                //sets the active player
                activePlayerIndex = 1;
                ownershipTimer = 6;
                selectedPlayer = controlledPlayers[1];

                // frameCounter starts at 180..229, and a computer kicker acts once it passes 255,
                // which is 27 to 76 frames later.
                frameCounter = 180 + nextRandom(50);


                selectedPlayer = teamAPlayers[1];
                ownershipTimer = 2;
                break;

            case 20:
                /*
                 * ******************************************************************
                 * Team B penalty kick!
                 * *******************************************************************
                 */

                //initializes the players and the global variables
                resetPlayers();

                focusX = (fieldWidth << 7) + 512;
                // 14336 is 56 << 8, which mirrors team A's 56 px in front of the bottom line.
                focusY = 14336;
                powerMeter = 0;
                //the aiming point starts in the middle of the goal
                targetX = (fieldWidth >> 1);
                targetY = 0;
                movingRight = true;
                //initial values for the goalkeeper movement
                actionTimer = 10 + nextRandom(20);
                actionPhase = 0;

                //keeps the other players out of the penalty area
                for (int i = 1; i < playerCount; i++) {
                    // Everyone but index 0 is held at least 160 px from line 0.
                    if (teamAPlayers[i].fineY < (160 << 8)) {
                        teamAPlayers[i].fineY = 160 << 8;
                    }
                    if (teamBPlayers[i].fineY < (160 << 8)) {
                        teamBPlayers[i].fineY = 160 << 8;
                    }
                }

                if (controlledPlayers == teamBPlayers) {
                    controlledPlayers[1].setState(Unit.STATE_STEERED);
                    controlledPlayers[1].hasBall = true;
                    controlledPlayers[1].fineX = focusX + 512;
                    // 1792 is 7 px: the kicker stands below the ball and faces up.
                    controlledPlayers[1].fineY = focusY + 1792;
                    controlledPlayers[1].frame = 6;
                } else {
                    teamBPlayers[1].setState(Unit.STATE_WITH_BALL);
                    teamBPlayers[1].hasBall = true;
                    teamBPlayers[1].fineX = focusX + 512;
                    teamBPlayers[1].fineY = focusY + 1792;
                    teamBPlayers[1].frame = 6;
                }

                //sets the active player
                activePlayerIndex = 1;
                ownershipTimer = 6;
                selectedPlayer = controlledPlayers[1];

                frameCounter = 180 + nextRandom(50);
                selectedPlayer = teamBPlayers[1];
                ownershipTimer = 2;
                break;

            case 21:
                /*
                 * ******************************************************************
                 * Both teams lined up in two rows
                 * *******************************************************************
                 */

                resetPlayers();

                // sign is the centre line in 1/256 px. home spreads the row over fieldWidth - 360
                // px starting at x = 190 px, e.g. width 384 with 11 players gives 6144 / 11 = 558,
                // about 2.2 px apart.
                sign = fieldHeight << 7;
                int home = ((fieldWidth - 360) << 8) / playerCount;
                int x2 = 190 << 8;
                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].fineX = x2;
                    teamBPlayers[i].fineX = x2;
                    if (controlledPlayers == teamAPlayers) {
                        // The controlled team stands 16 px above the centre line (128 << 5 = 4096)
                        // facing down, and the other team stands 32 px below it (16 << 9 = 8192)
                        // facing up.
                        teamAPlayers[i].fineY = sign - (128 << 5);
                        teamBPlayers[i].fineY = sign + (16 << 9);
                        teamAPlayers[i].frame = 7;
                        teamBPlayers[i].frame = 6;
                    } else {
                        teamAPlayers[i].fineY = sign + (16 << 9);
                        teamBPlayers[i].fineY = sign - (128 << 5);
                        teamAPlayers[i].frame = 6;
                        teamBPlayers[i].frame = 7;
                    }
                    x2 += home;
                }
                break;
            case 23:
            case 22:
                /*
                 * ******************************************************************
                 * Foul warning before a free kick
                 * *******************************************************************
                 */
                activePlayerIndex = -1;
                // Nobody holds the ball and every player stops. Poses above frame 7, such as the
                // cheering frame 8, fall back to frame 3.
                selectedPlayer = null;
                ownershipTimer = 0;
                downTimer = leftTimer = upTimer = rightTimer = 0;

                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].hasBall = false;
                    teamBPlayers[i].hasBall = false;
                    teamAPlayers[i].setState(Unit.STATE_RETARGET_BALL);
                    teamBPlayers[i].setState(Unit.STATE_RETARGET_BALL);
                    if (teamAPlayers[i].frame > 7) {
                        teamAPlayers[i].frame = 3;
                        teamAPlayers[i].subState = 0;
                    }
                    if (teamBPlayers[i].frame > 7) {
                        teamBPlayers[i].frame = 3;
                        teamBPlayers[i].subState = 0;
                    }
                }

                //the warning box slides in from the right edge of the screen
                passDistance = screenWidth;
                warnStep = 0;
                break;

            case 26:
                /*
                 * ******************************************************************
                 * Ball out of play, the event is announced
                 * *******************************************************************
                 */

                //stores the ball position and stops the players
                savedFocusX = focusX;
                // Throw-ins and free kicks are later placed at this stored point.
                savedFocusY = focusY;
                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].setState(Unit.STATE_RETARGET_BALL);
                    teamBPlayers[i].setState(Unit.STATE_RETARGET_BALL);
                    teamAPlayers[i].hasBall = false;
                    teamBPlayers[i].hasBall = false;
                }

                activePlayerIndex = -1;
                // announceEvent may turn nextState 17 or 18 into the goal kicks 13 or 14.
                announceEvent();
                // This returns before nextState is cleared below, because the state 26 branch of
                // update needs the stored event to choose the next state.
                return;
        }

        // Every other state drops the pending event, which also ends the goal cheering in paint.
        nextState = -1;
        // The camera is pulled half the way to its new focus at once.
        updateCamera();
    }

    /**
     * Initializes all the related team player information for starting a
     * set piece
     */
    private void resetPlayers() {
        //centers the camera on the field
        cameraX = ((fieldWidth - screenWidth) >> 1) << 8;
        cameraY = ((fieldHeight - screenHeight) >> 1) << 8;
        // Every set piece starts from here: key timers cleared, the ball at rest on the ground at
        // the centre spot, nobody holding it, every player restarted. Callers move the ball
        // afterwards.
        leftTimer = rightTimer = upTimer = downTimer = 0;
        // inPlay is true, so ownershipTimer counts down once state 2 resumes.
        inPlay = true;
        focusX = (fieldWidth >> 1) << 8;
        focusY = (fieldHeight >> 1) << 8;
        velocityX = velocityY = lift = 0;
        speedCapped = false;
        brakeX = brakeY = 0;
        activePlayerIndex = -1;
        ownershipTimer = 0;
        for (int i = 0; i < playerCount; i++) {
            teamAPlayers[i].restart();
            teamBPlayers[i].restart();
        }
        // Index 0 of each team faces the other goal: team A faces down (7) and team B up (6).
        teamAPlayers[0].frame = 7;
        teamBPlayers[0].frame = 6;
    }

    /**
     * Pushes the given players (except the keeper) out of a 100 pixel square
     * around the ball and keeps them inside the field
     */
    private void clampPlayers(Unit[] others) {
        //the square the players must leave
        int minBX = focusX - (50 << 8);
        int minBY = focusY - (50 << 8);
        int maxBX = focusX + (50 << 8);
        int maxBY = focusY + (50 << 8);

        // Index 0 is never moved. A player strictly inside the 100 px square is moved to its
        // corner on his side, e.g. with the ball at (200, 300) px a player at (210, 290) goes to
        // (250, 250).
        for (int i = 1; i < playerCount; i++) {
            int playerX = others[i].fineX;
            int playerY = others[i].fineY;

            if (!(playerX <= minBX || playerX >= maxBX || playerY <= minBY || playerY >= maxBY)) {
                if (playerX > minBX && playerX < maxBX) {
                    if (playerX < focusX) {
                        playerX = minBX;
                    } else {
                        playerX = maxBX;
                    }
                }
                if (playerY > minBY && playerY < maxBY) {
                    if (playerY < focusY) {
                        playerY = minBY;
                    } else {
                        playerY = maxBY;
                    }
                }
            }
            // The field limits are applied after the push, so near a line they win over the
            // square: x stays within 11..fieldWidth - 24 px and y within 32..fieldHeight - 16 px.
            if (playerX < (11 << 8)) {
                playerX = 11 << 8;
            }
            if (playerY < (32 << 8)) {
                playerY = 32 << 8;
            }
            if (playerX > ((fieldWidth << 8) - (24 << 8))) {
                playerX = ((fieldWidth << 8) - (24 << 8));
            }
            if (playerY > ((fieldHeight << 8) - (16 << 8))) {
                playerY = ((fieldHeight << 8) - (16 << 8));
            }
            others[i].fineX = playerX;
            others[i].fineY = playerY;
        }
    }

    /**
     * Moves every player one step and turns them all towards the ball
     */
    private void clampPositions() {
        for (int i = 0; i < playerCount; i++) {
            teamAPlayers[i].clampPosition();
            teamBPlayers[i].clampPosition();
        }
        updateDirections();
    }

    /**
     * Turns every player towards the ball
     */
    private void updateDirections() {
        for (int i = 0; i < playerCount; i++) {
            teamAPlayers[i].frame = Unit.directionOf(focusX - teamAPlayers[i].fineX, focusY - teamAPlayers[i].fineY);
            teamBPlayers[i].frame = Unit.directionOf(focusX - teamBPlayers[i].fineX, focusY - teamBPlayers[i].fineY);
        }
    }

    /**
     * Pick a number between 0 and max
     *
     * @param max
     * The upper boundary for the search.
     * @return The random digit
     */
    public final int nextRandom(int max) {
        // A max of 0 returns 0 without advancing the seed. A positive max gives 0 to max - 1.
        if (max == 0) {
            return 0;
        }
        // The seed wraps on overflow and is then cut to 15 bits, so results come from 0..32767
        // before the modulo, and a max above 32768 never reaches its top values. Every caller
        // advances the same sequence.
        randomSeed *= 12345;
        randomSeed += 1103515245;
        randomSeed &= 0x00007fff;
        return randomSeed % max;
    }

    /**
     * Runs one frame of the battle field in the current state.
     *
     * @param up
     * The first direction key, kept in leftHeld
     * @param down
     * The second direction key, kept in rightHeld
     * @param left
     * The third direction key, kept in upHeld
     * @param right
     * The fourth direction key, kept in downHeld
     * @param fire
     * The fire button
     * @param updateTeamB
     * True if both teams are updated while the ball is in play
     * @return false when play was stopped by a goal, an out ball or a foul
     */
    public final boolean update(boolean up, boolean down, boolean left, boolean right, boolean fire, boolean updateTeamB) {
        // frameCounter counts frames in the current state, and setState resets it to 0.
        this.frameCounter++;

        // This is cleared before anything else runs, so checkFoul acts only on a foul flagged
        // during this call.
        this.foulPending = 0;

        //sets the new values from the user input for the key commands
        this.leftHeld = up;
        this.rightHeld = down;
        this.upHeld = left;
        this.downHeld = right;
        this.firePressed = fire;

        //as long as the cool down period is not over, no player takes the ball
        if (kickCooldown > 0) {
            // kickBall sets this to 100, and selectPlayer clears it.
            kickCooldown--;
        }

        int x, y, keys;

        switch (state) {

            case 0:
                /*
                 * ******************************************************************
                 * TEAM A KICK OFF
                 * *******************************************************************
                 */

                //once the fire button has been pressed, resume a normal game
                if (this.firePressed) {
                    // Fire ends the kick-off. setState(2) keeps every position and resets only the
                    // common fields.
                    game.halfTime = false;
                    setState(2);
                    findClosestPlayers();

                    // Only the controlled team gets a first update. leftTimer and downTimer are 5,
                    // so pressing either key again within the next frames counts as a double tap
                    // in state 2.
                    for (int i = 0; i < playerCount; i++) {
                        leftTimer = 5;
                        downTimer = 5;

                        if (controlledPlayers == teamAPlayers) {
                            teamAPlayers[i].update(this.focusX, this.focusY);
                        }
                        if (controlledPlayers == teamBPlayers) {
                            teamBPlayers[i].update(this.focusX, this.focusY);
                        }
                    }
                    updateCamera();
                }
                return true;

            case 1:
                /*
                 * ******************************************************************
                 * TEAM B KICK OFF
                 * *******************************************************************
                 */

                //after a short pause, resume a normal game
                if (this.frameCounter > 15) {
                    game.halfTime = false;
                    setState(2);
                    findClosestPlayers();

                    for (int i = 0; i < playerCount; i++) {
                        leftTimer = 5;
                        downTimer = 5;

                        if (controlledPlayers == teamAPlayers) {
                            teamAPlayers[i].update(this.focusX, this.focusY);
                        }
                        if (controlledPlayers == teamBPlayers) {
                            teamBPlayers[i].update(this.focusX, this.focusY);
                        }
                    }
                    updateCamera();
                }
                return true;

            case 2:
                /*
                 * ******************************************************************
                 * Open play
                 * *******************************************************************
                 */

                //a key pressed again while its timer still runs sets buttonPressed once
                if (this.leftHeld) {
                    if (leftTimer > 0 & leftTimer < 6 && !buttonLatched) {
                        buttonLatched = true;
                        buttonPressed = true;
                    }
                    leftTimer = 6;
                } else if (leftTimer > 0) {
                    leftTimer--;
                }
                if (this.rightHeld) {
                    if (rightTimer > 0 & rightTimer < 6 && !buttonLatched) {
                        buttonLatched = true;
                        buttonPressed = true;
                    }
                    rightTimer = 6;
                } else if (rightTimer > 0) {
                    rightTimer--;
                }
                if (this.upHeld) {
                    if (upTimer > 0 & upTimer < 6 && !buttonLatched) {
                        buttonLatched = true;
                        buttonPressed = true;
                    }
                    upTimer = 6;
                } else if (upTimer > 0) {
                    upTimer--;
                }
                if (this.downHeld) {
                    if (downTimer > 0 & downTimer < 6 && !buttonLatched) {
                        buttonLatched = true;
                        buttonPressed = true;
                    }
                    downTimer = 6;
                } else if (downTimer > 0) {
                    downTimer--;
                }
                //once all keys have run out, the capture is reset
                if (leftTimer <= 0 && rightTimer <= 0 && upTimer <= 0 && downTimer <= 0) {
                    buttonPressed = false;
                    buttonLatched = false;
                }

                // ownershipTimer runs out only while the ball is in play.
                if (inPlay && ownershipTimer > 0) {
                    ownershipTimer--;
                }

                //gets the player closest to the ball
                findClosestPlayers();

                //let the players follow the ball
                if (updateTeamB) {
                    for (int i = 0; i < playerCount; i++) {
                        teamAPlayers[i].update(this.focusX, this.focusY);
                        teamBPlayers[i].update(this.focusX, this.focusY);
                    }
                } else if (controlledPlayers == teamAPlayers) {
                    for (int i = 0; i < playerCount; i++) {
                        teamAPlayers[i].update(this.focusX, this.focusY);
                    }
                } else {
                    for (int i = 0; i < playerCount; i++) {
                        teamBPlayers[i].update(this.focusX, this.focusY);
                    }
                }

                //moves the ball and the camera
                updateCamera();

                /*
                 * ******************************************************************
                 * Ball out of the field, goals and posts
                 * *******************************************************************
                 */

                if (focusY < 0) {
                    // Within 2 px of a post the ball bounces back and stays in play.
                    if (focusX >= (leftGoalX - (2 << 8)) && focusX <= (leftGoalX + (2 << 8))) {
                        //hits the left post
                        focusY = 0;
                        velocityX >>= 1;
                        // At this line the bounce halves both speeds; at the opposite line only
                        // the y speed is reversed.
                        velocityY = -velocityY >> 1;

                    } else if (focusX >= (rightGoalX - (2 << 8)) && focusX <= (rightGoalX + (2 << 8))) {
                        //hits the right post
                        focusY = 0;
                        velocityX >>= 1;
                        velocityY = -velocityY >> 1;

                    } else if (focusX > leftGoalX && focusX < rightGoalX) {
                        // Between the posts at line 0 it is a goal for team B (16).
                        nextState = 16;
                        setState(26);
                        return false;
                    } else {
                        // Outside the posts, team A gets a goal kick (17), unless team A last held
                        // the ball: then team B gets a corner, 5 left of the centre or 6 right of
                        // it.
                        nextState = 17;
                        if (selectedPlayer != null && selectedPlayer.teammates == teamAPlayers) {
                            nextState = (focusX < (fieldWidth << 7)) ? 5 : 6;
                        }
                        // A goal kick passes through state 17 for one frame before state 26, while
                        // corners go to 26 at once.
                        setState(nextState == 17 ? 17 : 26);
                        return false;
                    }
                } else if (focusY > fieldHeight << 8) {
                    if (focusX >= (leftGoalX - (2 << 8)) && focusX <= (leftGoalX + (2 << 8))) {
                        focusY = fieldHeight << 8;
                        velocityY = -velocityY;
                    } else if (focusX >= (rightGoalX - (2 << 8)) && focusX <= (rightGoalX + (2 << 8))) {
                        focusY = fieldHeight << 8;
                        velocityY = -velocityY;
                    } else if (focusX > leftGoalX && focusX < rightGoalX) {
                        nextState = 15;
                        setState(26);
                        return false;
                    } else {
                        nextState = 18;
                        if (selectedPlayer != null && selectedPlayer.teammates == teamBPlayers) {
                            nextState = (focusX < (fieldWidth << 7)) ? 3 : 4;
                        }
                        setState(nextState == 18 ? 18 : 26);
                        return false;
                    }
                }
                //the side lines are just normal throw-ins
                else if (focusX < 0) {
                    // The team that last held the ball loses the throw-in. isAlly marks a team A
                    // player (see kickBall), so team B throws (8).
                    nextState = selectedPlayer.isAlly ? 8 : 7;
                    // There is no return here, so the foul check below still runs this frame.
                    setState(26);
                } else if (focusX > fieldWidth << 8) {
                    nextState = selectedPlayer.isAlly ? 10 : 9;
                    setState(26);
                }

                if (!checkFoul()) {
                    return false;
                }
                return true;

            case 3:
                /*
                 * ******************************************************************
                 * Team A corner kick, left corner
                 * *******************************************************************
                 */

                findClosestPlayers();

                // While aiming, this also turns the kicker toward the aiming point.
                updateCamera();

                if (controlledPlayers == teamAPlayers) {
                    //while aiming, the keys choose the teammate the corner goes to
                    if (powerMeter == 0) {
                        if (leftHeld || upHeld) {
                            selectedIndex++;

                            if (selectedIndex >= playerCount) {
                                selectedIndex = playerCount >> 1;
                            }
                        }
                        if (rightHeld || downHeld) {
                            selectedIndex--;
                            if (selectedIndex <= 5) {
                                selectedIndex = playerCount - 1;
                            }
                        }

                        // The aim is 2 px left of the chosen teammate.
                        targetFocusX = teamAPlayers[selectedIndex].fineX - (2 << 8);
                        targetFocusY = teamAPlayers[selectedIndex].fineY;

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            // powerMeter 1 starts the charge, which grows by 8 per frame from the
                            // next frame on.
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        // 0..255 becomes 176..303, e.g. 81 after ten frames gives 40 + 176 = 216.
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        // The pixel offset to the aim times the power lands in 1/256 px. A power
                        // of 256 would hit the aim exactly, 176 falls 31% short and 303 goes 18%
                        // past; kickTowards then adds 11 / 8 and caps the length.
                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamAPlayers[1], x, y);
                        powerMeter = 0;
                    }
                } else {
                    // The computer takes the corner after 20 frames.
                    if (frameCounter > 20) {
                        setState(2);

                        teamAPlayers[activePlayerIndex].fineX = focusX;
                        teamAPlayers[activePlayerIndex].fineY = focusY;

                        //the computer kicks somewhere in front of the goal
                        x = leftGoalX + nextRandom(rightGoalX - leftGoalX);
                        y = (fieldHeight - 30 - nextRandom(130)) << 8;
                        targetFocusX = x;
                        targetFocusY = y;
                        kickTowards(teamAPlayers[activePlayerIndex], x, y);
                    }
                }
                return true;

            case 4:
                /*
                 * ******************************************************************
                 * Team A corner kick, right corner
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (controlledPlayers == teamAPlayers) {
                    //while aiming, the keys choose the teammate the corner goes to
                    if (powerMeter == 0) {
                        if (leftHeld || upHeld) {
                            selectedIndex++;

                            if (selectedIndex >= playerCount) {
                                selectedIndex = playerCount >> 1;
                            }
                        }
                        if (rightHeld || downHeld) {
                            selectedIndex--;
                            if (selectedIndex <= 5) {
                                selectedIndex = playerCount - 1;
                            }
                        }

                        targetFocusX = teamAPlayers[selectedIndex].fineX - (2 << 8);
                        targetFocusY = teamAPlayers[selectedIndex].fineY;

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamAPlayers[1], x, y);
                        powerMeter = 0;
                    }
                } else {
                    if (frameCounter > 20) {
                        setState(2);

                        teamAPlayers[activePlayerIndex].fineX = focusX;
                        teamAPlayers[activePlayerIndex].fineY = focusY;

                        //the computer kicks somewhere in front of the goal
                        x = leftGoalX + nextRandom(rightGoalX - leftGoalX);
                        y = (fieldHeight - 30 - nextRandom(130)) << 8;
                        targetFocusX = x;
                        targetFocusY = y;
                        kickTowards(teamAPlayers[activePlayerIndex], x, y);
                    }
                }
                return true;

            case 5:
                /*
                 * ******************************************************************
                 * Team B corner kick, left corner
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (controlledPlayers == teamBPlayers) {
                    //while aiming, the keys choose the teammate the corner goes to
                    if (powerMeter == 0) {
                        if (leftHeld || upHeld) {
                            selectedIndex++;

                            if (selectedIndex >= playerCount) {
                                selectedIndex = playerCount >> 1;
                            }
                        }
                        if (rightHeld || downHeld) {
                            selectedIndex--;
                            if (selectedIndex <= 5) {
                                selectedIndex = playerCount - 1;
                            }
                        }

                        targetFocusX = teamBPlayers[selectedIndex].fineX - (2 << 8);
                        targetFocusY = teamBPlayers[selectedIndex].fineY;

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamBPlayers[activePlayerIndex].fineX = focusX;
                        teamBPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamBPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);

                    teamBPlayers[activePlayerIndex].fineX = focusX;
                    teamBPlayers[activePlayerIndex].fineY = focusY;

                    //the computer kicks somewhere in front of the goal
                    x = leftGoalX + nextRandom(rightGoalX - leftGoalX);
                    // The computer's point lies between the posts, 30..159 px from line 0.
                    y = (30 + nextRandom(130)) << 8;
                    targetFocusX = x;
                    targetFocusY = y;
                    kickTowards(teamBPlayers[activePlayerIndex], x, y);
                }
                return true;

            case 6:
                /*
                 * ******************************************************************
                 * Team B corner kick, right corner
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();
                if (controlledPlayers == teamBPlayers) {
                    //while aiming, the keys choose the teammate the corner goes to
                    if (powerMeter == 0) {
                        if (leftHeld || upHeld) {
                            selectedIndex++;

                            if (selectedIndex >= playerCount) {
                                selectedIndex = playerCount >> 1;
                            }
                        }
                        if (rightHeld || downHeld) {
                            selectedIndex--;
                            if (selectedIndex <= 5) {
                                selectedIndex = playerCount - 1;
                            }
                        }

                        targetFocusX = teamBPlayers[selectedIndex].fineX - (2 << 8);
                        targetFocusY = teamBPlayers[selectedIndex].fineY;

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamBPlayers[activePlayerIndex].fineX = focusX;
                        teamBPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamBPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);

                    teamBPlayers[activePlayerIndex].fineX = focusX;
                    teamBPlayers[activePlayerIndex].fineY = focusY;

                    //the computer kicks somewhere in front of the goal
                    x = leftGoalX + nextRandom(rightGoalX - leftGoalX);
                    y = (30 + nextRandom(130)) << 8;
                    targetFocusX = x;
                    targetFocusY = y;
                    kickTowards(teamBPlayers[activePlayerIndex], x, y);
                }
                return true;

            case 7:
                /*
                 * ******************************************************************
                 * Team A throw-in on the left side
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (controlledPlayers == teamAPlayers) {
                    // The aim moves 2 px per frame for each key held and stays 1 px inside the
                    // field; updateCamera also pulls it back within maxFollowDistance of the ball.
                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = (fieldWidth - 1) << 8;
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = (fieldHeight - 1) << 8;
                            }
                        }


                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamAPlayers[activePlayerIndex].fineX = focusX;
                        teamAPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamAPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    kickBall(teamAPlayers[activePlayerIndex], false);
                }
                return true;

            case 9:
                /*
                 * ******************************************************************
                 * Team A throw-in on the right side
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (controlledPlayers == teamAPlayers) {
                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = ((fieldWidth - 1) << 8);
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = (fieldHeight - 1) << 8;
                            }
                        }


                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamAPlayers[activePlayerIndex].fineX = focusX;
                        teamAPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamAPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    kickBall(teamAPlayers[activePlayerIndex], false);
                }
                return true;

            case 8:
                /*
                 * ******************************************************************
                 * Team B throw-in on the left side
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (teamBPlayers == controlledPlayers) {
                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = (fieldWidth - 1) << 8;
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = (fieldHeight - 1) << 8;
                            }
                        }


                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamBPlayers[activePlayerIndex].fineX = focusX;
                        teamBPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamBPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    kickBall(teamBPlayers[activePlayerIndex], false);
                }
                return true;

            case 10:
                /*
                 * ******************************************************************
                 * Team B throw-in on the right side
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                if (teamBPlayers == controlledPlayers) {
                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = ((fieldWidth - 1) << 8);
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = ((fieldHeight - 1) << 8);
                            }
                        }


                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter >>= 1;

                        //maps the power to 176..303
                        powerMeter += 128;
                        powerMeter += 48;

                        setState(2);

                        teamBPlayers[activePlayerIndex].fineX = focusX;
                        teamBPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamBPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    kickBall(teamBPlayers[activePlayerIndex], false);
                }
                return true;

            case 11:
                /*
                 * ******************************************************************
                 * Team A free kick
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                //the kicker is always the second player
                activePlayerIndex = 1;

                if (teamAPlayers == controlledPlayers) {
                    //places the kicker beside the ball, by the direction he faces
                    if (teamAPlayers[activePlayerIndex].frame == 0) {
                        teamAPlayers[activePlayerIndex].fineX = focusX + (9 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY + (3 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 1) {
                        teamAPlayers[activePlayerIndex].fineX = focusX + (7 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY + (7 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 2) {
                        teamAPlayers[activePlayerIndex].fineX = focusX + (7 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY - (2 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 3) {
                        teamAPlayers[activePlayerIndex].fineX = focusX - (4 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY + (4 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 4) {
                        teamAPlayers[activePlayerIndex].fineX = focusX - (5 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY + (7 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 5) {
                        teamAPlayers[activePlayerIndex].fineX = focusX - (3 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY - (1 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 6) {
                        teamAPlayers[activePlayerIndex].fineX = focusX + (2 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY + (8 << 8);
                    } else if (teamAPlayers[activePlayerIndex].frame == 7) {
                        teamAPlayers[activePlayerIndex].fineX = focusX + (2 << 8);
                        teamAPlayers[activePlayerIndex].fineY = focusY - (2 << 8);
                    }

                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = ((fieldWidth - 1) << 8);
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = ((fieldHeight - 1) << 8);
                            }
                        }

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        // Free kicks scale harder than corners: (p + 64) * 2 runs from 146
                        // (released at once, p 9) to 638, which is 57%..249% of the aim offset
                        // before kickTowards.
                        powerMeter += 64;
                        powerMeter *= 2;

                        setState(2);

                        teamAPlayers[activePlayerIndex].fineX = focusX;
                        teamAPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamAPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    // With kickForward true, the computer shoots when within 150 px of the goal it
                    // attacks.
                    kickBall(teamAPlayers[activePlayerIndex], true);
                }
                return true;

            case 12:
                /*
                 * ******************************************************************
                 * Team B free kick
                 * *******************************************************************
                 */

                findClosestPlayers();

                updateCamera();

                //the kicker is always the second player
                activePlayerIndex = 1;


                if (teamBPlayers == controlledPlayers) {
                    //places the kicker beside the ball, by the direction he faces
                    if (teamBPlayers[activePlayerIndex].frame == 0) {
                        teamBPlayers[activePlayerIndex].fineX = focusX + (9 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY + (3 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 1) {
                        teamBPlayers[activePlayerIndex].fineX = focusX + (7 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY + (7 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 2) {
                        teamBPlayers[activePlayerIndex].fineX = focusX + (7 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY - (2 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 3) {
                        teamBPlayers[activePlayerIndex].fineX = focusX - (4 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY + (4 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 4) {
                        teamBPlayers[activePlayerIndex].fineX = focusX - (5 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY + (7 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 5) {
                        teamBPlayers[activePlayerIndex].fineX = focusX - (3 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY - (1 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 6) {
                        teamBPlayers[activePlayerIndex].fineX = focusX + (2 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY + (8 << 8);
                    } else if (teamBPlayers[activePlayerIndex].frame == 7) {
                        teamBPlayers[activePlayerIndex].fineX = focusX + (2 << 8);
                        teamBPlayers[activePlayerIndex].fineY = focusY - (2 << 8);
                    }

                    if (powerMeter == 0) {
                        //moves the aiming point
                        if (leftHeld) {
                            targetFocusX -= (2 << 8);
                            if (targetFocusX < 1 << 8) {
                                targetFocusX = 1 << 8;
                            }
                        }
                        if (rightHeld) {
                            targetFocusX += (2 << 8);
                            if (targetFocusX > ((fieldWidth - 1) << 8)) {
                                targetFocusX = ((fieldWidth - 1) << 8);
                            }
                        }
                        if (upHeld) {
                            targetFocusY -= (2 << 8);
                            if (targetFocusY < (1 << 8)) {
                                targetFocusY = (1 << 8);
                            }
                        }
                        if (downHeld) {
                            targetFocusY += (2 << 8);
                            if (targetFocusY > ((fieldHeight - 1) << 8)) {
                                targetFocusY = ((fieldHeight - 1) << 8);
                            }
                        }

                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    powerMeter += 8;
                    if (!this.firePressed || powerMeter > 255) {
                        if (powerMeter > 255) {
                            powerMeter = 255;
                        }
                        powerMeter += 64;
                        powerMeter *= 2;

                        setState(2);

                        teamBPlayers[activePlayerIndex].fineX = focusX;
                        teamBPlayers[activePlayerIndex].fineY = focusY;

                        x = (targetFocusX - focusX) >> 8;
                        y = (targetFocusY - focusY) >> 8;

                        x *= powerMeter;
                        y *= powerMeter;

                        x += focusX;
                        y += focusY;
                        kickTowards(teamBPlayers[activePlayerIndex], x, y);
                        powerMeter = 0;
                    }
                } else if (frameCounter > 20) {
                    setState(2);
                    kickBall(teamBPlayers[activePlayerIndex], true);
                }
                return true;

            case 13:
                /*
                 * ******************************************************************
                 * Team A goal kick
                 * *******************************************************************
                 */
                if (teamAPlayers == controlledPlayers) {
                    // Only the controlled team's keeper is driven by fire here.
                    if (powerMeter == 0) {
                        if (firePressed) {
                            // Fire counts only while the keeper faces 2, 5 or 7, down into the
                            // field. In any case the frame ends at once.
                            if (controlledPlayers[0].frame != 1 && controlledPlayers[0].frame != 4 && controlledPlayers[0].frame != 6 && controlledPlayers[0].frame != 0 && controlledPlayers[0].frame != 3) {
                                this.powerMeter = 1;
                                game.halfTime = false;
                            }
                            return true;
                        }
                    } else {
                        this.powerMeter += 8;
                        if (this.powerMeter > 255 || !this.firePressed) {
                            if (this.powerMeter > 255) {
                                this.powerMeter = 255;
                            }
                            // 0..255 becomes 128..255.
                            this.powerMeter >>= 1;

                            this.powerMeter += 128;

                            //the power chooses how far up the team the ball goes
                            int v = (this.powerMeter * playerCount) / 288;
                            if (v < 2) {
                                v = 2;
                            }
                            if (v >= (playerCount - 2)) {
                                v = (playerCount - 3);
                            }

                            v += nextRandom(2);

                            kickTowards(controlledPlayers[0], controlledPlayers[v].fineX, controlledPlayers[v].fineY);
                            inPlay = true;
                            // state is set directly rather than through setState, so frameCounter
                            // and every position stay as they are.
                            this.state = 2;
                            this.powerMeter = 0;
                            return true;
                        }
                    }
                }

                // Any later reader of firePressed in this frame sees false.
                if (this.firePressed) {
                    this.firePressed = false;
                }

                // The timers keep running here, but without the double-tap check of state 2.
                if (this.leftHeld) {
                    this.leftTimer = 6;
                } else if (leftTimer > 0) {
                    this.leftTimer--;
                }
                if (this.rightHeld) {
                    this.rightTimer = 6;
                } else if (rightTimer > 0) {
                    this.rightTimer--;
                }
                if (this.upHeld) {
                    this.upTimer = 6;
                } else if (this.upTimer > 0) {
                    this.upTimer--;
                }
                if (this.downHeld) {
                    this.downTimer = 6;
                } else if (downTimer > 0) {
                    this.downTimer--;
                }

                findClosestPlayers();

                // Both teams move during a goal kick, whatever updateTeamB says.
                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].update(this.focusX, this.focusY);
                    teamBPlayers[i].update(this.focusX, this.focusY);
                }

                updateCamera();

                //the side lines are just normal throw-ins
                if (focusX < 0) {
                    nextState = selectedPlayer.isAlly ? 8 : 7;
                    setState(26);
                } else if (focusX > fieldWidth << 8) {
                    nextState = selectedPlayer.isAlly ? 10 : 9;
                    setState(26);
                }

                if (!checkFoul()) {
                    return false;
                }
                return true;

            case 14:
                /*
                 * ******************************************************************
                 * Team B goal kick
                 * *******************************************************************
                 */

                if (teamBPlayers == controlledPlayers) {
                    if (powerMeter == 0) {
                        if (firePressed) {
                            // For team B the accepted frames are 1, 4 and 6, up into the field.
                            if (controlledPlayers[0].frame != 2 && controlledPlayers[0].frame != 5 && controlledPlayers[0].frame != 7 && controlledPlayers[0].frame != 0 && controlledPlayers[0].frame != 3) {
                                this.powerMeter = 1;
                                game.halfTime = false;
                            }
                        }
                    } else {
                        this.powerMeter += 8;
                        if (this.powerMeter > 255 || !this.firePressed) {
                            if (this.powerMeter > 255) {
                                this.powerMeter = 255;
                            }
                            this.powerMeter >>= 1;

                            this.powerMeter += 128;

                            //the power chooses how far up the team the ball goes
                            int v = (this.powerMeter * playerCount) / 288;
                            if (v < 2) {
                                v = 2;
                            }
                            if (v >= (playerCount - 2)) {
                                v = (playerCount - 3);
                            }

                            v += nextRandom(2);

                            kickTowards(controlledPlayers[0], controlledPlayers[v].fineX, controlledPlayers[v].fineY);
                            inPlay = true;
                            this.state = 2;
                            this.powerMeter = 0;
                        }
                    }
                }

                if (this.firePressed) {
                    this.firePressed = false;
                }

                if (this.leftHeld) {
                    this.leftTimer = 6;
                } else if (leftTimer > 0) {
                    this.leftTimer--;
                }
                if (this.rightHeld) {
                    this.rightTimer = 6;
                } else if (rightTimer > 0) {
                    this.rightTimer--;
                }
                if (this.upHeld) {
                    this.upTimer = 6;
                } else if (this.upTimer > 0) {
                    this.upTimer--;
                }
                if (this.downHeld) {
                    this.downTimer = 6;
                } else if (downTimer > 0) {
                    this.downTimer--;
                }

                findClosestPlayers();

                for (int i = 0; i < playerCount; i++) {
                    teamAPlayers[i].update(this.focusX, this.focusY);
                    teamBPlayers[i].update(this.focusX, this.focusY);
                }

                updateCamera();

                //the side lines are just normal throw-ins
                if (focusX < 0) {
                    nextState = selectedPlayer.isAlly ? 8 : 7;
                    setState(26);
                } else if (focusX > fieldWidth << 8) {
                    nextState = selectedPlayer.isAlly ? 10 : 9;
                    setState(26);
                }

                if (!checkFoul()) {
                    return false;
                }
                return true;

            case 15:
                /*
                 * ******************************************************************
                 * Goal team A, team B kicks off
                 * *******************************************************************
                 */

                if (frameCounter > 2) {
                    // After a goal by team A, team B kicks off two frames into this state.
                    setState(1);
                }
                return true;

            case 16:
                /*
                 * ******************************************************************
                 * Goal team B, team A kicks off
                 * *******************************************************************
                 */

                if (frameCounter > 2) {
                    setState(0);
                }
                return true;

            case 17:
                // This is reached for one frame from the goal line check, then goes on through
                // state 26 so the event is announced.
                nextState = 17;
                setState(26);
                return true;

            case 18:
                nextState = 18;
                setState(26);
                return true;

            case 19:
                /*
                 * ******************************************************************
                 * Team A penalty kick
                 * *******************************************************************
                 */

                findClosestPlayers();
                updateCamera();

                if (powerMeter == 0) {
                    // Before the kick, the keeper picks a move every 8..23 frames: 1 walks left, 2
                    // walks right, 0 and 3 stand still.
                    actionTimer--;
                    if (actionTimer <= 0) {
                        actionTimer = 8 + nextRandom(16);
                        actionPhase = nextRandom(4);
                    }

                    //the keeper walks along the goal line
                    if (actionPhase == 1) {
                        teamBPlayers[0].frame = 1;

                        // The walk limits are (fieldWidth - 7) << 7, 3.5 px left of the centre,
                        // and (fieldWidth + 24) << 7, 12 px right of it; with width 384 that is
                        // 188.5..204 px. Reaching one limit turns the walk around.
                        if (teamBPlayers[0].fineX <= (fieldWidth - 7) << 7) {
                            actionPhase = 2;
                        } else {
                            teamBPlayers[0].fineX -= (1 << 8);

                            //steps the walking animation every fourth frame
                            if ((frameCounter & 3) == 0) {
                                teamBPlayers[0].subState++;
                                if (teamBPlayers[0].subState > 2) {
                                    teamBPlayers[0].subState = 0;
                                }
                            }
                        }
                    } else if (actionPhase == 2) {
                        teamBPlayers[0].frame = 4;

                        if (teamBPlayers[0].fineX >= (fieldWidth + 24) << 7) {
                            actionPhase = 1;
                        } else {
                            teamBPlayers[0].fineX += (1 << 8);

                            //steps the walking animation every fourth frame
                            if ((frameCounter & 3) == 0) {
                                teamBPlayers[0].subState++;
                                if (teamBPlayers[0].subState > 2) {
                                    teamBPlayers[0].subState = 0;
                                }
                            }
                        }
                    }
                    //otherwise the keeper stands still
                    else {
                        teamBPlayers[0].frame = 6;
                        teamBPlayers[0].subState = 0;
                    }

                    //the aiming point swings between the goal posts
                    if (movingRight) {
                        // The aim moves 4 px per frame, but only while game.introPhase is 1.
                        if (game.introPhase == 1) {
                            targetX += 4;
                        }
                        // The aim turns back 16 px outside each post. targetX is in whole pixels,
                        // so the fixed point posts are shifted down.
                        if (targetX > ((rightGoalX + (16 << 8)) >> 8)) {
                            targetX = (rightGoalX + (16 << 8)) >> 8;
                            movingRight = false;
                        }
                    } else {
                        if (game.introPhase == 1) {
                            targetX -= 4;
                        }
                        if (targetX < ((leftGoalX - (16 << 8)) >> 8)) {
                            targetX = (leftGoalX - (16 << 8)) >> 8;
                            movingRight = true;
                        }
                    }

                    if (controlledPlayers == teamAPlayers) {
                        //the fire button starts loading the power
                        if (this.firePressed) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    // For the computer kicker, once frameCounter passes 255 it is set back to
                    // 96..255 and the charge starts. The kick follows when it passes 255 again or
                    // the power passes 255, so the power is 1 plus 8 per frame waited, up to 255.
                    if (frameCounter > 255) {
                        frameCounter = 96 + nextRandom(160);
                        powerMeter = 1;
                    }
                    return true;
                }

                keys = 0;
                powerMeter += 8;
                // The human kicker shoots on release or at full power.
                if (controlledPlayers == teamAPlayers) {
                    if (!this.firePressed || powerMeter > 255) {
                        keys = 1;
                    }
                } else if (frameCounter > 255 || powerMeter > 255) {
                    keys = 1;
                }

                if (keys == 1) {
                    if (powerMeter > 255) {
                        powerMeter = 255;
                    }
                    setState(2);

                    //the kick towards the aiming point, scaled by the power
                    x = (targetX << 8);
                    y = (targetY << 8);
                    x -= focusX;
                    y -= focusY;
                    int f = (powerMeter + 153);
                    if (f < 40) {
                        f = 40;
                    }
                    x *= f;
                    y *= f;

                    x >>= 7;
                    y >>= 7;

                    //the computer aims less precisely
                    if (controlledPlayers != teamAPlayers) {
                        // This adds a sideways error of up to ±32 px (8192 = 32 << 8).
                        x += nextRandom(16384) - 8192;
                    }

                    kickTowards(teamAPlayers[activePlayerIndex], x + focusX, y + focusY);

                    // The keeper is put into state 4 at the moment of the kick.
                    teamBPlayers[0].setState(Unit.STATE_DIVE);
                    powerMeter = 0;
                }
                return true;

            case 20:
                /*
                 * ******************************************************************
                 * Team B penalty kick
                 * *******************************************************************
                 */

                findClosestPlayers();
                updateCamera();

                if (powerMeter == 0) {
                    actionTimer--;
                    if (actionTimer <= 0) {
                        actionTimer = 8 + nextRandom(16);
                        actionPhase = nextRandom(4);
                    }

                    //the keeper walks along the goal line
                    if (actionPhase == 1) {
                        teamAPlayers[0].frame = 2;

                        if (teamAPlayers[0].fineX <= (fieldWidth - 7) << 7) {
                            actionPhase = 2;
                        } else {
                            teamAPlayers[0].fineX -= (1 << 8);
                            if ((frameCounter & 3) == 0) {
                                teamAPlayers[0].subState++;
                                if (teamAPlayers[0].subState > 2) {
                                    teamAPlayers[0].subState = 0;
                                }
                            }
                        }
                    } else if (actionPhase == 2) {
                        teamAPlayers[0].frame = 5;

                        if (teamAPlayers[0].fineX >= (fieldWidth + 24) << 7) {
                            actionPhase = 1;
                        } else {
                            teamAPlayers[0].fineX += (1 << 8);
                            if ((frameCounter & 3) == 0) {
                                teamAPlayers[0].subState++;
                                if (teamAPlayers[0].subState > 2) {
                                    teamAPlayers[0].subState = 0;
                                }
                            }
                        }
                    }
                    //otherwise the keeper stands still
                    else {
                        teamAPlayers[0].frame = 7;
                        teamAPlayers[0].subState = 0;
                    }

                    //the aiming point swings between the goal posts
                    if (movingRight) {
                        // Team B's aim moves every frame, without the introPhase check.
                        targetX += 4;
                        if (targetX > ((rightGoalX + (16 << 8)) >> 8)) {
                            targetX = (rightGoalX + (16 << 8)) >> 8;
                            movingRight = false;
                        }
                    } else {
                        targetX -= 4;
                        if (targetX < ((leftGoalX - (16 << 8)) >> 8)) {
                            targetX = (leftGoalX - (16 << 8)) >> 8;
                            movingRight = true;
                        }
                    }

                    if (teamBPlayers == controlledPlayers) {
                        //the fire button starts loading the power
                        if (this.firePressed == true) {
                            powerMeter = 1;
                        }
                        return true;
                    }
                    if (frameCounter > 255) {
                        frameCounter = 96 + nextRandom(160);
                        powerMeter = 1;
                    }
                    return true;
                } else {
                    keys = 0;
                    powerMeter += 8;
                    if (teamBPlayers == controlledPlayers) {
                        if (!this.firePressed || this.powerMeter > 255) {
                            keys = 1;
                        }
                    } else if (frameCounter > 255 || this.powerMeter > 255) {
                        keys = 1;
                    }
                }

                if (keys == 1) {
                    if (powerMeter > 255) {
                        powerMeter = 255;
                    }
                    setState(2);

                    //the kick towards the aiming point, scaled by the power
                    x = (targetX << 8);
                    y = (targetY << 8);
                    x -= focusX;
                    y -= focusY;
                    int f = (powerMeter + 153);
                    if (f < 40) {
                        f = 40;
                    }
                    x *= f;
                    y *= f;

                    x >>= 7;
                    y >>= 7;

                    //the computer aims less precisely
                    if (teamBPlayers != controlledPlayers) {
                        x += nextRandom(16384) - 8192;
                    }

                    kickTowards(teamBPlayers[activePlayerIndex], x + focusX, y + focusY);
                    teamAPlayers[0].setState(Unit.STATE_DIVE);
                    powerMeter = 0;
                }
                return true;

            case 22:
                //the warning box slides in, then the free kick of team A follows
                if (warnStep < 3) {
                    // While the box slides 2 px per frame toward minPassDistance, warnStep steps
                    // 0, 1, 2 every other frame. Once the box is there, warnStep becomes 3 and
                    // frameCounter restarts.
                    if (this.frameCounter > 1) {
                        this.frameCounter = 0;
                        warnStep++;
                        if (warnStep > 2) {
                            warnStep = 0;
                        }
                    }
                    passDistance -= 2;
                    if (passDistance < minPassDistance) {
                        passDistance = minPassDistance;
                        warnStep = 3;
                        frameCounter = 0;
                    }
                    return true;
                } else {
                    warnStep = 3;
                    // Team A's free kick starts 50 frames after the box stops; state 23 leads to
                    // team B's free kick the same way.
                    if (frameCounter > 50) {
                        setState(11);
                    }
                    return true;
                }

            case 23:
                //the warning box slides in, then the free kick of team B follows
                if (warnStep < 3) {
                    if (this.frameCounter > 1) {
                        this.frameCounter = 0;
                        warnStep++;
                        if (warnStep > 2) {
                            warnStep = 0;
                        }
                    }
                    passDistance -= 2;
                    if (passDistance < minPassDistance) {
                        passDistance = minPassDistance;
                        warnStep = 3;
                        frameCounter = 0;
                    }
                    return true;
                } else {
                    warnStep = 3;
                    if (frameCounter > 50) {
                        setState(12);
                    }
                    return true;
                }
            case 26:
                // Nobody holds the ball, so it keeps rolling while the event is shown.
                updateCamera();

                //after a goal the ball stays between the posts
                if (this.nextState == 15 || this.nextState == 16) {
                    // After a goal, the ball is kept between the posts.
                    if (this.focusX <= this.leftGoalX) {
                        this.focusX = this.leftGoalX;
                    } else if (this.focusX >= this.rightGoalX) {
                        this.focusX = this.rightGoalX;
                    }
                }
                //otherwise it stays outside of the posts
                else if (this.focusX < (fieldWidth << 7)) {
                    // Otherwise the ball is kept 8 px outside the nearer post.
                    if (this.focusX >= this.leftGoalX - (8 << 8)) {
                        this.focusX = this.leftGoalX - (8 << 8);
                    }
                } else {
                    if (this.focusX <= this.rightGoalX + (8 << 8)) {
                        this.focusX = this.rightGoalX + (8 << 8);
                    }
                }

                // This waits until game.overlayIndex is 15, then clears halfTime and enters the
                // stored state.
                if (game.overlayIndex == 15) {
                    System.out.println("after free move: " + nextState);
                    game.halfTime = false;
                    setState(nextState);
                    nextState = -1;
                }

                return true;
        }
        return true;
    }

    /**
     * Stops play if a foul happened in this frame: a foul in the penalty area
     * gives a penalty, otherwise a warning or a free kick follows.
     *
     * @return false if play was stopped
     */
    private boolean checkFoul() {
        // foulPending 1 favours team A; any other nonzero value favours team B.
        if (foulPending != 0) {
            if (foulPending == 1) {
                // The penalty area is within 79 px of the line and 98..287 px across, fixed pixel
                // values not scaled to fieldWidth.
                if ((focusY > (fieldHeight - 79) << 8) && ((focusX > 98 << 8) && (focusX < 287 << 8))) {
                    nextState = 19;
                } else {
                    // nextRandom(255) gives 0..254, and 233 of those values exceed 21, so about
                    // 91% of fouls go straight to the free kick and about 9% show the warning
                    // first (22).
                    if (21 < nextRandom(255)) {
                        nextState = 11;
                    } else {
                        nextState = 22;
                    }
                }
            } else {
                if ((focusY < 79 << 8) && ((focusX > 98 << 8) && (focusX < 287 << 8))) {
                    nextState = 20;
                } else {
                    if (21 < nextRandom(255)) {
                        nextState = 12;
                    } else {
                        nextState = 23;
                    }
                }
            }
            // Every foul goes through state 26, which stores the point where the free kick is
            // taken.
            setState(26);
            return false;
        }
        return true;
    }

    /**
     * Marks the player of each team closest to the ball and lets the
     * controlled team's one go for it
     */
    private void findClosestPlayers() {
        // The strict < keeps the lowest index on a tie, and a player at or beyond 1000000 is never
        // picked, which leaves the index at -1.
        int indexA = -1;
        int bestA = 1000000;
        int indexB = -1;
        int bestB = 1000000;

        int dist;
        int ox = focusX >> 8;
        int oy = focusY >> 8;

        for (int i = 0; i < playerCount; i++) {
            if ((dist = teamAPlayers[i].distanceSquaredTo(ox, oy)) < bestA) {
                bestA = dist;
                indexA = i;
            }

            if ((dist = teamBPlayers[i].distanceSquaredTo(ox, oy)) < bestB) {
                bestB = dist;
                indexB = i;
            }
        }

        for (int i = 0; i < playerCount; i++) {
            // Every player's flags are cleared, then only the nearest player of each team is
            // marked closest to the ball.
            teamAPlayers[i].closestToBall = false;
            teamAPlayers[i].targeted = false;
            teamBPlayers[i].closestToBall = false;
            teamBPlayers[i].targeted = false;
        }

        if (indexA != -1) {
            teamAPlayers[indexA].closestToBall = true;
            // The controlled team's nearest player goes for the ball (state 10) only when all of
            // these hold: his state is below 10, he is not index 0, the squared distance is under
            // 1000, the kick cooldown is over, index 0 does not hold the ball, and his own team
            // does not hold it.
            if (teamAPlayers == controlledPlayers && teamAPlayers[indexA].state < Unit.STATE_STEERED && teamAPlayers[indexA].unitType != Unit.FORM_GOALKEEPER && bestA < 1000 && kickCooldown <= 0 && activePlayerIndex != 0 && (selectedPlayer == null || selectedPlayer.teammates != controlledPlayers)) {
                teamAPlayers[indexA].setState(Unit.STATE_STEERED);
            }
        }

        if (indexB != -1) {
            teamBPlayers[indexB].closestToBall = true;
            if (teamBPlayers == controlledPlayers && teamBPlayers[indexB].state < Unit.STATE_STEERED && teamBPlayers[indexB].unitType != Unit.FORM_GOALKEEPER && bestB < 1000 && kickCooldown <= 0 && activePlayerIndex != 0 && (selectedPlayer == null || selectedPlayer.teammates != controlledPlayers)) {
                teamBPlayers[indexB].setState(Unit.STATE_STEERED);
            }
        }
    }

    /**
     * Moves the ball when nobody holds it, then moves the camera halfway
     * towards the aiming point, the player with the ball or the ball
     */
    private void updateCamera() {
        // Three cases choose the point the camera follows: the aiming point while aiming, the
        // player at activePlayerIndex, or the ball. The ball is moved only in the last case, so it
        // never moves while someone holds it.
        int screenCenterX = cameraX + ((screenWidth >> 1) << 8);
        int screenCenterY = cameraY + ((screenHeight >> 1) << 8);

        int focusPointX, focusPointY;

        if (aiming) {
            focusPointX = targetFocusX - this.focusX;
            focusPointY = targetFocusY - this.focusY;
            //the kicker faces the aiming point
            if (activePlayerIndex != -1) {
                controlledPlayers[activePlayerIndex].frame = Unit.directionOf(focusPointX, focusPointY);
            }

            //keeps the aiming point within the allowed distance
            if (((focusPointX * (focusPointX >> 8)) + (focusPointY * (focusPointY >> 8))) > maxFollowDistance) {
                int sign = ((focusPointX * (focusPointX >> 8)) + (focusPointY * (focusPointY >> 8)));
                if ((sign >>= 8) != 0) {
                    sign = maxFollowDistance / sign;
                }
                focusPointX *= sign;
                focusPointY *= sign;

                focusPointX >>= 8;
                focusPointY >>= 8;
                targetFocusX = this.focusX + focusPointX;
                targetFocusY = this.focusY + focusPointY;
            }
            focusPointX = targetFocusX;
            focusPointY = targetFocusY;

        } else if (activePlayerIndex != -1) {
            // The hasBall flag of team A's player at that index decides which team's player the
            // camera follows.
            if (teamAPlayers[activePlayerIndex].hasBall) {
                focusPointX = teamAPlayers[activePlayerIndex].fineX;
                focusPointY = teamAPlayers[activePlayerIndex].fineY;
            } else {
                focusPointX = teamBPlayers[activePlayerIndex].fineX;
                focusPointY = teamBPlayers[activePlayerIndex].fineY;
            }
        } else {
            focusPointX = this.focusX;
            focusPointY = this.focusY;
            // The ball is stopped at most 16 px beyond a side line and 12 px beyond a goal line,
            // and it loses its speed on that axis.
            if (this.focusX < -(16 << 8)) {
                this.focusX = -(16 << 8);
                velocityX = 0;
            }
            if (focusY < -(12 << 8)) {
                focusY = -(12 << 8);
                velocityY = 0;
            }
            if (this.focusX > (fieldWidth + 16) << 8) {
                this.focusX = (fieldWidth + 16) << 8;
                velocityX = 0;
            }
            if (focusY > (fieldHeight + 12) << 8) {
                focusY = (fieldHeight + 12) << 8;
                velocityY = 0;
            }

            //the ball rises and falls
            lift += brakeX;
            brakeX -= brakeY;
            if (brakeX < -(8 << 8)) {
                brakeX = -(8 << 8);
            }
            if (lift < 0) {
                lift = 0;
            }

            this.focusX += velocityX;
            focusY += velocityY;


            //outside of the field the ball slows down faster
            if (this.focusX < -(6 << 8) || focusY < -(6 << 8) || this.focusX > ((fieldWidth << 8) + (6 << 8)) || focusY > ((fieldHeight << 8) + (6 << 8))) {
                velocityX >>= 1;
                velocityY >>= 1;
            }

            //slows down the ball
            if (velocityX > 0) {
                velocityX -= frictionX;
                if (velocityX < 0) {
                    velocityX = 0;
                }
            } else if (velocityX < 0) {
                velocityX += frictionX;
                if (velocityX > 0) {
                    velocityX = 0;
                }
            }
            if (velocityY > 0) {
                velocityY -= frictionY;
                if (velocityY < 0) {
                    velocityY = 0;
                }
            } else if (velocityY < 0) {
                velocityY += frictionY;
                if (velocityY > 0) {
                    velocityY = 0;
                }
            }

            //on the ground the friction is doubled
            if (lift == 0) {
                if (velocityX > 0) {
                    velocityX -= frictionX;
                    if (velocityX < 0) {
                        velocityX = 0;
                    }
                } else if (velocityX < 0) {
                    velocityX += frictionX;
                    if (velocityX > 0) {
                        velocityX = 0;
                    }
                }
                if (velocityY > 0) {
                    velocityY -= frictionY;
                    if (velocityY < 0) {
                        velocityY = 0;
                    }
                } else if (velocityY < 0) {
                    velocityY += frictionY;
                    if (velocityY > 0) {
                        velocityY = 0;
                    }
                }
            }
        }

        //moves the camera halfway towards the focus point
        focusPointX -= screenCenterX;
        focusPointY -= screenCenterY;
        if (focusPointX > 16 || focusPointX < -16) {
            cameraX += focusPointX >> 1;
        }
        if (focusPointY > 16 || focusPointY < -16) {
            cameraY += focusPointY >> 1;
        }

        //during a penalty the camera shows the goal
        if (state == 19) {
            cameraY += (16 << 8);
        }
        if (state == 20) {
            cameraY -= (16 << 8);
        }


        // The limits are applied last, so the penalty shift never shows anything beyond them.
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    /**
     * Gives the ball to the given player
     *
     * @param selection
     * The player that takes the ball
     * @return false if the ball can not be taken now
     */
    public final boolean selectPlayer(Unit selection) {
        //a ball high in the air can not be taken
        if (lift > 4096) {
            return false;
        }
        // Nobody can take the ball while ownershipTimer runs, e.g. during the six frames after a
        // set piece or after a previous take.
        if (ownershipTimer > 0) {
            return false;
        }
        // When index 0 takes the ball, that team's goal kick starts directly, without setState, so
        // nobody is moved.
        if (selection.unitType == Unit.FORM_GOALKEEPER) {
            inPlay = false;
            state = (selection.teammates == teamAPlayers) ? 13 : 14;
        } else {
            inPlay = true;
            state = 2;
        }
        if (selection.teammates == controlledPlayers) {
            buttonPressed = false;
        }
        //clears the previous holder of the ball
        if (selectedPlayer != null) {
            // The previous holder drops out of states 7 and 10 only if he is a different player.
            if (selectedPlayer != selection) {
                selectedPlayer.hasBall = false;
                if (selectedPlayer.state == Unit.STATE_WITH_BALL || selectedPlayer.state == Unit.STATE_STEERED) {
                    selectedPlayer.setState(Unit.STATE_RETARGET_BALL);
                }
            }
            selectedPlayer.closestToBall = false;
        }
        // The new holder faces the goal he attacks: team A (isAlly) faces down and team B up.
        selection.frame = selection.isAlly ? 7 : 6;
        selection.hasBall = true;
        // unitType is used as the player's index.
        activePlayerIndex = selection.unitType;
        kickCooldown = 0;
        // The ball stops and drops to the ground when it is taken.
        lift = 0;
        velocityX = velocityY = 0;
        selectedPlayer = selection;
        // Six frames of protection, counted once play runs in state 2 with inPlay.
        ownershipTimer = 6;
        leftTimer = rightTimer = upTimer = downTimer = 0;
        return true;
    }

    /**
     * Finds the closest teammate in one of three directions from the player
     *
     * @param targetA
     * The team to search
     * @param player
     * The player that passes
     * @param dirA, dirB, dirC
     * The accepted directions
     * @return The index of the teammate, -1 if none
     */
    public final int findPassTarget(Unit[] targetA, Unit player, int dirA, int dirB, int dirC) {
        // This finds the nearest teammate whose direction from the passer is one of dirA, dirB or
        // dirC. Only the controlled team may pass to index 0.
        int passTarget = -1;
        int targetDistance = 1000000;
        int ht = player.unitType;
        int fx = player.fineX;
        int fy = player.fineY;
        int ox = fx >> 8;
        int oy = fy >> 8;
        int dist;
        int dir;
        int i = 1;
        //the controlled team may also pass to its keeper
        if (player.teammates == controlledPlayers) {
            i = 0;
        }
        for (; i < playerCount; i++) {
            if (i != ht) {
                // The squared distance must exceed 800 (400 << 1), so teammates that close are
                // skipped.
                if (((dist = targetA[i].distanceSquaredTo(ox, oy)) < targetDistance) && (dist > (400) << 1)) {
                    dir = Unit.directionOf(targetA[i].fineX - fx, targetA[i].fineY - fy);
                    if (dir == dirA || dir == dirB || dir == dirC) {

                        targetDistance = dist;
                        passTarget = i;
                    }
                }
            }
        }
        return passTarget;
    }

    /**
     * Kicks the ball in the direction the player faces: a shot at the goal
     * when close to it, otherwise a pass to a teammate in that direction
     *
     * @param player
     * The player that does the kick
     * @param kickForward
     * True if a shot at the goal is allowed
     */
    public final void kickBall(Unit player, boolean kickForward) {
        // This kicks from the player's facing frame: a shot when kickForward allows it near the
        // attacked goal, otherwise a pass toward the facing direction.
        int teammateIndex = -1;
        int dir = player.frame;
        Unit[] teammates;
        // A kick by index 0 ends the goal kick.
        if (player.unitType == Unit.FORM_GOALKEEPER) {
            inPlay = true;
            state = 2;
        }

        if (player.isAlly) {
            teammates = teamAPlayers;
            //close to the goal of team B
            if (kickForward && player.fineY > (fieldHeight - 150) << 8) {
                if (player.teammates == controlledPlayers) {
                    // The human shoots only when facing down, down-left or down-right (7, 2 or 5);
                    // in any other direction he passes.
                    if (dir == 7) {
                        // Before the common scaling, velocityX is -24..+24 px and velocityY
                        // 66..131 px.
                        velocityX = nextRandom(48 << 8) - (24 << 8);
                        velocityY = (66 << 8) + nextRandom(66 << 8);
                        dir = -1;
                    } else if (dir == 2) {
                        velocityY = 66 << 8;
                        velocityX = -(66 << 8) + nextRandom(48 << 8) - (24 << 8);
                        dir = -1;
                    } else if (dir == 5) {
                        velocityX = (66 << 8) + nextRandom(48 << 8) - (24 << 8);
                        velocityY = 66 << 8;
                        dir = -1;
                    }
                }
                //the computer shoots at the goal, a slow player may miss it
                else {
                    // The computer aims anywhere from 12 px outside the left post to 12 px outside
                    // the right post.
                    int center = leftGoalX - (12 << 8) + nextRandom(rightGoalX - leftGoalX + ((12 << 8) * 2));

                    // Lower speed means more misses, e.g. with speed 200 the draws 201..254 miss,
                    // which is 54 of 255, about 21%.
                    if (player.shotAccuracy < nextRandom(255)) {
                        // A miss goes to each side half the time, up to 48 px outside the post.
                        if (nextRandom(32) < (32 >> 1)) {
                            center = leftGoalX - nextRandom(48 << 8);
                        } else {
                            center = rightGoalX + nextRandom(48 << 8);
                        }
                    }

                    velocityX = center - player.fineX;
                    velocityY = (fieldHeight << 8) - player.fineY;
                    // The shot vector is lengthened by a quarter before the scaling and the cap
                    // below.
                    velocityX += velocityX >> 2;
                    velocityY += velocityY >> 2;
                    dir = -1;
                }
            } else {
                if (dir == 7) {
                    velocityX = nextRandom(48 << 8) - (24 << 8);
                    velocityY = (66 << 8) + nextRandom(66 << 8);
                } else if (dir == 2) {
                    velocityY = 66 << 8;
                    velocityX = -(66 << 8) + nextRandom(48 << 8) - (24 << 8);
                } else if (dir == 5) {
                    velocityX = (66 << 8) + nextRandom(48 << 8) - (24 << 8);
                    velocityY = 66 << 8;
                }
            }
        } else {
            teammates = teamBPlayers;
            //close to the goal of team A
            if (kickForward && player.fineY < (150 << 8)) {
                if (player.teammates == controlledPlayers) {
                    if (dir == 6) {
                        velocityX = nextRandom(48 << 8) - (24 << 8);
                        velocityY = -(66 << 8) - nextRandom(66 << 8);
                        dir = -1;
                    } else if (dir == 1) {
                        velocityY = -(66 << 8);
                        velocityX = -(66 << 8) + nextRandom(48 << 8) - (24 << 8);
                        dir = -1;
                    } else if (dir == 4) {
                        velocityX = (66 << 8) + nextRandom(48 << 8) - (24 << 8);
                        velocityY = -(66 << 8);
                        dir = -1;
                    }
                } else {
                    int center = leftGoalX - (12 << 8) + nextRandom(rightGoalX - leftGoalX + ((12 << 8) * 2));
                    if (player.shotAccuracy < nextRandom(255)) {
                        if (nextRandom(32) < (32 >> 1)) {
                            center = leftGoalX - nextRandom(48 << 8);
                        } else {
                            center = rightGoalX + nextRandom(48 << 8);
                        }
                    }

                    velocityX = center - player.fineX;
                    velocityY = 0 - player.fineY;
                    velocityX += velocityX >> 2;
                    velocityY += velocityY >> 2;
                    dir = -1;
                }
            } else {
                if (dir == 6) {
                    velocityX = nextRandom(48 << 8) - (24 << 8);
                    velocityY = -(66 << 8) - nextRandom(66 << 8);
                } else if (dir == 1) {
                    velocityY = -(66 << 8);
                    velocityX = -(66 << 8) + nextRandom(48 << 8) - (24 << 8);
                } else if (dir == 4) {
                    velocityX = (66 << 8) + nextRandom(48 << 8) - (24 << 8);
                    velocityY = -(66 << 8);
                }
            }
        }

        //a pass in the facing direction, aimed at a teammate if there is one
        if (dir == 0) {
            velocityX = -(66 << 8);
            velocityY = 0;
            teammateIndex = findPassTarget(teammates, player, 1, 0, 2);
        } else if (dir == 1) {
            velocityX = -57 << 8;
            velocityY = -57 << 8;
            teammateIndex = findPassTarget(teammates, player, 6, 1, 0);
        } else if (dir == 2) {
            velocityX = -57 << 8;
            velocityY = 57 << 8;
            teammateIndex = findPassTarget(teammates, player, 0, 2, 7);
        } else if (dir == 3) {
            velocityX = 66 << 8;
            velocityY = 0;
            teammateIndex = findPassTarget(teammates, player, 5, 3, 4);
        } else if (dir == 4) {
            velocityX = 57 << 8;
            velocityY = -57 << 8;
            teammateIndex = findPassTarget(teammates, player, 3, 4, 6);
        } else if (dir == 5) {
            velocityX = 57 << 8;
            velocityY = 57 << 8;
            teammateIndex = findPassTarget(teammates, player, 7, 5, 3);
        } else if (dir == 6) {
            velocityX = 0;
            velocityY = -(66 << 8);
            teammateIndex = findPassTarget(teammates, player, 4, 6, 1);
        } else if (dir == 7) {
            velocityX = 0;
            velocityY = 66 << 8;
            teammateIndex = findPassTarget(teammates, player, 2, 7, 5);
        }
        // A found teammate replaces the base vector with the exact offset to him.
        if (teammateIndex != -1) {
            velocityX = teammates[teammateIndex].fineX - player.fineX;
            velocityY = teammates[teammateIndex].fineY - player.fineY;
        }
        // Scaling by 11 / 8 aims the ball 37.5% beyond the target, e.g. 80 px becomes 110 px.
        velocityX *= 11;
        velocityY *= 11;
        velocityX >>= 3;
        velocityY >>= 3;

        //the length of the kick, capped at 250
        int dx = velocityX >> 8;
        int dy = velocityY >> 8;
        int d;
        boolean top;
        // Over 250 the vector is scaled down to length 250 and speedCapped is set, which makes
        // drawBall show the ball three times as high.
        if ((d = FixedMath.sqrt((dx * dx) + (dy * dy))) > 250) {
            velocityX = 250 * velocityX / d;
            velocityY = 250 * velocityY / d;
            d = 250;
            top = true;
        } else {
            top = false;
        }

        speedCapped = top;

        // Short kicks get a boost. Under 60 the vector doubles and d becomes 50. From 60 up to 149
        // it grows by half and d ends at 100 in every case.
        if (d < 150) {
            if (d > 100) {
                d = 150;
            }

            if (d < 60) {
                velocityX += velocityX;
                velocityY += velocityY;
                d = 50;
            } else {
                velocityX += velocityX >> 1;
                velocityY += velocityY >> 1;
                d = 100;
            }
        }

        // Dividing by the length leaves the vector for one unit of length, in 1/256 px.
        if (d != 0) {
            velocityX /= d;
            velocityY /= d;
        }

        // Friction per frame is a quarter of the unit vector on each axis, e.g. 256 gives (16 *
        // 64) >> 4 = 64. An axis whose unit speed is under 16 gets no friction and its speed is
        // set to 0.
        frictionX = (((velocityX >> 4) * 64) >> 4);
        frictionY = (((velocityY >> 4) * 64) >> 4);
        if (frictionX < 0) {
            frictionX = -frictionX;
        }
        if (frictionY < 0) {
            frictionY = -frictionY;
        }
        if (frictionX == 0) {
            velocityX = 0;
        }
        if (frictionY == 0) {
            velocityY = 0;
        }

        // Final speed is the unit vector times (d >> 4), about 1/16 of the kick vector: d 250
        // gives 15. Friction is a quarter of the unit vector, so the ball flies about 4 * (d >> 4)
        // frames before it stops (60 for d 250) and half that on the ground, where friction counts
        // twice.
        d >>= 4;
        velocityX *= d;
        velocityY *= d;

        //the rise of the ball and how fast it falls
        brakeX = velocityX;
        brakeY = frictionX;
        if (brakeX < 0) {
            brakeX = -brakeX;
        }
        if (brakeY < 0) {
            brakeY = -brakeY;
        }
        brakeX = velocityY > 0 ? brakeX + velocityY : (brakeX - velocityY);
        brakeY = frictionX > 0 ? (brakeY + frictionY) : (brakeY - frictionY);
        brakeY *= 3;
        brakeX >>= 1;
        if (brakeX > 1300) {
            brakeX = 1300;
        }
        if (brakeY < 170) {
            brakeY = 170;
        }

        // The ball already moves one step in this call, so it has left the kicker before the next
        // frame.
        this.focusX += velocityX;
        this.focusY += velocityY;

        //nobody holds the ball now
        kickCooldown = 100;
        activePlayerIndex = -1;
        player.closestToBall = false;
        player.hasBall = false;

        player.setState(Unit.STATE_RETARGET_BALL);
    }

    /**
     * Kicks the ball towards the given point
     *
     * @param player
     * The player that does the kick
     * @param targetX2, targetY2
     * The point the ball is kicked to
     */
    public final void kickTowards(Unit player, int targetX2, int targetY2) {
        // This works like kickBall but aims at a given point. It does no pass search and no
        // short-kick boost, the length is floored at 100 instead, and kickCooldown is left
        // unchanged.
        velocityX = targetX2 - this.focusX;
        velocityY = targetY2 - this.focusY;

        // Scaling by 11 / 8 aims the ball 37.5% past the given point.
        velocityX *= 11;
        velocityY *= 11;
        velocityX >>= 3;
        velocityY >>= 3;

        int dx = velocityX >> 8;
        int dy = velocityY >> 8;
        if (player.unitType == Unit.FORM_GOALKEEPER) {
            inPlay = true;
            state = 2;
        }

        //the length of the kick, capped at 250
        int d;
        boolean top;
        if ((d = FixedMath.sqrt((dx * dx) + (dy * dy))) > 250) {
            velocityX = 250 * velocityX / d;
            velocityY = 250 * velocityY / d;
            d = 250;
            top = true;
        } else {
            top = false;
        }
        speedCapped = top;

        // With the floor of 100, a short kick moves at 6/100 of its vector and stops after about
        // 24 frames in the air, 4 * (100 >> 4).
        if (d < 100) {
            d = 100;
        }

        if (d != 0) {
            velocityX /= d;
            velocityY /= d;
        }

        frictionX = (((velocityX >> 4) * 64) >> 4);
        frictionY = (((velocityY >> 4) * 64) >> 4);
        if (frictionX < 0) {
            frictionX = -frictionX;
        }
        if (frictionY < 0) {
            frictionY = -frictionY;
        }
        if (frictionX == 0) {
            velocityX = 0;
        }
        if (frictionY == 0) {
            velocityY = 0;
        }

        d >>= 4;
        velocityX *= d;
        velocityY *= d;

        //the rise of the ball and how fast it falls
        brakeX = velocityX;
        brakeY = frictionX;
        if (brakeX < 0) {
            brakeX = -brakeX;
        }
        if (brakeY < 0) {
            brakeY = -brakeY;
        }
        brakeX = velocityY > 0 ? brakeX + velocityY : (brakeX - velocityY);
        brakeY = frictionX > 0 ? (brakeY + frictionY) : (brakeY - frictionY);
        brakeY *= 3;
        brakeX >>= 1;
        if (brakeX > 1300) {
            brakeX = 1300;
        }
        if (brakeY < 170) {
            brakeY = 170;
        }

        this.focusX += velocityX;
        this.focusY += velocityY;

        //nobody holds the ball now
        activePlayerIndex = -1;
        player.closestToBall = false;
        player.hasBall = false;

        player.setState(Unit.STATE_RETARGET_BALL);
    }

    /**
     * Draws the ball and its shadow, a ball in the air is drawn higher than
     * its shadow
     */
    private void drawBall(Graphics g) {
        // Graphics anchor 20 is TOP | LEFT.
        int ox = -cameraX >> 8;
        int oy = -cameraY >> 8;
        int x = ((focusX) >> 8) - (imageWidth >> 1) + ox;
        // This centres the frame on the ball: half the width to the left and half the frame height
        // up.
        int y = ((focusY) >> 8) - (imageHalfHeight >> 1) + oy;

        //if it is up in the air, draws the shadow and moves the ball up
        if (lift > 0) {
            // Clipping to one frame and drawing the image half a frame higher shows only its lower
            // half, the shadow, at the ground point.
            g.setClip(x, y, imageWidth, imageHalfHeight);
            g.drawImage(ballImage, x, y - imageHalfHeight, Graphics.TOP | Graphics.LEFT);

            // The ball is then raised by lift in pixels, and a capped kick raises it by three
            // times that.
            y -= lift >> 8;
            if (speedCapped) {
                y -= lift >> 7;
            }
        }

        g.setClip(x, y, imageWidth, imageHalfHeight);
        // The rolling animation plays only in open play and goal kicks; other states show the
        // still upper half.
        if (state == 2 || state == 13 || state == 14) {
            //the rolling ball
            animator.draw(g, 0, System.currentTimeMillis(), x, y, true);
        } else {
            g.drawImage(ballImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the players sorted by depth with the ball among them, the aiming
     * marks and the power meter.
     *
     * @param g
     * The graphics object used to draw on the current canvas
     */
    public final void paint(Graphics g) {

        int ox = -cameraX >> 8;
        int oy = -cameraY >> 8;

        //indicates if the ball has been drawn
        boolean drawn = false;

        int ballFocusY = focusY;
        // Both teams are interleaved into the scratch arrays, with team A first at each index.
        for (int j = 0, i = 0; j < playerCount; j++) {
            drawOrderPlayers[i] = teamAPlayers[j];
            drawOrderY[i++] = teamAPlayers[j].fineY;
            drawOrderPlayers[i] = teamBPlayers[j];
            drawOrderY[i++] = teamBPlayers[j].fineY;
        }

        //insertion sort of the players by their y
        int total = playerCount << 1;
        for (int i = total - 2; i >= 0; i--) {
            int j;
            int playerY = drawOrderY[i];
            Unit player = drawOrderPlayers[i];
            for (j = i; j < total - 1; j++) {
                if (playerY <= drawOrderY[j + 1]) {
                    break;
                }
                drawOrderY[j] = drawOrderY[j + 1];
                drawOrderPlayers[j] = drawOrderPlayers[j + 1];
            }
            drawOrderY[j] = playerY;
            drawOrderPlayers[j] = player;
        }
        // ballFocusY = focusY - 34 + 1280 = focusY + 1246, so for depth the ball counts as about
        // 4.9 px lower than it is.
        ballFocusY -= 34;
        ballFocusY += (1280);

        // Corners mark the aim with the circle drawn under the players; other set pieces draw
        // markerImage above them further down.
        if (aiming && state >= 3 && state <= 6) {
            int circleImageX = (targetFocusX >> 8) + ox - 8;
            int circleImageY = (targetFocusY >> 8) + oy - 2;
            g.setClip(circleImageX, circleImageY - 5, game.circleMarkYellow.getWidth(), game.circleMarkYellow.getHeight());
            g.drawImage(game.circleMarkYellow, circleImageX, circleImageY - 5, Graphics.TOP | Graphics.LEFT);
        }

        boolean shouldFocus = true;
        if (state == 21 || state == 22 || state == 23) {
            shouldFocus = false;
        }

        //after a goal the scoring team cheers
        if (nextState == 15) {
            for (int i = 0; i < total; i++) {
                if (!drawn && drawOrderPlayers[i].fineY > ballFocusY) {
                    drawn = true;
                    drawBall(g);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (drawOrderPlayers[i].teammates == teamAPlayers) {
                    drawOrderPlayers[i].frame = 8;
                    // Subframe 0 shows for six of every eight frames and 1 for two, offset by the
                    // draw index so neighbours switch at different frames.
                    drawOrderPlayers[i].subState = ((frameCounter + i) & 7) <= 5 ? 0 : 1;
                }
                // The last flag is true only for the player drawn first, the one highest up.
                drawOrderPlayers[i].paint(g, ox, oy, shouldFocus, i == 0);
            }
        } else if (nextState == 16) {
            for (int i = 0; i < total; i++) {
                if (!drawn && drawOrderPlayers[i].fineY > ballFocusY) {
                    drawn = true;
                    drawBall(g);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (drawOrderPlayers[i].teammates == teamBPlayers) {
                    drawOrderPlayers[i].frame = 8;
                    drawOrderPlayers[i].subState = ((frameCounter + i) & 7) <= 5 ? 0 : 1;
                }
                drawOrderPlayers[i].paint(g, ox, oy, shouldFocus, i == 0);
            }
        } else {
            for (int i = 0; i < total; i++) {
                if (!drawn && drawOrderPlayers[i].fineY > ballFocusY) {
                    drawn = true;
                    drawBall(g);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                drawOrderPlayers[i].paint(g, ox, oy, shouldFocus, i == 0);
            }
        }

        //if it wasn't drawn, the ball is in front of all players
        if (!drawn) {
            drawBall(g);
        }

        //draws the pitch layer above the players
        game.pitch.paintBottomLabels(g);

        if (aiming && (state < 3 || state > 6)) {
            //draws the marker on the aiming point
            int x = (targetFocusX >> 8) + ox;
            int y = (targetFocusY >> 8) + oy;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(markerImage, x - (markerImage.getWidth() >> 1), y - (markerImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }

        //draws the penalty aiming point and the power meter
        if (state == 19 || state == 20) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // targetX and targetY are pixels, so they are used without the >> 8 of the fixed point
            // aim.
            g.drawImage(markerImage, targetX - 4 + ox, targetY - 4 + oy, Graphics.TOP | Graphics.LEFT);
            if (powerMeter > 0) {
                g.setColor(0x00000000);
                g.fillRect(10, screenHeight - 13, screenWidth - 20, 5);
                g.setColor(0x00ff0000);
                // The bar width is (screenWidth - 22) * power >> 8, e.g. on a 176 px screen power
                // 255 gives 154 * 255 >> 8 = 153 px.
                g.fillRect(11, screenHeight - 12, ((screenWidth - 22) * powerMeter) >> 8, 3);
            }
        }

        //draws the power meter of the set pieces
        if (state >= 3 && state <= 14 && powerMeter > 0) {
            // While a set piece charges, powerMeter holds the raw 1..255, and after the kick it is
            // 0 again.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00000000);
            g.fillRect(10, screenHeight - 15, screenWidth - 20, 7);
            g.setColor(0x00ff0000);
            g.fillRect(11, screenHeight - 14, ((screenWidth - 22) * powerMeter) >> 8, 5);
        }
    }

    /**
     * Announces the event stored in nextState and counts the goals
     */
    private void announceEvent() {
        // This is called only from setState(26), once per stoppage, so each goal is counted once.
        game.halfTime = true;
        switch (nextState) {
            case 17:
                System.out.println("BALL FEHLSCHUSS");
                // The ball crossed team A's line without a goal, so team A gets a goal kick.
                nextState = 13;
                break;
            case 18:
                System.out.println("BALL FEHLSCHUSS");
                nextState = 14;
                break;
            case 19:
                System.out.println("penalty kick team A");
                // Overlay 2 is used for penalties, 1 for free kicks and warnings, and 0 for goals;
                // the other events show none.
                game.setOverlay((byte) 2);
                return;
            case 20:
                System.out.println("penalty kick team B");
                game.setOverlay((byte) 2);
                return;
            case 11:
                System.out.println("free kick team A");
                game.setOverlay((byte) 1);
                return;
            case 22:
                System.out.println("faul yellow team A");
                game.setOverlay((byte) 1);
                return;
            case 12:
                System.out.println("free kick team B");
                game.setOverlay((byte) 1);
                return;
            case 23:
                System.out.println("faul yellow team B");
                game.setOverlay((byte) 1);
                return;
            case 13:
                System.out.println("goalkeeper team a");
                return;
            case 14:
                System.out.println("goalkeeper team b");
                return;
            case 15:
                System.out.println("goal team a");
                game.setOverlay((byte) 0);
                game.homeGoals++;
                return;
            case 16:
                System.out.println("goal team b");
                game.setOverlay((byte) 0);
                game.awayGoals++;
                return;
            // Throw-ins and corners keep nextState unchanged and show no overlay.
            case 7:
                return;
            case 9:
                return;
            case 8:
                return;
            case 10:
                return;
            case 3:
                return;
            case 5:
                return;
            case 4:
                return;
            case 6:
                return;
            case 25:
                System.out.println("BALL FEHLSCHUSS");
                return;
            case 24:
                System.out.println("BALL GEHALTEN");
                return;
            default:
                return;
        }
    }

    /**
     * Shifts the team B values of one player by the current level, wrapped to
     * 0..255
     */
    private void applyLevel(int index) {
        // Level 1 and penalty shootouts add nothing, and each further level adds 10.
        int displace = 0;
        if (!game.penaltyShootout) {
            displace = (game.level - 1) * 10;
        }

        levelShotAccuracy[index] = Combatant.shotAccuracy[1][index] + displace;
        // Values wrap to 0..255, e.g. 250 at level 3 gives 270 & 255 = 14.
        levelShotAccuracy[index] &= 0xff;
        levelTurnChance[index] = Combatant.turnChance[1][index] + displace;
        levelTurnChance[index] &= 0xff;
        levelAttackBonus[index] = Combatant.attackBonus[1][index] + displace;
        levelAttackBonus[index] &= 0xff;

    }
}
