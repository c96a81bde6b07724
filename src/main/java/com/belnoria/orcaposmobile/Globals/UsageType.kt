/*
 * Names two orientations, horizontal and vertical, as fixed enum constants.
 */
package com.belnoria.orcaposmobile.Globals

enum class UsageType {
    HORIZONTAL, VERTICAL
}
