package com.belnoria.orcaposmobile.SalesActivities.SwipeFolder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe-left buttons under the rows of a RecyclerView. The helper attaches itself to the list when
 * it is built. Swiping a row to the left slides it by the width of its buttons and draws the
 * buttons that instantiateUnderlayButton gives for that row in the uncovered space; a tap on a
 * button calls its listener with the row's adapter position. A tap anywhere outside the open row
 * closes it again (the row is rebound). A null recyclerView throws NullPointerException here.
 */
abstract class SwipeHelper(context: Context, recyclerView: RecyclerView?) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private val context: Context = context
    private val recyclerView: RecyclerView = recyclerView!!
    private val buttonWidth: Float = 80 * context.resources.displayMetrics.density
    private var buttons: MutableList<UnderlayButton> = ArrayList()
    private var swipedPos = -1
    private val buttonsBuffer: MutableMap<Int, MutableList<UnderlayButton>> = HashMap()
    private val recoverQueue: MutableList<Int> = ArrayList()

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            for (button in buttons) {
                if (button.onClick(e.x, e.y))
                    break
            }
            return true
        }
    })

    private val onItemTouchListener = object : RecyclerView.SimpleOnItemTouchListener() {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (swipedPos < 0) return false
            val swipedViewHolder = rv.findViewHolderForAdapterPosition(swipedPos)
            // No open row any more (removed, or rebound by a listener's notifyItemChanged): the
            // buttons of the old row must not answer taps on the row now at that position.
            if (swipedViewHolder == null || swipedViewHolder.itemView.translationX == 0f) {
                swipedPos = -1
                buttons = ArrayList()
                return false
            }
            val swipedItem: View = swipedViewHolder.itemView
            if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_MOVE) {
                if (e.y > swipedItem.top && e.y < swipedItem.bottom) {
                    gestureDetector.onTouchEvent(e)
                } else {
                    addToRecoverQueue(swipedPos)
                    swipedPos = -1
                    recoverSwipedItem()
                }
            }
            return false
        }
    }

    init {
        this.recyclerView.addOnItemTouchListener(onItemTouchListener)
        ItemTouchHelper(this).attachToRecyclerView(this.recyclerView)
    }

    /** Adds the buttons of the row held by viewHolder to underlayButtons, right-most last. */
    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val swipedPosition = viewHolder.absoluteAdapterPosition

        if (swipedPos != swipedPosition)
            addToRecoverQueue(swipedPos)

        swipedPos = swipedPosition

        buttons = buttonsBuffer[swipedPos] ?: ArrayList()
        buttonsBuffer.clear()
        recoverSwipedItem()
    }

    /** The finger must travel half the row's width to leave the buttons open. */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return 0.5f
    }

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return 0.1f * defaultValue
    }

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float {
        return 5.0f * defaultValue
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val pos = viewHolder.absoluteAdapterPosition
        var translationX = dX
        val itemView = viewHolder.itemView

        if (pos < 0) {
            swipedPos = pos
            return
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            var buffer = buttonsBuffer[pos]
            if (buffer == null) {
                buffer = ArrayList()
                instantiateUnderlayButton(viewHolder, buffer)
                buttonsBuffer[pos] = buffer
            }

            // The row slides at most by the width of its buttons.
            translationX = dX * buffer.size * buttonWidth / itemView.width
            drawButtons(c, itemView, buffer, pos, translationX)
        }

        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun addToRecoverQueue(pos: Int) {
        if (!recoverQueue.contains(pos))
            recoverQueue.add(pos)
    }

    @Synchronized
    private fun recoverSwipedItem() {
        while (recoverQueue.isNotEmpty()) {
            val pos = recoverQueue.removeAt(0)
            if (pos > -1)
                recyclerView.adapter?.notifyItemChanged(pos)
        }
    }

    private fun drawButtons(c: Canvas, itemView: View, buffer: List<UnderlayButton>, pos: Int, dX: Float) {
        var right = itemView.right.toFloat()
        val dButtonWidth = -1 * dX / buffer.size

        for (button in buffer) {
            val left = right - dButtonWidth
            button.onDraw(context, c, RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat()), pos)
            right = left
        }
    }

    /** Called with the adapter position of the row whose button was tapped. */
    fun interface UnderlayButtonClickListener {
        fun onClick(pos: Int)
    }

    /** One button: text (and an image when imageResId is not 0) on a background of color. */
    class UnderlayButton(
        private val text: String,
        private val imageResId: Int,
        private val color: Int,
        private val clickListener: UnderlayButtonClickListener
    ) {
        private var pos = 0
        private var clickRegion: RectF? = null

        internal fun onClick(x: Float, y: Float): Boolean {
            val region = clickRegion
            if (region != null && region.contains(x, y)) {
                clickListener.onClick(pos)
                return true
            }
            return false
        }

        internal fun onDraw(context: Context, c: Canvas, rect: RectF, pos: Int) {
            val p = Paint()

            // Background
            p.color = color
            c.drawRect(rect, p)

            var textTop = rect.top
            if (imageResId != 0) {
                val drawable = ContextCompat.getDrawable(context, imageResId)
                if (drawable != null) {
                    val size = (rect.height() / 3).toInt()
                    val left = (rect.centerX() - size / 2).toInt()
                    val top = (rect.top + rect.height() / 6).toInt()
                    drawable.setBounds(left, top, left + size, top + size)
                    drawable.draw(c)
                    textTop = (top + size).toFloat()
                }
            }

            // Text, centred in what is left of the button
            p.color = Color.WHITE
            p.isAntiAlias = true
            p.textSize = 14 * context.resources.displayMetrics.scaledDensity
            p.textAlign = Paint.Align.LEFT
            val r = Rect()
            p.getTextBounds(text, 0, text.length, r)
            val x = rect.left + rect.width() / 2f - r.width() / 2f - r.left
            val y = textTop + (rect.bottom - textTop) / 2f + r.height() / 2f - r.bottom
            c.drawText(text, x, y, p)

            clickRegion = rect
            this.pos = pos
        }
    }
}
