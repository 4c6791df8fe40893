package utils;

import mainclasses.Player;

/**
 * Console log. Each kind of player message prints only while its flag is set (LocalBattle's -lo,
 * -li, -ld, -lr, -lg, -la); general messages always print.
 */
public class Log {
    public static boolean LOG_OUTPUT = false;
    public static boolean LOG_INPUT = false;
    public static boolean LOG_DEBUG = false;
    public static boolean LOG_RESULTS = false;
    public static boolean LOG_GAME = false;

    public static void logGeneralMsg(String msg) {
        System.out.println(msg);
    }

    public static void logOutputMsg(Player player, String msg) {
        log(LOG_OUTPUT, player, "output", msg);
    }

    /**
     * A null player means a line sent to every player.
     */
    public static void logInputMsg(Player player, String msg) {
        log(LOG_INPUT, player, "input", msg);
    }

    public static void logDebugMsg(Player player, String msg) {
        log(LOG_DEBUG, player, "debug", msg);
    }

    public static void logGameMsg(Player player, String msg) {
        log(LOG_GAME, player, "game", msg);
    }

    public static void logResultsMsg(Player player, int score) {
        log(LOG_RESULTS, player, "score", String.valueOf(score));
    }

    private static void log(boolean enabled, Player player, String kind, String msg) {
        if (enabled) {
            System.out.println(String.format("[%s] %s : %s", player == null ? "*" : player.getName(), kind, msg));
        }
    }
}
