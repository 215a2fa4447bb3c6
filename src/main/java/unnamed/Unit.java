/*
 * Models one footballer on a pitch measured in fixed point, where 256 units make one pixel, and
 * drives it each tick through a small state machine. update(ballX, ballY) first rebuilds the
 * wanted position from home, a random wander and the ball, then runs the current state. Every
 * change of state goes through setState, which zeroes the per-state counters. Claims on the ball
 * go through game.selectPlayer, after which units of game.controlledPlayers enter STATE_STEERED
 * and all others STATE_WITH_BALL. A holder also writes game.lift and game.focusX/focusY and calls
 * game.kickBall when it shoots, and paint draws the unit and its marks from two sprite sheets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit implements Combatant {

    // Unit states
    public static final int STATE_RETARGET_BALL = 0;
    public static final int STATE_CHASE_BALL = 1;
    public static final int STATE_RETURN_HOME = 2;
    /**
     * A knocked-down unit lies still until update sees more than 20 ticks in this state, then goes
     * back to retargeting the ball.
     */
    public static final int STATE_KNOCKED_DOWN = 3;
    /**
     * In this class only canRush enters this state, and only for goalkeepers.
     */
    public static final int STATE_DIVE = 4;
    /**
     * Entered from the three roaming states once a unit has stayed near an opposing holder for
     * more than reactionTicks.
     */
    public static final int STATE_TACKLE = 5;
    /**
     * A claim by a unit whose teammates are not game.controlledPlayers lands here; a unit of that
     * team gets STATE_STEERED instead.
     */
    public static final int STATE_WITH_BALL = 7;
    /**
     * paint draws the red mark only for states at or above this value, so the steered,
     * steered-tackle and set-piece states must keep the highest numbers.
     */
    public static final int STATE_STEERED = 10;
    public static final int STATE_STEERED_TACKLE = 11;
    /**
     * update has no case for this state, so only the shared position code and the holder's focus
     * code run until some other setState.
     */
    public static final int STATE_SET_PIECE = 12;

    // Formation type
    public static final int FORM_GOALKEEPER = 0;

    // Facing directions / sprite rows
    public static final int FRAME_RIGHT_1 = 0;
    /**
     * Frame values double as sprite rows: paint draws row frame at 34 pixels per row. Each _1 is a
     * straight move along x, _2 adds a move toward smaller y and _3 a move toward larger y.
     */
    public static final int FRAME_RIGHT_2 = 1;
    public static final int FRAME_RIGHT_3 = 2;
    /**
     * moveStep moves the FRAME_RIGHT rows toward smaller fineX and the FRAME_LEFT rows toward
     * larger fineX; directionOf uses the same sense, so a positive dx gives a LEFT frame.
     */
    public static final int FRAME_LEFT_1 = 3;
    public static final int FRAME_LEFT_2 = 4;
    public static final int FRAME_LEFT_3 = 5;
    /**
     * FRAME_UP lowers fineY and FRAME_DOWN raises it.
     */
    public static final int FRAME_UP = 6;
    public static final int FRAME_DOWN = 7;
    /**
     * NONE and DEAD use 29-pixel-wide columns in paint, and moveStep has no case for them, so they
     * never move the unit.
     */
    public static final int FRAME_NONE = 8;
    public static final int FRAME_DEAD = 9;

    /**
     * Taken from game.game; paint reads its circle mark images and a holding keeper clears its
     * halfTime flag.
     */
    public MatchCanvas canvas;
    private Battlefield game;

    // Sprite sheets
    private Image playerImage;
    /**
     * Dive sheet with 34 by 32 pixel cells; the column is subState minus 10 and the row is frame.
     */
    private Image diveImage;

    // Statuses and animation
    public int state; 
    public int unitType; // 0 - goalkeeper, otherwise outfield
    /**
     * Picks the keeper's end, the edge the shot bonuses count from, the opposing array that
     * tackles scan, the start facing and the side named in foulPending.
     */
    public boolean isAlly; // Player's or opponent's team

    public int frame;  // Facing direction / sprite row
    /**
     * Values 0 to 2 are the walk cycle, 3 and 4 are the narrower and the slide cells, and 10 and
     * 11 switch paint to the dive sheet; setState zeroes it.
     */
    public int subState; // Sprite column

    public int homeX, homeY; // Home pos. X, Y
    /**
     * Rebuilt by update on every tick and read back by the next tick's diffX/diffY, so it lags one
     * tick behind the ball.
     */
    public int posX, posY; // Wanted X, Y
    /**
     * Changed by moveStep, the dive and clampPosition; STATE_RETURN_HOME steers it toward
     * posX/posY.
     */
    public int fineX, fineY; // Actual X, Y
    /**
     * Offsets of the ball from posX/posY, not absolute field coordinates; they are fixed once from
     * the home position, so they match field bands exactly only while posX/posY equal home.
     */
    private int rectMinX, rectMaxX, rectMinY, rectMaxY; // Ball acquisition zone
    /**
     * Checked with inclusive bounds in STATE_RETARGET_BALL; a ball outside it sends the unit home.
     */
    private int hitMinX, hitMaxX, hitMinY, hitMaxY; // Zone in which the unit keeps its position
    /**
     * currentStep is re-rolled from this in moveStep.
     */
    private int stepLength; // Base step length
    /**
     * Counts update calls since the last setState; several states reset or preset it themselves to
     * pace decisions every second tick.
     */
    private int stateTicks; // State timer
    /**
     * Set from findPassTarget's result by a holder; paint draws the yellow mark for allied units
     * that have it.
     */
    public boolean targeted; // Marked as a pass target

    /**
     * This class only ever clears it; game.activePlayerIndex is cleared along with it only when
     * the unit is knocked down.
     */
    public boolean hasBall;
    /**
     * Kept between 0 and 12 by the holder's charge cycle and also scales the focus lead in update.
     * Any change of facing resets it, and so does moveStep when a keeper holding the ball hits its
     * box edge.
     */
    private int chargeLevel; // Kick power charge
    /**
     * True on the falling half of the charge cycle, while lift stays 0.
     */
    private boolean recovering; // Charge is falling back

    /**
     * Compared by reference with game.controlledPlayers to tell the player's side, and with
     * game.selectedPlayer.teammates to tell friend from foe; findPassTarget searches it.
     */
    public Unit[] teammates; // Own team
    /**
     * Fixed-point offsets added to home in update, re-rolled whenever wanderTimer runs out.
     */
    private int wanderX, wanderY; // Random wander offset
    /**
     * Set by a holder after 20 carried ticks or by moveStep on the sprint button; moveStep
     * multiplies the step by 11/8 while it is set.
     */
    private boolean sprinting;
    /**
     * Rolled when a computer tackle starts; STATE_STEERED_TACKLE knocks neighbours down
     * regardless.
     */
    private boolean knocksNeighbours; // Tackle also knocks down nearby units

    public int shotAccuracy;
    /**
     * restart clears it; while it is false outfield units never start chasing, and paint needs it
     * for the red mark.
     */
    public boolean closestToBall;
    public boolean mirrored;

    // Unit attributes
    private int skill;
    /**
     * Compared with nextRandom(255) when the unit is knocked down; a lower draw records a foul.
     */
    private int foulChance;
    /**
     * Compared with nextRandom(255) and then with nextRandom(143) in the holder's decision, so the
     * same value passes the second roll more often.
     */
    private int turnChance;

    /**
     * How many near-ball ticks a unit waits before tackling, or before taking a ball an opponent
     * holds; goalkeepers skip the wait in most claim checks.
     */
    private int reactionTicks;
    /**
     * Cleared by setState. It grows by one per passed check, by two when the tackle and claim
     * checks both pass in one tick, and in STATE_CHASE_BALL by eight more while a steered holder
     * stands still.
     */
    private int nearBallTicks; 

    /**
     * Widens the holder's decision roll and adds twice its value near the edge being attacked.
     */
    private int attackBonus;
    /**
     * Ticks until the wander offset is re-rolled; reset to 10 plus nextRandom(50).
     */
    private int wanderTimer; 
    /**
     * Counts moveStep calls down to the next re-roll of currentStep.
     */
    private int stepTimer; 
    private int currentStep; // Current step length
    /**
     * Ticks carried with the ball; past 20 the holder sprints.
     */
    private int carryTicks; 

    /**
     * posX/posY are already in fixed point and become the home position.
     */
    public Unit(Battlefield game, Unit[] units, int posX, int posY,
            int stepLength, String number,
            int shotAccuracy, int skill, int turnChance, int attackBonus, int reactionTicks, int foulChance,
            int unitType,
            boolean isAlly, Image playerImage, Image diveImage,
            boolean mirrored) {

        // The Battlefield exposes its canvas as game.game; both references are kept for the life
        // of the unit.
        this.canvas = game.game;
        this.game = game;

        // Kept by reference, so the identity checks against game.controlledPlayers and
        // selectedPlayer.teammates work.
        this.teammates = units; 
        this.shotAccuracy = shotAccuracy; 

        this.skill = skill;
        this.turnChance = turnChance;
        this.attackBonus = attackBonus;
        this.reactionTicks = reactionTicks;
        this.foulChance = foulChance;
        this.playerImage = playerImage;
        this.diveImage = diveImage;
        this.unitType = unitType;
        this.isAlly = isAlly;
        this.homeX = posX;
        this.homeY = posY;
        this.posX = posX;
        this.posY = posY;
        this.wanderTimer = 0;
        this.wanderX = 0;
        this.wanderY = 0;

        this.stepLength = stepLength;
        // The first re-roll of the step length comes after 50 plus nextRandom(50) steps, so units
        // built together don't change pace in step.
        this.stepTimer = 50 + game.nextRandom(50);
        this.currentStep = this.stepLength;

        // Actual and wanted positions start at home; all zone maths below is relative to this
        // point.
        this.fineX = posX;
        this.fineY = posY;

        // Zones relative to the start position
        rectMinX = -fineX;
        // The outfield X zone spans the whole width. Example: fieldWidth 176 and home x 88 pixels
        // give offsets -22528 to 22528, i.e. -88 to +88 pixels.
        rectMaxX = (game.fieldWidth << 8) - fineX;

        // The keeper zone is the middle 30% to 70% of the width and the tenth of the height at its
        // own end, picked by which half its home lies in.
        if (this.unitType == FORM_GOALKEEPER) {
            // Goalkeeper
            rectMinX = (game.fieldWidth * 3 / 10 << 8) - fineX;
            rectMaxX = (game.fieldWidth * 7 / 10 << 8) - fineX;

            if (fineY < (game.fieldHeight / 2 << 8)) {
                rectMinY = -fineY;
                rectMaxY = (game.fieldHeight * 1 / 10 << 8) - fineY;
            } else {
                rectMinY = (game.fieldHeight * 9 / 10 << 8) - fineY;
                rectMaxY = (game.fieldHeight << 8) - fineY;
            }

            // A keeper's hold zone equals its chase zone, so leaving the chase zone also sends it
            // home.
            hitMinX = rectMinX;
            hitMaxX = rectMaxX;
            hitMinY = rectMinY;
            hitMaxY = rectMaxY;
        } else {
            // 3 zones - home, middle and away
            if (fineY < (game.fieldHeight / 3 << 8)) {
                // Home in the top third gives a chase band from 0 to 40% of the height. Example:
                // fieldHeight 200 and home y 60 pixels give offsets -60 to +20 pixels.
                rectMinY = -fineY;
                rectMaxY = (game.fieldHeight * 4 / 10 << 8) - fineY;
            } else if (fineY < (2 * game.fieldHeight / 3 << 8)) {
                rectMinY = (game.fieldHeight * 2 / 10 << 8) - fineY;
                rectMaxY = (game.fieldHeight * 8 / 10 << 8) - fineY;
            } else {
                rectMinY = (game.fieldHeight * 5 / 10 << 8) - fineY;
                rectMaxY = (game.fieldHeight << 8) - fineY;
            }

            // Position zone is twice the acquisition zone
            hitMinX = rectMinX << 1;
            // Doubling the offsets doubles each side's reach around home; the -60/+20 pixel band
            // above becomes -120/+40 pixels.
            hitMaxX = rectMaxX << 1;

            hitMinY = rectMinY << 1;
            hitMaxY = rectMaxY << 1;
        }

        // restart sets facing, positions and STATE_RETARGET_BALL, so a new unit starts like one
        // after a reset.
        restart();
    }

    /**
     * Drops ball ownership only locally; game.activePlayerIndex is left untouched.
     */
    public final void idle() {
        this.hasBall = false;
        // setState also clears the tick counters and sprinting, so the unit looks for the ball
        // afresh on the next tick.
        setState(STATE_RETARGET_BALL);
    }

    public final void restart() {
        this.hasBall = false;
        this.closestToBall = false;
        // Allies start facing up and opponents down.
        this.frame = isAlly ? FRAME_UP : FRAME_DOWN;
        this.subState = 0;
        this.posX = homeX;
        this.posY = homeY;
        this.wanderX = 0;
        this.wanderY = 0;
        // Here the actual position equals the wanted one, unlike in clampPosition, which scatters
        // it.
        fineX = posX;
        fineY = posY;
        setState(STATE_RETARGET_BALL);
    }

    // Shifts the outfield unit's position with the camera target
    public final void clampPosition() {
        // Goalkeepers are left where they are.
        if (unitType != FORM_GOALKEEPER) {
            posX = homeX;
            posY = homeY;

            int span;
            int rest;
            // shift maps the focus y, from 0 to the full height, onto -128 to 128. Example:
            // fieldHeight 200 with focus at pixel 0 gives (0 - 256) >> 1 = -128, so a home y of
            // 100 pixels (25600) moves up by 128 * 25600 >> 9 = 6400, to 75 pixels.
            int shift = ((game.focusY << 1) / game.fieldHeight - 256) >> 1;
            if (shift < 0) {
                posY += shift * homeY >> 9;
                // Never closer than 16 pixels (4096) to the top edge.
                if (posY < 4096) {
                    posY = 4096;
                }
            } else {
                span = game.fieldHeight << 8;
                // posY ends as homeY plus shift/512 of the distance to the bottom edge, so a full
                // shift pulls a quarter of the way down; the result is capped 16 pixels from the
                // bottom.
                rest = span - homeY - (shift * (span - homeY) >> 9);
                posY = span - rest;
                if (posY > (game.fieldHeight - 16 << 8)) {
                    posY = game.fieldHeight - 16 << 8;
                }
            }

            // The same mapping and limits on x, driven by focusX.
            shift = ((game.focusX << 1) / game.fieldWidth - 256) >> 1;
            if (shift < 0) {
                posX += shift * homeX >> 9;
                if (posX < 4096) {
                    posX = 4096;
                }
            } else {
                span = game.fieldWidth << 8;
                rest = span - homeX - (shift * (span - homeX) >> 9);
                posX = span - rest;
                if (posX > (game.fieldWidth - 16 << 8)) {
                    posX = game.fieldWidth - 16 << 8;
                }
            }

            // The actual position is scattered around the wanted one by 25 minus nextRandom(50)
            // pixels on each axis, so units don't stand in exact lines.
            this.fineX = this.posX + (25 - this.game.nextRandom(50) << 8);
            this.fineY = this.posY + (25 - this.game.nextRandom(50) << 8);
        }
    }

    public final void setState(int state) {
        // Every state starts with subState, stateTicks, nearBallTicks, sprinting and carryTicks at
        // zero; the charge is reset only for the two holder states.
        this.state = state;
        this.subState = 0;
        this.stateTicks = 0;
        this.nearBallTicks = 0;
        this.sprinting = false;
        this.carryTicks = 0;

        switch (this.state) {
            case STATE_RETARGET_BALL:
                break;

            case STATE_CHASE_BALL:
                break;

            case STATE_KNOCKED_DOWN:
                this.frame = FRAME_DEAD;
                this.subState = 0;

                // A knocked-down holder loses the ball and the game's active holder index is
                // cleared.
                if (this.hasBall) {
                    // drops the ball
                    this.hasBall = false;
                    this.game.activePlayerIndex = -1;
                }

                // foulChance is on a 0..255 scale; a hit hands foulPending to this unit's side
                // and records a screen-relative line clamped to 10..fieldWidth-30.
                if (this.game.nextRandom(255) < foulChance) {
                    this.game.foulPending = this.isAlly ? 1 : 2;

                    int line = 20 + ((this.fineX - this.game.cameraX) >> 8);
                    if (line < 10) {
                        line = 10;
                    }

                    if (line > this.game.fieldWidth - 30) {
                        line = this.game.fieldWidth - 30;
                    }

                    // The clamped line is handed over in game.minPassDistance.
                    this.game.minPassDistance = line;
                }
                break;

            // Goalkeeper dive. subState 10/11 select the dive sprite columns and the dive
            // direction used in update(); if the ball is slow (|velocityX| < 200) the dive is
            // cancelled at once.
            case STATE_DIVE:
                // FRAME_RIGHT_1 (row 0) marks the moving phase of the dive in update; the
                // recursive setState calls below leave it in place.
                this.frame = FRAME_RIGHT_1;

                // skill decides whether the keeper dives the right way; a miss dives the
                // opposite way.
                if (this.game.velocityX < 0) {
                    // Ball moving toward smaller x: a draw under skill gives column 11, otherwise
                    // 10; speeds above -200 cancel the dive. Example: velocityX -150 cancels, -200
                    // still dives.
                    if (skill > this.game.nextRandom(255)) {
                        if (this.game.velocityX > -200) {
                            setState(STATE_RETARGET_BALL);
                        } else {
                            this.subState = 11; // moves left
                        }
                    } else {
                        if (this.game.velocityX > -200) {
                            setState(STATE_RETARGET_BALL);
                        } else {
                            this.subState = 10; // moves right
                        }
                    }
                } else if (skill > this.game.nextRandom(255)) {
                    if (this.game.velocityX < 200) {
                        setState(STATE_RETARGET_BALL);
                    } else {
                        this.subState = 10; // moves right
                    }
                } else {
                    if (this.game.velocityX < 200) {
                        setState(STATE_RETARGET_BALL);
                    } else {
                        this.subState = 11; // moves left
                    }
                }
                break;

            // Tackle: column 4 is the slide sprite; with 96 of 255 the slide also knocks down
            // opponents nearby.
            case STATE_TACKLE:
                // Column 4 is the 29-pixel slide cell, which paint draws 3 pixels lower.
                this.subState = 4;

                this.knocksNeighbours = this.game.nextRandom(255) < 96;

                break;

            case STATE_WITH_BALL:
                // The charge starts from zero each time the unit gets the ball.
                this.chargeLevel = 0;
                this.recovering = false;
                break;

            case STATE_STEERED:
            {
                this.chargeLevel = 0;
                this.recovering = false;
            }
            break;

            case STATE_STEERED_TACKLE:
                // Uses the same slide cell as the computer tackle.
                this.subState = 4;
                break;

            case STATE_SET_PIECE:
                // Shown in the FRAME_DEAD row, column 0.
                this.frame = FRAME_DEAD;
                this.subState = 0;
                break;
        }

    }

    // Per-tick update; posX/posY is the ball position
    public final void update(int posX, int posY) {
        // Set by the holder branches; the kick happens after the switch, and only while hasBall.
        boolean shoot = false;

        // The parameters shadow the fields. diffX/diffY use last tick's wanted position and
        // diffFine* the actual position; both must be taken before this.posX is overwritten below.
        int diffX = posX - this.posX;
        int diffY = posY - this.posY;
        int diffFineX = posX - this.fineX;
        int diffFineY = posY - this.fineY;

        // The wanted position is rebuilt from home on every tick; goalkeepers keep home as it is.
        this.posX = this.homeX;
        this.posY = this.homeY;

        if (unitType != FORM_GOALKEEPER) {
            --this.wanderTimer;
            int span;
            int shift;
            if (this.wanderTimer < 0) {
                // A new wander offset is drawn every 10 plus nextRandom(50) ticks.
                this.wanderTimer = 10 + this.game.nextRandom(50);
                this.wanderX = 25 - this.game.nextRandom(50) << 8;
                this.wanderY = 25 - this.game.nextRandom(50) << 8;
            }

            this.posX += this.wanderX;
            this.posY += this.wanderY;

            // Like clampPosition, but driven by the ball and three times as strong: shift spans
            // -384 to 384. Example: fieldHeight 200 with the ball at the bottom (51200) gives
            // (102400 / 200 - 256) * 3 >> 1 = 384, and a home y of 100 pixels becomes 25600 + (384
            // * 25600 >> 9) = 44800, i.e. 175 pixels.
            shift = ((posY << 1) / this.game.fieldHeight - 256) * 3 >> 1;
            if (shift < 0) {
                this.posY += shift * this.homeY >> 9;
                if (this.posY < 4096) {
                    this.posY = 4096;
                }
            } else {
                span = this.game.fieldHeight << 8;
                int rest = span - this.homeY - (shift * (span - this.homeY) >> 9);
                this.posY = span - rest;
                if (this.posY > (this.game.fieldHeight - 16 << 8)) {
                    this.posY = this.game.fieldHeight - 16 << 8;
                }
            }

            // The same on x, using the ball's x.
            shift = ((posX << 1) / this.game.fieldWidth - 256) * 3 >> 1;
            if (shift < 0) {
                this.posX += shift * this.homeX >> 9;
                if (this.posX < 4096) {
                    this.posX = 4096;
                }
            } else {
                span = this.game.fieldWidth << 8;
                int rest = span - this.homeX - (shift * (span - this.homeX) >> 9);
                this.posX = span - rest;
                if (this.posX > (this.game.fieldWidth - 16 << 8)) {
                    this.posX = this.game.fieldWidth - 16 << 8;
                }
            }

            // With the ball out of play the ball pull is dropped, leaving home plus wander.
            if (!this.game.inPlay) {
                this.posX = this.homeX + this.wanderX;
                this.posY = this.homeY + this.wanderY;
                // On a side other than controlledPlayers, allies move halfway toward y 0 and
                // opponents halfway toward the bottom edge. Example: an ally at y 150 pixels goes
                // to 75.
                if (teammates != this.game.controlledPlayers) {
                    if (isAlly) {
                        this.posY = this.posY >> 1;
                    } else {
                        this.posY = (this.game.fieldHeight << 8)
                                - ((this.game.fieldHeight << 8) - this.posY >> 1);
                    }
                }
            }
        }

        // Counted before the state runs, so the first update after setState sees 1.
        ++stateTicks;
        int dist;
        switch (state) {
            case STATE_RETARGET_BALL: {
                // An opponent carries the ball close by: tackle after a while
                if (diffFineX >= -5120 && diffFineY >= -5120 && diffFineX <= 5120 && diffFineY <= 5120 && this.game.activePlayerIndex != -1 && this.game.selectedPlayer != null && this.game.selectedPlayer.teammates != this.teammates) {
                    // Checked when the ball is within 20 pixels (5120) on both axes, someone holds
                    // it and the selected player is on the other team. Example, if the state
                    // doesn't change meanwhile: with reactionTicks 4 the counter reads 1 and 2 on
                    // the first tick (this check plus the claim check), 3 and 4 on the second, and
                    // the tackle starts on the third.
                    ++this.nearBallTicks;
                    if (this.nearBallTicks > this.reactionTicks) {
                        this.setState(STATE_TACKLE);
                        break;
                    }
                }

                // check if the ball is within reach
                dist = 5120;
                if (unitType == FORM_GOALKEEPER) {
                    dist += 2560;
                }

                if (diffFineX >= -dist && diffFineY >= -dist && diffFineX <= dist && diffFineY <= dist) {
                    // There are three cases. If an opponent holds the ball, the unit waits out
                    // reactionTicks (keepers are exempt). If the ball is held but no selected
                    // player is known, the same wait applies. If activePlayerIndex is -1, the unit
                    // claims at once. When a teammate holds the ball nothing is tried.
                    if (this.game.activePlayerIndex != -1) {
                        if (this.game.selectedPlayer != null) {
                            if (this.game.selectedPlayer.teammates != this.teammates) {
                                ++this.nearBallTicks;
                                // The left side is tested first, so selectPlayer is not called
                                // until the wait is over, and the state changes only when it
                                // returns true.
                                if ((this.nearBallTicks > this.reactionTicks || unitType == FORM_GOALKEEPER) && this.game.selectPlayer(this)) {
                                    if (this.teammates == this.game.controlledPlayers) {
                                        this.setState(STATE_STEERED);
                                    } else {
                                        this.setState(STATE_WITH_BALL);
                                    }
                                    break;
                                }
                            }
                        } else {
                            ++this.nearBallTicks;
                            if ((this.nearBallTicks > this.reactionTicks || unitType == FORM_GOALKEEPER) && this.game.selectPlayer(this)) {
                                if (this.teammates == this.game.controlledPlayers) {
                                    this.setState(STATE_STEERED);
                                } else {
                                    this.setState(STATE_WITH_BALL);
                                }
                                break;
                            }
                        }
                    } else if (this.game.selectPlayer(this)) {
                        if (this.teammates == this.game.controlledPlayers) {
                            this.setState(STATE_STEERED);
                        } else {
                            this.setState(STATE_WITH_BALL);
                        }
                        break;
                    }

                }

                // For goalkeepers canRush runs first and may itself switch to STATE_DIVE; when it
                // returns true nothing else happens this tick. Outfield units never call it.
                if (unitType != FORM_GOALKEEPER || !this.canRush()) {
                    if (stateTicks >= 2) {
                        // Decisions run every second tick.
                        this.stateTicks = 0;

                        if (unitType == FORM_GOALKEEPER) {
                            // Halving the offsets lets a keeper react to a ball twice as far out
                            // as its zone. Example: a ball 60 pixels to the side is tested as 30.
                            diffX >>= 1;
                            diffY >>= 1;
                        }

                        // Field units only chase while closest to the ball; the keeper always may.
                        if (this.game.inPlay && this.rectMinX < diffX && this.rectMaxX > diffX && this.rectMinY < diffY && this.rectMaxY > diffY && (this.closestToBall || unitType == FORM_GOALKEEPER)) {
                            this.setState(STATE_CHASE_BALL);
                            this.frame = directionOf(diffFineX, diffFineY);

                            // Preset to 10 after setState zeroed it, so the chase decides again on
                            // the very next tick.
                            this.stateTicks = 10;
                        } else {
                            this.frame = directionOf(diffFineX, diffFineY);
                            // Otherwise the unit faces the ball and stays while the ball is in
                            // play and inside the inclusive hold zone; if not, it heads home.
                            if (!(this.game.inPlay && this.hitMinX <= diffX && this.hitMaxX >= diffX && this.hitMinY <= diffY && this.hitMaxY >= diffY)) {
                                this.setState(STATE_RETURN_HOME);
                            }
                        }
                    }
                }
                break;
            }

            case STATE_CHASE_BALL: {
                if (diffFineX >= -5120 && diffFineY >= -5120 && diffFineX <= 5120 && diffFineY <= 5120 && this.game.activePlayerIndex != -1 && this.game.selectedPlayer != null && this.game.selectedPlayer.teammates != this.teammates) {
                    ++this.nearBallTicks;
                    if (this.nearBallTicks > this.reactionTicks) {
                        this.setState(STATE_TACKLE);
                        break;
                    }
                }

                // A chasing or returning keeper reaches 25 pixels (5120 + 1280), less than the 30
                // pixels it has while retargeting.
                dist = 5120;
                if (unitType == FORM_GOALKEEPER) {
                    dist += 1280;
                }

                if (diffFineX >= -dist && diffFineY >= -dist && diffFineX <= dist && diffFineY <= dist) {
                    if (this.game.activePlayerIndex != -1) {
                        if (this.game.selectedPlayer != null) {
                            if (this.game.selectedPlayer.teammates != this.teammates) {
                                // A steered holder with no direction timer running is standing
                                // still, so the counter gains 8 on top of the usual increment.
                                // With the ball within 20 pixels it grows by 10 per tick, which
                                // also brings on the tackle check above much sooner.
                                if (this.game.selectedPlayer.state == STATE_STEERED && this.game.upTimer == 0 && this.game.downTimer == 0 && this.game.leftTimer == 0 && this.game.rightTimer == 0) {
                                    this.nearBallTicks += 8;
                                }

                                ++this.nearBallTicks;
                                if ((this.nearBallTicks > this.reactionTicks || unitType == FORM_GOALKEEPER) && this.game.selectPlayer(this)) {
                                    if (this.teammates == this.game.controlledPlayers) {
                                        this.setState(STATE_STEERED);
                                    } else {
                                        this.setState(STATE_WITH_BALL);
                                    }
                                    break;
                                }
                            }
                        } else {
                            ++this.nearBallTicks;
                            // Here the keeper path only skips the claim result, not the threshold;
                            // a keeper over the threshold enters a ball state even if selectPlayer
                            // failed.
                            if (this.nearBallTicks > this.reactionTicks && (this.game.selectPlayer(this) || unitType == FORM_GOALKEEPER)) {
                                if (this.teammates == this.game.controlledPlayers) {
                                    this.setState(STATE_STEERED);
                                } else {
                                    this.setState(STATE_WITH_BALL);
                                }
                                break;
                            }
                        }
                    } else if (this.game.selectPlayer(this)) {
                        if (this.teammates == this.game.controlledPlayers) {
                            this.setState(STATE_STEERED);
                        } else {
                            this.setState(STATE_WITH_BALL);
                        }
                        break;
                    }
                }

                // run
                if (unitType != FORM_GOALKEEPER || !this.canRush()) {
                    if (stateTicks >= 2) {
                        this.stateTicks = 0;

                        // ball left the acquisition zone
                        if (!this.game.inPlay || this.rectMinX > diffX || this.rectMaxX < diffX || this.rectMinY > diffY || this.rectMaxY < diffY || !this.closestToBall && unitType != FORM_GOALKEEPER) {
                            this.setState(STATE_RETARGET_BALL);
                            // Preset so the retarget decision runs on the next tick instead of two
                            // ticks later.
                            this.stateTicks = 2;
                            break;
                        }

                        // Walk cycle through cells 0, 1 and 2.
                        ++this.subState;
                        if (this.subState > 2) {
                            this.subState = 0;
                        }

                        this.frame = directionOf(diffFineX, diffFineY);
                    }

                    // Steps every tick in the direction chosen last.
                    moveStep();
                }
                break;
            }

            case STATE_RETURN_HOME: {
                // Back to the home position, watching for the ball
                if (diffFineX >= -5120 && diffFineY >= -5120 && diffFineX <= 5120 && diffFineY <= 5120 && this.game.activePlayerIndex != -1 && this.game.selectedPlayer != null && this.game.selectedPlayer.teammates != this.teammates) {
                    ++this.nearBallTicks;
                    if (this.nearBallTicks > this.reactionTicks) {
                        this.setState(STATE_TACKLE);
                        break;
                    }
                }

                dist = 5120;
                if (unitType == FORM_GOALKEEPER) {
                    dist += 1280;
                }

                if (diffFineX >= -dist && diffFineY >= -dist && diffFineX <= dist && diffFineY <= dist) {
                    if (this.game.activePlayerIndex != -1) {
                        if (this.game.selectedPlayer != null) {
                            if (this.game.selectedPlayer.teammates != this.teammates) {
                                ++this.nearBallTicks;
                                if ((this.nearBallTicks > this.reactionTicks || unitType == FORM_GOALKEEPER) && this.game.selectPlayer(this)) {
                                    if (this.teammates == this.game.controlledPlayers) {
                                        this.setState(STATE_STEERED);
                                    } else {
                                        this.setState(STATE_WITH_BALL);
                                    }
                                    break;
                                }
                            }
                        } else {
                            ++this.nearBallTicks;
                            if ((this.nearBallTicks > this.reactionTicks || unitType == FORM_GOALKEEPER) && this.game.selectPlayer(this)) {
                                if (this.teammates == this.game.controlledPlayers) {
                                    this.setState(STATE_STEERED);
                                } else {
                                    this.setState(STATE_WITH_BALL);
                                }
                                break;
                            }
                        }
                    } else if (this.game.selectPlayer(this)) {
                        if (this.teammates == this.game.controlledPlayers) {
                            this.setState(STATE_STEERED);
                        } else {
                            this.setState(STATE_WITH_BALL);
                        }
                        break;
                    }
                }

                if (unitType != FORM_GOALKEEPER || !this.canRush()) {
                    if (stateTicks >= 2) {
                        this.stateTicks = 0;
                        // A ball coming into range while returning turns the unit back to chasing.
                        if (this.game.inPlay && this.rectMinX < diffX && this.rectMaxX > diffX && this.rectMinY < diffY && this.rectMaxY > diffY && (this.closestToBall || unitType == FORM_GOALKEEPER)) {
                            this.setState(STATE_CHASE_BALL);
                            this.frame = directionOf(diffFineX, diffFineY);
                        } else {
                            // Distance between the actual and the wanted position, per axis.
                            int awayX = this.fineX - this.posX;
                            int awayY = this.fineY - this.posY;
                            if (awayX < 0) {
                                awayX = -awayX;
                            }

                            if (awayY < 0) {
                                awayY = -awayY;
                            }

                            // Keeps walking while either axis is more than two steps off, then
                            // retargets. Example: with currentStep 256 (one pixel) the unit stops
                            // within two pixels. The break skips the setState below.
                            if (awayX > (this.currentStep << 1) || awayY > (this.currentStep << 1)) {
                                this.frame = directionOf(this.posX - this.fineX, this.posY - this.fineY);
                                this.moveStep();
                                ++this.subState;
                                if (this.subState > 2) {
                                    this.subState = 0;
                                }
                                break;
                            }

                            this.setState(STATE_RETARGET_BALL);
                        }
                    }
                }
                break;
            }

            case STATE_KNOCKED_DOWN:
                // The unit gets up once stateTicks reaches 21.
                if (stateTicks > 20) {
                    setState(STATE_RETARGET_BALL);
                }
                break;

            case STATE_DIVE: {
                // frame 0 (FRAME_RIGHT_1) is the moving phase. After it the unit shows
                // FRAME_RIGHT_2 for 11 more ticks, then retargets.
                if (this.frame != 0) {
                    if (stateTicks > 10) {
                        setState(STATE_RETARGET_BALL);
                    }
                } else {
                    if (diffFineX < 0) {
                        diffFineX = -diffFineX;
                    }

                    // Ball within 12 pixels (3072) sideways.
                    if (diffFineX < 3 * 1024) {
                        // An allied keeper blocks a ball moving toward smaller y whose y is less
                        // than 12 pixels below its own; an opposing keeper blocks a ball moving
                        // toward larger y that is less than 12 pixels above it.
                        boolean blocks = (isAlly ? this.game.velocityY < 0 && diffFineY < 3 * 1024
                                : this.game.velocityY > 0 && diffFineY > -3 * 1024);
                        if (blocks) {
                            // Sideways speed halves, and vertical speed reverses and halves. The
                            // shift rounds toward negative infinity, so velocityY 601 becomes -301
                            // and -600 becomes 300.
                            game.velocityX >>= 1;
                            game.velocityY = -game.velocityY >> 1;
                        }
                    }

                    // Column 10 moves toward larger fineX and column 11 toward smaller, by
                    // currentStep each tick and without moveStep's keeper limits.
                    this.fineX = (this.subState == 10) ? (this.fineX + this.currentStep) : (this.fineX - this.currentStep);

                    // After 11 ticks the dive lands: row 1, which paint draws 12 pixels lower, and
                    // the timer restarts.
                    if (stateTicks > 10) {
                        this.frame = FRAME_RIGHT_2;
                        this.stateTicks = 0;
                    }
                }
                break;
            }

            // Sliding tackle: moves each tick, knocks down opponents if knocksNeighbours, and wins a
            // ball within 10 pixels.
            case STATE_TACKLE: {
                // Slides one step in the facing direction each tick.
                this.moveStep();

                // Loops over game.playerCount entries of the opposing array, so that array must
                // hold at least that many units.
                int count = game.playerCount;
                Unit[] others = isAlly ? game.teamBPlayers : game.teamAPlayers;

                // Knock down the units close to the tackle
                if (knocksNeighbours) {
                    for (int i = 0; i < count; i++) {
                        int dx = others[i].fineX - fineX;
                        int dy = others[i].fineY - fineY;
                        // Opponents within 10 pixels (2560) of the tackler on both axes.
                        if (dx >= -2560 && dy >= -2560 && dx <= 2560
                                && dy <= 2560) {
                            if (game.activePlayerIndex != -1) {
                                // Pushes a knocked unit six times its offset further away, only
                                // while someone owns the ball; kickTowards is handed the target
                                // point.
                                game.kickTowards(others[i], others[i].fineX - (dx * 6),
                                        others[i].fineY - (dy * 6));
                            }

                            // The victim's setState drops any ball it holds and may roll a foul
                            // for its side.
                            others[i].setState(STATE_KNOCKED_DOWN);
                        }
                    }
                }

                // Ball within 10 pixels: claim it. The break also skips the timeout on this tick,
                // even when selectPlayer fails.
                if (diffFineX >= -2560 && diffFineY >= -2560 && diffFineX <= 2560
                        && diffFineY <= 2560) {
                    if (game.selectPlayer(this)) {
                        if (teammates == game.controlledPlayers) {
                            setState(STATE_STEERED);
                        } else {
                            setState(STATE_WITH_BALL);
                        }
                    }
                    break;
                }

                // Without the ball the tackle ends after 11 ticks.
                if (stateTicks > 10) {
                    setState(STATE_RETARGET_BALL);
                }
                break;
            }

            case STATE_WITH_BALL: { // Has the ball
                // A keeper that starts a dive from here stops the holder logic for this tick.
                if (unitType == FORM_GOALKEEPER && this.canRush()) {
                    break;
                }

                // Kept so that the charge can be reset when this tick changes facing.
                int oldFrame = frame;
                int markIndex = -1;

                // mark a pass target in the facing direction
                switch (frame) {
                    // Each call passes the facing frame in the middle, flanked by its two
                    // neighbours in the eight-way ring; any other frame marks nobody.
                    case FRAME_RIGHT_1:
                        markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_2, FRAME_RIGHT_1, FRAME_RIGHT_3);
                        break;
                    case FRAME_RIGHT_2:
                        markIndex = game.findPassTarget(teammates, this, FRAME_UP, FRAME_RIGHT_2, FRAME_RIGHT_1);
                        break;
                    case FRAME_RIGHT_3:
                        markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_1, FRAME_RIGHT_3, FRAME_DOWN);
                        break;
                    case FRAME_LEFT_1:
                        markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_3, FRAME_LEFT_1,
                                FRAME_LEFT_2);
                        break;
                    case FRAME_LEFT_2:
                        markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_1,
                                FRAME_LEFT_2, FRAME_UP);
                        break;
                    case FRAME_LEFT_3:
                        markIndex = game.findPassTarget(teammates, this, FRAME_DOWN,
                                FRAME_LEFT_3, FRAME_LEFT_1);
                        break;
                    case FRAME_UP:
                        markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_2,
                                FRAME_UP, FRAME_RIGHT_2);
                        break;
                    case FRAME_DOWN:
                        markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_3,
                                FRAME_DOWN, FRAME_LEFT_3);
                        break;
                }

                // paint draws this mark only for allies.
                if (markIndex != -1) {
                    teammates[markIndex].targeted = true;
                }

                if (unitType == FORM_GOALKEEPER) {
                    // A holding keeper faces down if allied and up otherwise, and waits 60 ticks
                    // before animating.
                    frame = isAlly ? FRAME_DOWN : FRAME_UP;
                    if (stateTicks < 60) {
                        break;
                    }

                    ++subState;
                    if (subState > 2) {
                        subState = 0;
                    }

                    // From tick 71 on, shoot is set on every tick while the keeper keeps the ball,
                    // and canvas.halfTime is cleared with it.
                    if (stateTicks > 70) {
                        shoot = true;
                        this.canvas.halfTime = false;
                    }
                } else if (stateTicks >= 2) {
                    // roll is 0..91+attackBonus; bonuses close to the goal being attacked push it
                    // past 90, which shoots.
                    dist = 92 + this.attackBonus;
                    // Example: attackBonus 20 gives nextRandom(112). In the turning branch, a draw
                    // of 55 plus 40 from the 150-pixel bonus reaches 95 and shoots.
                    int roll = this.game.nextRandom(dist);
                    // turnChance on 0..255 gives a turn-or-shoot decision; a second roll out of
                    // 143 allows a plain shot without turning.
                    if (this.game.nextRandom(255) < this.turnChance) {
                        if (!this.isAlly) {
                            // Opposing holder: within 150 pixels of the bottom edge it adds twice
                            // attackBonus, and within 50 pixels it adds 1000, so the roll always
                            // passes 90.
                            if (this.fineY > this.game.fieldHeight - 150 << 8) {
                                roll += this.attackBonus << 1;
                            }

                            if (this.fineY > this.game.fieldHeight - 50 << 8) {
                                roll += 1000;
                            }

                            // A unit facing FRAME_DOWN is always turned to FRAME_UP here, whatever
                            // the roll, so the shot is reached only from other facings. Rolls
                            // below 30, 60 and 90 pick up, FRAME_RIGHT_2 and FRAME_LEFT_2 in turn.
                            if (roll < 30 || this.frame == FRAME_DOWN) {
                                this.frame = FRAME_UP;
                            } else if (roll < 60) {
                                this.frame = FRAME_RIGHT_2;
                            } else if (roll < 90) {
                                this.frame = FRAME_LEFT_2;
                            } else {
                                // Near a side edge closer than skill pixels, the unit turns
                                // toward the goal before shooting.
                                if ((this.frame == FRAME_LEFT_1 || this.frame == FRAME_LEFT_2 || this.frame == FRAME_LEFT_3)
                                        && this.fineX > this.game.fieldWidth - skill << 8) {
                                    this.frame = FRAME_DOWN;
                                } else if ((this.frame == FRAME_RIGHT_1 || this.frame == FRAME_RIGHT_2
                                        || this.frame == FRAME_RIGHT_3)
                                        && this.fineX < skill << 8) {
                                    this.frame = FRAME_DOWN;
                                }
                                shoot = true;
                            }
                        } else {
                            // An allied holder uses the same bonuses, measured from the top edge:
                            // 150 pixels (38400) and 50 pixels (12800).
                            if (this.fineY < 38400) {
                                roll += this.attackBonus << 1;
                            }

                            if (this.fineY < 12800) {
                                roll += 1000;
                            }

                            // Mirror of the opposing branch: facing FRAME_UP always turns the unit
                            // to FRAME_DOWN.
                            if (roll < 30 || this.frame == FRAME_UP) {
                                this.frame = FRAME_DOWN;
                            } else if (roll < 60) {
                                this.frame = FRAME_RIGHT_3;
                            } else if (roll < 90) {
                                this.frame = FRAME_LEFT_3;
                            } else {
                                if ((this.frame == FRAME_LEFT_1 || this.frame == FRAME_LEFT_2 || this.frame == FRAME_LEFT_3)
                                        && this.fineX > this.game.fieldWidth - skill << 8) {
                                    this.frame = FRAME_UP;
                                } else if ((this.frame == FRAME_RIGHT_1 || this.frame == FRAME_RIGHT_2
                                        || this.frame == FRAME_RIGHT_3)
                                        && this.fineX < skill << 8) {
                                    this.frame = FRAME_UP;
                                }
                                shoot = true;
                            }
                        }
                    } else if (this.game.nextRandom(143) < this.turnChance) {
                        if (!this.isAlly) {
                            if (this.fineY > this.game.fieldHeight - 150 << 8) {
                                roll += this.attackBonus << 1;
                            }

                            if (this.fineY > this.game.fieldHeight - 50 << 8) {
                                roll += 1000;
                            }

                            if (roll > 90) {
                                shoot = true;
                            }
                        } else {
                            if (this.fineY < 38400) {
                                roll += this.attackBonus << 1;
                            }

                            if (this.fineY < 12800) {
                                roll += 1000;
                            }

                            if (roll > 90) {
                                shoot = true;
                            }
                        }
                    }

                    // Restarts the two-tick pace and steps the walk cell.
                    this.stateTicks = 0;
                    ++this.subState;
                    if (this.subState > 2) {
                        this.subState = 0;
                    }
                }

                // Turn away from the side lines
                if (fineX < (5120)) {
                    if (this.frame == FRAME_RIGHT_1) {
                        this.frame = FRAME_LEFT_1;
                    }

                    if (this.frame == FRAME_RIGHT_2) {
                        this.frame = FRAME_UP;
                    }

                    if (this.frame == FRAME_RIGHT_3) {
                        this.frame = FRAME_DOWN;
                    }
                } else if (this.fineX > (game.fieldWidth - 52 << 8)) {
                    if (this.frame == FRAME_LEFT_1) {
                        this.frame = FRAME_RIGHT_1;
                    }

                    if (this.frame == FRAME_LEFT_2) {
                        this.frame = FRAME_UP;
                    }

                    if (this.frame == FRAME_LEFT_3) {
                        this.frame = FRAME_DOWN;
                    }
                }

                // Any turn this tick restarts the charge from zero.
                if (oldFrame != frame) {
                    chargeLevel = 0;
                }

                if (hasBall) {
                    // carryTicks is compared before it grows, so sprinting starts on the 22nd tick
                    // with the ball.
                    this.sprinting = carryTicks++ > 20;
                    if (!this.recovering) {
                        // Charge rises by 2 to 12 then falls by 1 to 0, repeating. lift
                        // peaks at 512 for charge 4, drops to 0 at 8 and beyond, and is 0 while
                        // falling.
                        this.chargeLevel += 2;
                        // Trace: charges 2, 4, 6, 8, 10 and 12 give lift 256, 512, 256, 0, 0 and
                        // 0. The charge then falls from 11 to 0 over 12 ticks with lift 0, and the
                        // rise starts again.
                        if (this.chargeLevel > 12) {
                            this.chargeLevel = 12;
                            this.recovering = true;
                        }

                        // Set power
                        if (this.chargeLevel <= 4) {
                            this.game.lift = (this.chargeLevel << 7);
                        } else {
                            this.game.lift = (8 - this.chargeLevel << 7);
                            if (this.game.lift < 0) {
                                this.game.lift = 0;
                            }
                        }
                    } else {
                        this.chargeLevel -= 1;
                        if (this.chargeLevel <= 0) {
                            this.chargeLevel = 0;
                            this.recovering = false;
                        }

                        this.game.lift = 0;
                    }
                } else {
                    // Losing the ball ends the sprint.
                    sprinting = false;
                }

                // A holder moves every tick in its facing direction.
                moveStep();
                break;
            }

            // The controlled unit: leftTimer/rightTimer and upTimer/downTimer are the input
            // directions; right input combines with up or down into diagonals.
            case STATE_STEERED: { // Steered by the player
                // Records whether any direction is held; it gates walking and charging below.
                boolean moving = false;

                int oldFrame = frame;
                // leftTimer selects the FRAME_RIGHT rows, which moveStep moves toward smaller x,
                // and rightTimer selects the FRAME_LEFT rows; left wins when both run.
                if (game.leftTimer > 0) {
                    frame = game.upTimer > 0 ? FRAME_RIGHT_2 : game.downTimer > 0
                                ? FRAME_RIGHT_3 : FRAME_RIGHT_1;
                    moving = true;
                } else if (this.game.rightTimer > 0) {
                    frame = this.game.upTimer > 0 ? FRAME_LEFT_2 : game.downTimer > 0
                            ? FRAME_LEFT_3 : FRAME_LEFT_1;
                    moving = true;
                } else if (game.upTimer > 0) {
                    frame = FRAME_UP;
                    moving = true;
                } else if (game.downTimer > 0) {
                    frame = FRAME_DOWN;
                    moving = true;
                }

                if (oldFrame != frame) {
                    chargeLevel = 0;
                }

                // Out of play with the other team holding the ball, the steered unit is made to
                // walk in its side's start direction.
                if (!game.inPlay && game.activePlayerIndex != -1 && game.selectedPlayer != null && game.selectedPlayer.teammates != this.teammates) {
                    frame = isAlly ? FRAME_UP : FRAME_DOWN;
                    moving = true;
                }

                if (unitType == FORM_GOALKEEPER && this.canRush()) {
                    break;
                }

                if (!this.hasBall) {
                    // Within 10 pixels while in play, the unit claims the ball; on success
                    // setState(STATE_STEERED) restarts this state with fresh counters.
                    if (game.inPlay && diffFineX >= -2560 && diffFineY >= -2560 && diffFineX <= 2560
                            && diffFineY <= 2560) {
                        if (game.selectPlayer(this)) {
                            if (this.teammates == game.controlledPlayers) {
                                setState(STATE_STEERED);
                            } else {
                                setState(STATE_WITH_BALL);
                            }
                        }
                    } else if (game.firePressed && this.unitType != FORM_GOALKEEPER
                            && diffFineX >= -10240 && diffFineY >= -10240 && diffFineX <= 10240
                            && diffFineY <= 10240 && game.activePlayerIndex != -1
                            && game.selectedPlayer != null
                            && game.selectedPlayer.teammates != this.teammates) {
                        // Fire within 40 pixels (10240) of a ball held by the other team starts a
                        // steered tackle; keepers never do. The break skips walking this tick.
                        setState(STATE_STEERED_TACKLE);
                        break;
                    }

                } else {

                    // A steered holder marks a pass target exactly as the computer holder does.
                    int markIndex = -1;

                    // mark a pass target in the facing direction
                    switch (frame) {
                        case FRAME_RIGHT_1:
                            markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_2, FRAME_RIGHT_1, FRAME_RIGHT_3);
                            break;
                        case FRAME_RIGHT_2:
                            markIndex = game.findPassTarget(teammates, this, FRAME_UP, FRAME_RIGHT_2, FRAME_RIGHT_1);
                            break;
                        case FRAME_RIGHT_3:
                            markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_1, FRAME_RIGHT_3, FRAME_DOWN);
                            break;
                        case FRAME_LEFT_1:
                            markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_3, FRAME_LEFT_1,
                                    FRAME_LEFT_2);
                            break;
                        case FRAME_LEFT_2:
                            markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_1,
                                    FRAME_LEFT_2, FRAME_UP);
                            break;
                        case FRAME_LEFT_3:
                            markIndex = game.findPassTarget(teammates, this, FRAME_DOWN,
                                    FRAME_LEFT_3, FRAME_LEFT_1);
                            break;
                        case FRAME_UP:
                            markIndex = game.findPassTarget(teammates, this, FRAME_LEFT_2,
                                    FRAME_UP, FRAME_RIGHT_2);
                            break;
                        case FRAME_DOWN:
                            markIndex = game.findPassTarget(teammates, this, FRAME_RIGHT_3,
                                    FRAME_DOWN, FRAME_LEFT_3);
                            break;
                    }

                    if (markIndex != -1) {
                        teammates[markIndex].targeted = true;
                    }

                }

                if (moving) {

                    // Walk cells advance every third tick, or every second while sprinting;
                    // sprinting here is the value moveStep left on the previous tick.
                    int stepDelay = 3;
                    if (sprinting) {
                        stepDelay = 2;
                    }

                    if (stateTicks >= stepDelay) {
                        stateTicks = 0;
                        ++subState;
                        if (subState > 2) {
                            subState = 0;
                        }
                    }

                    // Holding and moving runs the same charge cycle as STATE_WITH_BALL.
                    if (hasBall) {
                        if (!recovering) {
                            chargeLevel += 2;
                            if (chargeLevel > 12) {
                                chargeLevel = 12;
                                recovering = true;
                            }

                            // Set power
                            if (this.chargeLevel <= 4) {
                                game.lift = this.chargeLevel << 7;
                            } else {
                                game.lift = (8 - this.chargeLevel << 7);
                                if (game.lift < 0) {
                                    game.lift = 0;
                                }
                            }
                        } else {
                            chargeLevel -= 1;
                            if (chargeLevel <= 0) {
                                chargeLevel = 0;
                                recovering = false;
                            }

                            game.lift = 0;
                        }
                    }
                    moveStep();

                } else {
                    // Standing still drops the charge and ends its falling phase.
                    this.chargeLevel = 0;
                    this.recovering = false;
                }

                // firePressed makes a ball holder in this state shoot at once.
                if (this.game.firePressed) {
                    shoot = true;
                }
                break;
            }

            // Tackle by the controlled unit; unlike STATE_TACKLE it always knocks down
            // neighbours and returns to control after 10 ticks.
            case STATE_STEERED_TACKLE: { // Tackle of the steered unit

                // The slide moves every tick.
                this.moveStep();

                int count = game.playerCount;
                Unit[] others = isAlly ? game.teamBPlayers : game.teamAPlayers;

                // Knock down the units close to the tackle
                for (int i = 0; i < count; i++) {
                    // Same knock-down as STATE_TACKLE, without the random gate.
                    int dx = others[i].fineX - fineX;
                    int dy = others[i].fineY - fineY;
                    if (dx >= -2560 && dy >= -2560 && dx <= 2560
                            && dy <= 2560) {

                        if (game.activePlayerIndex != -1) {
                            game.kickTowards(others[i], others[i].fineX - (dx * 6),
                                    others[i].fineY - (dy * 6));
                        }

                        others[i].setState(STATE_KNOCKED_DOWN);
                    }

                }

                if (diffFineX >= -2560 && diffFineY >= -2560 && diffFineX <= 2560
                        && diffFineY <= 2560) {
                    if (game.selectPlayer(this)) {
                        if (teammates == game.controlledPlayers) {
                            setState(STATE_STEERED);
                        } else {
                            setState(STATE_WITH_BALL);
                        }
                    }
                    break;
                }

                if (stateTicks > 10) {
                    // After 11 ticks control returns to the steered state, even without the ball.
                    setState(STATE_STEERED);
                }
                break;
            }
        }

        // Nastaviť pohľad
        if (hasBall) {

            // power is chargeLevel in pixels, and diagonals use 8/10 of it. Example: chargeLevel
            // 12 gives power 3072 (12 pixels) and diagPower 2457.
            int power = this.chargeLevel << 8;
            int diagPower = 8 * power / 10;

            switch (this.frame) {
                case FRAME_RIGHT_1:
                    // The focus is placed ahead of the holder in its facing direction, with the
                    // same sense as moveStep: FRAME_RIGHT_1 puts it 6 pixels plus power toward
                    // smaller x.
                    game.focusX = this.fineX - 1536 - power;
                    this.game.focusY = this.fineY - 512;
                    break;
                case FRAME_RIGHT_2:
                    game.focusX = this.fineX - 1280 - diagPower;
                    this.game.focusY = this.fineY - 1280 - diagPower;
                    break;
                case FRAME_RIGHT_3:
                    game.focusX = this.fineX - 1024 - diagPower;
                    this.game.focusY = this.fineY + 512 + diagPower;
                    break;
                case FRAME_LEFT_1:
                    game.focusX = this.fineX + 1536 + power;
                    this.game.focusY = this.fineY - 512;
                    break;
                case FRAME_LEFT_2:
                    game.focusX = this.fineX + 1280 + diagPower;
                    this.game.focusY = this.fineY - 1280 - diagPower;
                    break;
                case FRAME_LEFT_3:
                    game.focusX = this.fineX + 1024 + diagPower;
                    this.game.focusY = this.fineY + 512 + diagPower;
                    break;
                case FRAME_UP:
                    game.focusX = this.fineX;
                    this.game.focusY = this.fineY - 2048 - power;
                    break;
                case FRAME_DOWN:
                    game.focusX = this.fineX;
                    this.game.focusY = this.fineY + 512 + power;
                    break;
            }

            // Both coordinates finally move 2 pixels toward the origin.
            game.focusX -= 512;
            this.game.focusY -= 512;
            if (shoot) {
                // The kick comes after the focus and lift have been set this tick.
                this.game.kickBall(this, true);
            }
        }
    }

    // Goalkeeper: starts a dive when the ball comes towards its goal
    private boolean canRush() {
        // Runs only on every fourth frame, when the low two bits of frameCounter are zero.
        if ((this.game.frameCounter & 3) != 0) {
            return false;
        } else if (this.game.state != 2) {
            return false;
        } else {
            if (this.isAlly) {

                // An allied keeper reacts only while focusY is within 96 pixels (24576) of the
                // top; an opposing one only within 96 pixels of the bottom.
                if (this.game.focusY > 24576) {
                    return false;
                }
            } else if (this.game.focusY < (game.fieldHeight - 96 << 8)) {
                return false;
            }

            // focusX must lie between 32 pixels (8192) outside leftGoalX and 32 pixels outside
            // rightGoalX.
            if (this.game.focusX < (this.game.leftGoalX - 8192)) {
                return false;
            } else if (this.game.focusX > (this.game.rightGoalX + 8192)) {
                return false;
            } else if (this.game.activePlayerIndex != -1) {
                return false;
            } else {
                boolean incoming;
                // A ball whose selectedPlayer is on the keeper's own team never triggers a dive.
                // Otherwise allies dive for a ball moving toward smaller y and opponents for one
                // moving toward larger y.
                if (this.game.selectedPlayer != null) {
                    if (this.game.selectedPlayer.teammates != this.teammates) {
                        if (this.isAlly) {
                            incoming = this.game.velocityY < 0;
                        } else {
                            incoming = this.game.velocityY > 0;
                        }
                    } else {
                        incoming = false;
                    }
                } else if (this.isAlly) {
                    incoming = this.game.velocityY < 0;
                } else {
                    incoming = this.game.velocityY > 0;
                }

                if (incoming) {
                    // The dive is entered here. setState may cancel it straight back to
                    // STATE_RETARGET_BALL for a slow ball, yet true is still returned and the
                    // caller skips its tick.
                    this.setState(STATE_DIVE);
                }

                return incoming;
            }
        }
    }

    private void moveStep() {
        // The step used now is read before any re-roll, so a new length shows from the next call.
        int step = currentStep;

        --stepTimer;
        if (stepTimer <= 0) {
            stepTimer = 20 + game.nextRandom(20);
            // Every 20..39 calls the step length is re-rolled to stepLength plus up to a quarter
            // more.
            currentStep = stepLength + game.nextRandom(stepLength >> 2);
        }

        // Sprint: a computer carrier after 20 ticks with the ball, the steered unit on a double tap
        sprinting = this.state == STATE_WITH_BALL && sprinting;
        // A computer holder keeps its sprint only in STATE_WITH_BALL. The controlled side also
        // sprints in STATE_STEERED or STATE_WITH_BALL while buttonPressed. A sprint multiplies the
        // step by 11/8, so 256 becomes 352.
        if (sprinting || (this.state == STATE_STEERED || this.state == STATE_WITH_BALL) && this.teammates == this.game.controlledPlayers && this.game.buttonPressed) {
            this.sprinting = true;
            step = step * 11 >> 3;
        }

        // Diagonals move 7/10 of the step on each axis, close to 1/√2; a step of 352 gives 246.
        int diagX = 7 * step / 10;
        int diagY = 7 * step / 10;
        int center;
        // Frames without a case (NONE, DEAD) don't move.
        switch (frame) {
            case FRAME_RIGHT_1:
                fineX -= step;
                break;
            case FRAME_RIGHT_2:
                fineX -= diagX;
                fineY -= diagY;
                break;
            case FRAME_RIGHT_3:
                fineX -= diagX;
                fineY += diagY;
                break;
            case FRAME_LEFT_1:
                fineX += step;
                break;
            case FRAME_LEFT_2:
                fineX += diagX;
                fineY -= diagY;
                break;
            case FRAME_LEFT_3:
                fineX += diagX;
                fineY += diagY;
                break;
            case FRAME_UP:
                fineY -= step;
                break;
            case FRAME_DOWN:
                fineY += step;
                break;
        }

        // Goalkeeper stays in front of its goal
        if (unitType == FORM_GOALKEEPER) {
            if (this.isAlly) {
                // An allied keeper's y stays between 9 pixels (2304) and 80 pixels (20480);
                // hitting either limit while holding drops the charge.
                if (this.fineY < 2304) {
                    this.fineY = 2304;
                    if (this.hasBall) {
                        this.chargeLevel = 0;
                    }
                } else if (this.fineY > 20480) {
                    this.fineY = 20480;
                    if (this.hasBall) {
                        this.chargeLevel = 0;
                    }
                }

                // center is half the field width in fixed point; x stays within 89 pixels (22784)
                // of it.
                center = game.fieldWidth << 7;
                if (this.fineX > center + 22784) {
                    this.fineX = center + 22784;
                    if (!this.hasBall) {
                        return;
                    }
                } else {
                    // Inside the x limits the method ends without touching the charge; a clamp on
                    // x drops the charge only while holding.
                    if (this.fineX >= center - 22784) {
                        return;
                    }

                    this.fineX = center - 22784;
                    if (!this.hasBall) {
                        return;
                    }
                }

                this.chargeLevel = 0;
                return;
            } else {
                // Opposing keeper: the same 9 to 80 pixel band, measured from the bottom edge.
                if (this.fineY > (game.fieldHeight << 8) - 2304) {
                    this.fineY = (game.fieldHeight << 8) - 2304;
                    if (this.hasBall) {
                        this.chargeLevel = 0;
                    }
                } else if (this.fineY < (game.fieldHeight << 8) - 20480) {
                    this.fineY = (game.fieldHeight << 8) - 20480;
                    if (this.hasBall) {
                        this.chargeLevel = 0;
                    }
                }

                center = game.fieldWidth << 7;
                if (this.fineX > center + 22784) {
                    this.fineX = center + 22784;
                    if (!this.hasBall) {
                        return;
                    }
                } else {
                    if (this.fineX >= center - 22784) {
                        return;
                    }

                    this.fineX = center - 22784;
                    if (!this.hasBall) {
                        return;
                    }
                }

                this.chargeLevel = 0;
                return;
            }
        }
    }

    // Facing direction for a movement vector
    public static int directionOf(int dx, int dy) {
        // The doubled components set a 2:1 boundary: a move is straight when one component is at
        // least twice the other, and diagonal otherwise. Examples: (20, 10) gives FRAME_LEFT_1,
        // (19, 10) gives FRAME_LEFT_3 and (0, 0) gives FRAME_LEFT_1. When both components are
        // negative, an exact 2:1 falls to the diagonal, so (-20, -10) gives FRAME_RIGHT_2.
        int dx2 = dx << 1;
        int dy2 = dy << 1;
        return dx >= 0 ? (dy >= 0 ? (dx >= dy2 ? FRAME_LEFT_1 : (dy >= dx2 ? FRAME_DOWN : FRAME_LEFT_3))
                : (dx >= -dy2 ? FRAME_LEFT_1 : (-dy >= dx2 ? FRAME_UP : FRAME_LEFT_2)))
                : (dy >= 0 ? (-dx >= dy2 ? FRAME_RIGHT_1
                        : (dy >= -dx2 ? FRAME_DOWN : FRAME_RIGHT_3))
                        : (dx < dy2 ? FRAME_RIGHT_1 : (dy < dx2 ? FRAME_UP : FRAME_RIGHT_2)));
    }

    // Squared pixel distance to the given point
    public final int distanceSquaredTo(int x, int y) {
        // x and y are pixels, so the unit's fixed-point position is shifted down first. Example: a
        // unit at pixel (10, 20) and the point (13, 24) give 25.
        int dx = x - (fineX >> 8);
        int dy = y - (fineY >> 8);
        return dx * dx + dy * dy;
    }

    private boolean isOnScreen(int x, int y) {
        // x and y are the sprite's top-left corner. The 20 by 34 box counts as visible unless it
        // lies wholly left of or above the screen, or starts at or beyond the right or bottom
        // edge. Example: x -20 is off and -19 is on.
        if (x + 20 <= 0) {
            return false;
        } else if (x >= game.screenWidth) {
            return false;
        } else if (y + 34 <= 0) {
            return false;
        } else if (y >= game.screenHeight) {
            return false;
        } else {
            return true;
        }
    }

    public final void paint(Graphics g, int px, int py, boolean marks, boolean first) {
        // px and py shift field pixels to screen pixels.
        int unitX = this.fineX >> 8;
        int unitY = this.fineY >> 8;

        // Pass target mark
        if (isAlly && targeted) {
            // The yellow mark is centred over the 20-pixel sprite width: its left edge moves left
            // by half of how much wider than 20 the image is.
            int markX = unitX - 10 - 2 + px;
            int markY = unitY - 3 + py;
            if (marks) {
                g.setClip(markX - ((canvas.circleMarkYellow.getWidth() - 20) / 2), markY - 5, canvas.circleMarkYellow.getWidth(), canvas.circleMarkYellow.getHeight());
                g.drawImage(canvas.circleMarkYellow, markX - ((canvas.circleMarkYellow.getWidth() - 20) / 2), markY - 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (closestToBall && marks) {
            int markX = unitX - 10 + px;
            int markY = unitY + py - 7;

            // The red mark needs closestToBall, marks and a state at or above STATE_STEERED.
            if (state >= STATE_STEERED) {
                g.setClip(markX - ((canvas.circleMarkRed.getWidth() - 20) / 2), markY, canvas.circleMarkRed.getWidth(), canvas.circleMarkRed.getHeight());
                g.drawImage(canvas.circleMarkRed, markX - ((canvas.circleMarkRed.getWidth() - 20) / 2), markY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Rendering sprites
        int spriteX = unitX + px - 10;
        int spriteY = unitY + py - 34;

        if (isOnScreen(spriteX, spriteY)) {

            // Columns 10 and 11 are dive frames of 34x32 drawn from diveImage; frame 1 is drawn 12
            // pixels lower.
            if (subState >= 10) {
                if (frame == FRAME_RIGHT_2) {
                    g.setClip(spriteX, spriteY + 12, 34, 32);
                    // Drawing the whole sheet shifted by the cell offset lets the clip show one
                    // cell: column subState minus 10, row frame.
                    g.drawImage(diveImage, spriteX - 34 * (subState - 10), spriteY + 12 - 32 * frame,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(spriteX, spriteY, 34, 32);
                    g.drawImage(diveImage, spriteX - 34 * (subState - 10), spriteY - 32 * frame,
                            Graphics.TOP | Graphics.LEFT);
                }

            } else {
                // Column 3 shows an 18-pixel-wide clip at x offset 60, on the standard 20-pixel
                // grid.
                if (subState == 3) {
                    if (!mirrored) {
                        g.setClip(spriteX, spriteY, 18, 34);
                    } else {
                        g.setClip(spriteX, spriteY, 18, 34);
                    }
                } else if (subState == 4) {
                    // The slide cell (column 4) sits 3 pixels lower and shows 29 pixels from x
                    // offset 80.
                    spriteY += 3;
                    if (!mirrored) {
                        g.setClip(spriteX, spriteY, 29, 34);
                    } else {
                        g.setClip(spriteX, spriteY, 29, 34);
                    }
                } else if (frame == FRAME_DEAD || frame == FRAME_NONE) {
                    // Rows 8 and 9 use a 29-pixel column grid; the return skips the shared
                    // 20-pixel draw below.
                    g.setClip(spriteX, spriteY, 29, 34);
                    g.drawImage(playerImage, spriteX - 29 * subState, spriteY - 34 * frame, Graphics.TOP | Graphics.LEFT);
                    return;
                } else {
                    g.setClip(spriteX, spriteY, 20, 34);
                }

                // Shared draw for the walk cells and for columns 3 and 4, on a 20-pixel grid.
                g.drawImage(playerImage, spriteX - 20 * subState, spriteY - 34 * frame, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

}
