package com.belnoria.orcaposmobile.SalesActivities

/**
 * Its run method does nothing, for callers that need a Runnable with no action.
 */
internal object EmptyRunnable : Runnable {
    override fun run() {

    }
}
