import fights.LocalBattle;

/**
 * Starts a local battle of SimpleReferee, 4 players per game; the Main-Class of godincame.jar.
 */
public class LocalBattleMain {
    public static void main(String[] args) {
        new LocalBattle(4, new SimpleReferee()).start(args);
    }
}
