/*
 * Builds the round-start dialog, which names the round and the starter given by
 * MainActivity.starter. okBtn removes it and calls beginPlay, which runs the turns of any computer
 * players seated before the user.
 */
package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentDialogBoxWhoBinding

/**
 * Shown at each round's start: names who starts it. okBtn closes it and play begins.
 */
@Suppress("DEPRECATION")
class DialogBoxWho : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDialogBoxWhoBinding.inflate(inflater, container, false)
		val main = activity as MainActivity
		// For round 11, starter is seats[(12 - 11) % 4], which is P1, so the text reads "Round 11:
		// P1 starts".
		binding.txtMessage.text = getString(R.string.who_starts, GameData.roundNum, main.starter().name)
		binding.okBtn.setOnClickListener {
			main.close(this)
			main.beginPlay()
		}
		return binding.root
	}
}
