package fights;

import mainclasses.AbstractReferee;

/**
 * Runs games of a referee with a fixed number of players per game.
 */
public abstract class Battle {
    protected int nbPlayersPerGame;
    protected AbstractReferee referee;

    public Battle(int nbPlayersPerGame, AbstractReferee referee) {
        this.nbPlayersPerGame = nbPlayersPerGame;
        this.referee = referee;
    }

    public void start() {
    }
}
