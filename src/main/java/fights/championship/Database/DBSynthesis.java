/*
 * Holds what DBPlayer.getSynthesis reports for one player: its league and rank as loaded and as
 * they stand now, and the score gathered this pass. Every field is set once in the constructor and
 * only read afterwards.
 */
package fights.championship.Database;

/**
 * What one pass changed for a player: its league, its rank and its ranking score.
 */
public class DBSynthesis {

	private DBPlayer player;
	private Ligue previousLigue, newLigue;
	private int previousRank, newRank;
	/**
	 * Equals the player's ranking score, which starts each pass at zero.
	 */
	private int deltaRankingScore;

	public DBSynthesis(DBPlayer player, Ligue previousLigue, Ligue newLigue, int previousRank, int newRank, int deltaRankingScore) {
		this.player = player;
		this.previousLigue = previousLigue;
		this.newLigue = newLigue;
		this.previousRank = previousRank;
		this.newRank = newRank;
		this.deltaRankingScore = deltaRankingScore;
	}

	public DBPlayer getPlayer() { return player; }
	public Ligue getPreviousLigue() { return previousLigue; }
	public Ligue getNewLigue() { return newLigue; }
	public int getPreviousRank() { return previousRank; }
	public int getNewRank() { return newRank; }
	public int getDeltaRankingScore() { return deltaRankingScore; }

}
