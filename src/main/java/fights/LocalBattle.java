/*
 * Drives a single local game from the command line: start checks that the expected folders and
 * files exist in the working directory, turns each argument into either a setting or one or more
 * player scripts, then runs the referee given to the constructor and writes its results into the
 * html folder. Settings go to static fields of Player and Log, so they hold for the whole process
 * rather than for this object. help prints French usage text and is reached only through -h. The
 * per-game player count kept by Battle both caps how many scripts are accepted and sizes the
 * thread pool.
 */
package fights;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import mainclasses.AbstractReferee;
import mainclasses.Language;
import mainclasses.Player;
import mainclasses.Script;

import utils.Couple;
import utils.Log;

public class LocalBattle extends Battle {

    /**
     * Both values are handed to Battle; start reads them back as nbPlayersPerGame and referee.
     */
    public LocalBattle(int nbPlayersPerGame, AbstractReferee referee) {
        super(nbPlayersPerGame, referee);
    }

    /**
     * Only prints text; the game name comes from the referee and the per-game player limit in the
     * closing lines is filled in from nbPlayersPerGame.
     */
    private void help() {
        System.out.println(String.format("%s.jar, par %s", referee.getName(), referee.getAuthor()));
        System.out.println();
        System.out.println("Doit être lancé dans un dossier contenant:");
        System.out.println("- un dossier \"jars\", contenant les jars \"godincame.jar\", \"commons-lang3-3.12.0.jar\"" +
                "\"commons-text-1.9.jar\" et \"json.jar\"");
        System.out.println("- un dossier \"html\"");
        System.out.print("- un dossier \"ligueIA\", contenant 3 dossiers: bois1, bois2, bois3, contenant chacun une "
                + "ouplusieurs ias.");
        System.out.println();
        System.out.println(String.format("Fonctionnement : java -jar %s.jar [-h] [-lo] [-li] [-ld] [-lr] [-lg] [-la]" +
                "[-tm1 TM1] [-tm TM] [-b1] [-b2] [-b3] (C|Java|Python3):IA...", referee.getName()));
        System.out.println("-h : affiche ce message ; affiché également si une des dépendances est manquante (voir ci dessus), ou si plus de 4 options et IA sont parmis les arguments");
        System.out.println("-lo : mode log output. Tous les messages de sortie standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-li : mode log input. Tous les messages d'entrée standard reçus par les joueurs seront affichés en console.");
        System.out.println("-ld : mode log debug. Tous les messages d'erreur standard envoyés par les joueurs seront affichés en console.");
        System.out.println("-lr : mode log results. Les scores sont affichés en console.");
        System.out.println("-lg : mode log game. Tous les messages relatifs au jeu (notamment les messages d'erreurs en cas de commande invalide) ou expliquant pourquoi un joueur a gagné ou perdu la partie seront affichés en console.");
        System.out.println("-la : mode log all. Equivalent de -lo -li -lr -ld -lg");
        System.out.println("-tm1 TM1 : définit TM1 (en millisecondes) comme le temps de TIMEOUT du premier tour.");
        System.out.println("-tm TM : définit TM (en millisecondes) comme le temps de TIMEOUT de tous les tours sauf le premier.");
        System.out.println("-b1 : ajoute les ias du dossier bois1 au jeu");
        System.out.println("-b2 : ajoute les ias du dossier bois2 au jeu");
        System.out.println("-b3 : ajoute les ias du dossier bois3 au jeu");
        System.out.println("(C|Java|Python3):IA... : chemins vers un ou plusieurs fichiers d'IA, chacun précédé du langage dans lequel l'IA est codée." +
                " Si le langage est le langage C, vous devez indiquer un fichier déjà compilé avec \"C:chemin_vers_fichier\"." +
                " Si le langage est le langage Java, vous devez indiquer un dossier contenant toutes les classes Java de votre IA déjà compilées avec \"Java:chemin_vers_dossier\"." +
                " Si le langage est le langage Python3, vous devez indiquer un dossier contenant le fichier Python3 de votre IA avec \"Python3:chemin_vers_fichier\".");
        System.out.println("On ne peut préciser 0 IA ou plus de 4 IAs (ceci inclue les IAs précodées). ");
        System.out.println(String.format("On peut utiliser plusieurs fois les options -b1 -b2 et -b3 pour inclure plusieurs fois les IA correspondantes, tant que le nombre total d'IA ne dépasse pas %d. ", nbPlayersPerGame));
        System.out.println();
        System.out.println("EXEMPLE");
        System.out.println();
        System.out.println(String.format("java -jar %s.jar -b1 Python3:/home/.../monIA.py", referee.getName()));
        System.out.println();
        System.out.println("SORTIE");
        System.out.println("La commande produit un fichier html/results.json contenant le déroulement du jeu.");
        System.out.println("Ce fichier peut être lu à l'aide de la page html/index.php");
        System.out.println("par exemple, sous la plupart des distributions linux, à l'aide de php et firefox :");
        System.out.println("> cd html");
        System.out.println("> php -S localhost:8888");
        System.out.println("> firefox index.php");
    }

    
    public void start(String[] args) {
        List<String> argsL = Arrays.asList(args);
        // -h is looked for anywhere in the arguments before anything else, so it wins over every
        // other option and skips the dependency checks.
        if(argsL.indexOf("-h") != -1) {
            help();
            return;
        }
        // With no arguments nothing is checked or played; only a hint pointing to -h is printed.
        if(argsL.size() == 0) {
            System.out.println("Aucun argument.");
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        // Each missing dependency stops start before any option is applied, so a run that fails
        // here changes no static setting.
        String[] foldersToCheck = {"html", "ligueIA", "jars"};
        for(String folder : foldersToCheck) {
            if(!new File(folder).exists()) {
                System.out.println(String.format("Dossier %s manquant.", folder));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }
        
        String[] filesToCheck = {"html/index.php", "html/style.css", "jars/godincame.jar", "jars/json.jar"};
        for(String file : filesToCheck) {
            if(!new File(file).exists()) {
                System.out.println(String.format("Fichier %s manquant.", file));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        // All three league folders must exist even when no -b option is given, because their
        // contents are listed below in every case.
        for(int i = 1; i <= 3; i++) {
            if(!new File("ligueIA/bois"+i).exists()) {
                System.out.println(String.format("Fichier ligueIA/bois%d manquant.", i));
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }
        }

        List<Couple<String, Script>> scripts = new LinkedList<>();
        LinkedList<String> iaB3 = new LinkedList<>();
        LinkedList<String> iaB2 = new LinkedList<>();
        LinkedList<String> iaB1 = new LinkedList<>();
        try {
            // Each try-with-resources closes its directory stream. Every entry, file or
            // subdirectory, is kept by name only, and Files.list gives no fixed order. If listing
            // fails, the stack trace is printed and the lists keep whatever was added before the
            // failure.
            try (Stream<Path> files = Files.list(new File("ligueIA/bois1").toPath())) { files.forEach(path -> iaB1.add(path.getFileName().toString())); }
            try (Stream<Path> files = Files.list(new File("ligueIA/bois2").toPath())) { files.forEach(path -> iaB2.add(path.getFileName().toString())); }
            try (Stream<Path> files = Files.list(new File("ligueIA/bois3").toPath())) { files.forEach(path -> iaB3.add(path.getFileName().toString())); }
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean setTimeout1 = false;
        boolean setTimeout = false;
        // Arguments are read in order; the two flags carry state from an option to the argument
        // after it.
        for(String arg : argsL) {
            // Après -tm1 ou -tm, l'argument suivant est la durée du timeout.
            try {
                // -tm1 is checked before -tm, and each flag is cleared once its value is read, so
                // "-tm1 250" sets FIRST_TIMEOUT to 250 and the next argument is handled normally
                // again. A value that is not a long, such as "-tm abc", stops start with a
                // message.
                if(setTimeout1) {
                    Player.FIRST_TIMEOUT = Long.parseLong(arg);
                    setTimeout1 = false;
                    continue;
                }
                else if(setTimeout) {
                    Player.TIMEOUT = Long.parseLong(arg);
                    setTimeout = false;
                    continue;
                }

            } catch (NumberFormatException e) {
                System.out.println(arg + " n'est pas un entier.");
                System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
                return;
            }

            // Options may repeat; order matters only for -tm1 and -tm. Giving -b1 twice adds every
            // bois1 entry twice.
            switch(arg) {
                case "-b3":
                    // League entries are always run as C, with the file name, extension included,
                    // as the player name.
                    for(String ia : iaB3) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois3/" + ia, Language.C)));
                    }
                    break;
                case "-b2":
                    for(String ia : iaB2) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois2/" + ia, Language.C)));
                    }
                    break;
                case "-b1":
                    for(String ia : iaB1) {
                        scripts.add(new Couple<>(ia, new Script("ligueIA/bois1/" + ia, Language.C)));
                    }
                    break;
                case "-lo":
                    Log.LOG_OUTPUT = true;
                    break;
                case "-li":
                    Log.LOG_INPUT = true;
                    break;
                case "-ld":
                    Log.LOG_DEBUG = true;
                    break;
                case "-lr":
                    Log.LOG_RESULTS = true;
                    break;
                case "-lg":
                    Log.LOG_GAME = true;
                    break;
                case "-la":
                    Log.LOG_OUTPUT = true;
                    Log.LOG_INPUT = true;
                    Log.LOG_DEBUG = true;
                    Log.LOG_RESULTS = true;
                    Log.LOG_GAME = true;
                    break;
                // These use continue rather than break, which reaches the same next iteration; the
                // flag set here makes that next argument be read as a number.
                case "-tm1":
                    setTimeout1 = true;
                    continue;
                case "-tm":
                    setTimeout = true;
                    continue;
                default:
                    // Any other argument must be LANGUAGE:path split at the first colon, so a path
                    // that holds colons keeps them: "Java:/a:b/ia" gives language "Java" and path
                    // "/a:b/ia".
                    int separatorIndex = arg.indexOf(':');
                    if(separatorIndex == -1) {
                        System.out.println("Mauvais argument : " + arg);
                        System.out.println("Tout nom de fichier ou dossier décrivant une IA doit être précédé du nom" +
                                "du langage dans lequel l'IA est écrite.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.",
                                referee.getName()));
                        return;
                    }

                    String languageDescription = arg.substring(0, separatorIndex);
                    Language language;
                    try {
                        // valueOf matches a Language constant name exactly, case included, and
                        // throws IllegalArgumentException for anything else, including the empty
                        // prefix of ":bot".
                        language = Language.valueOf(languageDescription);
                    } catch (IllegalArgumentException e) {
                        System.out.println("Mauvais argument : " + arg);
                        System.out.println("Seuls les langages C, Java et Python3 sont acceptés");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.",
                                referee.getName()));
                        return;
                    }
                    String filename = arg.substring(separatorIndex+1);
                    // Only existence is checked, so a file or a folder passes, and nothing checks
                    // that it fits the chosen language.
                    if(!(new File(filename).exists())) {
                        System.out.println("Fichier " + arg + " introuvable.");
                        System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.",
                                referee.getName()));
                        return;
                    } else {
                        Path filePath = Paths.get(filename);
                        String name = filePath.getFileName().toString();
                        // The player name is the last path element without its final extension:
                        // /x/monIA.py gives monIA, a.b.py gives a.b, and a name without a dot is
                        // kept whole.
                        int dotIndex = name.lastIndexOf('.');
                        if(dotIndex != -1) {
                            name = name.substring(0, dotIndex);
                        }
                        scripts.add(new Couple<>(name, new Script(filename, language)));
                    }
            }
        }

        // Only an upper bound is enforced here; the count covers league entries and explicit
        // scripts together.
        if(scripts.size() > nbPlayersPerGame) {
            System.out.println(String.format("Plus de %d IAs ont été selectionnées.", nbPlayersPerGame));
            System.out.println(String.format("java -jar %s.jar -h pour avoir de l'aide.", referee.getName()));
            return;
        }

        Player.DEBUG_LIMIT = -1;
        // The pool has POOL_SIZE_PER_PLAYER threads for each possible player, sized by
        // nbPlayersPerGame and not by how many scripts were given; 4 players at 3 per player would
        // give 12 threads.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(nbPlayersPerGame*Player.POOL_SIZE_PER_PLAYER);
        referee.play(scripts, executor);
        // Results go to html/results.json under the working directory, beside the files checked at
        // the start; shutdownNow runs only after play and the write return.
        referee.writeResultsTo("./html/results.json");
        executor.shutdownNow();
    }
}
