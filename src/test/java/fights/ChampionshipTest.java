/*
 * Runs ChampionshipMain as a separate java process inside a championship folder laid out under
 * target/, then checks the SQLite database and battle files it leaves. layOut creates the folders,
 * copies the three bois opponents into run/, rebuilds battles.db from the schema, and inserts each
 * player with an executable script in playersIA. execute and count wrap JDBC for setup and checks.
 * One test runs a single pass with a submission and old rows to trim; the other starts timer mode,
 * waits for its first pass, then kills the process.
 */
package fights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the championship's start in a championship folder under target/ (firejail gives the players
 * their own /tmp), against a database made from the shipped schema.
 */
class ChampionshipTest {

    /** A player that answers 0 until the given turn, then 6. */
    static String player(int turn) {
        // The script counts the lines after the first and prints 0 until the count reaches the
        // given turn, then 6; player(3) answers 0, 0, 6, 6 and so on.
        return "#!/bin/sh\nread max\nt=0\nwhile read line; do t=$((t + 1)); if [ $t -ge " + turn
                + " ]; then echo 6; else echo 0; fi; done\n";
    }

    /** Lays out a championship folder; each player is {initials, language, ligue, rank, nbIterations, script}. */
    static Path layOut(String name, String[]... players) throws IOException, SQLException {
        Path root = Paths.get("target", name).toAbsolutePath();
        for (String folder : List.of("run", "html/database", "html/battle/battles", "html/tmp", "playersIA", "submissions")) {
            Files.createDirectories(root.resolve(folder));
        }
        for (int i = 1; i <= 3; i++) {
            // Copies ligueIA/boisN/boisN into run/ under the same relative path, keeping its
            // executable bit.
            LocalBattleTest.copy("ligueIA/bois" + i + "/bois" + i, root.resolve("run"));
        }
        // Deleting the old database makes each run start from the schema alone.
        Files.deleteIfExists(root.resolve("html/database/battles.db"));
        try (Connection db = database(root)) {
            // The schema is split on semicolons and each non-blank piece run, which skips the
            // empty text after the final semicolon.
            for (String statement : Files.readString(Paths.get("html/database/schema.sql")).split(";")) {
                if (!statement.isBlank()) execute(db, statement);
            }
            for (String[] p : players) {
                // The six values are the initials, the initials lower-cased as script name, then
                // language, league, rank and iteration count as given; the script file takes the
                // lower-cased initials as its name.
                execute(db, "INSERT INTO Players VALUES (?, ?, ?, ?, ?, ?)", p[0], p[0].toLowerCase(), p[1], p[2], p[3], p[4]);
                LocalBattleTest.write(root.resolve("playersIA/" + p[0].toLowerCase()), p[5]);
            }
        }
        return root;
    }

    static Connection database(Path root) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + root.resolve("html/database/battles.db"));
    }

    static void execute(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    static int count(Connection db, String query) throws SQLException {
        try (ResultSet rs = db.createStatement().executeQuery(query)) {
            // Reads the first column, so each query passed here must return a single value.
            return rs.getInt(1);
        }
    }

    @Test
    void onePassAppliesSubmissionsPromotesRanksAndCleans() throws Exception {
        // WO starts in league 0 with one iteration and answers 6 from turn 9. The other four sit
        // in league 3 at rank 5 and answer 6 from turns 1, 2, 3 and 5.
        Path root = layOut("championship",
                new String[] {"WO", "C", "0", "0", "1", player(9)},
                new String[] {"BA", "C", "3", "5", "0", player(1)},
                new String[] {"BB", "C", "3", "5", "0", player(2)},
                new String[] {"BC", "C", "3", "5", "0", player(3)},
                new String[] {"BD", "C", "3", "5", "0", player(5)});
        // A pending Python3 submission for player 1, in html/tmp, with its matching row in Submits
        // below.
        Path submission = LocalBattleTest.write(root.resolve("html/tmp/wo-1.py"), "input()\ninput()\nprint(6, flush=True)\n");
        try (Connection db = database(root)) {
            execute(db, "INSERT INTO Submits VALUES (1, 'Python3')");
            // 150 old battles give player 1 more than the 100 that the pass keeps.
            for (int id = 1; id <= 150; id++) {
                execute(db, "INSERT INTO Battles VALUES (?, 1, 0, 0, 0, 1)", id);
            }
            for (int i = 0; i < 20; i++) {
                // 20 syntheses with distinct times, more than the 15 kept.
                execute(db, "INSERT INTO Syntheses VALUES (1, 0, 0, 0, 0, 0, ?)", "2020-01-01 00:00:" + (10 + i));
            }
        }
        // Empty files for the oldest and newest old battles; only the one whose row is trimmed
        // should disappear.
        Files.write(root.resolve("html/battle/battles/battle-00000001.json.gz"), new byte[0]);
        Files.write(root.resolve("html/battle/battles/battle-00000150.json.gz"), new byte[0]);

        LocalBattleTest.run(root.resolve("run"), "ChampionshipMain");

        assertFalse(Files.exists(submission));
        // The submission moves into playersIA under the script name plus the language's extension.
        assertTrue(Files.exists(root.resolve("playersIA/wo.py")));
        try (Connection db = database(root)) {
            assertEquals(0, count(db, "SELECT COUNT(*) FROM Submits"));
            // The submission reset its iterations; it won its 10 battles against bois3.
            assertEquals(1, count(db, "SELECT COUNT(*) FROM Players WHERE rowid = 1 AND language = 'Python3' AND ligue = 1 AND nbIterations = 0"));
            assertEquals(10, count(db, "SELECT COUNT(*) FROM Battles WHERE playerId = 1 AND battleId > 150 AND rankingScore = 100"));
            int rankA = count(db, "SELECT rank FROM Players WHERE rowid = 2");
            int rankD = count(db, "SELECT rank FROM Players WHERE rowid = 5");
            // BA, answering 6 first, ends above its starting rank of 5, and BD, answering last,
            // ends below it.
            assertTrue(rankA > 5 && rankD < 5, rankA + " " + rankD);
            // Each of the four league-3 players ran one iteration in this pass.
            assertEquals(4, count(db, "SELECT COUNT(*) FROM Players WHERE ligue = 3 AND nbIterations = 1"));
            assertEquals(60, count(db, "SELECT COUNT(*) FROM Battles WHERE battleId > 150"));
            // Player 1 keeps its 100 newest battles: the 10 new ones and 61 to 150.
            assertEquals(61, count(db, "SELECT MIN(battleId) FROM Battles"));
            // Player 1 keeps its 15 newest syntheses, this pass's among them; the bronze players have one each.
            assertEquals(15 + 4, count(db, "SELECT COUNT(*) FROM Syntheses"));
        }
        // Battle 1's file goes with its trimmed row, while battle 150's is kept.
        assertFalse(Files.exists(root.resolve("html/battle/battles/battle-00000001.json.gz")));
        assertTrue(Files.exists(root.resolve("html/battle/battles/battle-00000150.json.gz")));
        // New battles are numbered after the existing 150.
        assertTrue(Files.exists(root.resolve("html/battle/battles/battle-00000170.json.gz")));
    }

    @Test
    void timerModeRunsItsFirstPass() throws Exception {
        // A single player in league 2 that answers 6 from turn 1.
        Path root = layOut("championship-timer", new String[] {"WO", "C", "2", "0", "0", player(1)});
        Process process = LocalBattleTest.start(root.resolve("run"), "ChampionshipMain", "-timer");
        // A StringBuffer is used because the reader thread appends while the test thread reads it.
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try {
                // Copies each byte of the process output into the buffer as a char; the
                // IOException that can follow destroy is ignored.
                process.getInputStream().transferTo(new java.io.OutputStream() {
                    public void write(int b) { out.append((char) b); }
                });
            } catch (IOException e) {
            }
        });
        reader.start();
        // Polls every 100 ms for up to 1200 tries, two minutes, until the first pass prints "Stop
        // iteration".
        for (int i = 0; i < 1200 && !out.toString().contains("Stop iteration"); i++) {
            Thread.sleep(100);
        }
        // A short pause before checking that the process has not exited after its first pass.
        Thread.sleep(500);
        assertTrue(process.isAlive(), "the timer keeps the program running");
        process.destroy();
        assertTrue(out.toString().contains("Stop iteration"), out.toString());
        try (Connection db = database(root)) {
            // Promoted to bronze, where it is alone: its next passes run no battle.
            assertEquals(1, count(db, "SELECT COUNT(*) FROM Players WHERE ligue = 3 AND nbIterations = 10"));
            assertEquals(20, count(db, "SELECT COUNT(*) FROM Battles"));
        }
    }
}
