/*
 * Starts the game by creating the canvas on the first startApp only, then restores its sound and
 * pause flags from a record store; destroyApp writes them back before the MIDlet ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Toro extends MIDlet implements CommandListener {

    Display display;
    GameCanvas canvas;

    /**
     * Only bytes 0 and 1 are used, holding 1 for true; loading replaces the array with record 1.
     */
    byte[] prefs = new byte[8];

    protected void destroyApp(boolean unconditional) {
        savePrefs();
        display.setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        System.gc();
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas(this);
            System.gc();
            // Runs after the canvas exists because it writes the canvas flags.
            loadPrefs();
        }
        display.setCurrent(canvas);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public void loadPrefs() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ToroPrefs", true);
            if (recordStore.getNumRecords() != 0) {
                prefs = recordStore.getRecord(1);

                canvas.soundOn = (prefs[0] == 1);
                canvas.paused = (prefs[1] == 1);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void savePrefs() {
        try {
            prefs[0] = (byte) (canvas.soundOn ? 1 : 0);
            prefs[1] = (byte) (canvas.paused ? 1 : 0);
            RecordStore recordStore = RecordStore.openRecordStore("ToroPrefs", true);
            // In an empty store the first added record gets ID 1, the ID that loading and later
            // saves use.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(prefs, 0, prefs.length);
            } else {
                recordStore.setRecord(1, prefs, 0, prefs.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

}
