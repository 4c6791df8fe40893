/*
 * Carries one battle's results as parallel per-fighter lists: index i of every list describes the
 * same fighter, and Database.addBattles writes one row for each index.
 */
package fights.championship.Database;

import java.util.List;

public class DBBattle {
	
	private int id;
	private List<Integer> players;
	private List<Integer> scores;
	private List<Integer> rankingScores;
	private List<Integer> ranks;
	private List<Boolean> toPosts;

	public DBBattle(int id, List<Integer> players, List<Integer> scores, List<Integer> rankingScores, List<Integer> ranks, List<Boolean> toPosts) {
		this.id = id;
		this.players = players;
		this.scores = scores;
		this.rankingScores = rankingScores;
		this.ranks = ranks;
		this.toPosts = toPosts;
	}
	
	public int getId() { return id; }
	/**
	 * The fighter count comes from the players list alone, so the other lists must be at least as
	 * long or reading them by index throws IndexOutOfBoundsException.
	 */
	public int getNbFighters() { return players.size(); }
	
	public Integer getPlayer(int index) { return players.get(index); }
	public Integer getScore(int index) { return scores.get(index); }
	public Integer getRankingScore(int index) { return rankingScores.get(index); }
	public Integer getRank(int index) { return ranks.get(index); }
	public Boolean getPosted(int index) { return toPosts.get(index); }
	
}
