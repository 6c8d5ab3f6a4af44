import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class HighscoreForm
extends Form
implements CommandListener {
    private char fromChar = ' ';
    private char toChar = '_';
    Displayable returnScreen;
    TextField nameField;
    int slot;
    int score;
    GameLoop game;
    Operation app;

    public HighscoreForm(Displayable returnScreen, int slot, int score, GameLoop game, Operation app) {
        super("Highscore");
        this.returnScreen = returnScreen;
        this.slot = slot;
        this.score = score;
        this.game = game;
        this.app = app;
        this.nameField = new TextField("Enter Name", null, 6, TextField.ANY);
        this.append(this.nameField);
        this.append("Please enter only letters and numbers.");
        this.addCommand(new Command("Continue", Command.BACK, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String name = this.nameField.getString();
        if (this.fromChar != '\u0000') {
            name = name.replace(this.fromChar, this.toChar);
        }
        if (name.length() == 0) {
            Alert alert = new Alert("Name too short!", "Please enter at least one sign.", null, AlertType.ERROR);
            this.app.setScreen(alert);
            return;
        }
        if (this.isValidName(name)) {
            HighscoreStore.saveScore(this.slot, this.score, name, true);
            this.game.showHighscore();
            this.app.setScreen(this.returnScreen);
        } else {
            Alert alert = new Alert("Invalid sign!", "You entered an invalid sign.\nPlease enter only letters and numbers.", null, AlertType.ERROR);
            this.app.setScreen(alert);
        }
    }

    private boolean isValidName(String name) {
        for (int i = 0; i < name.length(); ++i) {
            char c;
            if ((c = name.charAt(i)) >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '\u00c4' || c == '\u00d6' || c == '\u00dc' || c == '\u00e4' || c == '\u00f6' || c == '\u00fc' || c == '+' || c == '-' || c == '_') continue;
            return false;
        }
        return true;
    }
}
