/*
 * Reads and writes the championship's SQLite file through static methods covering players,
 * battles, syntheses and submits, each opening its own JDBC connection. Multi-row writes turn
 * autocommit off and commit once after the last row, so no row of a failed batch is committed. Any
 * exception prints a message tagged with the operation and ends the process with System.exit(0).
 * getAllSubmits needs the player list from getAllPlayers, because it finds a submit's player by
 * rowid position.
 */
package fights.championship.Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mainclasses.Language;

public class Database {
	
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final String DATABASE_FILE = "jdbc:sqlite:../html/database/battles.db";
	
	public static List<DBPlayer> getAllPlayers() {
		List<DBPlayer> players = new LinkedList<DBPlayer>();
		Connection connection; Statement stmt; ResultSet rs;
		try {
			// Loads the SQLite driver; if it is missing, the catch block ends the process.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT rowid, initials, scriptname, language, ligue, rank, nbIterations FROM Players;");
			while (rs.next()) {
				int id = rs.getInt("rowid");
				String initials = rs.getString("initials");
				String scriptname = rs.getString("scriptname");
				// The language column must hold an exact Language constant name, or valueOf throws
				// and the process exits.
				Language language = Language.valueOf(rs.getString("language"));
				// Ligue is stored as its ordinal, as updatePlayers writes it, so reordering the
				// Ligue constants changes what stored rows mean.
				Ligue ligue = Ligue.values()[rs.getInt("ligue")];
				int rank = rs.getInt("rank");
				int nbIterations = rs.getInt("nbIterations");
				players.add(new DBPlayer(id, initials, scriptname, language, ligue, rank, nbIterations));
			}
			rs.close();
            stmt.close();
            connection.close();
		} catch ( Exception e ) {
			System.err.println("GET PLAYERS, " + e.getClass().getName() + ": " + e.getMessage());
			// Exits with status 0 even though the read failed.
			System.exit(0);
		}
		return players;
	}
	
	public static void updatePlayers(List<DBPlayer> players) {
		Connection connection; Statement stmt; String sql;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			// With autocommit off, every UPDATE waits for the single commit below; an exception
			// before it exits with none committed.
			connection.setAutoCommit(false);
			
			List<Statement> statements = new LinkedList<Statement>();
			for (DBPlayer player: players) {
				stmt = connection.createStatement();
				statements.add(stmt);
				// Values are formatted straight into the SQL text; the player's id from
				// getAllPlayers is the table rowid.
				sql = String.format("UPDATE Players SET language = \"%s\", ligue = %d, rank = %d, nbIterations = %d WHERE rowid = %d;", player.getLanguage().toString(), player.getLigue().ordinal(), player.getRank(), player.getNbIterations(), player.getId());
				System.out.println(sql);
				stmt.executeUpdate(sql);
			}
			
			connection.commit();
			statements.forEach(statement -> {
				if(statement != null) {
					try { statement.close(); } catch (SQLException e1) { e1.printStackTrace(); }
				}
			});
            connection.close();
		} catch ( Exception e ) {
			System.err.println("UPDATE PLAYERS, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
	}
	
	public static int getLastBattleId() {
		int lastBattleId = 0;
		Connection connection; Statement stmt; ResultSet rs;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT MAX(battleId) from Battles;");
			while (rs.next()) {
				// MAX over an empty table gives NULL, which getInt reads as 0, so an empty table
				// returns 0; the column label must match the expression text.
				lastBattleId = rs.getInt("MAX(battleId)");
			}
			rs.close();
            stmt.close();
            connection.close();
		} catch ( Exception e ) {
			System.err.println("COUNT BATTLES, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
		return lastBattleId;
	}
	
	public static void addBattles(List<DBBattle> battles) {
		Connection connection; Statement stmt; String sql;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			connection.setAutoCommit(false);
			
			List<Statement> statements = new LinkedList<Statement>();
			for (DBBattle battle: battles) {
				for (int i = 0; i < battle.getNbFighters(); i++) {
					stmt = connection.createStatement();
					statements.add(stmt);
					// One row per fighter, all sharing the battle id; the posted flag is stored as
					// 1 or 0.
					sql = String.format("INSERT INTO Battles (battleId, playerId, score, rankingScore, rank, toPost) VALUES (%d, %d, %d, %d, %d, %d);", battle.getId(), battle.getPlayer(i), battle.getScore(i), battle.getRankingScore(i), battle.getRank(i), battle.getPosted(i) ? 1 : 0);
					System.out.println(sql);
					stmt.executeUpdate(sql);
				}
			}

			connection.commit();
			statements.forEach(statement -> {
				if(statement != null) {
					try { statement.close(); } catch (SQLException e1) { e1.printStackTrace(); }
				}
			});
            connection.close();
		} catch ( Exception e ) {
			System.err.println("ADD BATTLES, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
	}
	
	/**
	 * Deletes old battles: scanning rows newest first, each positive player id keeps the battle
	 * ids of its first nbToKeep rows with toPost set, and every other battle id is deleted with
	 * all its rows. For example, with nbToKeep 2 and a player's posted rows in battles 9, 8 and 5
	 * from newest, 9 and 8 stay while 5 goes unless another player keeps it. Returns the deleted
	 * ids, or null when none.
	 */
	public static Set<Integer> cleanBattles(int nbToKeep) {
		Connection connection; Statement stmt; ResultSet rs; String sql;
		HashSet<Integer> toClean = new HashSet<Integer>();
		HashSet<Integer> toKeep = new HashSet<Integer>();
		HashMap<Integer, List<Integer>> battlesOfPlayers = new HashMap<Integer, List<Integer>>();
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			rs = stmt.executeQuery("SELECT battleId, playerId, toPost FROM Battles ORDER BY rowid DESC;");
			
			while (rs.next()) {
				int battleId = rs.getInt("battleId");
				int playerId = rs.getInt("playerId");
				boolean toPost = rs.getInt("toPost") == 1;
				// Rows with no positive player or with toPost 0 never protect a battle, though
				// their battle id is still collected below.
				if (playerId > 0 && toPost) {
					List<Integer> battlesOfPlayer = battlesOfPlayers.computeIfAbsent(playerId, k -> new LinkedList<Integer>());
					if (battlesOfPlayer.size() < nbToKeep) {
						battlesOfPlayer.add(battleId);
						toKeep.add(battleId);
					}
				}
				toClean.add(battleId);
			}
			
			rs.close();
            stmt.close();
            connection.close();
		} catch ( Exception e ) {
			System.err.println("CLEAN BATTLES, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
		
		// A battle kept by any one player survives whole, including rows of fighters who did not
		// keep it.
		toClean.removeAll(toKeep);
		
		// Callers get null, not an empty set, when nothing is deleted, and no second connection is
		// opened.
		if (toClean.isEmpty()) return null;
		
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			String ids = toClean.stream().map(String::valueOf).collect(Collectors.joining(", "));
			sql = "DELETE FROM Battles WHERE battleId in (" + ids + ");";
			System.out.println(sql);
			stmt.executeUpdate(sql);
			
			stmt.close();
            connection.close();
		} catch (Exception e) {
			System.err.println("CLEAN BATTLES, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
		return toClean;
	}
	
	public static void addSyntheses(List<DBSynthesis> syntheses) {
		Connection connection; Statement stmt; String sql;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			connection.setAutoCommit(false);
			
			List<Statement> statements = new LinkedList<Statement>();
			for (DBSynthesis synthesis: syntheses) {
				stmt = connection.createStatement();
				statements.add(stmt);
				// The date comes from SQLite's datetime('now') as UTC text, which cleanSynthesis
				// orders by.
				sql = String.format("INSERT INTO Syntheses (playerId, previousLigue, newLigue, previousRank, newRank, deltaRankingScore, date) VALUES (%d, %d, %d, %d, %d, %d, datetime('now'));",
						synthesis.getPlayer().getId(),
						synthesis.getPreviousLigue().ordinal(),
						synthesis.getNewLigue().ordinal(),
						synthesis.getPreviousRank(),
						synthesis.getNewRank(),
						synthesis.getDeltaRankingScore()
						);
				System.out.println(sql);
				stmt.executeUpdate(sql);
			}
			
			connection.commit();
			statements.forEach(statement -> {
				if(statement != null) {
					try { statement.close(); } catch (SQLException e1) { e1.printStackTrace(); }
				}
			});
            connection.close();
		} catch ( Exception e ) {
			System.err.println("ADD SYNTHESIS, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
	}
	
	public static void cleanSynthesis(int toKeep) {
		Connection connection; Statement stmt; String sql;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			// For each row the correlated subquery lists that player's toKeep newest rows by date,
			// and the row is deleted unless it is among them; e.g. toKeep 3 and five rows for a
			// player deletes the two oldest.
			sql = "DELETE FROM Syntheses AS t WHERE rowid NOT IN ( SELECT rowid FROM Syntheses WHERE t.playerId = playerId ORDER BY date DESC LIMIT " + toKeep + ");";
			System.out.println(sql);
			stmt.executeUpdate(sql);
			
			stmt.close();
            connection.close();
		} catch (Exception e) {
			System.err.println("REMOVE SYNTHESES, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
	}
	
	public static List<DBSubmit> getAllSubmits(List<DBPlayer> dbPlayers) {
		List<DBSubmit> submits = new LinkedList<DBSubmit>();
		Connection connection; Statement stmt; ResultSet rs;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			// Ascending rowid returns submits oldest first.
			rs = stmt.executeQuery("SELECT rowid, playerId, language FROM Submits ORDER BY rowid ASC;");
			while (rs.next()) {
				int id = rs.getInt("rowid");
				// Finds the player by position, so player rowid n must sit at index n-1 of
				// dbPlayers; otherwise the wrong player is used or the lookup throws and the
				// process exits.
				DBPlayer player = dbPlayers.get(rs.getInt("playerId") - 1);
				Language language = Language.valueOf(rs.getString("language"));
				submits.add(new DBSubmit(id, player, language));
			}
			rs.close();
            stmt.close();
            connection.close();
		} catch ( Exception e ) {
			System.err.println("GET SUBMITS, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
		return submits;
	}

	public static void clearSubmits(List<DBSubmit> submits) {
		// An empty list returns before any connection is opened.
		if (submits.isEmpty()) return;
		Connection connection; Statement stmt; String sql;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection(DATABASE_FILE);
			stmt = connection.createStatement();
			String ids = submits.stream().map(submit -> String.valueOf(submit.getId())).collect(Collectors.joining(", "));
			// Deletes only the rowids read by getAllSubmits, so submits added after that read
			// remain in the table.
			sql = "DELETE FROM Submits WHERE rowid in (" + ids + ");";
			System.out.println(sql);
			stmt.executeUpdate(sql);
			
			stmt.close();
            connection.close();
		} catch (Exception e) {
			System.err.println("REMOVE SUBMITS, " + e.getClass().getName() + ": " + e.getMessage());
			System.exit(0);
		}
	}

}
