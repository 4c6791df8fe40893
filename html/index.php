<?php
// Results viewer: shows the game written in results.json, beside this page, turn by turn.
$results = @file_get_contents(__DIR__ . '/results.json');
?>
<!DOCTYPE html>
<html>
<head>
    <meta charset="utf-8">
    <title>Résultats</title>
    <link rel="stylesheet" href="style.css">
</head>
<body>
<?php if ($results === false): ?>
<p>Pas de fichier results.json : lancez d'abord une partie.</p>
<?php else: ?>
<h1 id="name"></h1>
<table id="players"><tr><th>Joueur</th><th>Score</th></tr></table>
<p>
    <label for="turn">Tour</label>
    <input type="range" id="turn" min="1" value="1">
    <span id="turnNumber"></span>
</p>
<svg id="scene" xmlns="http://www.w3.org/2000/svg"></svg>
<table id="turnOutputs"></table>
<script>
const results = <?= str_replace('</', '<\/', $results) ?>;
const names = results.infos.playersNames;
const svg = document.getElementById('scene');
const turnInput = document.getElementById('turn');
const box = results.svgInfos;

document.getElementById('name').textContent = results.infos.name;
names.forEach((name, i) => {
    const row = document.getElementById('players').insertRow();
    row.insertCell().textContent = name;
    row.insertCell().textContent = results.scores[i];
});
svg.setAttribute('viewBox', [box.xMin, box.yMin, box.xMax - box.xMin, box.yMax - box.yMin].join(' '));
turnInput.max = results.stdout.length;

// The drawing at a turn: the first SVG, then the animations of the turns up to it, in time order.
function draw(turn) {
    svg.innerHTML = results.svg;
    const transforms = {};
    results.animations.slice(0, turn).forEach(animation => {
        for (const id in animation || {}) {
            const element = document.getElementById(id);
            const t = transforms[id] = transforms[id]
                || {translateX: 0, translateY: 0, rotateZ: 0, scaleX: 1, scaleY: 1};
            const offsets = Object.keys(animation[id]).sort((a, b) => a - b);
            for (const offset of offsets) {
                for (const [key, value] of Object.entries(animation[id][offset])) {
                    if (key in t) t[key] = value;
                    else if (key === 'strokeWidth') element.setAttribute('stroke-width', value);
                    else if (key === 'coordinates') element.setAttribute('points', value);
                    else if (key === 'text') element.textContent = value;
                    else element.setAttribute(key, value);
                }
            }
            element.setAttribute('transform', `translate(${t.translateX} ${t.translateY}) `
                + `rotate(${t.rotateZ}) scale(${t.scaleX} ${t.scaleY})`);
        }
    });
}

// Each player's stdout, stderr and game infos of the turn, already escaped.
function showOutputs(turn) {
    const table = document.getElementById('turnOutputs');
    table.innerHTML = '<tr><th>Joueur</th><th>Sortie</th><th>Erreurs</th><th>Infos du jeu</th></tr>';
    names.forEach((name, i) => {
        const row = table.insertRow();
        row.insertCell().textContent = name;
        for (const lines of [results.stdout, results.stderr, results.gameInfos]) {
            row.insertCell().innerHTML = lines[turn - 1][i];
        }
    });
}

function show() {
    const turn = Number(turnInput.value);
    document.getElementById('turnNumber').textContent = turn + ' / ' + turnInput.max;
    draw(turn);
    showOutputs(turn);
}
turnInput.addEventListener('input', show);
show();
</script>
<?php endif; ?>
</body>
</html>
