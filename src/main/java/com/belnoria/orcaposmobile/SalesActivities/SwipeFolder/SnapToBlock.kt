package com.belnoria.orcaposmobile.SalesActivities.SwipeFolder

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Snaps a RecyclerView (LinearLayoutManager or GridLayoutManager) block by block. A block is
 * what fits in the list at once along the scroll direction: the whole rows or columns that fit,
 * times the span count. Example: a horizontal grid with 4 rows, one column on screen, has blocks
 * of 4 items (0, 4, 8, ...). When a scroll stops the list moves on to the start of the next block
 * if it last moved forward, or back to the start of the current block if it last moved back. A
 * fling moves by as many blocks as its distance covers, at least one and at most maxFlingBlocks
 * (one when maxFlingBlocks is 0 or less).
 * onBlockSnap gets the first position of the block the list is moving to; onBlockSnapped gets
 * the first position of the block it rests on.
 */
class SnapToBlock(private val maxFlingBlocks: Int) : SnapHelper() {

    interface SnapBlockCallback {
        fun onBlockSnap(snapPosition: Int)
        fun onBlockSnapped(snapPosition: Int)
    }

    var snapBlockCallback: SnapBlockCallback? = null
        @JvmName("assignSnapBlockCallback") set

    fun setSnapBlockCallback(callback: SnapBlockCallback?) {
        snapBlockCallback = callback
    }

    private var recyclerView: RecyclerView? = null
    // 1 = last moved forward, -1 = back, 0 = not moved yet.
    private var lastDirection = 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val delta = if (dx != 0) dx else dy
            if (delta != 0) {
                lastDirection = if (delta > 0) 1 else -1
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            // Posted, so the snap decision made on this same idle (onBlockSnap) is reported first.
            recyclerView.post { reportSnapped(recyclerView) }
        }
    }

    private fun reportSnapped(recyclerView: RecyclerView) {
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        if (firstPos == RecyclerView.NO_POSITION) return
        val firstView = layoutManager.findViewByPosition(firstPos) ?: return
        val blockSize = getBlockSize(layoutManager)
        // Resting on a block start: the block's first column begins at the list start.
        if (firstPos % blockSize == 0 && distanceToBlockStart(layoutManager, firstView) == 0) {
            snapBlockCallback?.onBlockSnapped(firstPos)
        }
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        this.recyclerView?.removeOnScrollListener(scrollListener)
        super.attachToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView?.addOnScrollListener(scrollListener)
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager !is LinearLayoutManager) return out
        val distance = distanceToBlockStart(layoutManager, targetView)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance
        } else {
            out[1] = distance
        }
        return out
    }

    /**
     * Returns the first view of the target block when it is laid out, otherwise the first visible
     * view (its block start lies before it; calculateDistanceToFinalSnap measures from it).
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) return null
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        if (firstPos == RecyclerView.NO_POSITION) return null
        val firstView = layoutManager.findViewByPosition(firstPos) ?: return null
        val blockSize = getBlockSize(layoutManager)
        val blockStart = firstPos - firstPos % blockSize
        val scrolled = -distanceToBlockStart(layoutManager, firstView)
        var target = blockStart
        if (scrolled > 0) {
            val forward = if (lastDirection != 0) lastDirection > 0 else scrolled * 2 > getBlockExtent(layoutManager)
            if (forward) {
                target = blockStart + blockSize
            }
        }
        target = clampToBlocks(layoutManager, target, blockSize)
        snapBlockCallback?.onBlockSnap(target)
        return layoutManager.findViewByPosition(target) ?: firstView
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        if (layoutManager !is LinearLayoutManager) return RecyclerView.NO_POSITION
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        if (firstPos == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION
        val blockSize = getBlockSize(layoutManager)
        val blockStart = firstPos - firstPos % blockSize
        val velocity = if (layoutManager.canScrollHorizontally()) velocityX else velocityY
        val flingDistance = calculateScrollDistance(velocityX, velocityY)
        val distance = if (layoutManager.canScrollHorizontally()) flingDistance[0] else flingDistance[1]
        val blockExtent = getBlockExtent(layoutManager)
        var blocks = if (blockExtent > 0) Math.round(Math.abs(distance).toFloat() / blockExtent) else 1
        val maxBlocks = if (maxFlingBlocks > 0) maxFlingBlocks else 1
        blocks = blocks.coerceIn(1, maxBlocks)
        // The block holding the first visible item is already partly passed when moving back.
        val target = if (velocity > 0) blockStart + blocks * blockSize else blockStart - (blocks - 1) * blockSize
        val snapPosition = clampToBlocks(layoutManager, target, blockSize)
        lastDirection = if (velocity > 0) 1 else -1
        snapBlockCallback?.onBlockSnap(snapPosition)
        return snapPosition
    }

    private fun clampToBlocks(layoutManager: LinearLayoutManager, position: Int, blockSize: Int): Int {
        val itemCount = layoutManager.itemCount
        if (itemCount <= 0) return 0
        val lastBlockStart = (itemCount - 1) - (itemCount - 1) % blockSize
        return position.coerceIn(0, lastBlockStart)
    }

    /** Pixels from the list start to the start of the block that holds view (negative when the block start is passed). */
    private fun distanceToBlockStart(layoutManager: LinearLayoutManager, view: View): Int {
        val helper = getOrientationHelper(layoutManager)
        val position = layoutManager.getPosition(view)
        val blockSize = getBlockSize(layoutManager)
        val spanCount = getSpanCount(layoutManager)
        val linesBefore = (position % blockSize) / spanCount
        val viewStart = helper.getDecoratedStart(view) - linesBefore * helper.getDecoratedMeasurement(view)
        return viewStart - helper.startAfterPadding
    }

    private fun getBlockSize(layoutManager: LinearLayoutManager): Int {
        val spanCount = getSpanCount(layoutManager)
        val child = layoutManager.getChildAt(0) ?: return spanCount
        val helper = getOrientationHelper(layoutManager)
        val childExtent = helper.getDecoratedMeasurement(child)
        val lines = if (childExtent > 0) helper.totalSpace / childExtent else 1
        return spanCount * Math.max(1, lines)
    }

    private fun getBlockExtent(layoutManager: LinearLayoutManager): Int {
        val child = layoutManager.getChildAt(0) ?: return 0
        val helper = getOrientationHelper(layoutManager)
        return getBlockSize(layoutManager) / getSpanCount(layoutManager) * helper.getDecoratedMeasurement(child)
    }

    private fun getSpanCount(layoutManager: LinearLayoutManager): Int {
        return if (layoutManager is GridLayoutManager) layoutManager.spanCount else 1
    }

    private fun getOrientationHelper(layoutManager: LinearLayoutManager): OrientationHelper {
        return if (layoutManager.canScrollHorizontally()) {
            OrientationHelper.createHorizontalHelper(layoutManager)
        } else {
            OrientationHelper.createVerticalHelper(layoutManager)
        }
    }
}
