/*
 * Names five sort options as fixed enum constants for selecting an ordering.
 */
package com.belnoria.orcaposmobile.Globals

enum class SortSelection {
    SEARCHDESC, LASTSALES, DESCRIPTION, ORDERLINES, ITEMNO
}
