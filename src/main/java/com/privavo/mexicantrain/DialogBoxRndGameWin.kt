package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentDialogBoxRndGameWinBinding

/**
 * Shown at a round's end with the winner and the scores (argument "message"). rndGameBtn starts the
 * next round, or a new game after round 0; scoreboardBtn opens the Scoreboard.
 */
@Suppress("DEPRECATION")
class DialogBoxRndGameWin : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDialogBoxRndGameWinBinding.inflate(inflater, container, false)
		val main = activity as MainActivity
		// Set by MainActivity.endRound before show, so the argument is there.
		binding.txtMessage.text = arguments.getString("message")
		// roundNum still holds the round just played: 0 means the game is over, so the button
		// offers a new game.
		binding.rndGameBtn.setText(if (GameData.roundNum > 0) R.string.next_round else R.string.new_game)
		binding.rndGameBtn.setOnClickListener {
			main.close(this)
			// nextRound counts the round down, or starts a new game after round 0.
			main.nextRound()
		}
		// This dialog stays open behind the Scoreboard.
		binding.scoreboardBtn.setOnClickListener { main.openScoreboard() }
		return binding.root
	}
}
