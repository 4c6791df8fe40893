/*
 * Runs a recurring league tournament between player scripts whose state is kept through Database.
 * On each timer tick, iterate applies pending submissions, then plays ten rounds in which every
 * wood-league player fights that league's bundled C opponents and bronze players are grouped into
 * multiplayer matches. Each game goes through the inherited referee on one shared thread pool,
 * with player scripts wrapped in a firejail sandbox, and its compressed replay is written under
 * the html battles directory. After the rounds, wood players with enough wins move to the next
 * league and bronze ranks shift by their accumulated ranking score; changed players are saved and
 * old battles and syntheses are pruned. The whole pass repeats while any player is still marked as
 * updated.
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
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

/**
 * Relies on Battle for nbPlayersPerGame and for the referee that runs each game and reports one
 * score per script, in script order.
 */
public class ChampionshipOld extends Battle{

    /**
     * The JVM working directory: league AIs live below it, while player scripts, submissions and
     * the html site live in its parent.
     */
    private static final String DIRECTORY = System.getProperty("user.dir") + "/";
    private static final String PARENT = new File(DIRECTORY).getParent() + "/";

    /**
     * Replays are named with an eight-digit zero-padded id, e.g. battle 251 becomes
     * battle-00000251.json.gz; the same pattern is used to delete the files of pruned battles.
     */
    private static final String BATTLES_DIR = PARENT + "html/battle/battles/";
    private static final String PLAYERS_IA_DIR = PARENT + "playersIA/";
    private static final String SUBMISSION_IA_DIR = PARENT + "submissions/";
    private static final String LIGUE_IA_DIR = DIRECTORY + "ligueIA/";
    
    private static final String WOOD1_DIR = LIGUE_IA_DIR + "bois1/";
    private static final String WOOD2_DIR = LIGUE_IA_DIR + "bois2/";
    private static final String WOOD3_DIR = LIGUE_IA_DIR + "bois3/";

    /**
     * Passed to Database.cleanBattles and cleanSynthesis at the end of every pass.
     */
    private static final int NUMBER_OF_BATTLES_TO_KEEP = 100;
    private static final int NUMBER_OF_SYNTHESIS_TO_KEEP = 15;

    /**
     * Points a wood player earns per won battle; promotion needs MIN_NB_WOOD_BATTLE_TO_PASS times
     * this, i.e. 900.
     */
    private static final int SCORE_MULTIPLIER = 100;

    /**
     * Both the number of rounds per pass and the cap on counted bronze battles: a player whose
     * nbBattles equals 10 is skipped by reward and not posted.
     */
    private static final int MAX_NB_BATTLES = 10;
    private static final int MIN_NB_WOOD_BATTLE_TO_PASS = 9;
    private static final int MAX_NB_WOOD_ITERATIONS = 1;
    private static final int MAX_NB_BRONZE_ITERATIONS = 10;

    /**
     * File names only, sorted by name; that order fixes the negative ids given to the wood AIs.
     */
    private List<String> iaB1;
    private List<String> iaB2;
    private List<String> iaB3;
    /**
     * Re-entry guard for iterate.
     */
    private boolean iterating = false;
    /**
     * Rebuilt at the start of every pass; each player maps to all other players, whose script
     * files are blacklisted from that player's sandbox.
     */
    private HashMap<DBPlayer, List<DBPlayer>> adversaries = new HashMap<>();

    /**
     * Shared by every referee.play call, sized as nbPlayersPerGame times
     * Player.POOL_SIZE_PER_PLAYER threads.
     */
    private ThreadPoolExecutor executor;

    public ChampionshipOld(int nbPlayersPerGame,AbstractReferee referee){
        super(nbPlayersPerGame, referee);

        iaB3 = new LinkedList<>();
        iaB2 = new LinkedList<>();
        iaB1 = new LinkedList<>();

        try {
            // Files.list throws IOException if a directory is missing, which the catch below turns
            // into an unchecked failure of the constructor.
            try (Stream<Path> files = Files.list(new File(WOOD1_DIR).toPath())) { files.sorted(Comparator.comparing(Path::getFileName)).forEach(path -> iaB1.add(path.getFileName().toString())); }
            try (Stream<Path> files = Files.list(new File(WOOD2_DIR).toPath())) { files.sorted(Comparator.comparing(Path::getFileName)).forEach(path -> iaB2.add(path.getFileName().toString())); }
            try (Stream<Path> files = Files.list(new File(WOOD3_DIR).toPath())) { files.sorted(Comparator.comparing(Path::getFileName)).forEach(path -> iaB3.add(path.getFileName().toString())); }
        } catch (IOException e) {
            // Without its wood AIs a wood player would fight no one and always win.
            throw new UncheckedIOException(e);
        }

        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nbPlayersPerGame*Player.POOL_SIZE_PER_PLAYER);

    }

    private void iterate()
    {

        // Returns at once if a pass is already running; start's Timer also runs its tasks one
        // after another on a single thread.
        if(iterating)
            return;
        iterating = true;
        System.out.println("Start iteration");
        List<DBPlayer> toUpdate;
        boolean updated = true;

        // A pass repeats while the previous one saved at least one updated player, so a
        // just-promoted wood player fights its new league straight away.
        while(updated) {

            // Battle ids continue from the highest stored battleId. Each battle increments the id
            // before using it, so with 250 the highest stored id the next one is 251.
            int lastBattleId = Database.getLastBattleId();

            List<DBBattle> newBattles = new LinkedList<>();

            //update players with submissions
            List<DBPlayer> players = Database.getAllPlayers();

            //for each player, get adversaries
            adversaries.clear();
            // Compares by reference, so with n players each list holds the other n-1.
            for (DBPlayer player : players) {
                List<DBPlayer> adv = new LinkedList<>();
                adversaries.put(player, adv);
                for (DBPlayer player2 : players) {
                    if (player != player2)
                        adv.add(player2);
                }
            }

            List<DBSubmit> submits = Database.getAllSubmits(players);
            List<DBPlayer> updatedPlayers = new LinkedList<>();
            // Submissions are applied before the leagues are split, so this pass already uses the
            // submitted state; they are then cleared so they apply only once.
            submits.forEach(submit -> {
                submit.applySubmit();
                updatedPlayers.add(submit.getPlayer());
            });
            Database.clearSubmits(submits);
            Database.updatePlayers(updatedPlayers);

            //split players between wood leagues and bronze league
            ArrayList<DBPlayer> woodPlayers = players.stream().filter(dbPlayer -> dbPlayer.getLigue() != Ligue.BRONZE)
                    .collect(Collectors.toCollection(ArrayList::new));

            ArrayList<DBPlayer> bronzePlayers = players.stream().filter(dbPlayer -> dbPlayer.getLigue() == Ligue.BRONZE)
                    .collect(Collectors.toCollection(ArrayList::new));

            //run wood and bronze battles together, MAX_NB_BATTLES rounds before updating players
            for (int i = 0; i < MAX_NB_BATTLES; i++) {
                // The list is reused across rounds and cleared so each round pushes only its own
                // battles.
                newBattles.clear();
                //iterate wood leagues
                List<DBBattle> woodBattles = iterateWoodPlayers(woodPlayers, lastBattleId);
                newBattles.addAll(woodBattles);
                // Each helper increments its own copy of the id once per battle, so adding the
                // number of battles returned gives the last id used.
                lastBattleId += woodBattles.size();
                // iterate bronze players
                List<DBBattle> bronzeBattles = iterateBronzePlayers(bronzePlayers, lastBattleId);
                newBattles.addAll(bronzeBattles);
                lastBattleId += bronzeBattles.size();
                //push new battles into database
                Database.addBattles(newBattles);
            }

            //update new wood players status
            updateWoodPlayers(woodPlayers);
            //update bronze players ranks
            updateBronzePlayers(bronzePlayers);

            //update all players
            toUpdate = players.stream().filter(DBPlayer::isUpdated).collect(Collectors.toList());
            Database.updatePlayers(toUpdate);
            //add synthese
            Database.addSyntheses(players.stream()
                    .filter(dbPlayer -> dbPlayer.getNbBattles() > 0)
                    .map(DBPlayer::getSynthesis)
                    .collect(Collectors.toList()));
            //remove older battles
            Set<Integer> removedBattlesIds = Database.cleanBattles(NUMBER_OF_BATTLES_TO_KEEP);
            // cleanBattles may return null, in which case no replay files are deleted.
            if (removedBattlesIds != null) {
                for (int id : removedBattlesIds) {
                    // The result of delete is ignored, so a replay file that is already gone
                    // causes no error.
                    new File(BATTLES_DIR + String.format("battle-%08d.json.gz", id)).delete();
                }
            }
            Database.cleanSynthesis(NUMBER_OF_SYNTHESIS_TO_KEEP);

            updated = toUpdate.size() > 0;
        }

        System.out.println("Stop iteration");
        iterating = false;
    }

    /**
     * Iterate Wood leagues
     *
     * @param woodPlayers
     * @param lastBattleId
     * @return a List of newly generated battles
     */
    private List<DBBattle> iterateWoodPlayers(List<DBPlayer> woodPlayers, int lastBattleId){
        // Every wood player still under MAX_NB_WOOD_ITERATIONS plays one game per call against all
        // AIs of its league, accumulating points in its ranking score; updateWoodPlayers later
        // reads that score.
        List<DBBattle> newBattles = new LinkedList<>();
        //iterate wood leagues
        for (DBPlayer fighter : woodPlayers) {
            //only one iteration in wood leagues
            if(fighter.getNbIterations() >= MAX_NB_WOOD_ITERATIONS)
                continue;

            //get wood Players
            List<Couple<String, Script>> scripts = new LinkedList<>();
            List<Integer> fightersId = new LinkedList<>();

            // use a unique negative id for each wood AI
            switch (fighter.getLigue()) {
                // Ids count down across leagues without overlap: with 2 BOIS3 and 3 BOIS2 files,
                // BOIS3 AIs get -1 and -2, BOIS2 AIs -3 to -5, and BOIS1 AIs start at -6.
                case BOIS3:
                    int index = -1;
                    for (String ia : iaB3) {
                        scripts.add(new Couple<>(ia, new Script(WOOD3_DIR + ia, Language.C)));
                        fightersId.add(index--);
                    }
                    break;
                case BOIS2:
                    index = -iaB3.size() - 1;
                    for (String ia : iaB2) {
                        scripts.add(new Couple<>(ia, new Script(WOOD2_DIR + ia, Language.C)));
                        fightersId.add(index--);
                    }
                    break;
                case BOIS1:
                    index = -iaB3.size() - iaB2.size() - 1;
                    for (String ia : iaB1) {
                        scripts.add(new Couple<>(ia, new Script(WOOD1_DIR + ia, Language.C)));
                        fightersId.add(index--);
                    }
                    break;
                case BRONZE:
                    // Inside the switch this continue moves to the next player, so a bronze player
                    // never reaches the game below.
                    continue;
            }

            Script script = new Script(PLAYERS_IA_DIR + fighter.getScriptname() + fighter.getLanguage().getExtension(), fighter.getLanguage());
            // Runs the player's script with no network, home and /tmp read-only, and the html
            // site, working directory and submissions hidden.
            script.setPrecommand("firejail", "--quiet","--net=none","--read-only=~","--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + DIRECTORY, "--blacklist=" + SUBMISSION_IA_DIR);

            //blacklist adversary scripts from player's files
            for (DBPlayer adv : adversaries.get(fighter)) {
                script.addPrecommand("--blacklist="
                        + PLAYERS_IA_DIR + adv.getScriptname()
                        + adv.getLanguage().getExtension());
            }

            // The player is always added last, so its score is the last element of scores and its
            // id the last of fightersId.
            scripts.add(new Couple<>(fighter.getInitials(), script));
            fightersId.add(fighter.getId());
            lastBattleId ++;

            //Perform iteration
            referee.play(scripts, executor);
            List<Integer> scores = referee.getScores();

            //Compress results to html directory
            referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));

            fighter.incrNbBattles();

            //the player earns SCORE_MULTIPLIER if no wood AI scored more
            int rankingScore;
            // Ties count as wins: scores [40, 55, 55] with the player last give 55, and no score
            // exceeds it.
            int playerScore = scores.get(scores.size() - 1);
            if(scores.stream().allMatch(score -> score <= playerScore)){
                // Accumulates across the ten rounds of a pass; e.g. nine wins give 900, enough to
                // be promoted.
                fighter.setRankingScore(fighter.getRankingScore() + SCORE_MULTIPLIER);
                rankingScore = SCORE_MULTIPLIER;
            }
            else
                rankingScore = 0;

            //fake IA scores
            LinkedList<Integer> rankingScores = new LinkedList<>();
            LinkedList<Boolean> toPosts = new LinkedList<>();
            LinkedList<Integer> ranks = new LinkedList<>();
            // Wood AIs get -1 as ranking score and rank so they are told apart from the real
            // player at the end of each list.
            for (int i = 0; i < scripts.size() - 1; i++) {
                rankingScores.add(-1);
                ranks.add(-1);
                toPosts.add(true);
            }
            rankingScores.add(rankingScore);
            ranks.add(0);
            toPosts.add(true);

            //Add new battle with fake scores and ranks for wood AIs
            newBattles.add(new DBBattle(
                    lastBattleId,
                    fightersId,
                    scores,
                    rankingScores,
                    ranks,
                    toPosts));
        }
        return newBattles;
    }

    /**
     * Reads and resets the points gathered in this pass, counts the pass, and promotes players
     * with at least 900 points.
     */
    private void updateWoodPlayers(List<DBPlayer> woodPlayers){
        for (DBPlayer player : woodPlayers) {
            double score = player.getRankingScore();
            player.setRankingScore(0);

            if(player.getNbIterations() < MAX_NB_WOOD_ITERATIONS)
                player.incrNbIterations();

            if(score >= MIN_NB_WOOD_BATTLE_TO_PASS * SCORE_MULTIPLIER){
                // Moves to the next Ligue constant in declaration order.
                player.setLigue(Ligue.values()[player.getLigue().ordinal() + 1]);
                // Resetting the count lets the promoted player fight in its new league on the next
                // pass.
                player.resetNbIterations();
            }
        }
    }

    /**
     * Iterate bronze players
     * First select sets(s) of submissions with the min number of games, then get opponents by choosing from all bronze player
     *
     * @param bronzePlayers
     * @param lastBattleId
     * @return a List of newly generated battles
     */
    private List<DBBattle> iterateBronzePlayers(List<DBPlayer> bronzePlayers, int lastBattleId){
        // Returns no battles once every bronze player has MAX_NB_BRONZE_ITERATIONS passes or when
        // there are fewer bronze players than seats in a game; otherwise plays one game per group
        // from matchMake.
        List<DBBattle> newBattles = new LinkedList<>();

        //before everything, check if all players did there battles
        if(bronzePlayers.stream().allMatch(dbPlayer -> dbPlayer.getNbIterations() >= MAX_NB_BRONZE_ITERATIONS))
            return newBattles;

        //check if there are enough players to perform a match
        if(bronzePlayers.size() < this.nbPlayersPerGame)
            return newBattles;

        // instance a random
        SecureRandom random = new SecureRandom();

        //create a list of groups of players
        List<List<DBPlayer>> fights = matchMake(bronzePlayers, random);

        for (List<DBPlayer> fighters : fights) {

            //Map fighters to scripts and id
            List<Couple<String,Script>> scripts = fighters.stream().map(player -> {
                Script script = new Script(PLAYERS_IA_DIR + player.getScriptname() + player.getLanguage().getExtension(), player.getLanguage());

                script.setPrecommand("firejail", "--quiet","--net=none","--read-only=~","--read-only=/tmp", "--blacklist=" + PARENT + "html", "--blacklist=" + DIRECTORY, "--blacklist=" + SUBMISSION_IA_DIR);

                //blacklist adversary scripts from player's files
                for (DBPlayer adv : adversaries.get(player)) {
                    script.addPrecommand("--blacklist="
                            + PLAYERS_IA_DIR + adv.getScriptname()
                            + adv.getLanguage().getExtension());
                }

                return new Couple<>(player.getInitials(), script);
            }).collect(Collectors.toList());

            // Ids follow the same order as scripts and as the scores returned by the referee.
            List<Integer> fightersId = fighters.stream().map(DBPlayer::getId).collect(Collectors.toList());
            lastBattleId ++;

            System.out.println("Start Fight : " + lastBattleId + " with players " + fightersId);

            //Perform iteration
            referee.play(scripts, executor);
            List<Integer> scores = referee.getScores();

            //Compress results to html directory
            referee.compressResultsTo(String.format(BATTLES_DIR + "battle-%08d.json.gz", lastBattleId));

            LinkedList<Integer> rankingScores = new LinkedList<>();
            LinkedList<Boolean> toPosts = new LinkedList<>();

            //Saving old score to later extract delta score
            HashMap<DBPlayer, Integer> deltaScores = new HashMap<>();
            // The ranking scores from before this game, so the per-game change can be shown below.
            for (DBPlayer fighter : fighters) {
                deltaScores.put(fighter, fighter.getRankingScore());
            }

            //Updating scores
            for (int i = 0; i < fighters.size(); i++) {
                // Each pair is compared once; with scores [10, 20, 20] the second and third
                // fighters each beat the first, and their tie changes nothing.
                DBPlayer fi = fighters.get(i);
                int si = scores.get(i);
                for (int j = i+1; j < fighters.size(); j++) {
                    DBPlayer fj = fighters.get(j);
                    int sj = scores.get(j);

                    if(si > sj){
                        reward(fi, fj);
                    }else if(si < sj){
                        reward(fj, fi);
                    }
                }
            }

            //Add scores for display
            for (DBPlayer fighter : fighters) {
                // A player who already has MAX_NB_BATTLES battles stays in the game as a filler,
                // but its battle is neither counted nor posted, and it shows 0.
                boolean posted = fighter.getNbBattles() != MAX_NB_BATTLES;

                if(posted) {
                    rankingScores.add(fighter.getRankingScore() - deltaScores.get(fighter));
                    fighter.incrNbBattles();
                }else {
                    rankingScores.add(0);
                }
                toPosts.add(posted);
            }

            // Ranks recorded here are those from before this pass, since updateBronzePlayers
            // changes them only after all rounds.
            List<Integer> ranks = fighters.stream().map(DBPlayer::getRank).collect(Collectors.toList());

            //Add new battle with players' ranks
            newBattles.add(new DBBattle(
                    lastBattleId,
                    fightersId,
                    scores,
                    rankingScores,
                    ranks,
                    toPosts));
        }

        return newBattles;
    }

    private void updateBronzePlayers(List<DBPlayer> bronzePlayers){
        for (DBPlayer player : bronzePlayers) {
            // Integer division truncates toward zero: rank 12 with ranking score 2500 becomes 14,
            // and a score of -1500 lowers it by 1.
            int newRank = player.getRank() + player.getRankingScore() / 1000;

            if(player.getNbIterations() < MAX_NB_BRONZE_ITERATIONS)
                player.incrNbIterations();

            // Ranks never go below 0.
            player.setRank(Math.max(0, newRank));
        }
    }


    @Override
    public void start(){
        Timer timer = new Timer();

        // First run is immediate, then every 300 seconds; Timer.schedule uses fixed delay, so a
        // long pass postpones the next one instead of overlapping it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ChampionshipOld.this.iterate();
            }
        }, 0, 300 * 1000);
    }





    /*******************************************************************************************************************
     * UTILS
     ******************************************************************************************************************/




    /**
     * Create n sets of players, where n is chosen to have at least 1 player per fight
     *
     * @param players players to match
     * @param random randomiser
     * @return a list of fights where each fight is a list of players
     */
    private List<List<DBPlayer>> matchMake(List<DBPlayer> players, Random random){
        //get players with the lesser number of games
        List<DBPlayer> minBattles = new ArrayList<>();
        // Keeps only the players tied for the fewest battles, so battle counts stay level across
        // the league.
        int minNbBattles = Integer.MAX_VALUE;
        for (DBPlayer player : players) {
            int nbBattles = player.getNbBattles();
            if (nbBattles < minNbBattles) {
                minNbBattles = nbBattles;
                minBattles.clear();
                minBattles.add(player);
            } else if (nbBattles == minNbBattles) {
                minBattles.add(player);
            }
        }
        //randomise players;
        Collections.shuffle(minBattles, random);

        // create groups of players;
        int numberOfMatchs = (minBattles.size() + this.nbPlayersPerGame - 1) / this.nbPlayersPerGame;

        // Cuts the shuffled list into groups of nbPlayersPerGame using ceiling division, e.g. 7
        // players with 3 per game give groups of 3, 3 and 1; each group is copied into its own
        // LinkedList so it can be filled independently.
        List<List<DBPlayer>> fights = IntStream.range(0, numberOfMatchs)
                .mapToObj(i -> new LinkedList<>(minBattles.subList(this.nbPlayersPerGame * i, Math.min(this.nbPlayersPerGame * i + this.nbPlayersPerGame, minBattles.size()))))
                .collect(Collectors.toList());

        //if the last set of players need completing
        if(minBattles.size() % this.nbPlayersPerGame != 0){
            List<DBPlayer> last = fights.get(fights.size()-1);
            //Randomise other player list
            Collections.shuffle(players, random);
            //fill
            for (int index = 0; last.size() < this.nbPlayersPerGame && index <= players.size(); index++) {
                DBPlayer player = players.get(index);
                // Only the last group is checked, so a filler can also play in another group of
                // the same round.
                if(!last.contains(player))
                    last.add(player);
            }
        }

        return fights;
    }



    /**
     * Moves delta ranking points from loser to winner, weighted by the gap between their ranks.
     */
    private void reward(DBPlayer winner, DBPlayer looser){
        int rankW = winner.getRank();
        int rankL = looser.getRank();

        // Splits 300 points over the opponents a player meets in one game, e.g. 150 with three
        // players per game.
        int multiplier = 300 / (nbPlayersPerGame - 1);

        // With two players per game: a winner ranked 5 over a loser ranked 3 gains 300/3 = 100,
        // equal ranks give 300, and a winner ranked 3 over a loser ranked 5 gains 300*3 = 900.
        int delta = rankW > rankL ?
                multiplier / (rankW - rankL + 1) :
                multiplier * (rankL - rankW + 1);

        //do not update ignored players
        if(winner.getNbBattles() != MAX_NB_BATTLES)
            winner.setRankingScore(winner.getRankingScore() + delta);
        // Each side is updated separately, so a capped player's score is left alone while the
        // other player's still changes.
        if(looser.getNbBattles() != MAX_NB_BATTLES)
            looser.setRankingScore(looser.getRankingScore() - delta);
    }

}
