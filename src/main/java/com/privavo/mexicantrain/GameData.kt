package com.privavo.mexicantrain

/**
 * State the board and the players share: the round number, the boneyard and the sound setting.
 */
object GameData
{
	// 12 at a new game, one less each round, 0 last.
	var roundNum = 12

	// The boneyard: the dominoes nobody has drawn yet.
	var dominoes = ArrayList<Domino>()

	// Set by DialogBoxSound; with it on, a domino laid on a train clicks.
	var sound = true
}
