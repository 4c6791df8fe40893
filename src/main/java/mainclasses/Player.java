package mainclasses;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;

import utils.Log;

/**
 * Wraps one child process and three tasks on the shared executor: one collects stderr lines, one
 * collects stdout lines and one writes queued input lines to stdin.
 */
public class Player {

    // Timeouts
    public static long FIRST_TIMEOUT = 1000;
    /**
     * Used for every read after the first. The first read gets FIRST_TIMEOUT (1000 ms), later
     * reads get 50 ms.
     */
    public static long TIMEOUT = 50;

    public static int DEBUG_LIMIT = 600;

    private int playerId;
    private String name;
    private Script script;

    // Process
    private Process pc;

    // Output (from process)
    private BufferedReader outputReader;
    /**
     * Acts as a mutex on lastStdOut, which both the reader task and getOutputLineFromAllPlayers
     * touch.
     */
    private Semaphore outputSemaphore;
    /**
     * Counts stdout lines not yet consumed. One permit is released per line read, and one is
     * acquired per line handed out.
     */
    private Semaphore outputProducerConsumerSemaphore;

    // Errors (from process)
    private BufferedReader errorsReader;
    private Semaphore errorSemaphore;

    // Input (to process)
    private BufferedWriter inputWriter;
    /**
     * Acts as a mutex on stdInOfThisTurn, shared by callers of setInputLineNlWithLog and the
     * writer task.
     */
    private Semaphore inputSemaphore;
    /**
     * Counts input lines queued but not yet written, so the writer task blocks while the queue is
     * empty.
     */
    private Semaphore inputProducerConsumerSemaphore;

    // Client communication
    private LinkedList<String> stdInOfThisTurn;
    private LinkedList<String> stdOutOfThisTurn;
    private LinkedList<String> lastStdOut;
    private LinkedList<String> lastStdErr;
    private LinkedList<String> lastGameInfos;

    // Client state
    private boolean ended;
    private boolean loose;
    private int score;

    private boolean firstTimeOut;

    // Inits
    private static int nbPlayers = 0;
    /**
     * Matches the three tasks each player submits in its constructor.
     */
    public static final int CORE_POOL_SIZE_PER_PLAYER = 3;
    public static final int EXTENDED_POOL_SIZE_PER_PLAYER = 3;
    public static final int POOL_SIZE_PER_PLAYER = CORE_POOL_SIZE_PER_PLAYER + EXTENDED_POOL_SIZE_PER_PLAYER;

    public Player(String name, Script script, ThreadPoolExecutor executor) {
        this.name = name;
        this.script = script;
        this.ended = false;

        // Counted even when the script fails to start.
        nbPlayers++;

        pc = script.start();

        // With no process, no streams, lists, semaphores or tasks exist, so only name and script
        // are usable.
        if (pc == null) {
            return;
        }

        outputReader = new BufferedReader(new InputStreamReader(pc.getInputStream()));
        errorsReader = new BufferedReader(new InputStreamReader(pc.getErrorStream()));
        inputWriter = new BufferedWriter(new OutputStreamWriter(pc.getOutputStream()));


        stdInOfThisTurn = new LinkedList<>();
        lastStdOut = new LinkedList<>();
        lastStdErr = new LinkedList<>();
        stdOutOfThisTurn = new LinkedList<>();
        lastGameInfos = new LinkedList<>();

        errorSemaphore = new Semaphore(1);
        executor.execute(() -> {

            while (true) {

                try {
                    String error = errorsReader.readLine();

                    if (error == null) {
                        return;
                    }

                    // After the player ends, unlockThreads saturates the permits, so this acquire
                    // returns and the ended check below stops the task.
                    errorSemaphore.acquire();

                    if (!isNotEnded()) {
                        return;
                    }

                    lastStdErr.add(error);
                    errorSemaphore.release();

                    if (!isNotEnded()) {
                        return;
                    }

                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });

        outputSemaphore = new Semaphore(1);
        outputProducerConsumerSemaphore = new Semaphore(0);
        executor.execute(() -> {

            while (true) {

                try {
                    // Reading stops once more than 100 lines are buffered and unread.
                    if (lastStdOut.size() > 100) {
                        System.out.println();
                        return;
                    }
                    String output = outputReader.readLine();

                    if (output == null) {
                        return;
                    }

                    outputSemaphore.acquire();

                    if (!isNotEnded()) {
                        return;
                    }

                    lastStdOut.add(output);
                    outputSemaphore.release();
                    outputProducerConsumerSemaphore.release();

                    if (!isNotEnded()) {
                        return;
                    }

                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });

        inputSemaphore = new Semaphore(1);
        inputProducerConsumerSemaphore = new Semaphore(0);
        executor.execute(() -> {

            while (isNotEnded()) {

                try {

                    // Waits for a queued line first, then takes the mutex. This keeps the mutex
                    // free while the queue is empty.
                    inputProducerConsumerSemaphore.acquire();
                    inputSemaphore.acquire();

                    if (!isNotEnded()) {
                        try {
                            // Permits may already be saturated by unlockThreads, so release can
                            // throw Error. That Error is ignored.
                            inputProducerConsumerSemaphore.release();
                            inputSemaphore.release();
                        } catch (Error e) {

                        }
                        return;
                    }

                    String input = stdInOfThisTurn.pollFirst();
                    inputSemaphore.release();
                    inputWriter.write(input + "\n");
                    inputWriter.flush();

                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });

        firstTimeOut = true;
    }

    void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getName() {
        return name;
    }

    /**
     * Read the next line of the player.
     * This method is really slow (a lot more than the other methods in this class). Use the method getOutputLineFromAllPlayers if possible.
     *
     * @return the next line of the player.
     */
    public String getOutputLine() {
        return getOutputLineFromAllPlayers(Collections.singletonList(this)).get(this);
    }

    /**
     * @return the time the player has to send an action.
     */
    public long getTimeout() {
        if (firstTimeOut) {
            return FIRST_TIMEOUT;
        }
        return TIMEOUT;
    }

    /**
     * Has to be called after using getOutputLine or getOutputLineFromAllPlayers for each player in the list returned.
     */
    public void updateTimeout() {
        this.firstTimeOut = false;
    }

    /**
     * Read the next line of the players given in input.
     *
     * @param players the players to read
     * @return a line of the stdout for each player. Null if the player has timeout. The player can still be active in case the output is read later (after the timeout).
     */
    public static Map<Player, String> getOutputLineFromAllPlayers(List<Player> players) {
        Map<Player, String> outputs = new HashMap<>();

        ScheduledExecutorService[] executors = new ScheduledExecutorService[players.size()];
        CompletableFuture<String>[] futurOutputsArray = new CompletableFuture[players.size()];

        Iterator<Player> it = players.iterator();
        for (int i = 0; i < players.size(); i++) {
            final Player player = it.next();
            final Supplier<String> supplier = () -> {
                String output = null;
                try {

                    // On timeout no permit is taken, so a line arriving later stays queued and is
                    // returned by the next read.
                    boolean timeOut = !player.outputProducerConsumerSemaphore.tryAcquire(player.getTimeout(), TimeUnit.MILLISECONDS);


                    if (!timeOut) {
                        player.outputSemaphore.acquire();
                        output = player.lastStdOut.pollFirst();
                        player.outputSemaphore.release();
                        player.stdOutOfThisTurn.add(output);
                        Log.logOutputMsg(player, output);
                    }

                } catch (InterruptedException e) {
                }

                return output;
            };

            executors[i] = Executors.newSingleThreadScheduledExecutor();
            futurOutputsArray[i] = CompletableFuture.supplyAsync(supplier, executors[i]);
        }

        CompletableFuture<Void> futurOutputs = CompletableFuture.allOf(futurOutputsArray);

        try {
            futurOutputs.get();
        } catch (InterruptedException | ExecutionException e) {
        }

        it = players.iterator();
        for (int i = 0; i < players.size(); i++) {
            Player player = it.next();
            // Every player read here moves from FIRST_TIMEOUT to TIMEOUT, even one that timed out.
            player.updateTimeout();
            // A future that completed without a line, including after an interrupt, yields null,
            // the same as a timeout.
            String output = futurOutputsArray[i].getNow(null);
            executors[i].shutdownNow();
            outputs.put(player, output);

        }

        return outputs;
    }

    /**
     * Send datas to display in the graphical interface.
     * @param gameInfos the datas to send.
     */
    public void sendGameInfos(String gameInfos) {
        this.lastGameInfos.add(gameInfos);
    }

    /**
     * Send a new input line to the player followed by a new line.<br/>
     * Joins the different parameter with a space.
     *
     * @param inputs All the parameters of a line.
     */
    public void setInputLineNl(Object ... inputs) {
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));
        setInputLineNlWithLog(true, input);
    }

    /**
     * Send a new input line to the player followed by a new line, optionally logging it.<br/>
     * The input line MUST NOT contains a new line.
     * @param log whether the input is logged for this player.
     * @param input the line to send.
     */
    private void setInputLineNlWithLog(boolean log, String input) {
        try {

            if (log) {
                Log.logInputMsg(this, input);
            }
            inputSemaphore.acquire();
            stdInOfThisTurn.add(input);
            inputSemaphore.release();
            // Release can throw Error once unlockThreads has saturated the permits. The line is
            // then never written.
            try {
                inputProducerConsumerSemaphore.release();
            } catch (Error e) {

            }

        } catch (InterruptedException e) {
        }
    }

    public static void setInputLineNlToAllPlayers(List<Player> players, boolean all, Object... inputs) {
        String input = Arrays.stream(inputs).map(Object::toString).collect(Collectors.joining(" "));

        // With all set, the line is logged once with no player instead of once per player.
        if (all) {
            Log.logInputMsg(null, input);
        }

        // Ended players are skipped, so their closed stdin is never written.
        players.stream().filter(Player::isNotEnded).forEach(player -> player.setInputLineNlWithLog(!all, input));
    }

    /**
     * End the player by flagging him won.
     */
    public void win(int score) {
        end(score, false);
    }

    /**
     * End the player by flagging him loose.
     */
    public void loose() {
        end(-1, true);
    }

    private void end(int score, boolean loose) {
        // Set before unlocking so every task woken by unlockThreads sees the player as ended and
        // returns.
        ended = true;
        close();
        unlockThreads();
        this.score = score;
        this.loose = loose;
    }

    /**
     * @return true if the player has not been ended.
     */
    public boolean isNotEnded() {
        return !ended;
    }

    /**
     * @return true if the player has been flagged loose.
     */
    public boolean hasLost() {
        return loose;
    }

    int getScore() {
        return score;
    }

    /**
     * @return the HTML-escaped stdout lines of the player of the last turn, joined with &lt;br/&gt;.
     */
    String getStdOutOfLastTurn() {
        String stdout = stdOutOfThisTurn.stream().map(StringEscapeUtils::escapeHtml4).collect(Collectors.joining("<br/>"));
        // Clears the stdout buffer, so each turn's lines are returned only once.
        stdOutOfThisTurn.clear();
        return stdout;
    }

    /**
     * @return the stderr of the player of the last turn, limited to DEBUG_LIMIT characters unless it is -1. Null if interrupted.
     */
    String getStdErrOfLastTurn() {
        try {
            errorSemaphore.acquire();
            String stderr;

            if (DEBUG_LIMIT != -1) {
                StringBuilder sb = new StringBuilder();
                String error;
                int size = 0;

                // Each line costs its unescaped length plus 5 for "<br/>". With the limit at 600
                // and 95-char lines, 6 lines fit (6 × 100). The line that stops the loop and any
                // later lines are dropped by the clear below.
                while((error = lastStdErr.pollFirst()) != null && size + error.length() + 5 <= DEBUG_LIMIT) {
                    size += error.length() + 5;
                    sb.append(StringEscapeUtils.escapeHtml4(error));
                    sb.append("<br/>");
                }

                stderr = sb.toString();

            } else {
                stderr = lastStdErr.stream().map(StringEscapeUtils::escapeHtml4).collect(Collectors.joining("<br/>"));
            }
            Log.logDebugMsg(this, stderr);
            lastStdErr.clear();
            errorSemaphore.release();
            return stderr;
        } catch (InterruptedException e) {
            return null;
        }
    }

    String getGameInfosOfLastTurn() {
        String gameInfos = String.join("<br/>", lastGameInfos);
        Log.logGameMsg(this, gameInfos);
        lastGameInfos.clear();
        return gameInfos;
    }

    /**
     * Close the input, output, error and destroy the process.
     */
    private void close() {
        try {
            // Closing the streams makes blocked readLine calls return null or throw, which ends
            // the reader tasks.
            pc.getInputStream().close();
            pc.getOutputStream().close();
            pc.getErrorStream().close();
            pc.destroy();
            // Waits at most 100 ms for the process to exit, then kills it.
            if (!pc.waitFor(100, TimeUnit.MILLISECONDS))
                pc.destroyForcibly();
        } catch (IOException | InterruptedException e) {
            pc.destroyForcibly();
        }
    }

    /**
     * Release thread locks to let the thread finish.
     */
    private void unlockThreads() {
        try {
            while (true) {
                // Semaphore.release throws Error once the permit count would overflow. Looping
                // until then leaves the semaphore with the maximum permits, so no acquire can
                // block afterwards. Each catch moves on to the next semaphore.
                errorSemaphore.release(Integer.MAX_VALUE);
            }
        } catch (Error e) {
            try {
                while (true) {
                    outputSemaphore.release(Integer.MAX_VALUE);
                }
            } catch (Error e1) {
                try {
                    while (true) {
                        inputProducerConsumerSemaphore.release(Integer.MAX_VALUE);
                    }
                } catch (Error e2) {
                    try {
                        while (true) {
                            outputProducerConsumerSemaphore.release(Integer.MAX_VALUE);
                        }
                    } catch (Error e3) {
                        try {
                            while (true) {
                                inputSemaphore.release(Integer.MAX_VALUE);
                            }
                        } catch (Error e4) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return script.getFilename();
    }
}
