/*
 * JUnit tests of match play, driven through Screens. kickedOff brings each test into open play.
 * The helpers then set Battlefield and Unit fields directly to place the ball and the players, and
 * frames run either through the canvas's own update and paint (tick, hold) or through
 * Battlefield.update alone (play). Positions are in 1/256 px, hence the << 8 shifts. The banner
 * and clock waits run on real time, so the tests move the canvas's private time fields by
 * reflection instead of sleeping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MatchTest {

    private static Screens kickedOff() throws Exception {
        Screens s = new Screens();
        s.toMatch();
        s.canvas.keyPressed(s.canvas.getKeyCode(Canvas.FIRE));
        // Fire is pressed first and held while stateTime is moved 3001 ms back, one past the
        // banner's three-second wait, so both ticks run with the wait over and the key down; the
        // key is released only afterwards.
        s.set("stateTime", System.currentTimeMillis() - 3001);
        s.tick(2);
        s.canvas.keyReleased(s.canvas.getKeyCode(Canvas.FIRE));
        return s;
    }

    /** Gives the ball to a player of team A, steered by the keys. */
    private static Unit carrier(Battlefield match, int index) {
        Unit player = match.teamAPlayers[index];
        // The ball is put on the player's own spot at ground level before selectPlayer, which the
        // assert requires to succeed.
        match.focusX = player.fineX;
        match.focusY = player.fineY;
        match.lift = 0;
        assertTrue(match.selectPlayer(player));
        player.setState(Unit.STATE_STEERED);
        return player;
    }

    /** A loose ball at x, y in open play, last touched by the given player. */
    private static void loose(Battlefield match, int x, int y, Unit lastTouch) {
        for (int i = 0; i < match.playerCount; ++i) {
            match.teamAPlayers[i].hasBall = false;
            match.teamBPlayers[i].hasBall = false;
        }
        // State 2 is open play, as the kick-off test shows. activePlayerIndex -1 is the no-carrier
        // value seen after a pass, and selectedPlayer is the last touch, whose team decides the
        // set pieces below.
        match.state = 2;
        match.activePlayerIndex = -1;
        match.selectedPlayer = lastTouch;
        match.focusX = x;
        match.focusY = y;
        match.velocityX = match.velocityY = match.lift = 0;
        match.leftTimer = match.rightTimer = match.upTimer = match.downTimer = 0;
    }

    /**
     * Team B's player 3 holds the ball 11 px right of the player, facing away from him; he stands
     * still, never turns and wins a foul with the given chance when knocked down.
     */
    private static Unit opponentBeside(Battlefield match, Unit player, int foulChance) {
        // 11 << 8 is 11 px in fine units; the new unit replaces slot 3 of team B, which
        // activePlayerIndex 3 below then names as the carrier.
        Unit opponent = new Unit(match, match.teamBPlayers, player.fineX + (11 << 8), player.fineY, 1, "4", 150, 50, 0, 10, 4, foulChance, 3, false, match.teamBImage, match.teamBDiveImage, false);
        match.teamBPlayers[3] = opponent;
        loose(match, opponent.fineX, opponent.fineY, opponent);
        match.activePlayerIndex = 3;
        opponent.hasBall = true;
        opponent.setState(Unit.STATE_WITH_BALL);
        opponent.frame = Unit.FRAME_LEFT_1;
        player.setState(Unit.STATE_STEERED);
        player.frame = 3;
        return opponent;
    }

    /** Frames of play with no key held. */
    private static void play(Battlefield match, int frames) {
        for (int i = 0; i < frames; ++i) {
            match.update(false, false, false, false, false, true);
        }
    }

    /** Plays on into full time with the given score. */
    private static void fullTime(Screens s, int home, int away) throws Exception {
        s.canvas.homeGoals = home;
        s.canvas.awayGoals = away;
        s.set("minutes", 90);
        s.set("seconds", 0);
        // Setting lastClockTick to 0 makes a clock step due at once, so one tick takes the clock
        // from 90:00 into full time with the score set above.
        s.set("lastClockTick", 0);
        s.tick(1);
    }

    private static void hold(Screens s, int action, int frames) throws Exception {
        s.canvas.keyPressed(s.canvas.getKeyCode(action));
        s.tick(frames);
        s.canvas.keyReleased(s.canvas.getKeyCode(action));
    }

    @Test
    public void introBannerWaitsForFireAfterThreeSecondsThenTeamAKicksOff() throws Exception {
        Screens s = new Screens();
        s.toMatch();
        assertEquals(1, s.canvas.state);
        // the keeper, player 0, wears the keeper's sheet
        Field sheet = Unit.class.getDeclaredField("playerImage");
        sheet.setAccessible(true);
        assertSame(s.canvas.match.keeperImage, sheet.get(s.canvas.match.teamAPlayers[0]));
        assertNotSame(s.canvas.match.keeperImage, sheet.get(s.canvas.match.teamAPlayers[6]));
        // Fire held before three seconds have passed does not kick off: match state stays 0.
        s.canvas.keyPressed(s.canvas.getKeyCode(Canvas.FIRE));
        s.tick(3);
        assertEquals(0, s.canvas.match.state);
        s.canvas.keyReleased(s.canvas.getKeyCode(Canvas.FIRE));
        // After the wait, with no key held, the ball stays with team A's player 4.
        s.set("stateTime", System.currentTimeMillis() - 3001);
        s.tick(3);
        assertEquals(0, s.canvas.match.state);
        assertTrue(s.canvas.match.teamAPlayers[4].hasBall);

        // A new press now kicks off: state 2, player 4 without the ball, and the ball moving.
        s.canvas.keyPressed(s.canvas.getKeyCode(Canvas.FIRE));
        s.tick(2);
        assertEquals(2, s.canvas.match.state);
        assertFalse(s.canvas.match.teamAPlayers[4].hasBall);
        assertTrue(s.canvas.match.velocityX != 0 || s.canvas.match.velocityY != 0);
    }

    @Test
    public void arrowsSteerTheCarrierFirePassesTheWayHeFacesAndTheCameraAndClockFollow() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        Unit player = carrier(match, 3);
        int startX = player.fineX;
        // Eight frames of RIGHT move the carrier right with the ball; DOWN then turns him to
        // FRAME_DOWN.
        hold(s, Canvas.RIGHT, 8);
        assertTrue(player.fineX > startX);
        assertTrue(player.hasBall);
        hold(s, Canvas.DOWN, 8);
        assertEquals(Unit.FRAME_DOWN, player.frame);
        s.tick(10);
        // cameraY plus 64 px, half the 128 px screen, is the centre of the view, which must lie
        // within 24 px of the carrier after ten frames.
        int centre = match.cameraY + (64 << 8);
        assertTrue(Math.abs(centre - player.fineY) < 24 << 8);

        Thread.sleep(60);
        // The one-frame fire passes the way he faces, which is down: he loses the ball, no one
        // carries it, and velocityY is positive.
        hold(s, Canvas.FIRE, 1);
        assertFalse(player.hasBall);
        assertEquals(-1, match.activePlayerIndex);
        assertTrue(match.velocityY > 0);
        assertFalse("00:00".equals(s.get("clockText")));
    }

    @Test
    public void aQuickDoubleTapSprints() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        carrier(match, 3);
        // One LEFT tap leaves buttonPressed false; a second tap two frames later sets it.
        hold(s, Canvas.LEFT, 1);
        s.tick(2);
        assertFalse(match.buttonPressed);
        hold(s, Canvas.LEFT, 1);
        assertTrue(match.buttonPressed);
    }

    @Test
    public void fireNearAnOpponentWithTheBallTacklesAndKnocksHimDown() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        Unit player = match.teamAPlayers[3];
        // Foul chance 0 keeps the downed opponent from winning a foul, so play stays in state 2.
        Unit opponent = opponentBeside(match, player, 0);
        s.canvas.keyPressed(s.canvas.getKeyCode(Canvas.FIRE));
        s.tick(1);
        assertEquals(Unit.STATE_STEERED_TACKLE, player.state);
        s.tick(1);
        assertEquals(Unit.STATE_KNOCKED_DOWN, opponent.state);
        assertFalse(opponent.hasBall);
        assertEquals(2, match.state);
    }

    /** Team's player 6, the last a slide checks, 5 px right of the tackler; he wins no foul. */
    private static Unit lastBeside(Battlefield match, Unit[] team, Unit tackler) {
        // At 5 px the unit is within a slide's reach, and foul chance 0 keeps play open when he
        // goes down.
        team[6] = new Unit(match, team, tackler.fineX + (5 << 8), tackler.fineY, 1, "7", 150, 50, 0, 10, 4, 0, 6, team == match.teamAPlayers, match.teamBImage, match.teamBDiveImage, false);
        return team[6];
    }

    @Test
    public void aSlideTakesOnlyABallInReachNotOneBesideTheLastOpponentKnockedDown() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        Unit player = match.teamAPlayers[3];
        Unit computer = match.teamBPlayers[3];
        // The ball lies at 30, 250 px, out of reach of both slides, which must still knock down
        // the unit beside each slider.
        loose(match, 30 << 8, 250 << 8, match.teamBPlayers[2]);
        Unit nearPlayer = lastBeside(match, match.teamBPlayers, player);
        Unit nearComputer = lastBeside(match, match.teamAPlayers, computer);
        player.setState(Unit.STATE_STEERED_TACKLE);
        computer.setState(Unit.STATE_TACKLE);
        // knocksNeighbours is private, so reflection turns it on for the computer's slide.
        Field knocksDown = Unit.class.getDeclaredField("knocksNeighbours");
        knocksDown.setAccessible(true);
        knocksDown.setBoolean(computer, true);
        play(match, 1);
        assertEquals(Unit.STATE_KNOCKED_DOWN, nearPlayer.state);
        assertEquals(Unit.STATE_KNOCKED_DOWN, nearComputer.state);
        assertFalse(player.hasBall);
        assertFalse(computer.hasBall);
    }

    @Test
    public void ballOverALineStopsPlayForTheRightSetPiece() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        // over the left side line, last touched by team B: team A throws in
        loose(match, -(2 << 8), 200 << 8, match.teamBPlayers[2]);
        // One frame after crossing, the match stops in state 26; the next update returns true and
        // moves to state 7 with aiming on.
        play(match, 1);
        assertEquals(26, match.state);
        assertTrue(match.update(false, false, false, false, false, true));
        assertEquals(7, match.state);
        assertTrue(match.aiming);

        // over team B's line beside the goal, last touched by team B: corner for team A
        loose(match, 20 << 8, (match.fieldHeight + 2) << 8, match.teamBPlayers[2]);
        play(match, 2);
        assertEquals(3, match.state);

        // the same, last touched by team A: goal kick for team B
        loose(match, 20 << 8, (match.fieldHeight + 2) << 8, match.teamAPlayers[2]);
        play(match, 3);
        assertEquals(14, match.state);
    }

    @Test
    public void aBallBetweenThePostsIsAGoalWithItsOverlay() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        loose(match, 170 << 8, (match.fieldHeight + 12) << 8, match.teamAPlayers[2]);
        // The crossing frame's update returns false, adds one home goal and picks overlay 0.
        assertFalse(match.update(false, false, false, false, false, true));
        assertEquals(1, s.canvas.homeGoals);
        assertEquals(0, s.canvas.overlayIndex);
        // After setOverlay(15) the match shows state 15 for a frame, and state 1 within three more
        // frames.
        s.canvas.setOverlay((byte) 15);
        play(match, 1);
        assertEquals(15, match.state);
        play(match, 3);
        assertEquals(1, match.state);
    }

    @Test
    public void aFoulInThePenaltyAreaGivesAPenalty() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        Unit player = match.teamAPlayers[3];
        // fieldWidth << 7 is half the width in fine units, the middle of the field, and 40 px from
        // y 0 lies inside the penalty area.
        player.fineX = match.fieldWidth << 7;
        player.fineY = 40 << 8;
        // Foul chance 255 makes the downed opponent win the foul, which goes to state 26 with
        // overlay 2 and, once the overlay is set to 15, to state 20.
        opponentBeside(match, player, 255);
        hold(s, Canvas.FIRE, 2);
        assertEquals(26, match.state);
        assertEquals(2, s.canvas.overlayIndex);
        s.canvas.setOverlay((byte) 15);
        play(match, 1);
        assertEquals(20, match.state);
    }

    @Test
    public void halfTimeShowsTheScoreAndFireStartsTheSecondHalfFromFortyFive() throws Exception {
        Screens s = kickedOff();
        Battlefield first = s.canvas.match;
        s.set("minutes", 45);
        s.set("seconds", 0);
        s.set("lastClockTick", 0);
        // At 45:00 one tick shows the half-time score: canvas state 20, subState 10.
        s.tick(1);
        assertEquals(20, s.canvas.state);
        assertEquals(10, s.get("subState"));
        s.press(Canvas.FIRE);
        assertEquals(1, s.canvas.state);
        // Fire builds a new Battlefield for the second half, waiting in match state 0.
        assertNotSame(first, s.canvas.match);
        assertEquals(0, s.canvas.match.state);
        s.set("lastClockTick", 0);
        s.tick(1);
        assertEquals("45:01", s.get("clockText"));
        // held at 45 until the kick-off, which starts it again
        s.set("lastClockTick", 0);
        hold(s, Canvas.FIRE, 1);
        s.set("lastClockTick", 0);
        s.tick(1);
        assertEquals("45:02", s.get("clockText"));
    }

    @Test
    public void fullTimeWinScoresItsBonusWhichEntersTheHighScoresAndIsKept() throws Exception {
        Screens s = kickedOff();
        fullTime(s, 2, 1);
        assertEquals(6, s.get("subState"));
        assertEquals(3700, s.canvas.bonusScore);

        // 13000 beats the starting top score of 11500, so the name goes to row 0.
        s.canvas.bonusScore = 13000;
        s.press(Canvas.FIRE);
        s.frames(30);
        assertEquals(6, s.canvas.menu.state);
        // DOWN makes the first letter B, RIGHT moves to the second letter, two DOWNs make it C,
        // and FIRE saves the name BCAAAA.
        s.press(Canvas.DOWN);
        s.press(Canvas.RIGHT);
        s.press(Canvas.DOWN);
        s.press(Canvas.DOWN);
        s.press(Canvas.FIRE);

        RecordTable table = new RecordTable("hs", 10);
        table.load();
        assertEquals("BCAAAA", table.getName(0));
        assertEquals(13000, table.getScore(0));
    }

    @Test
    public void aDrawOrLossClosesWithoutABonus() throws Exception {
        Screens s = kickedOff();
        fullTime(s, 1, 1);
        // A 1-1 draw goes to subState 9, not 6, and fire leads back to menu state 9, the main
        // menu, with no name to enter.
        assertEquals(9, s.get("subState"));
        s.press(Canvas.FIRE);
        s.frames(30);
        assertEquals(9, s.canvas.menu.state);
    }

    @Test
    public void rightSoftKeyAsksToQuitNoResumesWithoutAKickAndYesGoesToTheMenu() throws Exception {
        Screens s = kickedOff();
        Battlefield match = s.canvas.match;
        Unit player = carrier(match, 3);
        // BACK is the raw key code -7, which press sends unchanged; it opens the quit question,
        // menu state 8, over canvas state 2.
        s.press(Screens.BACK);
        assertEquals(2, s.canvas.state);
        assertEquals(8, s.canvas.menu.state);
        s.press(Canvas.RIGHT);
        // RIGHT then fire, pressed and not released, answers No: the match resumes, and two frames
        // later the carrier still has the ball.
        s.canvas.keyPressed(s.canvas.getKeyCode(Canvas.FIRE));
        assertEquals(1, s.canvas.state);
        s.tick(2);
        assertTrue(player.hasBall);

        s.press(Screens.BACK);
        s.press(Canvas.LEFT);
        s.press(Canvas.FIRE);
        s.frames(30);
        assertEquals(2, s.canvas.state);
        assertEquals(9, s.canvas.menu.state);
    }
}
