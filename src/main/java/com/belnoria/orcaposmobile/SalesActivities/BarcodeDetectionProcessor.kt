/*
 * Handles barcode detections by showing the first barcode's display value in the scan dialog and
 * looking it up in the barcode database. It then opens the matching product card, or shows a toast
 * if the record has no item number. The caller supplies a shared counter that limits handling to
 * one detection, and the caller's barcodeText receives the scanned text.
 */
package com.belnoria.orcaposmobile.SalesActivities

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.belnoria.orcaposmobile.Models.BarcodeModel
import com.belnoria.orcaposmobile.R
import kotlin.jvm.internal.Ref

internal class BarcodeDetectionProcessor(private val activity: SalesOrderCatalogActivity, private val barcodeScanDialog: Dialog, private val counter: Ref.IntRef, private val barcodeText: Ref.ObjectRef<String?>) : Detector.Processor<Barcode> {
    override fun release() {}
    override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
        val barcodes = detections?.detectedItems
        if (barcodes != null) {
            // An empty batch returns early so that the counter is not used up.
            if (barcodes.size() == 0) {
                return
            }
        }
        // post runs the work on the thread that owns the text view, so the view can be updated
        // from this callback.
        barcodeScanDialog.findViewById<TextView>(R.id.readBarcode_tv).post(Runnable {
            // Only the first detection is handled
            if (counter.element == 0) {
                try {
                    // The counter is raised before the lookup, so queued runnables skip even if
                    // the lookup throws.
                    counter.element++
                    barcodeScanDialog.findViewById<TextView>(R.id.readBarcode_tv).text = barcodes?.valueAt(0)?.displayValue
                    barcodeText.element = barcodeScanDialog.findViewById<TextView>(R.id.readBarcode_tv).text.toString()
                    val appBarcodeData: BarcodeModel.Barcode = activity.globalVariables.barcodeDatabseController.getBarcodesItem(barcodeText.element!!,
                            activity.dbHelper.database)!!
                    if (appBarcodeData.itemNo != null) {
                        activity.myAdapter.openProductCard(appBarcodeData.itemNo!!, appBarcodeData.unit!!)
                    } else {
                        Toast.makeText(activity, "Product not found !", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                } finally {
                    // The dialog closes after every attempt, whether the product is found, missing
                    // or fails.
                    barcodeScanDialog.dismiss()
                }
            }
        })
    }
}
