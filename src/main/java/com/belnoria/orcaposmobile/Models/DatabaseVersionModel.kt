/*
 * Plain holder of a nullable version number and nullable string list.
 */
package com.belnoria.orcaposmobile.Models

class DatabaseVersionModel {

    class DatabaseVersion {
        var version: Int? = null
        var updatedTable: ArrayList<String>? = null
    }

}
