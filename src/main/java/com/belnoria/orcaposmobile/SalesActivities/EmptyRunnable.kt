/*
 * Provides a shared Runnable whose run does nothing when invoked.
 */
package com.belnoria.orcaposmobile.SalesActivities

object EmptyRunnable:Runnable{
    override fun run() {}
}
