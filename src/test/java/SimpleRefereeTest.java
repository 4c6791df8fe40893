/*
 * Plays SimpleReferee games with prepared scripts and checks the returned JSON: scores, names,
 * last turns, each turn's stdout and infos, the SVG, and the per-turn animations. play builds a
 * thread pool, hands it to the referee, stops the pool after the game and returns the JSON, so
 * each test only lists its players.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fights.LocalBattleTest;

import mainclasses.Language;
import mainclasses.Script;
import utils.Couple;

class SimpleRefereeTest {

    /** Plays SimpleReferee with the given players and returns its results. */
    static JSONObject play(SimpleReferee referee, List<Couple<String, Script>> scripts) {
        // The pool gets six threads per player, so a four-player game has 24.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6 * scripts.size());
        referee.play(scripts, executor);
        // shutdownNow interrupts any task still running once play has returned.
        executor.shutdownNow();
        return referee.getJSON();
    }

    @Test
    void sampleGameDecWinsAtTurn4AndIncAtTurn6() {
        JSONObject json = play(new SimpleReferee(), List.of(
                new Couple<>("INC", new Script("src/test/inc", Language.C)),
                new Couple<>("DEC", new Script("src/test/dec", Language.C))));

        // Each score is minus the player's last turn: INC ends at 6 and scores -6, DEC ends at 4
        // and scores -4.
        assertEquals("[-6,-4]", json.getJSONArray("scores").toString());
        JSONObject infos = json.getJSONObject("infos");
        assertEquals("[\"INC\",\"DEC\"]", infos.getJSONArray("playersNames").toString());
        assertEquals("[6,4]", infos.getJSONArray("playersLastTurns").toString());
        JSONArray stdout = json.getJSONArray("stdout");
        // There is one stdout entry per turn, up to the last turn of 6.
        assertEquals(6, stdout.length());
        assertEquals("[\"4\",\"6\"]", stdout.get(3).toString());
        // At turn 5, DEC has already stopped at 4, so its slot is empty.
        assertEquals("[\"5\",\"\"]", stdout.get(4).toString());
        assertEquals("[\"Even number\",\"Even number\"]", json.getJSONArray("gameInfos").get(1).toString());
        assertEquals(300, json.getJSONObject("svgInfos").getInt("xMax"));

        String svg = json.getString("svg");
        // Shape ids are the name plus a running counter, so the first shape drawn is line0.
        assertTrue(svg.startsWith("<line x1=\"25\" y1=\"25\" x2=\"50\" y2=\"50\" id=\"line0\""), svg);
        assertTrue(svg.contains("<text x=\"25\" y=\"32\" font-family=\"Arial\" font-size=\"32\" id=\"text9\""), svg);
        // The text content sits on its own line between the opening and closing tags.
        assertTrue(svg.contains(">\nabcde\n</text>"), svg);
        // Entry 3 is turn 4: the line's x1 changed at 4.5 and the text at 4.9.
        JSONObject turn4 = json.getJSONArray("animations").getJSONObject(3);
        // Keys within a turn are offsets from it: a change at 4.5 is stored under "0.5".
        assertEquals(-275, turn4.getJSONObject("line0").getJSONObject("0.5").getInt("x1"));
        assertTrue(turn4.getJSONObject("text9").toString().contains("{\"text\":\"edcba\"}"));
    }

    @Test
    void aPlayerThatPrintsNoIntegerLosesAndTheGameGoesOn(@TempDir Path dir) throws IOException {
        // This player reads the first line, then answers "six" to every later line.
        Path word = LocalBattleTest.write(dir.resolve("word"), "#!/bin/sh\nread max\nwhile read line; do echo six; done\n");
        JSONObject json = play(new SimpleReferee(), List.of(
                new Couple<>("INC", new Script("src/test/inc", Language.C)),
                new Couple<>("WORD", new Script(word.toString(), Language.C))));

        // WORD stops at turn 1 with -1, while INC plays on to turn 6 and scores -6.
        assertEquals("[-6,-1]", json.getJSONArray("scores").toString());
        assertEquals("[6,1]", json.getJSONObject("infos").getJSONArray("playersLastTurns").toString());
        // Index 1 of the first turn's infos is WORD's reason for losing.
        assertEquals("Not an integer", json.getJSONArray("gameInfos").getJSONArray(0).getString(1));
    }
}
