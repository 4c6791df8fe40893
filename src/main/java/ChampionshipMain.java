import fights.championship.trueElo.Championship;
import fights.championship.trueElo.ChampionshipOld;

/**
 * Starts the championship of SimpleReferee, 4 players per game, from the folder holding ligueIA:
 * one pass, or with -timer a pass every 300 seconds.
 */
public class ChampionshipMain {
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("-timer")) {
            new ChampionshipOld(4, new SimpleReferee()).start();
        } else {
            new Championship(4, new SimpleReferee()).start();
        }
    }
}
