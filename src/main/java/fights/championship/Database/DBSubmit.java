/*
 * Moves a player's newly submitted script from the temporary upload folder into the players'
 * script folder, replacing the previous script, then resets the player's iteration count and
 * switches their language. Paths are built from the parent of the working directory, the script
 * name, the submit id and the language extension.
 */
package fights.championship.Database;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import mainclasses.Language;

public class DBSubmit {

	private static final String DIRECTORY = System.getProperty("user.dir") + "/";
	private static final String PARENT = new File(DIRECTORY).getParent() + "/";
	private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
	private static final String TMP_DIR = PARENT + "html/tmp/";

	private int id;
	private DBPlayer player;
	private Language language;
	private File origin, destination, previous;
	
	public DBSubmit(int id, DBPlayer player, Language language) {
		this.id = id;
		this.player = player;
		this.language = language;
		// The upload name carries the submit id, e.g. script name ab and id 7 give ab-7 followed
		// by the extension, while the destination has no id.
		this.origin = new File(TMP_DIR + player.getScriptname() + "-" + id + language.getExtension());
		this.destination = new File(PLAYERS_IA_DIR + player.getScriptname() + language.getExtension());
	}

	public int getId() { return id; }
	public DBPlayer getPlayer() { return player; }
	
	public void applySubmit() {
		try {
			// Uses the player's language when applied, which an earlier submit may have changed.
			// The old script may have a different extension from the new one.
			this.previous = new File(PLAYERS_IA_DIR + player.getScriptname() + player.getLanguage().getExtension());
			if (!origin.exists()) {
				System.out.println("New Submission for player " + player.getId() + " : " + destination.getName());
				System.out.println("However, no file submitted...");
				return;
			}
			
			if (previous.exists()) {
				// For Java the previous path is treated as a directory whose entries are deleted
				// first, since File.delete removes only empty directories.
				if (player.getLanguage() == Language.Java) {
					String[] files = previous.list();
					System.out.println(Arrays.toString(files));
					for (String s : files) {
					    File currentFile = new File(previous.getPath(),s);
					    currentFile.delete();
					}
				}
				previous.delete();
			}
			Files.move(origin.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// These run only after the move succeeds; an IOException skips them and leaves the
			// player unchanged.
			player.resetNbIterations();
			player.setLanguage(language);
			System.out.println("New Submission for player " + player.getId() + " : " + destination.getName());
		} catch (IOException e) { e.printStackTrace(); }
	}

}
