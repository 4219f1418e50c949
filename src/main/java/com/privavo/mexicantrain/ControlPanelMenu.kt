/*
 * Builds the control panel that opens over the board. Its five buttons are handed to
 * MainActivity.controls, so each does what the board's button with the same role does. closeBtn
 * removes the panel through MainActivity.close.
 */
package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.privavo.mexicantrain.databinding.FragmentControlPanelMenuBinding

/**
 * The control panel: its five buttons do what the board's do; closeBtn closes it.
 */
@Suppress("DEPRECATION")
class ControlPanelMenu : Fragment()
{
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentControlPanelMenuBinding.inflate(inflater, container, false)
		// The cast throws ClassCastException if this fragment is attached to an activity other
		// than MainActivity.
		val main = activity as MainActivity
		main.controls(binding.backgroundBtn, binding.instructionsBtn, binding.newGameBtn, binding.scoreboardBtn, binding.soundBtn)
		binding.closeBtn.setOnClickListener { main.close(this) }
		return binding.root
	}
}
