package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentDialogBoxWelcomeBinding

/**
 * Shown when the app starts; startBtn closes it. Nothing plays online, so playOnlineBtn is laid out
 * gone.
 */
@Suppress("DEPRECATION")
class DialogBoxWelcome : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDialogBoxWelcomeBinding.inflate(inflater, container, false)
		val main = activity as MainActivity
		// The round that onCreate dealt waits under this dialog, with the Who dialog.
		binding.startBtn.setOnClickListener { main.close(this) }
		return binding.root
	}
}
