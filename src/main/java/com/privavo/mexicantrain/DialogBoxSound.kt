/*
 * Builds the sound dialog. onBtn and offBtn each set GameData.sound, which MainActivity.laid
 * checks before it sounds a tone, and then remove the dialog.
 */
package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentDialogBoxSoundBinding

/**
 * Turns the click of a domino laid on a train on or off.
 */
@Suppress("DEPRECATION")
class DialogBoxSound : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDialogBoxSoundBinding.inflate(inflater, container, false)
		val main = activity as MainActivity
		binding.onBtn.setOnClickListener {
			// The flag lives in the shared GameData object, and newGame and startRound never reset
			// it, so the choice holds across rounds and games.
			GameData.sound = true
			main.close(this)
		}
		binding.offBtn.setOnClickListener {
			GameData.sound = false
			main.close(this)
		}
		return binding.root
	}
}
