/*
 * Runs one championship round: it loads submissions, plays sandboxed games through the inherited
 * referee, updates each player's league, rank and scores, and writes battles and syntheses to the
 * database. start() calls iterate(), which runs ten passes. Each pass plays wood games, where each
 * player faces the fixed AIs listed from its league's directory, then bronze games matched among
 * bronze players. After the passes it applies wood promotions and bronze rank changes. The
 * adversaries map and the thread pool are shared by every game in the round, and the pool is shut
 * down at the end, so each instance runs one round.
 */
package fights.championship.trueElo;

import fights.Battle;
import fights.championship.Database.DBBattle;
import fights.championship.Database.DBPlayer;
import fights.championship.Database.DBSubmit;
import fights.championship.Database.Database;
import fights.championship.Database.Ligue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;

import utils.Couple;

public class Championship extends Battle {
	
	/**
	 * DIRECTORY is the working directory; the ligue AIs live under it, while html output, player
	 * scripts and submissions live under its parent.
	 */
	private static final String DIRECTORY = System.getProperty("user.dir") + "/";
	private static final String PARENT = new File(DIRECTORY).getParent() + "/";
	private static final String BATTLES_DIR = PARENT + "html/battle/battles/";
	private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
	private static final String SUBMISSION_IA_DIR = PARENT + "submissions/";
	private static final String LIGUE_IA_DIR = DIRECTORY + "ligueIA/";
	private static final String WOOD1_DIR = LIGUE_IA_DIR + "bois1/";
	private static final String WOOD2_DIR = LIGUE_IA_DIR + "bois2/";
	private static final String WOOD3_DIR = LIGUE_IA_DIR + "bois3/";

	/**
	 * Retention counts passed to the database cleanup at the end of a round: 100 battles and 15
	 * syntheses are kept.
	 */
	private static final int NUMBER_OF_BATTLES_TO_KEEP = 100;
	private static final int NUMBER_OF_SYNTHESIS_TO_KEEP = 15;
	/**
	 * Points per wood win and the base of the bronze reward; a wood player needs
	 * MIN_NB_WOOD_BATTLE_TO_PASS times this (9 × 100 = 900) in one round to be promoted.
	 */
	private static final int SCORE_MULTIPLIER = 100;
	/**
	 * A bronze player whose battle count equals this gains or loses no more ranking score, and its
	 * battles are stored as not posted.
	 */
	private static final int MAX_NB_BATTLES = 10;

	private static final int MIN_NB_WOOD_BATTLE_TO_PASS = 9;
	/**
	 * Wood players whose counter is at 1 are skipped in wood games, and bronze games stop once
	 * every bronze player reaches 10; the counters only grow in the update methods, after all ten
	 * passes.
	 */
	private static final int MAX_NB_WOOD_ITERATIONS = 1;
	private static final int MAX_NB_BRONZE_ITERATIONS = 10;
	
	/**
	 * Sorted file names of the built-in AIs for each wood league, read once in the constructor; a
	 * wood player fights all AIs of its own league in one game.
	 */
	private List<String> iaB1;
	private List<String> iaB2;
	private List<String> iaB3;
	private boolean iterating = false;
	/**
	 * For each player, every other player of the round, compared by identity; used to blacklist
	 * the opponents' script files in each sandbox.
	 */
	private HashMap<DBPlayer, List<DBPlayer>> adversaries = new HashMap<>();
	/**
	 * Pool handed to the referee for every game, sized nbPlayersPerGame times
	 * Player.POOL_SIZE_PER_PLAYER.
	 */
	private ThreadPoolExecutor executor;

	public Championship (int nbPlayersPerGame, AbstractReferee referee) {
		super(nbPlayersPerGame, referee);
		iaB3 = new LinkedList<>();
		iaB2 = new LinkedList<>();
		iaB1 = new LinkedList<>();
		try {
			// Sorting by file name keeps the AI order, and so their negative ids, the same between
			// runs.
			try (Stream<Path> files = Files.list(new File(WOOD1_DIR).toPath())) { files.sorted(Comparator.comparing(path -> path.getFileName())).forEach(path -> iaB1.add(path.getFileName().toString())); }
			try (Stream<Path> files = Files.list(new File(WOOD2_DIR).toPath())) { files.sorted(Comparator.comparing(path -> path.getFileName())).forEach(path -> iaB2.add(path.getFileName().toString())); }
			try (Stream<Path> files = Files.list(new File(WOOD3_DIR).toPath())) { files.sorted(Comparator.comparing(path -> path.getFileName())).forEach(path -> iaB3.add(path.getFileName().toString())); }
		} catch (IOException e) {
			// Without its wood AIs a wood player would fight no one and always win.
			throw new UncheckedIOException(e);
		}
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nbPlayersPerGame*Player.POOL_SIZE_PER_PLAYER);
	}
	
	private void iterate() {
		int lastBattleId = Database.getLastBattleId();
		List<DBBattle> newBattles = new LinkedList<DBBattle>();
		
		// Create all fight possibilites
		List<DBPlayer> players = Database.getAllPlayers();
		// Rebuilt each round from the current player list, so new players are blacklisted too.
		adversaries.clear();
		for (DBPlayer player : players) {
			List<DBPlayer> adv = new LinkedList<DBPlayer>();
			adversaries.put(player, adv);
			for (DBPlayer player2 : players) {
				if (player != player2)
					adv.add(player2);
			}
		}
		
		// Get all submissions from the database
		List<DBSubmit> submits = Database.getAllSubmits(players);
		List<DBPlayer> updatedPlayers = new LinkedList<>();
		// Submissions are applied before the league split, so a player fights this round with its
		// newest script; the changed players are saved at once and the pending submits cleared.
		submits.forEach(submit -> {
			submit.applySubmit();
			updatedPlayers.add(submit.getPlayer());
		});
		Database.clearSubmits(submits);
		Database.updatePlayers(updatedPlayers);
		
		// Split Wood and Bronze Players
		ArrayList<DBPlayer> woodPlayers = players.stream().filter(dbPlayer -> dbPlayer.getLigue() != Ligue.BRONZE).collect(Collectors.toCollection(ArrayList::new));
		ArrayList<DBPlayer> bronzePlayers = players.stream().filter(dbPlayer -> dbPlayer.getLigue() == Ligue.BRONZE).collect(Collectors.toCollection(ArrayList::new));
		
		// Iterate on all players, each one fight once
		for (int i = 0; i < MAX_NB_BRONZE_ITERATIONS; i++) { // Iterate fight 10 time in the bronze league (wood iterations should be executed faster)
			// Wood ones first
			newBattles.clear();
			// Each pass stores its own battles, and ids advance by the number of battles returned
			// because both methods create exactly one battle per id. Wood counters only change
			// after the loop, so a wood player under the cap plays in every pass, up to ten games
			// per round.
			List<DBBattle> woodBattles = iterateWoodPlayers(woodPlayers, lastBattleId);
			newBattles.addAll(woodBattles);
			lastBattleId += woodBattles.size();
			// Then the bronze ones
			List<DBBattle> bronzeBattles = iterateBronzePlayers(bronzePlayers, lastBattleId);
			newBattles.addAll(bronzeBattles);
			lastBattleId += bronzeBattles.size();
			Database.addBattles(newBattles);
		}

		// Update wood players
		updateWoodPlayers(woodPlayers);
		
		// Update bronze players
		updateBronzePlayers(bronzePlayers);
		
		
		// Update players in database
		List<DBPlayer> toUpdate = players.stream().filter(DBPlayer::isUpdated).collect(Collectors.toList());
		Database.updatePlayers(toUpdate);
		// Only players who have played at least once get a synthesis row.
		Database.addSyntheses(players.stream().filter(dbPlayer -> dbPlayer.getNbBattles() > 0).map(DBPlayer::getSynthesis).collect(Collectors.toList()));
		
		// Clean battle files and database
		Set<Integer> removedBattlesIds = Database.cleanBattles(NUMBER_OF_BATTLES_TO_KEEP);
		// cleanBattles may return null; otherwise each removed id's file is deleted, e.g. id 42 is
		// battle-00000042.json.gz.
		if (removedBattlesIds != null)
			for (int id : removedBattlesIds)
				new File(BATTLES_DIR + String.format("battle-%08d.json.gz", id)).delete();
		
		Database.cleanSynthesis(NUMBER_OF_SYNTHESIS_TO_KEEP);
		// shutdownNow stops the shared pool, so a later round on this instance would pass the
		// referee a pool that refuses work.
		executor.shutdownNow();
	}
	
	/**
	 * Plays one game for each wood player below the iteration cap, against all AIs of its league,
	 * and returns the battles; lastBattleId is the id just before the first new battle.
	 */
	private List<DBBattle> iterateWoodPlayers(List<DBPlayer> woodPlayers, int lastBattleId) {
		List<DBBattle> newBattles = new LinkedList<>();
		for (DBPlayer fighter : woodPlayers) {
			if (fighter.getNbIterations() >= MAX_NB_WOOD_ITERATIONS)
				continue;
			List<Couple<String, Script>> scripts = new LinkedList<>();
			List<Integer> fightersId = new LinkedList<>();
			int index;
			// AIs get negative ids, numbered across the three directories so they don't collide:
			// with 2 AIs in bois3 and 3 in bois2, bois3 uses -1 and -2, bois2 uses -3 to -5, and
			// bois1 starts at -6.
			switch (fighter.getLigue()) {
				case BOIS3:
					index = -1;
					for (String ia : iaB3) {
						scripts.add(new Couple<>(ia, new Script(WOOD3_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
					break;
				case BOIS2:
					index = -iaB3.size()-1;
					for (String ia : iaB2) {
						scripts.add(new Couple<>(ia, new Script(WOOD2_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
					break;
				case BOIS1:
					index = -iaB3.size()-iaB2.size()-1;
					for (String ia : iaB1) {
						scripts.add(new Couple<>(ia, new Script(WOOD1_DIR + ia, Language.C)));
						fightersId.add(index--);
					}
					break;
				case BRONZE:
					// Bronze players are filtered out before this call; any other league falls
					// through with no AI, so the player plays alone.
					continue; // ignore bronze league here !
				default:
					break;
			}
			Script script = new Script(PLAYERS_IA_DIR + fighter.getScriptname() + fighter.getLanguage().getExtension(), fighter.getLanguage());
			// The player's script runs under firejail with no network, read-only home and /tmp,
			// and the html, working and submission directories blacklisted; the loop below also
			// hides each opponent's script file.
			script.setPrecommand("firejail", "--quiet", "--net=none", "--read-only=~", "--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + DIRECTORY, "--blacklist=" + SUBMISSION_IA_DIR);
			for (DBPlayer adv: adversaries.get(fighter)) {
				script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getScriptname() + adv.getLanguage().getExtension());
			}
			// The player is added last, after its AIs, so its score is the last entry returned by
			// the referee.
			scripts.add(new Couple<>(fighter.getInitials(), script));
			fightersId.add(fighter.getId());
			lastBattleId++;
			referee.play(scripts, executor);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));
			fighter.incrNbBattles();
			
			
			/*
			UPDATE SCORES
			 */
			int playerScore = scores.get(scores.size()-1);
			int rankingScore;
			// A tie at the top still counts as a win: the player earns 100 when no AI scores
			// strictly more.
			if (scores.stream().allMatch(score -> score <= playerScore)) {
				fighter.setRankingScore(fighter.getRankingScore() + SCORE_MULTIPLIER);
				rankingScore = SCORE_MULTIPLIER;
			}
			else
				rankingScore = 0;

			// The AIs get ranking score and rank -1, while the player gets rank 0 and a score of 0
			// or 100; every entry is marked to post.
			LinkedList<Integer> rankingScores = new LinkedList<>();
			LinkedList<Boolean> toPosts = new LinkedList<>();
			LinkedList<Integer> ranks = new LinkedList<>();
			for (int i = 0; i < scripts.size()-1; i++){
				rankingScores.add(-1);
				ranks.add(-1);
				toPosts.add(true);
			}
			rankingScores.add(rankingScore);
			ranks.add(0);
			toPosts.add(true);
			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks, toPosts));
		}
		return newBattles;
	}
	
	/**
	 * Turns the round's accumulated wood score into a promotion, then resets it to 0. Ten wins out
	 * of ten passes give 1000 ≥ 900, which moves the player to the Ligue constant declared after
	 * its current one and resets its iteration count; 800 leaves it in place with the count capped
	 * at 1.
	 */
	private void updateWoodPlayers(List<DBPlayer> woodPlayers) {
		for (DBPlayer player: woodPlayers) {
			double score = player.getRankingScore();
			player.setRankingScore(0);
			if (player.getNbIterations() < MAX_NB_WOOD_ITERATIONS)
				player.incrNbIterations();
			if (score >= (MIN_NB_WOOD_BATTLE_TO_PASS*SCORE_MULTIPLIER)) {
				player.setLigue(Ligue.values()[player.getLigue().ordinal()+1]);
				player.resetNbIterations();
			}
		}
	}
	
	/**
	 * Returns no battles when every bronze player is at the cap (also when the list is empty), or
	 * when there are too few bronze players to fill one game. The second check also guarantees
	 * matchMake can fill its last group with distinct players.
	 */
	private List<DBBattle> iterateBronzePlayers(List<DBPlayer> bronzePlayers, int lastBattleId) {
		List<DBBattle> newBattles = new LinkedList<>();
		
		/*
		Do we have to do the bronze league?
		 */
		if (bronzePlayers.stream().allMatch(dbPlayer -> dbPlayer.getNbIterations() >= MAX_NB_BRONZE_ITERATIONS))
			return newBattles;
		if (bronzePlayers.size() < nbPlayersPerGame)
			return newBattles;
		
		/*
		Match make the players
		 */
		SecureRandom random = new SecureRandom();
		List<List<DBPlayer>> fights = matchMake(bronzePlayers, random);

		// actually launch fight
		for (List<DBPlayer> fighters : fights) { // Launch all battles
			// Each fighter's sandbox is built like the wood one; script order follows fighters, so
			// scores.get(i) belongs to fighters.get(i).
			List<Couple<String, Script>> scripts = fighters.stream().map(player -> {
				Script script = new Script(PLAYERS_IA_DIR + player.getScriptname() + player.getLanguage().getExtension(), player.getLanguage());
				script.setPrecommand("firejail", "--quiet", "--net=none", "--read-only=~", "--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + DIRECTORY, "--blacklist=" + SUBMISSION_IA_DIR);
				for (DBPlayer adv: adversaries.get(player)) {
					script.addPrecommand("--blacklist=" + PLAYERS_IA_DIR + adv.getScriptname() + adv.getLanguage().getExtension());
				}
				return new Couple<>(player.getInitials(), script);
			}).collect(Collectors.toList()); // Create the script for each player + ignore networking and the whole player directory
			List<Integer> fightersId = fighters.stream().map(DBPlayer::getId).collect(Collectors.toList());
			lastBattleId++;
			System.out.println("Start Fight : " + lastBattleId + " with players " + fightersId);
			referee.play(scripts, executor);
			List<Integer> scores = referee.getScores();
			referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));
			
			/*
			 * UPDATE SCORES
			 */
			LinkedList<Integer> rankingScores = new LinkedList<>();
			LinkedList<Boolean> toPosts = new LinkedList<>();
			
			// Records the ranking scores before the game, so the change this game caused can be
			// reported for each fighter.
			HashMap<DBPlayer, Integer> deltaScores = new HashMap<>();
			for (DBPlayer fighter : fighters) {
				deltaScores.put(fighter, fighter.getRankingScore());
			}
			// Every pair is compared once; with three fighters scoring 5, 3 and 3, the first is
			// rewarded against each of the others and the tied pair changes nothing.
			for (int i = 0; i < fighters.size(); i++) {
				// Get the first player and its score
				DBPlayer fi = fighters.get(i);
				int si = scores.get(i);
				for (int j = i+1; j < fighters.size(); j++) {
					// Get the second player and its score
					DBPlayer fj = fighters.get(j);
					int sj = scores.get(j);
					// Compare scores and reward winner or looser, nothing on a draw
					if (si > sj) {
						reward(fi, fj);
					}
					else if (si < sj) {
						reward(fj, fi);
					}
				}
			}
			
			for (DBPlayer fighter : fighters){
				// The game that brings a fighter to 10 battles is still scored and counted, since
				// reward ran before the increment; after that the count stays at 10, the fighter
				// gains nothing and its entries are not posted.
				boolean posted = fighter.getNbBattles()!=MAX_NB_BATTLES;
				if (posted){
					rankingScores.add(fighter.getRankingScore()-deltaScores.get(fighter));
					fighter.incrNbBattles();
				}
				else
					rankingScores.add(0);
				toPosts.add(posted);
			}
			List<Integer> ranks = fighters.stream().map(DBPlayer::getRank).collect(Collectors.toList());
			newBattles.add(new DBBattle(lastBattleId, fightersId, scores, rankingScores, ranks, toPosts));
		}
		return newBattles;
	}

	/**
	 * Converts the ranking score to rank steps by integer division by 1000, truncating toward
	 * zero: 1800 adds 1, -900 adds nothing and -2500 removes 2. The rank never drops below 0, and
	 * unlike the wood update this method leaves the ranking score as it is.
	 */
	private void updateBronzePlayers(List<DBPlayer> bronzePlayers) {
		for (DBPlayer player : bronzePlayers) {
			int newRank = player.getRank() + player.getRankingScore() / 1000;
			if (player.getNbIterations() < MAX_NB_BRONZE_ITERATIONS)
				player.incrNbIterations();
			player.setRank(Math.max(0, newRank));
		}
	}

	@Override
	public void start() {
		System.out.println("-- Start " + new Date());
		iterate();
		System.out.println("-- End " + new Date());
	}
	
	/**
	 * Builds the pass's games from the bronze players with the fewest battles, shuffled and cut
	 * into groups of nbPlayersPerGame; e.g. 7 such players at 3 per game give (7+2)/3 = 3 groups,
	 * of sizes 3, 3 and 1.
	 */
	private List<List<DBPlayer>> matchMake(List<DBPlayer> players, Random random) {
		List<DBPlayer> minBattles = new ArrayList<>();
		int minNbBattles = Integer.MAX_VALUE;
		for (DBPlayer player: players) {
			int nbBattles = player.getNbBattles();
			if (nbBattles < minNbBattles) {
				minNbBattles = nbBattles;
				minBattles.clear();
				minBattles.add(player);
			}
			else if (nbBattles == minNbBattles) {
				minBattles.add(player);
			}
		}
		
		// Shuffle them for match making !
		Collections.shuffle(minBattles, random);
		int numberOfMatchs = (minBattles.size()+nbPlayersPerGame-1)/nbPlayersPerGame;
		List<List<DBPlayer>> fights = IntStream.range(0, numberOfMatchs).mapToObj(i -> new LinkedList<>(minBattles.subList(nbPlayersPerGame *i, Math.min(nbPlayersPerGame *i + nbPlayersPerGame, minBattles.size())))).collect(Collectors.toList());
		
		// A short last group is topped up from all players, skipping those already in it. The
		// shuffle is done in place, so it also reorders the caller's list, and these fillers may
		// already play in another group of the same pass.
		if (minBattles.size()%nbPlayersPerGame != 0) {
			List<DBPlayer> last = fights.get(fights.size() - 1);
			Collections.shuffle(players, random);
			for (int index = 0; last.size() < nbPlayersPerGame && index <= players.size(); index++) {
				DBPlayer player = players.get(index);
				if (!last.contains(player))
					last.add(player);
			}
		}
		return fights;
	}
	
	/**
	 * Moves delta points from loser to winner, skipping either side already at 10 battles; there
	 * must be at least two players per game, since the base is 300/(nbPlayersPerGame-1).
	 */
	private void reward(DBPlayer winner, DBPlayer looser) {
		// Verify that the last is not played 10 Times
		int rankW = winner.getRank();
		int rankL = looser.getRank();
		int multiplier = (SCORE_MULTIPLIER*3)/(nbPlayersPerGame-1);
		
		 //delta = Score; winner gain it, looser lost it;
		int delta = rankW > rankL ? multiplier/(rankW-rankL+1) : multiplier*(rankL-rankW+1);
		
		// Update winner score
		if (winner.getNbBattles()!=MAX_NB_BATTLES)
			winner.setRankingScore(winner.getRankingScore() + delta);
		// Update looser score
		if (looser.getNbBattles()!=MAX_NB_BATTLES)
			looser.setRankingScore(looser.getRankingScore() - delta);
	}
}
