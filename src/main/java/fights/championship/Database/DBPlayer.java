/*
 * Holds one row of the Players table as loaded. Each stored field (language, league, rank,
 * iteration count) keeps a second copy frozen at its load value. isUpdated compares the live
 * values against those copies, and getSynthesis reports the before and after. The ranking score
 * and battle count start at zero, change only in memory, and take no part in that comparison.
 */
package fights.championship.Database;

import mainclasses.Language;

/**
 * A row of Players. The ranking score and the number of battles live in memory only, for one pass.
 */
public class DBPlayer {

	private int id;
	private String initials;
	private String scriptname;
	/**
	 * Within each pair, the first field is live and the loaded one is set only in the constructor,
	 * so it stays the value read from the database.
	 */
	private Language language, loadedLanguage;
	private Ligue ligue, loadedLigue;
	private int rank, loadedRank;
	private int nbIterations, loadedNbIterations;
	private int rankingScore = 0;
	private int nbBattles = 0;

	public DBPlayer(int id, String initials, String scriptname, Language language, Ligue ligue, int rank, int nbIterations) {
		this.id = id;
		this.initials = initials;
		this.scriptname = scriptname;
		// The chained assignments give both copies the same value, so a newly built player reports
		// isUpdated false.
		this.language = loadedLanguage = language;
		this.ligue = loadedLigue = ligue;
		this.rank = loadedRank = rank;
		this.nbIterations = loadedNbIterations = nbIterations;
	}

	public int getId() { return id; }
	public String getInitials() { return initials; }
	public String getScriptname() { return scriptname; }

	public Language getLanguage() { return language; }
	public void setLanguage(Language language) { this.language = language; }

	public Ligue getLigue() { return ligue; }
	public void setLigue(Ligue ligue) { this.ligue = ligue; }

	public int getRank() { return rank; }
	public void setRank(int rank) { this.rank = rank; }

	public int getNbIterations() { return nbIterations; }
	public void incrNbIterations() { nbIterations++; }
	/**
	 * Resetting counts as an update only while the count differs from the loaded one: loaded 1,
	 * reset gives 0 (updated), one incrNbIterations gives 1 again (not updated).
	 */
	public void resetNbIterations() { nbIterations = 0; }

	public int getRankingScore() { return rankingScore; }
	public void setRankingScore(int rankingScore) { this.rankingScore = rankingScore; }

	public int getNbBattles() { return nbBattles; }
	public void incrNbBattles() { nbBattles++; }

	/**
	 * @return true when a value stored in Players differs from the one loaded.
	 */
	public boolean isUpdated() {
		// For the enum fields, != compares constants, which is exact for enums.
		return language != loadedLanguage || ligue != loadedLigue || rank != loadedRank || nbIterations != loadedNbIterations;
	}

	public DBSynthesis getSynthesis() {
		// The ranking score is passed as the delta because it began this pass at zero; league and
		// rank come in loaded-then-current order.
		return new DBSynthesis(this, loadedLigue, ligue, loadedRank, rank, rankingScore);
	}

}
