package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentDialogBoxNewGameBinding

/**
 * Asks before a new game: yesBtn starts one at round 12 with the scores at zero, noBtn leaves the
 * game as it was.
 */
@Suppress("DEPRECATION")
class DialogBoxNewGame : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDialogBoxNewGameBinding.inflate(inflater, container, false)
		val main = activity as MainActivity
		binding.yesBtn.setOnClickListener {
			// Closes first; newGame then resets the scores, deals round 12 and shows the Who
			// dialog.
			main.close(this)
			main.newGame()
		}
		// Keeps the scores, the round and any domino already drawn, as ButtonsTest checks.
		binding.noBtn.setOnClickListener { main.close(this) }
		return binding.root
	}
}
