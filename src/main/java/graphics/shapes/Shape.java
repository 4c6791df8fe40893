package graphics.shapes;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Classe représentant une forme générique
 */
public abstract class Shape {
    // Compteur global pour l'attribution d'id uniques aux formes. Remis à zéro à chaque nouvelle partie
    private static int lastId = 0;

    // Nom de la forme
    private String name;
    // Id de la forme
    private int id;

    // Attributs courants de la forme - peuvent changer sur les différents tours
    private int translateX, translateY;
    private double rotateZ, scaleX, scaleY;

    private String strokeColor;
    private int strokeWidth;
    private String fillColor;
    private double opacity;

    // Attributs sauvegardés de la forme
    private Map<Double, SortedMap<String, Object>> keyframes;

    // Comparateur permettant d'ordonner les attributs : d'abord les translate afin de permettre une simplification
    // des animations plus tard, puis les autres.
    private final static Comparator<String> cmp = (String o1, String o2) -> {
        // Nulls sort before any name. Otherwise translateX comes first and translateY second. The
        // rest follow natural String order, e.g. translateX, translateY, fill, opacity, rotateZ.
        if (o1 == null && o2 == null)
            return 0;
        else if (o1 == null)
            return -1;
        else if (o2 == null)
            return 1;
        else {
            // Equal names must return 0 before the translate checks. Otherwise translateX compared
            // with itself would give -1 and break TreeMap lookups.
            if (o1.equals(o2))
                return 0;
            else if (o1.equals("translateX"))
                return -1;
            else if (o2.equals("translateX"))
                return 1;
            else if (o1.equals("translateY"))
                return -1;
            else if (o2.equals("translateY"))
                return 1;
            else
                return o1.compareTo(o2);
        }
    };

    // Est-ce que cette forme est le enfants d'un autre forme
    private boolean hasParent;


    /**
     * Créé une nouvelle forme.
     * @param name Nom de la forme. Chaque forme de même nom obtiendra un id différent
     */
    Shape(String name) {
        this.name = name;
        // Ids come from a static counter shared by all shapes, so they are unique only until
        // resetIds is called. The first shape after a reset gets 0.
        this.id = lastId++;
        // These defaults are what loadState keeps for any attribute that has no keyframe at the
        // requested turn.
        this.strokeColor = "black";
        this.strokeWidth = 1;
        this.fillColor = "white";
        this.opacity = 1;
        this.keyframes = new HashMap<>();
        this.translateX = 0;
        this.translateY = 0;
        this.rotateZ = 0;
        this.scaleX = 1;
        this.scaleY = 1;
        this.hasParent = false;
    }

    /**
     * @return Le nom de la forme
     */
    public String getName() {
        return name;
    }

    /**
     * Affecte un nom à la forme
     * @param name Nom à affecter à la forme
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Identifiant de la forme
     */
    public int getId() {
        return id;
    }

    /**
     * Remet à zéro le compteur global interne utilisé pour attribuer les ids des formes
     */
    public static void resetIds() {
        // After this, new shapes reuse ids from 0, so shapes created before and after the reset
        // can share the same name plus id.
        lastId = 0;
    }

    /**
     * @return Translation horizontale courante de la forme
     */
    public int getTranslateX() {
        return translateX;
    }

    /**
     * Définit la translation horizontale courante de la forme
     * @param translateX Valeur de la translation horizontale
     */
    public void setTranslateX(int translateX) {
        this.translateX = translateX;
    }

    /**
     * @return Translation verticale courante de la forme
     */
    public int getTranslateY() {
        return translateY;
    }

    /**
     * Définit la translation verticale courante de la forme
     * @param translateY Valeur de la translation verticale
     */
    public void setTranslateY(int translateY) {
        this.translateY = translateY;
    }

    /**
     * @return Rotation autour de l'axe z de la forme
     */
    public double getRotateZ() {
        return rotateZ;
    }

    /**
     * Définit la rotation autour de l'axe z de la forme
     * @param rotateZ Valeur de la rotation autour de l'axe z
     */
    public void setRotateZ(double rotateZ) {
        this.rotateZ = rotateZ;
    }

    /**
     * @return Homothétie horizontale de la forme
     */
    public double getScaleX() {
        return scaleX;
    }

    /**
     * Définit l'homothétie horizontale de la forme
     * @param scaleX Valeur de l'homothétie horizontale
     */
    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * @return Homothétie verticale de la forme
     */
    public double getScaleY() {
        return scaleY;
    }

    /**
     * Définit l'homothétie verticale de la forme
     * @param scaleY Valeur de l'homothétie verticale
     */
    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * @return Couleur du trait de la forme
     */
    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * Définit le couleur du trait de la forme
     * @param strokeColor Couleur à utiliser pour le trait de la forme
     */
    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Renvoie l'épaisseur du trait de la forme
     * @return Épaisseur du trait de la forme
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Définit l'épaisseur du trait de la forme
     * @param strokeWidth Épaisseur à utiliser pour le trait de la forme
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * @return Couleur de remplissage de la forme
     */
    public String getFillColor() {
        return fillColor;
    }

    /**
     * Définit le couleur de remplissage de la forme
     * @param fillColor Couleur à utiliser pour le remplissage de la forme
     */
    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @return Opacité de la forme
     */
    public double getOpacity() {
        return opacity;
    }

    /**
     * Définit l'opacité de la forme. 0 si complètement transparent, 1 si complètement opaque.
     * @param opacity Valeur de l'opacité de la forme
     */
    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    /**
     * @return {@code true} si la forme est l'enfant d'un autre forme, {@code false} sinon
     */
    public boolean getHasParent() {
        return hasParent;
    }

    /**
     * Définit que la forme est l'enfant d'un autre forme
     */
    public void setHasParent() {
        hasParent = true;
    }


    /**
     * Sauvegarde l'état courant de la forme. (rotation, translations, homothéties, à l'exclusion de son contenu)
     * @param turn Temps, en tours, auquel l'état courant sera sauvegardé
     */
    public void saveState(double turn) {
        // Each save writes one keyframe entry per attribute at exactly this turn, replacing any
        // value already saved there for that attribute.
        this.saveTranslate(turn);
        this.saveRotate(turn);
        this.saveScale(turn);
        this.saveOpacity(turn);
        this.saveFillAndStroke(turn);
    }

    /**
     * Charge un état de la forme depuis les invariants
     * (si pas d'invariant définit pour une opération, garde l'opération courante)
     * @param turn Temps, en tours, duquel l'état sera chargé
     */
    public void loadState(double turn) {
        // Only exact turn matches are found, because keyframes are keyed by the Double turn: 1.5
        // and 1.50000001 are distinct keys.
        this.loadTranslate(turn);
        this.loadRotate(turn);
        this.loadScale(turn);
        this.loadOpacity(turn);
        this.loadFillAndStroke(turn);
    }

    /**
     * Sauvegarde la translation courante de la forme
     * @param turn Temps, en tours, auquel la translation courante sera sauvegardée
     */
    private void saveTranslate(double turn) {
        // Stored as boxed Integer. loadTranslate casts back to Integer, so any other type saved
        // under these names throws ClassCastException on load.
        addKeyFrame(turn, "translateX", getTranslateX());
        addKeyFrame(turn, "translateY", getTranslateY());
    }

    /**
     * Charge une translation de la forme depuis les invariants
     * @param turn Temps, en tours, duquel la translation sera chargée
     */
    private void loadTranslate(double turn) {
        Integer tx = (Integer) getKeyFrame(turn, "translateX");
        if (tx != null) {
            setTranslateX(tx);
        }

        Integer ty = (Integer) getKeyFrame(turn, "translateY");
        if (ty != null) {
            setTranslateY(ty);
        }
    }

    /**
     * Sauvegarde la rotation courante de la forme
     * @param turn Temps, en tours, auquel la rotation courante sera sauvegardée
     */
    private void saveRotate(double turn) {
        addKeyFrame(turn, "rotateZ", getRotateZ());
    }

    /**
     * Charge une rotation autour de l'axe z de la forme depuis les invariants
     * @param turn Temps, en tours, duquel la rotation sera chargée
     */
    private void loadRotate(double turn) {
        // rotateZ, scaleX, scaleY and opacity are stored as Double and cast back as Double.
        Double rz = (Double) getKeyFrame(turn, "rotateZ");
        if (rz != null) {
            setRotateZ(rz);
        }
    }

    /**
     * Sauvegarde l'homothétie courante de la forme
     * @param turn Temps, en tours, auquel l'homothétie courante sera sauvegardée
     */
    private void saveScale(double turn) {
        addKeyFrame(turn, "scaleX", getScaleX());
        addKeyFrame(turn, "scaleY", getScaleY());
    }

    /**
     * Charge une homothétie de la forme depuis les invariants
     * @param turn Temps, en tours, duquelle l'homothétie sera chargée
     */
    private void loadScale(double turn) {
        Double sx = (Double) getKeyFrame(turn, "scaleX");
        if (sx != null) {
            setScaleX(sx);
        }

        Double sy = (Double) getKeyFrame(turn, "scaleY");
        if (sy != null) {
            setScaleY(sy);
        }
    }

    /**
     * Sauvegarde les paramètres de remplissage de la forme
     * @param turn Temps, en tours, auquel la couleur de remplissage sera modifiée
     */
    private void saveFillAndStroke(double turn) {
        addKeyFrame(turn, "fill", getFillColor());
        addKeyFrame(turn, "stroke", getStrokeColor());
        addKeyFrame(turn, "strokeWidth", getStrokeWidth());
    }

    /**
     * Charge les paramètres de remplissage de la forme depuis les invariants
     * @param turn Temps, en tours, duquel la couleur de remplissage sera chargée
     */
    private void loadFillAndStroke(double turn) {
        String cf = (String) getKeyFrame(turn, "fill");
        if (cf != null) {
            setFillColor(cf);
        }

        String cs = (String) getKeyFrame(turn, "stroke");
        if (cs != null) {
            setStrokeColor(cs);
        }

        // strokeWidth is stored as Integer, like the translations, unlike the other numeric
        // attributes.
        Integer sw = (Integer) getKeyFrame(turn, "strokeWidth");
        if (sw != null) {
            setStrokeWidth(sw);
        }
    }

    /**
     * Sauvegarde l'opacité courante de la forme
     * @param turn Temps, en tours, auquel l'opacité courante sera sauvegardée
     */
    private void saveOpacity(double turn) {
        addKeyFrame(turn, "opacity", getOpacity());
    }

    /**
     * Charge l'opacité forme depuis les invariants
     * @param turn Temps, en tours, duquel l'opacité sera chargée
     */
    private void loadOpacity(double turn) {
        Double op = (Double) getKeyFrame(turn, "opacity");
        if (op != null) {
            setOpacity(op);
        }
    }


    /**
     * Renvoie les différentes invariants de la forme
     * @return Un objet {@link Map} associant à chaque tour les valeurs des attributs, dans l'ordre défini
     */
    public Map<Double, SortedMap<String, Object>> getKeyframes() { return keyframes; }

    /**
     * Définit un invariant pour un tour donné
     * @param turn Tour auquel l'invariant sera sauvegardé
     * @param attributeName Nom de l'attribut
     * @param value Valeur de l'attribut
     */
    protected void addKeyFrame(double turn, String attributeName, Object value) {
        // Per turn, attributes are kept in a TreeMap ordered by cmp, so the translations come
        // first when iterated.
        keyframes.computeIfAbsent(turn, s -> new TreeMap<>(cmp))
                 .put(attributeName, value);
    }

    /**
     * @param turn Tour pour la quelle la clé est récupérée
     * @param attributeName Nom de l'attribut à récupérer
     * @return Valeur de la clé, ou {@code null} si la clé n'existe pas
     */
    protected Object getKeyFrame(double turn, String attributeName) {
        try {
            // Returns null both when no keyframe exists for this turn and when that keyframe lacks
            // the attribute.
            return keyframes.get(turn).get(attributeName);
        }
        catch (NullPointerException e) {
            return null;
        }
    }


    /**
     * @return Le tag représentant la forme dans le format SVG
     */
    public abstract String tagSVG();

    /**
     * @return La chaîne de caractères contenant les attributs de la forme dans le format SVG
     */
    public abstract String attributesSVG();

    /**
     * @return Le contenu de la forme. Peut être {@code null} si pas de contenu
     */
    public String getContent() {
        return null;
    }


    /**
     * Génère une représentation textuelle SVG de la forme
     * @return Une chaîne de caractères représentant la forme dans le format SVG
     */
    public String toSVG() {
        // Loads the earliest keyframe first, so the SVG shows the starting state. This overwrites
        // the current attributes of the shape.
        Optional<Double> firstTurn = getKeyframes().keySet().stream().min(Double::compare);
        if (firstTurn.isPresent())
            loadState(firstTurn.get());

        String tag = tagSVG();
        String attributes = attributesSVG();

        StringBuilder sb = new StringBuilder();
        // Locale.US keeps the decimal separator a dot. The id is the name followed by the id, e.g.
        // "circle3", the same key getAnimation uses.
        sb.append(String.format(Locale.US, "<%s %s id=\"%s\" stroke=\"%s\" stroke-width=\"%d\" fill=\"%s\" opacity=\"%.2f\" ",
                tag, attributes,
                getName() + getId(), getStrokeColor(), getStrokeWidth(), getFillColor(), 0.0));

        String content = getContent();
        // A null content gives a self-closing tag. Otherwise the content sits on its own line
        // between the opening and closing tags.
        if (content == null) {
            sb.append("/>");
        }
        else {
            sb.append(">\n");
            sb.append(content + "\n");
            sb.append(String.format("</%s>", tag));
        }

        return sb.toString();
    }


    /**
     * Retourne l'ensemble des animations qui composent la forme, dans
     * un format sérialisable en JSON
     * @return Les animations qui composent la forme
     */
    public List<Map<Double, SortedMap<String, Object>>> toAnimation() {
        // With no keyframes, the current state is saved at turn 1. So this call mutates keyframes,
        // and the list below always has a first entry.
        if (keyframes.size() == 0) {
            // Pas d'invariants pour cette forme, on sauvegarde l'état courant automatiquement
            saveState(1);
        }

        // Keyframes are sorted by turn. In the result, index i holds turn i+1, and keys inside
        // each map are the offset within that turn, e.g. turn 3.25 goes to index 2 under key 0.25.
        List<Map.Entry<Double, SortedMap<String, Object>>> entries = keyframes.entrySet().stream().
                sorted(Comparator.comparingDouble(Map.Entry::getKey)).
                collect(Collectors.toList());

        LinkedList<Map<Double, SortedMap<String, Object>>> animations = new LinkedList<>();
        // The first keyframe is always kept whole, at key 0.0 of index 0, as the initial state.
        // Later keyframes store only differences.
        Map.Entry<Double, SortedMap<String, Object>> firstEntry = entries.remove(0);

        double currentTurn = firstEntry.getKey();
        int currentTurnRound = (int)currentTurn;

        Map<Double, SortedMap<String, Object>> prunedKeys = new HashMap<>();
        animations.add(prunedKeys);
        prunedKeys.put(0.0, firstEntry.getValue());

        // A first keyframe in turn 1 stays in index 0. A fractional start like 1.5 also adds an
        // empty map at key 0.5.
        if (currentTurn == 1 || currentTurnRound == 1) {
            // Si on sauvegarde l'état au tour 1, alors on ajoute à la première animation
            if (currentTurn != 1) {
                if (animations.size() == 0) {
                    animations.add(prunedKeys);
                }
                prunedKeys.put(currentTurn - currentTurnRound, new TreeMap<>(cmp));
            }
        }
        else {
            // A first keyframe in a later turn gets null entries padding the turns in between,
            // e.g. a first turn of 3.0 gives [initial, null, {}].
            if (animations.size() == 0) {
                // Si pas d'animation précédente à laquelle ajouter le current state, insérer une animation vide
                animations.add(null);
            }

            // Il faut combler les animations manquantes avec des animations vides, en commençant au tour 2
            for (int i = 2; i < currentTurnRound; i++) {
                animations.add(null);
            }

            // Puis, créer une nouvelle animation qui sera complétée
            prunedKeys = new HashMap<>();
            if (currentTurn != currentTurnRound) {
                prunedKeys.put(currentTurn - currentTurnRound, new TreeMap<>(cmp));
            }
            animations.add(prunedKeys);
        }

        Map.Entry<Double, SortedMap<String, Object>> lastEntry = firstEntry;
        for (Map.Entry<Double, SortedMap<String, Object>> entry : entries) {
            double turn = entry.getKey();
            int turnRound = (int)turn;

            // Crossing into a later turn adds one null per skipped whole turn, then a fresh map
            // for turnRound. E.g. keyframes at 1 and 4 give [initial, null, null, {...}].
            if (currentTurnRound < turnRound) {
                // On change de tour : il faut combler les animations manquantes avec des animations vides
                while (currentTurnRound < turnRound - 1) {
                    currentTurnRound += 1;
                    animations.add(null);
                }

                currentTurnRound += 1;
                prunedKeys = new HashMap<>();
                animations.add(prunedKeys);
            }

            Map<String, Object> state = entry.getValue();

            final Map.Entry<Double, SortedMap<String, Object>> finalLastEntry = lastEntry;
            SortedMap<String, Object> prunedState = new TreeMap<>(cmp);

            // Noter les différences entre l'état et le précédent
            state.entrySet().stream()
                    // En particulier, noter les différences entre les états se suivant
                    .filter(entry2 -> {
                        String attribute = entry2.getKey();
                        Object value = entry2.getValue();
                        // Assumes every attribute here was also saved in the previous keyframe.
                        // Each is compared to that value with equals, and only changed ones are
                        // kept.
                        return !(finalLastEntry.getValue().get(attribute).equals(value));
                    })
                    // Et mettre les invariants dans un objet prêt à être sérialisé en JSON
                    .forEach(entry2 -> {
                        String attribute = entry2.getKey();
                        Object value = entry2.getValue();
                        prunedState.put(attribute, value);
                    });

            // An unchanged keyframe on a whole turn is dropped, but one at a fractional turn is
            // kept even when empty.
            if (!prunedState.isEmpty() || turn != turnRound) {
                prunedKeys.put(turn - turnRound, prunedState);
            }
            // Comparison is always against the previous full keyframe, not its pruned differences.
            lastEntry = entry;
        }

        return animations;
    }
}
