/**
 * Central configuration constants for the game.
 */
public interface Consts {
    /**
     * Interface fields are implicitly public static final, so implementing classes can use these
     * names unqualified; only each array reference is final, so writing any element changes the
     * value for every user.
     */
    int[] eggBombLimits = {16, 18};
    int[] goldenLifeLimits = {20, 22};
    int[] soundBoxOffset = {0, 19};
    int[] soundBoxSize = {27, 14};
    int[] menuPos = {34, 35};

    int[] menuSheepPos = {5, 77};
    /**
     * Unlike most offsets here, this one holds a negative entry, -14.
     */
    int[] menuBarOffsets = {28, -14, 17, 19, 28, 28, 50};
    int[] storyMarkOffset = {37, 15};
    int[] soundOffMarkOffset = {65, 45};
    int[] rankScoreOffset = {34, 32};
    int[] storyRankScoreOffset = {31, 79};

    int[][] layoutRowsA = {{29, 56}, {29, 98}, {71, 98}};
    int[][] layoutRowsB = {{22, 48}, {22, 90}, {64, 90}};
    /**
     * Unlike the rows of A and B, the last entry here holds four values rather than a pair.
     */
    int[][] layoutRowsC = {{55, 42}, {49, 42}, {62, 44, 70, 76}};

    int[] roundScoreOffset = {59, 2};
    int[] arrowOffset = {68, -3};

    /**
     * Ten groups of three: across groups the first value rises by 12, the second by 2 and the
     * third by 60, so group 3 (zero-based) is 392, 577, 960.
     */
    int[] passTargets = {356, 571, 780, 368, 573, 840, 380, 575, 900, 392, 577, 960,
            404, 579, 1020, 416, 581, 1080, 428, 583, 1140, 440, 585, 1200,
            452, 587, 1260, 464, 589, 1320};

    /**
     * Ascending from 0, so the first tier needs no score.
     */
    int[] tierScores = {0, 6000, 8000};

    /**
     * Four ascending values.
     */
    int[] gradeScores = {4000, 10200, 15000, 20500};
    /**
     * Each triple ends with the same value, 20.
     */
    int[][] stageThresholds = {{350, 470, 20}, {500, 520, 20}, {750, 1350, 20}};

    int[] eggPoints = {10, 0, 100, 25};
    int[] woodPoints = {15, 30, 50};
    int[] rockPoints = {150, 300, 75, 0, 500};
    int[] boardLabelOffset = {3, 1};
    int[] boardNumberOffset = {24, 4};

    int[] topLabelPos = {2, 64, 1};
    int[] topNumberPos = {21, 82, 4};
    int[] stageLabelOffset = {3, 1};
    int[] stageNumberPos = {24, 4};

    /**
     * All four combinations of two x values (-1, 85) and two y values (18, 70).
     */
    int[][] birdPositions = {{-1, 18}, {-1, 70}, {85, 18}, {85, 70}};
    int[] birdOffsets = {16, 2, 12};
    int[] overScoreOffset = {14, 15, 37};
    /**
     * Two paths of five triples each; in both, the third values run 0, 1, 0 or 1, 1, 1 and end
     * with 2.
     */
    int[][][] eggPaths = {{{14, 30, 0}, {19, 34, 1}, {25, 39, 0}, {29, 51, 1}, {29, 61, 2}},
            {{19, 30, 1}, {15, 34, 0}, {9, 39, 1}, {9, 51, 1}, {9, 61, 2}}};

    int[][] offsetPairs = {{2, 28}, {47, 29}};
    int[][] waypointTable = {{21, 86, 0}, {35, 86, 6}, {48, 86, 3}, {37, 71, 8}, {37, 59, 7},
            {37, 48, 8}, {23, 35, 0}, {35, 35, 6}, {46, 35, 3}};

    int[] heightLimits = {-3, 24, 1};
    int[] sizeLimits = {-3, 53, 26, 24};
    int[] widthPair = {43, 90};
    int[] colorTriple = {7, 3, 14};
    int[] margins = {1, 46};
    int[] spacingPair = {61, 62};
    int[] ratioPair = {42, 7};
    int[] paddingPair = {50, 39};

    int[] borderPair = {64, 45};
    int[] pricePoints = {25, 100, 250, 500};
    int[] anglePair = {39, 43};
    int[] volumePair = {101, 29};
    /**
     * Five pairs, matching the five entries of rockPoints.
     */
    int[][] rockReach = {{8, 13}, {10, 14}, {4, 14}, {5, 10}, {8, 12}};

    /**
     * Twenty rows of five values each, the same count as rockPoints and rockReach.
     */
    int[][] stageRocks = {{0, 4, 10, 2, 0}, {1, 4, 8, 3, 0}, {3, 3, 6, 3, 1}, {2, 4, 6, 3, 2}, {2, 5, 4, 4, 2},
            {3, 3, 4, 4, 3}, {4, 3, 5, 4, 2}, {4, 4, 5, 4, 1}, {3, 3, 4, 4, 4}, {2, 5, 3, 5, 4},
            {3, 4, 6, 5, 1}, {2, 4, 6, 5, 2}, {4, 3, 5, 5, 3}, {4, 3, 4, 5, 4}, {3, 4, 4, 5, 4},
            {3, 5, 4, 5, 4}, {2, 4, 5, 6, 5}, {6, 3, 4, 6, 4}, {3, 3, 6, 7, 5}, {5, 2, 6, 7, 5}};

    int[] cooldownPair = {57, 2};
    int[] statusPositions = {10, 5, 5};
    /**
     * Three groups of four coordinate pairs.
     */
    int[][][] spawnGrid = {{{14, 27}, {19, 27}, {24, 27}, {29, 27}}, {{9, 13}, {12, 11}, {29, 25}, {26, 27}},
            {{60, 47}, {71, 41}, {75, 29}, {65, 19}}};

    // Resource names
    String[] soundNames = {"bg", "gameover", "splash", "start"};

    /**
     * Each entry is a name and two integers separated by commas, so splitting on commas gives
     * three fields, as in "no,12,1".
     */
    String[] spriteDefinitions = {"no,12,1", "no1,10,1", "word1,1,3", "word2,1,5", "word3,1,4",
            "title,1,5", "board8,3,3", "story,1,3", "over2,1,3", "m1_bird,4,1", "m1_birdw,2,1",
            "m1_egg,3,4", "m1_sheep,3,3", "m2_sheep,2,5", "m2_wood,2,3", "m3_sheep,2,2",
            "m3_car,2,1", "m3_catch,13,1", "m3_toolw,1,4", "m3_tools,1,4"};

    /**
     * Ten groups; names such as "bg" recur in several groups.
     */
    String[][] resourceGroups = {{"0logo", "0sound"}, {"1splash"}, {"bg", "top", "menu", "m1_sheep", "board5",
            "menu1", "menu2"}, {"no", "bg", "rank", "rank1", "word3"}, {"help1", "help2", "bg"},
            {"board6", "board7", "select1", "select2", "select3", "m1_sheep", "m2_sheep", "m3_sheep", "m3_car"},
            {"bg", "practice", "over1", "word1", "word2", "board9", "m3_arr"}, {"bg", "board8", "story", "master"},
            {"no", "board1", "board2", "go"}, {"about", "bg"}};
}
