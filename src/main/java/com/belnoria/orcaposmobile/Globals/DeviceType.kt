/*
 * Lists the two device types, MOBILE and TABLET.
 */
package com.belnoria.orcaposmobile.Globals

enum class DeviceType {
    MOBILE,
    TABLET
}
