package mainclasses;

/**
 * The languages a player can be written in. Their names are parsed with valueOf from the command
 * line and the database, and written back with toString.
 */
public enum Language {
    // A compiled executable, run as it is.
    C(""),
    // A folder of compiled classes holding Main.
    Java(""),
    Python3(".py");

    private final String extension;

    Language(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
