package com.privavo.mexicantrain

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the game as Android would, closes the welcome and who dialogs, plays three turns from the
 * user's side, prints the board and saves a picture of it to target/board.png.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start
{
	@Test
	fun start()
	{
		val main = Play.board()
		// Each turn is a drop, else a draw and retry, else a pass.
		repeat(3) { Play.userTurn(main) }

		println(main.binding.roundNumberTextView.text.toString() + "   " + main.binding.boneyardTextView.text)
		for (p in main.seats)
		{
			println(p.name + "  " + p.inHand.text + "  open: " + p.openTrain + "  train: " + p.displayTrain.joinToString(" ") { "" + it.a + "|" + it.b } + "  says: " + p.dboxCalloutTxt.text)
		}
		println("MT  train: " + main.MT.displayTrain.joinToString(" ") { "" + it.a + "|" + it.b })
		println("Your dominoes: " + main.US.handDealt.joinToString(" ") { "" + it.a + "|" + it.b })

		val screen = main.window.decorView
		// The window must be laid out, which start() does by making it visible; a zero width or
		// height makes createBitmap throw.
		val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
		screen.draw(Canvas(picture))
		// The path is relative to the working directory, the project root under Maven. PNG ignores
		// the quality 100.
		File("target/board.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("Saved target/board.png")
	}
}
