/*
 * Checks that isUpdated tracks only the four stored fields: it turns true when one leaves its
 * loaded value and false again when it returns. It also checks that the synthesis reports the
 * loaded and current league and rank along with the ranking score.
 */
package fights.championship.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import mainclasses.Language;

class DBPlayerTest {

    @Test
    void updatedOnlyWhileAStoredValueDiffersFromTheLoadedOne() {
        DBPlayer player = new DBPlayer(1, "AB", "ab", Language.C, Ligue.BOIS2, 3, 1);
        player.setRankingScore(250);
        player.incrNbBattles();
        assertFalse(player.isUpdated(), "the ranking score and battles are not stored");

        player.resetNbIterations();
        assertTrue(player.isUpdated());
        player.incrNbIterations();
        // Loaded 1, reset to 0, then incremented back to 1, so nothing differs any more.
        assertFalse(player.isUpdated(), "back to the loaded value");

        player.setLigue(Ligue.BOIS1);
        player.setRank(4);
        assertTrue(player.isUpdated());
        DBSynthesis synthesis = player.getSynthesis();
        assertEquals(Ligue.BOIS2, synthesis.getPreviousLigue());
        assertEquals(Ligue.BOIS1, synthesis.getNewLigue());
        assertEquals(3, synthesis.getPreviousRank());
        assertEquals(4, synthesis.getNewRank());
        assertEquals(250, synthesis.getDeltaRankingScore());
    }
}
