/*
 * Lists the two barcode reader choices, CAMERA and DEVICEBARCODE.
 */
package com.belnoria.orcaposmobile.Globals

enum class BarcodeReader {
    CAMERA,
    DEVICEBARCODE
}
