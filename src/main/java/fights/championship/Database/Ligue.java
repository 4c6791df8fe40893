package fights.championship.Database;

/**
 * The leagues in promotion order: the database stores the ordinal, and a promotion moves to the
 * next constant.
 */
public enum Ligue {
	BOIS3, BOIS2, BOIS1, BRONZE
}
