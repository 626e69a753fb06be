import javax.microedition.rms.RecordStore;

/**
 * Settings, rankings and story progress, kept in one record of the phone's record store:
 * the settings, each in settingBytes bytes, then every table's scores, each in scoreBytes bytes.
 */
final class SaveData {
    // 0 sound, 1 practice game, 2 practice (0) or story (1), 3 story level reached, 4 story score then
    int[] settings;

    // Best first: tables 0..2 the practice games, 3 the story
    int[][] scores;

    int tableCount;

    int scoreCount;

    int scoreBytes;

    int settingBytes;

    boolean firstLaunch;

    RecordStore store;

    SaveData(GameView view, int tableCount, int scoreCount, int scoreBytes, int settingBytes, int settingCount) {
        this.tableCount = tableCount;
        this.scoreCount = scoreCount;
        this.scoreBytes = scoreBytes;
        this.settingBytes = settingBytes;
        settings = new int[settingCount];
        scores = new int[tableCount][scoreCount];
    }

    // Reads the saved record; on the first launch, writes one with the defaults
    void load() {
        try {
            store = RecordStore.openRecordStore("save", true);
            firstLaunch = store.getNumRecords() == 0;
            if (firstLaunch) {
                store.addRecord(new byte[0], 0, 0);
                save();
                return;
            }
            byte[] data = store.getRecord(1);
            int position = 0;
            for (int i = 0; i < settings.length; i++, position += settingBytes) {
                settings[i] = read(data, position, settingBytes);
            }
            for (int table = 0; table < tableCount; table++) {
                for (int i = 0; i < scoreCount; i++, position += scoreBytes) {
                    scores[table][i] = read(data, position, scoreBytes);
                }
            }
        } catch (Exception e) {
            System.out.println("load: " + e);
        }
    }

    void setSetting(int index, int value) {
        settings[index] = value;
        save();
    }

    // Puts the score in its place in the table; the worst drops out
    void submitScore(int table, int score) {
        int[] list = scores[table];
        for (int i = 0; i < scoreCount; i++) {
            if (score > list[i]) {
                System.arraycopy(list, i, list, i + 1, scoreCount - 1 - i);
                list[i] = score;
                save();
                return;
            }
        }
    }

    void save() {
        byte[] data = new byte[settings.length * settingBytes + tableCount * scoreCount * scoreBytes];
        int position = 0;
        for (int i = 0; i < settings.length; i++, position += settingBytes) {
            write(data, position, settingBytes, settings[i]);
        }
        for (int table = 0; table < tableCount; table++) {
            for (int i = 0; i < scoreCount; i++, position += scoreBytes) {
                write(data, position, scoreBytes, scores[table][i]);
            }
        }
        try {
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("save: " + e);
        }
    }

    void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static int read(byte[] data, int position, int width) {
        int value = 0;
        for (int i = 0; i < width; i++) {
            value = value << 8 | data[position + i] & 0xff;
        }
        return value;
    }

    static void write(byte[] data, int position, int width, int value) {
        for (int i = width - 1; i >= 0; i--, value >>= 8) {
            data[position + i] = (byte) value;
        }
    }
}
