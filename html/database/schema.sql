-- The championship's database, html/database/battles.db: sqlite3 battles.db < schema.sql
-- Players and Submits are known by their rowid. ligue is the ordinal of Ligue (0 is BOIS3), language the
-- name of a Language (C, Java, Python3).
CREATE TABLE Players (initials TEXT, scriptname TEXT, language TEXT, ligue INTEGER DEFAULT 0, rank INTEGER DEFAULT 0, nbIterations INTEGER DEFAULT 0);
CREATE TABLE Submits (playerId INTEGER, language TEXT);
CREATE TABLE Battles (battleId INTEGER, playerId INTEGER, score INTEGER, rankingScore INTEGER, rank INTEGER, toPost INTEGER);
CREATE TABLE Syntheses (playerId INTEGER, previousLigue INTEGER, newLigue INTEGER, previousRank INTEGER, newRank INTEGER, deltaRankingScore INTEGER, date TEXT);
