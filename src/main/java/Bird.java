/**
 * One of the four birds of the egg game. Bird i sits at Consts.birdPositions[i] (0 top-left, 1 bottom-left,
 * 2 top-right, 3 bottom-right); its egg rolls down Consts.eggPaths[side] one step every frameDelay ticks
 * to the sheep's hands at the end of the slope, and breaks at the last step when nobody is there.
 */
final class Bird {
    // Ticks an egg takes for one step
    static int frameDelay = 3;

    // Where the sheep stands to catch each bird's egg
    static final int[] catchPositions = {6, 0, 8, 2};

    GameView view;

    int index;

    int side;

    // 0 waiting, 1 its egg on the way
    int state;

    // What it lays: 0 egg, 1 bomb, 2 golden egg, 3 life egg
    int kind;

    int step;

    int timer;

    Bird(GameView view, int index) {
        this.view = view;
        this.index = index;
        side = index / 2;
    }

    void reset() {
        setState(0);
    }

    // Laying draws what the egg is, from a roll below goldenLifeLimits[1]: a plain egg below eggBombLimits[0],
    // then a bomb, a golden egg and a life egg up to eggBombLimits[1], goldenLifeLimits[0] and goldenLifeLimits[1]
    void setState(int state) {
        this.state = state;
        // Every reset comes through here, so going back to waiting also starts a fresh step count
        // and draws a new kind.
        step = 0;
        timer = 0;
        // The limits 16, 18, 20 and 22 give a plain egg for rolls below 16, a bomb for 16 and 17,
        // a golden egg for 18 and 19, and a life egg from 20 up.
        int roll = view.randomInRange(0, Consts.goldenLifeLimits[1] - 1);
        kind = roll < Consts.eggBombLimits[0] ? 0 : roll < Consts.eggBombLimits[1] ? 1 : roll < Consts.goldenLifeLimits[0] ? 2 : 3;
    }

    void update() {
        // Only a rolling egg counts ticks. With frameDelay 3 and five path steps, a missed egg
        // reaches the last step after 12 ticks and is cleared 3 ticks later.
        if (state == 0 || ++timer < frameDelay) {
            return;
        }
        timer = 0;
        int last = Consts.eggPaths[side].length - 1;
        if (step == last) {
            reset();
            return;
        }
        if (step == last - 1) {
            // The sheep's hands: one catch at a time, the next egg waits until GameView has played it out
            if (view.pendingAction >= 0) {
                return;
            }
            if (view.sheepPos == catchPositions[index]) {
                view.pendingAction = kind;
                view.eggState = 1;
                view.eggFrame = 1;
                view.eggTimer = 3;
                view.catchPlace = view.sheepPos;
                view.catchSlot = view.eggSlot;
                reset();
                return;
            }
            // A broken egg costs a life; a bomb that falls costs nothing
            if (kind != 1) {
                // This is the same action a caught bomb sets, and both cost a life.
                view.pendingAction = 1;
            }
        }
        step++;
    }

    void paint() {
        int x = Consts.birdPositions[index][0];
        int y = Consts.birdPositions[index][1];
        // The second frame of the bird's pair shows only while its egg is still at step 0.
        view.drawFrame("m1_bird", x, y, side * 2 + (state == 1 && step == 0 ? 1 : 0));
        if (state == 1) {
            int[] place = Consts.eggPaths[side][step];
            // The m1_egg sheet has three columns, so the row is the kind and the column is the
            // path entry's third value.
            view.drawFrame("m1_egg", x + place[0], y + place[1], kind * 3 + place[2]);
        }
    }
}
