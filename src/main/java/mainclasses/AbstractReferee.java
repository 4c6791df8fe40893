/*
 * Runs a turn-based game between players built from scripts and turns the recorded run into one
 * JSON replay. play resets all per-game state and the shape id counter, registers players with ids
 * equal to their list position, calls init, then calls gameTurn once per turn until every player
 * has ended, and finally calls end. Each turn records every player's stdout, stderr and game info
 * in player order. Shapes registered through addGraphic, with groups flattened into their
 * children, become SVG text and per-turn animation maps keyed by name plus id. getJSON reads what
 * play filled in, so it belongs after play; writeResultsTo and compressResultsTo write that JSON
 * plain or gzipped.
 */
package mainclasses;

import graphics.shapes.Group;
import graphics.shapes.Shape;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Couple;
import utils.Log;

public abstract class AbstractReferee {

    protected List<Player> players;
    /**
     * Every registered shape, group children included; only shapes without a parent become SVG
     * roots, but every shape contributes animations.
     */
    private List<Shape> graphics;
    /**
     * One inner list per turn, with one string per player in player order (the same holds for
     * stderrs and gameInfos).
     */
    private List<List<String>> stdouts;
    private List<List<String>> stderrs;
    private List<List<String>> gameInfos;
    /**
     * Turn at which each player was first seen as ended; players missing from this map are
     * reported as -1.
     */
    private Map<Player, Integer> lastTurns;

    public AbstractReferee() {
        players = new LinkedList<>();
        graphics = new LinkedList<>();

        stdouts = new ArrayList<>();
        stderrs = new ArrayList<>();
        gameInfos = new ArrayList<>();
        lastTurns = new HashMap<>();
    }

    public void play(List<Couple<String, Script>> playersScript, ThreadPoolExecutor executor) {
        // Clearing all state and resetting shape ids lets one referee play several games, with
        // shape ids restarting at 0 each time.
        players.clear();
        graphics.clear();
        stdouts.clear();
        stderrs.clear();
        gameInfos.clear();
        lastTurns.clear();
        Shape.resetIds();

        playersScript.stream()
                .map(couple -> addPlayer(couple.first, couple.second, executor))
                .forEach(player -> {
                    // The id is the player's index before insertion (0, 1, 2...), which is what
                    // getPlayerById relies on.
                    player.setPlayerId(players.size());
                    players.add(player);
                });
        init();
        int turn = 1;

        while (players.stream().anyMatch(Player::isNotEnded)) {
            Log.logGeneralMsg("Start turn " + turn);

            // Snapshot taken before gameTurn, so a player that ends during this turn still has its
            // output kept, while players that ended earlier get empty strings.
            Set<Player> notEndedPlayers = players.stream()
                    .filter(Player::isNotEnded)
                    .collect(Collectors.toSet());

            gameTurn(turn);

            LinkedList<String> stdoutOfTurn = new LinkedList<>();
            LinkedList<String> stderrOfTurn = new LinkedList<>();
            LinkedList<String> gameInfosOfTurn = new LinkedList<>();

            players.forEach(player -> {
               if (notEndedPlayers.contains(player)) {
                   stdoutOfTurn.add(player.getStdOutOfLastTurn());
                   stderrOfTurn.add(player.getStdErrOfLastTurn());
                   gameInfosOfTurn.add(player.getGameInfosOfLastTurn());
               }
               else {
                   stdoutOfTurn.add("");
                   stderrOfTurn.add("");
                   gameInfosOfTurn.add("");
               }
            });

            // Effectively final copy of turn for use inside the lambda.
            int finalTurn = turn;
            players.stream()
                    .filter(player -> !player.isNotEnded())
                    .forEach(player -> {
                        // putIfAbsent keeps the first such turn; a player that ends during turn 3
                        // stays at 3 while later turns run.
                        lastTurns.putIfAbsent(player, finalTurn);
                    });

            stdouts.add(stdoutOfTurn);
            stderrs.add(stderrOfTurn);
            gameInfos.add(gameInfosOfTurn);

            turn ++;
        }
        end();
        for(Player player : players)
            Log.logResultsMsg(player, player.getScore());
    }

    /**
     * Default viewport is x 0..2000 and y 0..1000 at 500 ms per turn; subclasses may override
     * these values, which getJSON writes into svgInfos and infos.
     */
    protected int getxMin() {
        return 0;
    }
    protected int getyMin() {
        return 0;
    }
    protected int getxMax() {
        return 2000;
    }
    protected int getyMax() {
        return 1000;
    }
    protected int getMsPerTurn() {
        return 500;
    }

    private List<String> getSVG() {
        // Shapes flagged by setHasParent are skipped, so only top-level shapes produce SVG
        // strings, in registration order.
        return graphics.stream().filter(shape -> !shape.getHasParent()).map(Shape::toSVG).collect(Collectors.toList());
    }
    /**
     * Merges each shape's list of per-turn animations into one list indexed by slot, mapping name
     * plus id to keyframes. Example: A0 gives [a0, null, a2] and B1 gives [b0], so the result is
     * [{A0:a0, B1:b0}, null, {A0:a2}].
     */
    private List<Map<String, Map<Double, SortedMap<String, Object>>>> getAnimation() {
        List<Map<String, Map<Double, SortedMap<String, Object>>>> animations = new ArrayList<>();

        graphics.forEach(shape -> {
            List<Map<Double, SortedMap<String, Object>>> animationsOfShape = shape.toAnimation();
            if (animationsOfShape == null)
                return;

            // Padding with null lets set(i) and get(i) reach the longest shape's last slot.
            while (animations.size() < animationsOfShape.size()) {
                animations.add(null);
            }

            int i = 0;

            for (Map<Double, SortedMap<String, Object>> animationOfShape: animationsOfShape) {
                // Empty slots add nothing but still advance i, so later slots stay aligned with
                // their turn.
                if (animationOfShape == null || animationOfShape.size() == 0) {
                    i++;
                    continue;
                }

                Map<String, Map<Double, SortedMap<String, Object>>> animation = animations.get(i);
                if (animation == null) {
                    animation = new HashMap<>();
                    animations.set(i, animation);
                }

                // Same name plus id string that toSVG writes as the element id, which ties each
                // animation to its SVG element.
                animation.put(shape.getName() + shape.getId(), animationOfShape);
                i++;
            }
        });

        return animations;
    }

    public abstract String getName();
    public abstract String getFileName();
    public abstract String getAuthor();

    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONObject infos = new JSONObject();
        jsonObject.put("infos", infos);
        infos.put("nbPlayers", players.size());
        infos.put("playersNames", new JSONArray(players.stream().map(Player::getName).collect(Collectors.toList())));
        infos.put("playersLastTurns", new JSONArray(players.stream().map(player -> lastTurns.getOrDefault(player, -1)).collect(Collectors.toList())));
        infos.put("name", getName());
        infos.put("msPerTurn", getMsPerTurn());

        jsonObject.put("scores", new JSONArray(getScores()));

        JSONObject svgInfos = new JSONObject();
        jsonObject.put("svgInfos", svgInfos);
        svgInfos.put("xMin", getxMin());
        svgInfos.put("xMax", getxMax());
        svgInfos.put("yMin", getyMin());
        svgInfos.put("yMax", getyMax());

        jsonObject.put("stdout", new JSONArray(stdouts));
        jsonObject.put("stderr", new JSONArray(stderrs));
        jsonObject.put("gameInfos", new JSONArray(gameInfos));

        // The SVG fragments are concatenated with no separator.
        jsonObject.put("svg", String.join("", getSVG()));
        jsonObject.put("animations", getAnimation());

        return jsonObject;
    }

    /**
     * I/O failures are printed and not rethrown, so callers can't tell whether the file was
     * written.
     */
    public void writeResultsTo(String filename) {
        try (FileWriter fw = new FileWriter(filename)) {
            getJSON().write(fw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void compressResultsTo(String filename) {
        try {
            JSONObject json = getJSON();

            ByteArrayOutputStream bytesCompressedJSON = new ByteArrayOutputStream();
            // The whole JSON text is compressed in memory first; getBytes uses the platform
            // default charset.
            GZIPOutputStream gzip = new GZIPOutputStream(bytesCompressedJSON);
            gzip.write(json.toString().getBytes());
            // close must come before writeTo, because it flushes the remaining deflate data and
            // the gzip trailer into the buffer.
            gzip.close();

            try (FileOutputStream outputStream = new FileOutputStream(filename)) {
                bytesCompressedJSON.writeTo(outputStream);
                bytesCompressedJSON.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Subclasses may override this to build players of another type.
     */
    protected Player addPlayer(String name, Script script, ThreadPoolExecutor executor) {
        return new Player(name, script, executor);
    }

    protected abstract void init();

    protected abstract void end();

    protected abstract void gameTurn(int turn);

    public List<Integer> getScores() {
        return players.stream().map(Player::getScore).collect(Collectors.toList());
    }

    public Player getPlayerById(int id) {
        return players.get(id);
    }

    /**
     * Adds the parent first, then recurses into the children, so nested groups are registered
     * depth-first.
     */
    protected void addGraphic(Shape shape) {
        graphics.add(shape);
        if (shape instanceof Group) {
            Iterator<Shape> it = ((Group) shape).getChildren();
            while (it.hasNext()) {
                addGraphic(it.next());
            }
        }
    }
    protected void addGraphics(Shape... shapes) {
        for (Shape shape : shapes) {
            addGraphic(shape);
        }
    }
    protected void addGraphics(Collection<Shape> shapes) {
        for (Shape shape : shapes) {
            addGraphic(shape);
        }
    }
}
