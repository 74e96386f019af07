/*
 * Collects device details (SIM carrier codes, OS release and codename, maker and model with screen
 * size, and the connected Wi-Fi name) into DeviceInfoModel or DeviceResolution objects. Each call
 * reads fresh values from Android system services or Build constants, and no state is kept between
 * calls. getPhoneInfo builds its resolution string from getScreenResolution. getSSID reads Wi-Fi
 * only after PermissionUtil's location checks pass, and otherwise returns an empty string.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceInfoModel
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceResolution

/**
 * Utility class to get the device related information
 */
object DeviceInfoUtil {

    /**
     * method for getting carrier information
     */
    fun getCarrier(context: Context): DeviceInfoModel {
        val carrierInfo = DeviceInfoModel()

        val telephonyManager =  ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val simOperator = telephonyManager.simOperator

        // With no SIM operator, the model comes back with none of these fields set.
        if (!TextUtils.isEmpty(simOperator)) {
            carrierInfo.name = telephonyManager.simOperatorName
            // The first three digits are the MCC and the rest are the MNC, so "310260" gives mcc
            // "310" and mnc "260".
            carrierInfo.mcc = simOperator.substring(0 until 3)
            carrierInfo.mnc = simOperator.substring(3)
        }

        return carrierInfo
    }

    /**
     * method for getting OS version information
     */
    fun getOs(): DeviceInfoModel {
        val osInfo = DeviceInfoModel()
        // Picks the VERSION_CODES int constant equal to the running SDK level; if several match the
        // last wins, and if none match the name stays unset.
        Build.VERSION_CODES::class.java.fields.filter {
            it.type == Int::class.java && it.getInt(Build.VERSION_CODES::class.java) == Build.VERSION.SDK_INT
        }.forEach {
            osInfo.name = it.name
        }
        osInfo.version = Build.VERSION.RELEASE
        return osInfo
    }

    /**
     * method for getting device information
     */
    fun getPhoneInfo(context: Context): DeviceInfoModel {
        val phoneInfo = DeviceInfoModel()
        phoneInfo.name = Build.MANUFACTURER
        phoneInfo.model = Build.MODEL
        // The size is read twice and joined as "width,height", for example "1080.0,2400.0",
        // because the dimensions are floats.
        phoneInfo.resolution = "${getScreenResolution(context).width}," +
                "${getScreenResolution(context).height}"
        return phoneInfo
    }

    /**
     * method for getting SSID of connected network
     */
    @SuppressLint("WifiManagerPotentialLeak")
    fun getSSID(context: Context) : String {
        // Location permission is always required; from Android Q onward, location services must
        // also be switched on.
        return if (
            PermissionUtil.checkPermissionForLocation(context) &&
            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || PermissionUtil.isLocationEnabled(context))
        ) {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // A network name is only returned once the supplicant has finished associating.
            if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
                // Strips the double quotes that WifiManager puts around the SSID.
                wifiInfo.ssid.replace("\"", "")
            } else ""
        } else ""
    }

    fun getScreenResolution(context: Context): DeviceResolution {
        val deviceResolution = DeviceResolution()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = context.display

            val metrics = DisplayMetrics()
            // Real metrics cover the full display, including system bars, whereas the older
            // getMetrics path may report a smaller area.
            display.getRealMetrics(metrics)

            deviceResolution.height = metrics.heightPixels.toFloat()
            deviceResolution.width = metrics.widthPixels.toFloat()
        } else {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            deviceResolution.height = displayMetrics.heightPixels.toFloat()
            deviceResolution.width = displayMetrics.widthPixels.toFloat()
        }
        return deviceResolution
    }
}
