/*
 * Builds a command line for an external program and starts it as a child process. The command is
 * the stored precommand words followed by a language-specific launch form of the filename, run in
 * the optional directory. The setters only change stored state, so they must be called before
 * start to affect the command.
 */
package mainclasses;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Script {

    private String filename;
    private Language language;
    private List<String> precommand;
    private String directory;

    public Script(String filename, Language language) {
        this.filename = filename;
        this.language = language;
        precommand = new LinkedList<>();
    }

    public String getFilename() {
        return filename;
    }

    public Language getLanguage() {
        return language;
    }

    public void setPrecommand(String ... precommand) {
        this.precommand.clear();
        this.precommand.addAll(Arrays.asList(precommand));
    }

    public void addPrecommand(String ... precommand) {
        this.precommand.addAll(Arrays.asList(precommand));
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Process start() {
        // Copying precommand keeps start from changing the stored list; for example, precommand
        // [timeout, 5] with Python3 and a.py gives [timeout, 5, python3, a.py].
        List<String> command = new LinkedList<>(precommand);

        switch (getLanguage()) {

            case C:
                Collections.addAll(command, getFilename());
                break;

            case Java:
                Collections.addAll(command, "java", "-classpath", getFilename(), "Main");
                break;

            case Python3:
                Collections.addAll(command, "python3", getFilename());
                break;

            // Any other language returns null without starting anything, so callers must check for
            // null.
            default:
                return null;

        }

        ProcessBuilder builder = new ProcessBuilder(command);
        // With no directory set, the process inherits the current working directory.
        if (directory != null) {
            builder.directory(new File(directory));
        }

        try {
            return builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
