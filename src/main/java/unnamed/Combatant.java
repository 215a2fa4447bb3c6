package unnamed;

/**
 * The seven players of team A (row 0) and team B (row 1); index 0 is the goalkeeper, then
 * defenders, midfield and the forward. Battlefield hands each column to the Unit constructor.
 */
public interface Combatant {

    /** Start position in percent of the field width. */
    int[][] startX = { { 50, 50, 20, 80, 35, 65, 50 }, { 50, 50, 20, 80, 35, 65, 50 } };

    /** Start position in percent of the field height, counted from the team's own line. */
    int[][] startY = { { 4, 18, 24, 24, 48, 48, 72 }, { 4, 18, 24, 24, 48, 48, 72 } };

    /** Step length per frame in 1/256 px. */
    int[][] stepLength = { { 320, 384, 384, 384, 416, 416, 448 }, { 320, 368, 368, 368, 400, 400, 432 } };

    /**
     * Index i holds the text of the number i + 1.
     */
    String[][] numbers = { { "1", "2", "3", "4", "5", "6", "7" }, { "1", "2", "3", "4", "5", "6", "7" } };

    /** Shot accuracy, 0..255. */
    int[][] shotAccuracy = { { 150, 150, 150, 150, 180, 180, 210 }, { 140, 140, 140, 140, 170, 170, 200 } };

    /** The keeper's chance to dive the right way, 0..255; for the others the side margin in px. */
    int[][] skills = { { 170, 50, 50, 50, 50, 50, 50 }, { 150, 50, 50, 50, 50, 50, 50 } };

    /** The chance per decision to turn or kick while carrying the ball, 0..255. */
    int[][] turnChance = { { 40, 40, 40, 40, 50, 50, 60 }, { 40, 40, 40, 40, 50, 50, 60 } };

    /** The bonus of the kick roll near the attacked goal, 0..255. */
    int[][] attackBonus = { { 10, 10, 10, 10, 20, 20, 30 }, { 10, 10, 10, 10, 20, 20, 30 } };

    /** Frames close to the ball before a player tackles or claims it. */
    int[][] reactionTicks = { { 0, 4, 4, 4, 5, 5, 6 }, { 0, 4, 4, 4, 5, 5, 6 } };

    /** The chance that a player knocked down wins a foul, 0..255. */
    int[][] foulChance = { { 60, 60, 60, 60, 60, 60, 60 }, { 60, 60, 60, 60, 60, 60, 60 } };

    /**
     * Each alt table is the same array object as its main table, not a copy, so writing
     * altStartX[0][1] also changes startX[0][1].
     */
    int[][] altStartX = startX;

    int[][] altStartY = startY;

    /**
     * This also shares the keeper's dive chance at index 0 and the side margins of the others.
     */
    int[][] altSkills = skills;

    int[][] altTurnChance = turnChance;

    int[][] altAttackBonus = attackBonus;
}
