/*
 * Builds one draggable domino view from two pip counts and handles its gestures. The constructor
 * calls createDomino, which reads the inches integer resource and the display density to pick an
 * image size and margins. It then stacks a back image and a horizontal row of two half images
 * inside wholeDomLayout. Touches on wholeDomLayout pass through onTouch and onTouchEvent into a
 * gesture detector. A held press starts a drag-and-drop with the layout itself as local state, and
 * a double tap calls rotateMe. Each half's tag stores the drawable id it shows, and rotateMe reads
 * those tags to swap the images and pip values.
 */
package com.privavo.mexicantrain

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.GestureDetectorCompat

/**
 * Class that builds one domino from two pip counts, a and b. The visible piece is wholeDomLayout:
 * a back image with two half images over it. That layout, not this View, gets the touch listener,
 * so gestures arrive through onTouch.
 */
class Domino(var mContext: Context, var a: Int, var b: Int) : View(mContext), View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Last view passed to onTouch. In this class only wholeDomLayout is registered with this
     * listener, so once set it refers to that layout. It stays null until the first touch.
     */
    var touchedView: View? = null
    /**
     * Layout params for domBack inside wholeDomLayout. They are created in init before
     * createDomino runs, because createDomino sets their margins and passes them to addView.
     */
    var domBackParams : RelativeLayout.LayoutParams
    /**
     * Container that holds domBack first and the row of halves second, so the halves draw over the
     * back.
     */
    var wholeDomLayout: RelativeLayout

    /**
     * Back image; createDomino sets its drawable according to the inches case.
     */
    var domBack : ImageView
    /**
     * Half showing pip count a. Its tag holds the drawable id it shows, which rotateMe reads.
     */
    var sideA : ImageView
    /**
     * Half showing pip count b, placed to the right of sideA in the horizontal row. It follows the
     * same tag rule as sideA.
     */
    var sideB : ImageView

    /**
     * Created last in init, with this object as both the gesture listener and the double-tap
     * listener. It is nullable, so onTouchEvent calls it through a safe call.
     */
    var gDetector: GestureDetectorCompat? = null

    /**
     * The image views and layouts are created before createDomino because it sets images on them
     * and adds them to wholeDomLayout. createDomino must run only once per Domino, because Android
     * throws an exception when addView is given a view that already has a parent.
     */
    init {
        domBackParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        wholeDomLayout = RelativeLayout(mContext)

        domBack = ImageView(mContext)
        sideA = ImageView(mContext)
        sideB = ImageView(mContext)

        createDomino(a, b)

        // The listener goes on the layout rather than on this View, so touches on the visible
        // piece reach onTouch.
        wholeDomLayout.setOnTouchListener(this)

        // The detector is built after the listener is attached, but no touch can be delivered
        // during construction, so gDetector is set before onTouch can run.
        gDetector = GestureDetectorCompat(mContext, this)
        gDetector!!.setOnDoubleTapListener(this)
    }

    /**
     * Records which view was touched, then handles the event as if this View had received it.
     * Because onTouchEvent always returns true, the layout keeps receiving the move and up events
     * that follow a down. The gesture detector needs those events to recognise presses and double
     * taps.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        touchedView = v
        return onTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent) : Boolean{
        // Every event is fed to the detector, which calls back onShowPress, onDoubleTap and the
        // other listener methods below. Its own return value is ignored.
        gDetector?.onTouchEvent(event)

        // Runs the default View handling for this object, and the result is discarded.
        super.onTouchEvent(event)
        // Always true, so the event counts as consumed whatever the detector decided.
        return true
    }

    /**
     * GestureDetector calls this on each down event, and returning true marks the down as handled.
     */
    override fun onDown(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Flings and scrolls are consumed with no action. The piece is moved through the drag-and-drop
     * started in onShowPress instead.
     */
    override fun onFling(p0: MotionEvent?, p1: MotionEvent, p2: Float, p3: Float): Boolean {
        return true
    }

    /**
     * A long press does nothing. The detector calls onShowPress earlier in the same hold, so a
     * drag has normally already started by then.
     */
    override fun onLongPress(event: MotionEvent) {
    }

    override fun onScroll(p0: MotionEvent?, p1: MotionEvent, p2: Float, p3: Float): Boolean {
        return true
    }

    /**
     * GestureDetector calls this when a down has been held briefly without moving or lifting.
     * Holding a piece therefore starts a system drag before a long press would be reported.
     */
    override fun onShowPress(event: MotionEvent) {
        val clipText = ""
        // The ClipData carries one plain-text item. The layout itself is passed separately as
        // local state, which drop listeners can read with DragEvent.getLocalState().
        val item = ClipData.Item(clipText)

        val dragData = ClipData(clipText, arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), item)
        // The shadow under the finger is drawn from wholeDomLayout, so it shows the back and both
        // halves as they look at that moment, including any rotation.
        val myShadow = DragShadowBuilder(wholeDomLayout)

        // No drag flags are set, so the drag is not global and stays within this app's windows.
        val flags = 0
        // startDragAndDrop is available from API level 24. Its arguments are the clip data, the
        // shadow, the local state (the layout itself) and the flags.
        wholeDomLayout.startDragAndDrop(dragData,
                myShadow,
                wholeDomLayout,
                flags)
    }

    /**
     * Single taps are consumed and do nothing; only a double tap changes the piece.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        return true
    }

    /**
     * The detector calls this because init registered this object as the double-tap listener. Each
     * double tap swaps the halves once, so two double taps restore the original order.
     */
    override fun onDoubleTap(event: MotionEvent): Boolean {
        rotateMe()

        return true
    }
    /**
     * Also receives the down, move and up events inside a double tap, and consumes them with no
     * action.
     */
    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        return true
    }


    /**
     * Swaps the pip values a and b, and the images shown for each half. The tags hold the drawable
     * resource ids that createDomino chose, so the swap keeps the same size set. For example, a
     * 3|5 domino on a 7-inch layout becomes 5|3, still using the 80x43 images.
     */
    fun rotateMe(){
        // a is saved before it is overwritten, so that b can take the old value.
        val tempDomA = a
        // Both tags must already hold Int drawable ids set by createDomino. If the inches value or
        // a pip value matched no when branch there, that tag is null and this cast throws.
        val tempDomATag = sideA.tag as Int
        val tempDomBTag = sideB.tag as Int

        // Only the stored pips and images change. The views stay where they are, so sideA keeps
        // its own margins but shows the other image. For a double such as 6|6, the swap changes
        // nothing visible.
        a = b
        b = tempDomA

        // Each half takes the other's old image and tag, so the tags keep matching the shown
        // images for the next rotation.
        sideA.setImageResource(tempDomBTag)
        sideA.tag = tempDomBTag

        sideB.setImageResource(tempDomATag)
        sideB.tag = tempDomATag
    }

    /**
     * Parameters a and b shadow the properties of the same names; the init call passes the
     * constructor values, so they match at that point. The method sets images, tags and margins on
     * the views held in the fields. It then builds the row of halves and adds it, with the back
     * image, to wholeDomLayout. Pip values 0 to 12 are handled in each of the four inches cases.
     */
    fun createDomino(a:Int, b:Int) {
        // inches is an integer resource, so its value can differ by device configuration through
        // resource qualifiers. Only 4, 7, 10 and 47 are handled below.
        val inches = mContext.resources.getInteger(R.integer.inches)
        // Density is read through this View's resources, which come from the same mContext as the
        // line above.
        val density = resources.displayMetrics.density
        // Rounds density to the nearest whole multiplier for the margins. For example, 1.5 becomes
        // 2 and 2.625 becomes 3, while a density below 0.5 would round to 0 and remove the scaled
        // margins.
        val marginScale = Math.round(density)

        // Both halves use WRAP_CONTENT, so each takes the size of its drawable. Only the margins
        // set in the when below position them.
        val sideAParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val sideBParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Resource ids for the 65x35 half images, used by the 4 and 47 cases; the 7 and 10 cases
        // name their drawables directly.
        val dom0Pic = R.drawable.dots0_65x35
        val dom1Pic = R.drawable.dots1_65x35
        val dom2Pic = R.drawable.dots2_65x35
        val dom3Pic = R.drawable.dots3_65x35
        val dom4Pic = R.drawable.dots4_65x35
        val dom5Pic = R.drawable.dots5_65x35
        val dom6Pic = R.drawable.dots6_65x35
        val dom7Pic = R.drawable.dots7_65x35
        val dom8Pic = R.drawable.dots8_65x35
        val dom9Pic = R.drawable.dots9_65x35
        val dom10Pic = R.drawable.dots10_65x35
        val dom11Pic = R.drawable.dots11_65x35
        val dom12Pic = R.drawable.dots12_65x35

        // Image size and pip margins depend on the device's "inches" resource value
        when (inches){
            // In this case the margins are raw pixel values and are not multiplied by marginScale, so
            // the offsets do not grow with screen density.
            4 -> {
                domBack.setImageResource(R.drawable.domback_65x35)
                // A top margin of 3 moves both halves down by the same amount. The left margin of
                // 3 is measured from the start of the row.
                sideAParams.setMargins(3, 3, 0, 0)
                // sideBParams has a larger left margin than sideAParams. This leaves a gap between the
                // end of sideA and the start of sideB, so that each half lines up over its half of the
                // back image.
                sideBParams.setMargins(7, 3, 0, 0)

                // Each tag is written together with its image, because ImageView has no getter for
                // a resource id and rotateMe needs to know which drawable is shown. A value of a
                // outside 0 to 12 matches no branch and leaves sideA empty with a null tag.
                when(a){
                    0 -> {
                        sideA.setImageResource(dom0Pic)
                        sideA.tag = dom0Pic
                    }
                    1 -> {
                        sideA.setImageResource(dom1Pic)
                        sideA.tag = dom1Pic
                    }
                    2 -> {
                        sideA.setImageResource(dom2Pic)
                        sideA.tag = dom2Pic
                    }
                    3 -> {
                        sideA.setImageResource(dom3Pic)
                        sideA.tag = dom3Pic
                    }
                    4 -> {
                        sideA.setImageResource(dom4Pic)
                        sideA.tag = dom4Pic
                    }
                    5 -> {
                        sideA.setImageResource(dom5Pic)
                        sideA.tag = dom5Pic
                    }
                    6 -> {
                        sideA.setImageResource(dom6Pic)
                        sideA.tag = dom6Pic
                    }
                    7 -> {
                        sideA.setImageResource(dom7Pic)
                        sideA.tag = dom7Pic
                    }
                    8 -> {
                        sideA.setImageResource(dom8Pic)
                        sideA.tag = dom8Pic
                    }
                    9 -> {
                        sideA.setImageResource(dom9Pic)
                        sideA.tag = dom9Pic
                    }
                    10 -> {
                        sideA.setImageResource(dom10Pic)
                        sideA.tag = dom10Pic
                    }
                    11 -> {
                        sideA.setImageResource(dom11Pic)
                        sideA.tag = dom11Pic
                    }
                    12 -> {
                        sideA.setImageResource(dom12Pic)
                        sideA.tag = dom12Pic
                    }
                }
                // Same mapping as for a, applied to sideB. b is matched on its own, so a double
                // such as 4|4 sets the same drawable on both halves.
                when(b){
                    0 -> {
                        sideB.setImageResource(dom0Pic)
                        sideB.tag = dom0Pic
                    }
                    1 -> {
                        sideB.setImageResource(dom1Pic)
                        sideB.tag = dom1Pic
                    }
                    2 -> {
                        sideB.setImageResource(dom2Pic)
                        sideB.tag = dom2Pic
                    }
                    3 -> {
                        sideB.setImageResource(dom3Pic)
                        sideB.tag = dom3Pic
                    }
                    4 -> {
                        sideB.setImageResource(dom4Pic)
                        sideB.tag = dom4Pic
                    }
                    5 -> {
                        sideB.setImageResource(dom5Pic)
                        sideB.tag = dom5Pic
                    }
                    6 -> {
                        sideB.setImageResource(dom6Pic)
                        sideB.tag = dom6Pic
                    }
                    7 -> {
                        sideB.setImageResource(dom7Pic)
                        sideB.tag = dom7Pic
                    }
                    8 -> {
                        sideB.setImageResource(dom8Pic)
                        sideB.tag = dom8Pic
                    }
                    9 -> {
                        sideB.setImageResource(dom9Pic)
                        sideB.tag = dom9Pic
                    }
                    10 -> {
                        sideB.setImageResource(dom10Pic)
                        sideB.tag = dom10Pic
                    }
                    11 -> {
                        sideB.setImageResource(dom11Pic)
                        sideB.tag = dom11Pic
                    }
                    12 -> {
                        sideB.setImageResource(dom12Pic)
                        sideB.tag = dom12Pic
                    }
                }
            }
            // Uses the 80x43 images, with margins in multiples of marginScale. With density 2.0,
            // marginScale is 2: sideA gets a left margin of 4 and a top of 6 px, and sideB a left
            // margin of 12 px from sideA's right edge.
            7 -> {
                domBack.setImageResource(R.drawable.domback_80x43)
                sideAParams.setMargins(2 * marginScale, 3 * marginScale, 0, 0)
                sideBParams.setMargins(6 * marginScale, 3 * marginScale, 0, 0)

                // Same 0 to 12 mapping as the 4 case, naming the 80x43 drawables directly.
                // rotateMe relies on each tag matching its image here too.
                when(a){
                    0 -> {
                        sideA.setImageResource(R.drawable.dots0_80x43)
                        sideA.tag = R.drawable.dots0_80x43
                    }
                    1 -> {
                        sideA.setImageResource(R.drawable.dots1_80x43)
                        sideA.tag = R.drawable.dots1_80x43
                    }
                    2 -> {
                        sideA.setImageResource(R.drawable.dots2_80x43)
                        sideA.tag = R.drawable.dots2_80x43
                    }
                    3 -> {
                        sideA.setImageResource(R.drawable.dots3_80x43)
                        sideA.tag = R.drawable.dots3_80x43
                    }
                    4 -> {
                        sideA.setImageResource(R.drawable.dots4_80x43)
                        sideA.tag = R.drawable.dots4_80x43
                    }
                    5 -> {
                        sideA.setImageResource(R.drawable.dots5_80x43)
                        sideA.tag = R.drawable.dots5_80x43
                    }
                    6 -> {
                        sideA.setImageResource(R.drawable.dots6_80x43)
                        sideA.tag = R.drawable.dots6_80x43
                    }
                    7 -> {
                        sideA.setImageResource(R.drawable.dots7_80x43)
                        sideA.tag = R.drawable.dots7_80x43
                    }
                    8 -> {
                        sideA.setImageResource(R.drawable.dots8_80x43)
                        sideA.tag = R.drawable.dots8_80x43
                    }
                    9 -> {
                        sideA.setImageResource(R.drawable.dots9_80x43)
                        sideA.tag = R.drawable.dots9_80x43
                    }
                    10 -> {
                        sideA.setImageResource(R.drawable.dots10_80x43)
                        sideA.tag = R.drawable.dots10_80x43
                    }
                    11 -> {
                        sideA.setImageResource(R.drawable.dots11_80x43)
                        sideA.tag = R.drawable.dots11_80x43
                    }
                    12 -> {
                        sideA.setImageResource(R.drawable.dots12_80x43)
                        sideA.tag = R.drawable.dots12_80x43
                    }
                }
                // b is mapped the same way to the 80x43 set, with its tag set to the same id as
                // its image.
                when(b){
                    0 -> {
                        sideB.setImageResource(R.drawable.dots0_80x43)
                        sideB.tag = R.drawable.dots0_80x43
                    }
                    1 -> {
                        sideB.setImageResource(R.drawable.dots1_80x43)
                        sideB.tag = R.drawable.dots1_80x43
                    }
                    2 -> {
                        sideB.setImageResource(R.drawable.dots2_80x43)
                        sideB.tag = R.drawable.dots2_80x43
                    }
                    3 -> {
                        sideB.setImageResource(R.drawable.dots3_80x43)
                        sideB.tag = R.drawable.dots3_80x43
                    }
                    4 -> {
                        sideB.setImageResource(R.drawable.dots4_80x43)
                        sideB.tag = R.drawable.dots4_80x43
                    }
                    5 -> {
                        sideB.setImageResource(R.drawable.dots5_80x43)
                        sideB.tag = R.drawable.dots5_80x43
                    }
                    6 -> {
                        sideB.setImageResource(R.drawable.dots6_80x43)
                        sideB.tag = R.drawable.dots6_80x43
                    }
                    7 -> {
                        sideB.setImageResource(R.drawable.dots7_80x43)
                        sideB.tag = R.drawable.dots7_80x43
                    }
                    8 -> {
                        sideB.setImageResource(R.drawable.dots8_80x43)
                        sideB.tag = R.drawable.dots8_80x43
                    }
                    9 -> {
                        sideB.setImageResource(R.drawable.dots9_80x43)
                        sideB.tag = R.drawable.dots9_80x43
                    }
                    10 -> {
                        sideB.setImageResource(R.drawable.dots10_80x43)
                        sideB.tag = R.drawable.dots10_80x43
                    }
                    11 -> {
                        sideB.setImageResource(R.drawable.dots11_80x43)
                        sideB.tag = R.drawable.dots11_80x43
                    }
                    12 -> {
                        sideB.setImageResource(R.drawable.dots12_80x43)
                        sideB.tag = R.drawable.dots12_80x43
                    }
                }
            }
            // Uses the largest set, 120x65, with the widest gaps. With density 3.0, marginScale is
            // 3, so the left and top margins come to 12 and 15 px for sideA and 36 and 15 px for
            // sideB.
            10 -> {
                domBack.setImageResource(R.drawable.domback_120x65)
                sideAParams.setMargins(4 * marginScale, 5 * marginScale, 0, 0)
                sideBParams.setMargins(12 * marginScale, 5 * marginScale, 0, 0)

                // a is mapped to the 120x65 set, with each tag equal to the drawable shown.
                when(a){
                    0 -> {
                        sideA.setImageResource(R.drawable.dots0_120x65)
                        sideA.tag = R.drawable.dots0_120x65
                    }
                    1 -> {
                        sideA.setImageResource(R.drawable.dots1_120x65)
                        sideA.tag = R.drawable.dots1_120x65
                    }
                    2 -> {
                        sideA.setImageResource(R.drawable.dots2_120x65)
                        sideA.tag = R.drawable.dots2_120x65
                    }
                    3 -> {
                        sideA.setImageResource(R.drawable.dots3_120x65)
                        sideA.tag = R.drawable.dots3_120x65
                    }
                    4 -> {
                        sideA.setImageResource(R.drawable.dots4_120x65)
                        sideA.tag = R.drawable.dots4_120x65
                    }
                    5 -> {
                        sideA.setImageResource(R.drawable.dots5_120x65)
                        sideA.tag = R.drawable.dots5_120x65
                    }
                    6 -> {
                        sideA.setImageResource(R.drawable.dots6_120x65)
                        sideA.tag = R.drawable.dots6_120x65
                    }
                    7 -> {
                        sideA.setImageResource(R.drawable.dots7_120x65)
                        sideA.tag = R.drawable.dots7_120x65
                    }
                    8 -> {
                        sideA.setImageResource(R.drawable.dots8_120x65)
                        sideA.tag = R.drawable.dots8_120x65
                    }
                    9 -> {
                        sideA.setImageResource(R.drawable.dots9_120x65)
                        sideA.tag = R.drawable.dots9_120x65
                    }
                    10 -> {
                        sideA.setImageResource(R.drawable.dots10_120x65)
                        sideA.tag = R.drawable.dots10_120x65
                    }
                    11 -> {
                        sideA.setImageResource(R.drawable.dots11_120x65)
                        sideA.tag = R.drawable.dots11_120x65
                    }
                    12 -> {
                        sideA.setImageResource(R.drawable.dots12_120x65)
                        sideA.tag = R.drawable.dots12_120x65
                    }
                }
                // b is mapped to the 120x65 set in the same way.
                when(b){
                    0 -> {
                        sideB.setImageResource(R.drawable.dots0_120x65)
                        sideB.tag = R.drawable.dots0_120x65
                    }
                    1 -> {
                        sideB.setImageResource(R.drawable.dots1_120x65)
                        sideB.tag = R.drawable.dots1_120x65
                    }
                    2 -> {
                        sideB.setImageResource(R.drawable.dots2_120x65)
                        sideB.tag = R.drawable.dots2_120x65
                    }
                    3 -> {
                        sideB.setImageResource(R.drawable.dots3_120x65)
                        sideB.tag = R.drawable.dots3_120x65
                    }
                    4 -> {
                        sideB.setImageResource(R.drawable.dots4_120x65)
                        sideB.tag = R.drawable.dots4_120x65
                    }
                    5 -> {
                        sideB.setImageResource(R.drawable.dots5_120x65)
                        sideB.tag = R.drawable.dots5_120x65
                    }
                    6 -> {
                        sideB.setImageResource(R.drawable.dots6_120x65)
                        sideB.tag = R.drawable.dots6_120x65
                    }
                    7 -> {
                        sideB.setImageResource(R.drawable.dots7_120x65)
                        sideB.tag = R.drawable.dots7_120x65
                    }
                    8 -> {
                        sideB.setImageResource(R.drawable.dots8_120x65)
                        sideB.tag = R.drawable.dots8_120x65
                    }
                    9 -> {
                        sideB.setImageResource(R.drawable.dots9_120x65)
                        sideB.tag = R.drawable.dots9_120x65
                    }
                    10 -> {
                        sideB.setImageResource(R.drawable.dots10_120x65)
                        sideB.tag = R.drawable.dots10_120x65
                    }
                    11 -> {
                        sideB.setImageResource(R.drawable.dots11_120x65)
                        sideB.tag = R.drawable.dots11_120x65
                    }
                    12 -> {
                        sideB.setImageResource(R.drawable.dots12_120x65)
                        sideB.tag = R.drawable.dots12_120x65
                    }
                }
            }
            // This case uses the same 65x35 images as case 4, but its margins are scaled by
            // marginScale and its top offset is 2 rather than 3.
            47 -> {
                domBack.setImageResource(R.drawable.domback_65x35)
                // With density 2.0, sideA gets a left margin of 6 and a top of 4 px, and sideB a
                // left margin of 14 px from sideA's right edge.
                sideAParams.setMargins(3 * marginScale, 2 * marginScale, 0, 0)
                sideBParams.setMargins(7 * marginScale, 2 * marginScale, 0, 0)

                // Same mapping as case 4 through the shared dom*Pic ids, so a piece built here and
                // one built in case 4 carry identical tags.
                when(a){
                    0 -> {
                        sideA.setImageResource(dom0Pic)
                        sideA.tag = dom0Pic
                    }
                    1 -> {
                        sideA.setImageResource(dom1Pic)
                        sideA.tag = dom1Pic
                    }
                    2 -> {
                        sideA.setImageResource(dom2Pic)
                        sideA.tag = dom2Pic
                    }
                    3 -> {
                        sideA.setImageResource(dom3Pic)
                        sideA.tag = dom3Pic
                    }
                    4 -> {
                        sideA.setImageResource(dom4Pic)
                        sideA.tag = dom4Pic
                    }
                    5 -> {
                        sideA.setImageResource(dom5Pic)
                        sideA.tag = dom5Pic
                    }
                    6 -> {
                        sideA.setImageResource(dom6Pic)
                        sideA.tag = dom6Pic
                    }
                    7 -> {
                        sideA.setImageResource(dom7Pic)
                        sideA.tag = dom7Pic
                    }
                    8 -> {
                        sideA.setImageResource(dom8Pic)
                        sideA.tag = dom8Pic
                    }
                    9 -> {
                        sideA.setImageResource(dom9Pic)
                        sideA.tag = dom9Pic
                    }
                    10 -> {
                        sideA.setImageResource(dom10Pic)
                        sideA.tag = dom10Pic
                    }
                    11 -> {
                        sideA.setImageResource(dom11Pic)
                        sideA.tag = dom11Pic
                    }
                    12 -> {
                        sideA.setImageResource(dom12Pic)
                        sideA.tag = dom12Pic
                    }
                }
                when(b){
                    0 -> {
                        sideB.setImageResource(dom0Pic)
                        sideB.tag = dom0Pic
                    }
                    1 -> {
                        sideB.setImageResource(dom1Pic)
                        sideB.tag = dom1Pic
                    }
                    2 -> {
                        sideB.setImageResource(dom2Pic)
                        sideB.tag = dom2Pic
                    }
                    3 -> {
                        sideB.setImageResource(dom3Pic)
                        sideB.tag = dom3Pic
                    }
                    4 -> {
                        sideB.setImageResource(dom4Pic)
                        sideB.tag = dom4Pic
                    }
                    5 -> {
                        sideB.setImageResource(dom5Pic)
                        sideB.tag = dom5Pic
                    }
                    6 -> {
                        sideB.setImageResource(dom6Pic)
                        sideB.tag = dom6Pic
                    }
                    7 -> {
                        sideB.setImageResource(dom7Pic)
                        sideB.tag = dom7Pic
                    }
                    8 -> {
                        sideB.setImageResource(dom8Pic)
                        sideB.tag = dom8Pic
                    }
                    9 -> {
                        sideB.setImageResource(dom9Pic)
                        sideB.tag = dom9Pic
                    }
                    10 -> {
                        sideB.setImageResource(dom10Pic)
                        sideB.tag = dom10Pic
                    }
                    11 -> {
                        sideB.setImageResource(dom11Pic)
                        sideB.tag = dom11Pic
                    }
                    12 -> {
                        sideB.setImageResource(dom12Pic)
                        sideB.tag = dom12Pic
                    }
                }
            }
            else ->{}
        }

        // Any other inches value falls into the empty else branch above, so the back and both
        // halves have no image and no tag, yet they are still added below. LinearLayout is
        // horizontal by default, so sideB sits to the right of sideA and its left margin is
        // measured from sideA's right edge.
        val sides = LinearLayout(mContext)
        // sideA is added first, with the params filled in above, so it comes first in the row.
        sides.addView(sideA, sideAParams)
        sides.addView(sideB, sideBParams)

        // Zero margins place the back image at the top-left of wholeDomLayout, the same corner
        // where the row of halves starts. The halves' margins are therefore offsets from the
        // back's corner.
        domBackParams.setMargins(0, 0, 0, 0)

        // domBack is added before the row, so it is drawn first and the halves draw over it.
        wholeDomLayout.addView(domBack, domBackParams)
        // The row is added with default params, which for a RelativeLayout means wrap content at
        // the top-left with no positioning rules.
        wholeDomLayout.addView(sides)
    }
}
