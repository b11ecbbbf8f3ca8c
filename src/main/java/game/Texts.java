package game;

/**
 * The game's string table. Entries are read by index; unused indices stay null.
 */
final class Texts {
    /**
     * There are 129 entries, so 128 is the highest index a string can use.
     */
    static final String[] strings = new String[129];

    static {
        // Commands and the main menu
        strings[0] = "Select";
        strings[1] = "Back";
        strings[2] = "Exit";
        strings[3] = "Loading";
        strings[4] = "World 1";
        strings[5] = "World 2";
        strings[6] = "World 3";
        // The trailing space separates the level number appended to it.
        strings[7] = "Level ";
        // The level's loading panel and the end of the game
        strings[8] = "Left soft key: play. Right soft key: back. In play, walk with the arrow keys"
                + " or 2, 4, 6 and 8, pick up keys to open doors, push blocks and stones into"
                + " holes and reach the exit. The right soft key pauses the game.";
        strings[9] = "Game complete";
        strings[10] = "You have solved every level of every world. Well done!";
        // These are the two choices of the option rows, and On must stay first.
        strings[32] = "On";
        strings[33] = "Off";
        // Result screen titles
        strings[116] = "Results";
        strings[117] = "Game over";
        strings[118] = "Time is up!";
        strings[119] = "Level done!";
        strings[120] = "World done!";
        strings[121] = "Game done!";
        // Pause menu
        strings[122] = "Pause";
        strings[123] = "Continue";
        strings[124] = "Restart";
        strings[125] = "Main menu";
        strings[127] = "Sound";
        strings[128] = "Vibration";
    }
}
