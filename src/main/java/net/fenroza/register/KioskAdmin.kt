package net.fenroza.register

import android.app.admin.DeviceAdminReceiver

/** Device-admin receiver used as the device-owner component for kiosk mode in [Kiosk]. */
class KioskAdmin : DeviceAdminReceiver()
