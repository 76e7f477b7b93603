/**
 * Holds the fixed English text of a bull-ring game as constants: the title, four help lines, menu
 * entries, sound toggle labels, level messages and a table of instruction pages.
 */
public class Texts {
    static final String title = "TORO";
    static final String help1 = "Run round the ring,";
    static final String help2 = "take the items and";
    static final String help3 = "dodge the bulls.";
    static final String help4 = "Press a key";
    static final String menuStart = "Start";
    /**
     * Paired with soundOff as the two labels for the sound setting's on and off states.
     */
    static final String soundOn = "Sound: on";
    static final String soundOff = "Sound: off";
    static final String menuOptions = "Options";
    static final String menuExit = "Exit";
    static final String menuContinue = "Continue";
    static final String levelComplete = "Level complete!";
    static final String restart = "Restart";
    static final String menuMain = "Main menu";
    /**
     * The trailing space keeps any text appended to this prefix apart from the word.
     */
    static final String level = "Level ";
    static final String gameComplete = "Ole! All levels won!";

    /**
     * Three rows of exactly five lines each; despite the name, the rows are instruction pages
     * covering controls, goals and damage.
     */
    static final String[][] levels = {
        { "HOW TO PLAY", "Your torero runs on", "by himself: 4 and 6", "(left, right) turn him.", "* or left soft: menu." },
        { "Take the ten items", "of each level and", "keep clear of the", "bulls: each touch of", "a head does damage." },
        { "Too much damage and", "you fall. A level won", "halves the damage.", "Win all fourteen", "levels. Ole!" },
    };
}
