/**
 * A rock of the mine game: its place, its type (1..5) and the size of its image "m3_rock" + type.
 * Type 5 flashes: m3_rock5 and m3_rock6 in turn, with m3_rock7 over it.
 */
final class Rock {
    GameView view;

    int x;

    int y;

    int width;

    int height;

    int type;

    boolean flash;

    Rock(GameView view, int left, int top, int type) {
        this.view = view;
        x = left;
        y = top;
        this.type = type;
        width = view.imageWidth("m3_rock" + type);
        height = view.imageHeight("m3_rock" + type);
    }

    boolean overlaps(Rock other) {
        return intersects(new int[]{other.x, other.y, other.width, other.height});
    }

    // rectangle: {x, y, width, height}
    boolean intersects(int[] rectangle) {
        return x < rectangle[0] + rectangle[2] && rectangle[0] < x + width
                && y < rectangle[1] + rectangle[3] && rectangle[1] < y + height;
    }

    void update() {
        flash = type == 5 && !flash;
    }

    void paint() {
        view.drawImage("m3_rock" + (type == 5 && !flash ? 6 : type), x, y);
        if (type == 5 && flash) {
            view.drawImage("m3_rock7", x - (view.imageWidth("m3_rock7") - width) / 2, y);
        }
    }
}
