/*
 * Plays one four-player SimpleReferee game with Java, Python3 and two C players written into a
 * temporary folder. It checks that the three answering players each print 6 on the first turn and
 * the silent one loses by timeout. It also checks that the debug player's stderr is cut at the
 * debug limit and HTML-escaped.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fights.LocalBattleTest;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;
import utils.Couple;

class PlayerTest {

    @Test
    void javaPythonAndCPlayersTimeoutAndStderrLimit(@TempDir Path dir) throws IOException {
        Path javaDir = Files.createDirectory(dir.resolve("java"));
        Path main = LocalBattleTest.write(javaDir.resolve("Main.java"), "public class Main { public static void main(String[] a) throws Exception {"
                + " java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));"
                + " in.readLine(); in.readLine(); System.out.println(6); } }");
        // A zero exit code means compilation succeeded; -d puts Main.class in the folder the Java
        // script points to.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", javaDir.toString(), main.toString()));
        Path python = LocalBattleTest.write(dir.resolve("six.py"), "input()\ninput()\nprint(6, flush=True)\n");
        // This player reads nothing and prints nothing for 30 seconds, far past the 3000 ms first
        // timeout.
        Path silent = LocalBattleTest.write(dir.resolve("silent"), "#!/bin/sh\nexec sleep 30\n");
        // Ten 95-character lines on stderr: 6 of them fit in 600 characters (each costs 5 more).
        Path debug = LocalBattleTest.write(dir.resolve("debug"), "#!/bin/sh\nread a\nfor i in 1 2 3 4 5 6 7 8 9 10; do printf '<%094d\\n' $i >&2; done\n"
                + "sleep 0.3\nread b\necho 6\n");

        // Both are static fields, so these limits also hold for later players in the same JVM.
        Player.FIRST_TIMEOUT = 3000;
        Player.DEBUG_LIMIT = 600;
        SimpleReferee referee = new SimpleReferee();
        JSONObject json = SimpleRefereeTest.play(referee, List.of(
                new Couple<>("java", new Script(javaDir.toString(), Language.Java)),
                new Couple<>("python", new Script(python.toString(), Language.Python3)),
                new Couple<>("silent", new Script(silent.toString(), Language.C)),
                new Couple<>("debug", new Script(debug.toString(), Language.C))));

        // All four players stop at turn 1.
        assertEquals("[1,1,1,1]", json.getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        JSONArray stdout = json.getJSONArray("stdout").getJSONArray(0);
        // The silent player's slot is the empty string.
        assertEquals("[\"6\",\"6\",\"\",\"6\"]", stdout.toString());
        assertFalse(referee.getPlayerById(0).hasLost());
        assertFalse(referee.getPlayerById(1).hasLost());
        assertTrue(referee.getPlayerById(2).hasLost());
        // Index 2 of the first turn's infos belongs to the silent player.
        assertEquals("Timeout", json.getJSONArray("gameInfos").getJSONArray(0).getString(2));

        String stderr = json.getJSONArray("stderr").getJSONArray(0).getString(3);
        // Splitting on the line break tag gives six pieces, one per kept line.
        assertEquals(6, stderr.split("<br/>").length, stderr);
        // The leading '<' arrives escaped, so the stored stderr is HTML text.
        assertTrue(stderr.startsWith("&lt;000"), stderr);
        // The kept text ends with the sixth line, whose number is zero-padded to 94 digits.
        assertTrue(stderr.endsWith(String.format("%094d<br/>", 6)), stderr);
    }
}
