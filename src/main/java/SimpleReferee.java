/*
 * Runs a small number-guessing game on the referee framework and scripts an animated scene for its
 * replay. init sets the target, sends each still-playing player a first line and builds the shapes
 * with their saved states. Each gameTurn then reads one output line per player and ends or rewards
 * them. getxMax depends on the target, so it means something only after init has run.
 */
import graphics.shapes.Group;
import graphics.shapes.Line;
import graphics.shapes.Oval;
import graphics.shapes.OvalArc;
import graphics.shapes.Rectangle;
import graphics.shapes.Text;

import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;

import utils.Couple;

public class SimpleReferee extends AbstractReferee {
    /**
     * Target a player must output to win; it also sets how many lines init draws and the width
     * from getxMax, and stays 0 until init assigns it.
     */
    private int search;

    @Override
    public String getName() {
        return "Simple referee";
    }

    @Override
    public String getFileName() {
        return "simplereferee";
    }

    @Override
    public String getAuthor() {
        return "Paul Durand";
    }

    @Override
    public void init() {
        search = 6;
        int max = 10;
        // Only players not yet ended get this first line, which is max as a string, "10".
        players.stream().filter(Player::isNotEnded).forEach(player -> player.setInputLineNl(max+""));

        for(int i = 0; i < search; i++) {
            // Lines sit 50 apart: for i = 5 the segment runs from x 275 to 300, the same 300 that
            // getxMax returns for search = 6.
            Line line = new Line("line", 25+i*50, 25, 25+i*50 + 25, 50);
            line.setTranslateX(30);
            line.setTranslateY(-20);
            addGraphic(line);
            // The saveState values increase for each line; setters between calls make saved states
            // differ, while 3.5 and 4.05 save identical properties, as do 5.9 and 10.
            line.saveState(3.5);
            line.saveState(4.05);
            line.setX1(line.getX1() - 300);
            line.saveState(4.5);
            line.setY2(line.getY2() + 500);
            line.setStrokeColor("#FF0000");
            line.setStrokeWidth(5);
            line.saveState(5.9);
            line.saveState(10d);
        }

        Group g = new Group("gr");
        Rectangle r = new Rectangle("r", 0, 0, 50, 50);
        Oval o = new Oval("o", 0, 0, 25, 25);
        g.addChild(o);
        g.addChild(r);
        addGraphic(g);
        r.setStrokeColor("blue");
        r.saveState(1d);
        g.saveState(1d);
        g.saveState(2.1d);
        g.setRotateZ(90);
        g.saveState(2.9d);
        g.saveState(3.1d);
        r.setTranslateX(200);
        g.setStrokeColor("#FF0000");
        g.setStrokeWidth(5);
        g.saveState(3.9d);

        Text text = new Text("text", 25, 32, "abcde", "Arial", 32);
        addGraphic(text);
        text.saveState(4.5d);
        text.setText("edcba");
        text.saveState(4.9d);

        Group g1 = new Group("sds");
        Oval o1 = new Oval("sds", 0, 0, 2, 2);
        OvalArc arc1 = new OvalArc("sds1", 0, 0, 10, 10, -30, 30);
        OvalArc arc2 = new OvalArc("sds2", 0, 0, 20, 20, -30, 30);
        OvalArc arc3 = new OvalArc("sds3", 0, 0, 30, 30, -30, 30);
        g1.addChildren(arc3, arc2, arc1, o1);
        g1.setStrokeWidth(3);
        g1.setFillColor("#00000000");
        g1.setStrokeColor("green");
        g1.setTranslateY(300);
        g1.saveState(3d);
        g1.setRotateZ(30);
        g1.setScaleX(2);
        g1.setScaleY(2);
        g1.saveState(3.9);
        addGraphics(g1);
    }

    @Override
    public void gameTurn(int turn) {
        // Envoie une ligne d'entrée à tous les joueurs.
        Player.setInputLineNlToAllPlayers(players, true, 1);

        // A null line counts as a timeout; any other line must parse as an integer.
        players.stream().filter(Player::isNotEnded).forEach(player -> {
            String s = player.getOutputLine();
            if(s == null) {
                player.sendGameInfos("Timeout");
                player.loose();
            } else {
                // Output that is not an integer loses, like a timeout.
                int i;
                try {
                    i = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    player.sendGameInfos("Not an integer");
                    player.loose();
                    return;
                }
                // The checks are independent: an output of 6 is even and equals search, so that
                // player gets the message and also wins.
                if (i % 2 == 0) {
                    player.sendGameInfos("Even number");
                }
                if (i == search) {
                    // The value passed is the negated turn, so a match on turn 2 passes -2 and one
                    // on turn 5 passes -5.
                    player.win(-turn);
                }
            }
        });
    }

    @Override
    protected void end() {
    }

    @Override
    protected int getxMax() {
        return search*50;
    }

    @Override
    protected int getyMax() {
        return 600;
    }

    public static void main(String[] args) {
        List<Couple<String, Script>> scripts = new LinkedList<>();
        scripts.add(new Couple<>("INC", new Script("src/test/inc", Language.C)));
        scripts.add(new Couple<>("DEC", new Script("src/test/dec", Language.C)));

        SimpleReferee simpleReferee = new SimpleReferee();
        // newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds; the pool is stopped
        // only after the results file is written.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(6);
        simpleReferee.play(scripts, executor);
        try {
            // An IOException here is only printed; the closing message and shutdownNow still run.
            FileWriter fw = new FileWriter("src/test/out/results.json");
            simpleReferee.getJSON().write(fw);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("Fin");
        executor.shutdownNow();
    }
}
