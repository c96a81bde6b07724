package com.belnoria.orcaposmobile.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceModel
{
    // Gson fills this list from the getDevicesResult key. If the key is absent, the list stays
    // null rather than empty.
    @SerializedName("getDevicesResult")
    var getDeviceList: ArrayList<Device>? = null

    class Device
    {
        @Expose
        @SerializedName("DeviceId")
        var deviceId: Int = 0

        @Expose
        @SerializedName("CompanyName")
        var companyName: String? = null

        @Expose
        @SerializedName("Active")
        var active: Boolean = false
    }
}
