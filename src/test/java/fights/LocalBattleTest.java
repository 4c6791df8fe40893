/*
 * Provides helpers the other test classes share: start runs a main class in a separate JVM with
 * this JVM's class path, run waits for it and returns its output, write makes executable files,
 * and copy copies project files into a run folder. The tests lay out target/localbattle once
 * before all tests, with the viewer files, the three bois players, empty jars and a Python player.
 * They then check a battle's results.json, and the messages printed for missing files or bad
 * arguments, which must leave no results behind.
 */
package fights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the local battle as a contestant does: its main class in a run folder laid out as the
 * project root is.
 */
public class LocalBattleTest {

    static final Path RUN = Paths.get("target/localbattle").toAbsolutePath();
    static final Path RESULTS = RUN.resolve("html/results.json");

    /** Starts java with the tests' class path in a folder, its stderr joined to its stdout. */
    static Process start(Path folder, String mainClass, String... args) throws IOException {
        // Passing java.class.path gives the child the same compiled classes and libraries as the
        // tests.
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets callers read every message from one stream.
        return new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
    }

    /** Runs java with the tests' class path in a folder and returns what it printed. */
    static String run(Path folder, String mainClass, String... args) throws IOException, InterruptedException {
        Process process = start(folder, mainClass, args);
        // Output is read to its end before waitFor, so the child cannot block on a full pipe while
        // the test waits.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** Writes an executable file. */
    public static Path write(Path file, String text) throws IOException {
        Files.writeString(file, text);
        // Marking the file executable lets shell scripts run directly as C players.
        file.toFile().setExecutable(true);
        return file;
    }

    static void copy(String path, Path to) throws IOException {
        Files.createDirectories(to.resolve(path).getParent());
        // REPLACE_EXISTING lets a layout be rebuilt over an earlier run.
        Files.copy(Paths.get(path), to.resolve(path), StandardCopyOption.REPLACE_EXISTING);
        // The copy is executable only if the source file is.
        to.resolve(path).toFile().setExecutable(new File(path).canExecute());
    }

    @BeforeAll
    static void layRunFolder() throws IOException {
        for (String path : List.of("html/index.php", "html/style.css", "ligueIA/bois1/bois1", "ligueIA/bois2/bois2", "ligueIA/bois3/bois3")) {
            copy(path, RUN);
        }
        Files.createDirectories(RUN.resolve("jars"));
        Files.write(RUN.resolve("jars/godincame.jar"), new byte[0]);
        Files.write(RUN.resolve("jars/json.jar"), new byte[0]);
        // mine.py reads the first line, then for each later line prints 6, 5, 4, 3, 2, 1 in turn.
        write(RUN.resolve("mine.py"), "input()\nfor n in range(6, 0, -1):\n    input()\n    print(n, flush=True)\n");
    }

    @Test
    void battleWritesTheResults() throws Exception {
        Files.deleteIfExists(RESULTS);
        // -b1 adds bois1 and Python3:mine.py adds a player given as language:path, with -tm1 set
        // to 3000.
        run(RUN, "LocalBattleMain", "-tm1", "3000", "-b1", "Python3:mine.py");

        JSONObject results = new JSONObject(Files.readString(RESULTS));
        // Players are listed in argument order, so bois1 comes before mine.
        assertEquals("[\"bois1\",\"mine\"]", results.getJSONObject("infos").getJSONArray("playersNames").toString());
        // By the minus-last-turn scores, mine stops at turn 1 and bois1 at turn 2; on the first
        // turn bois1 prints 5 and mine 6.
        assertEquals("[-2,-1]", results.getJSONArray("scores").toString());
        assertEquals("[\"5\",\"6\"]", results.getJSONArray("stdout").get(0).toString());
    }

    @Test
    void refusesWithoutItsFilesOrWithWrongArguments() throws Exception {
        Path empty = Files.createDirectories(Paths.get("target/localbattle-empty"));
        Path noViewer = Paths.get("target/localbattle-noviewer");
        for (String folder : List.of("html", "ligueIA", "jars")) {
            Files.createDirectories(noViewer.resolve(folder));
        }
        // The empty folder has no html folder at all.
        assertTrue(run(empty, "LocalBattleMain", "-b1").contains("Dossier html manquant."));
        // This folder has html, ligueIA and jars, but no html/index.php.
        assertTrue(run(noViewer, "LocalBattleMain", "-b1").contains("Fichier html/index.php manquant."));

        Files.deleteIfExists(RESULTS);
        // Each case holds the expected message, then the arguments that should trigger it.
        String[][] cases = {
                {"Aucun argument."},
                {"Mauvais argument : mine.py", "mine.py"},
                {"Seuls les langages C, Java et Python3 sont accept", "Ruby:mine.py"},
                {"Fichier C:absent introuvable.", "C:absent"},
                {"Plus de 4 IAs ont été selectionnées.", "-b1", "-b2", "-b3", "-b3", "-b3"},
                {"abc n'est pas un entier.", "-tm", "abc", "-b1"},
        };
        for (String[] c : cases) {
            // subList drops the message, leaving only the arguments.
            String out = run(RUN, "LocalBattleMain", List.of(c).subList(1, c.length).toArray(new String[0]));
            assertTrue(out.contains(c[0]), out);
            // A refused run must not write results; RESULTS was deleted before the loop, so any
            // file here came from this case.
            assertFalse(Files.exists(RESULTS), c[0]);
        }
        // -h prints the help even when it follows a valid player argument.
        assertTrue(run(RUN, "LocalBattleMain", "-b1", "-h").contains("-tm1 TM1 : définit TM1"));
    }
}
