package net.fenroza.register.card

import android.content.Context
import java.lang.reflect.Method

/**
 * The backend for PAX and Ingenico: the Datacap device SDK.
 *
 * The SDK class and its `ProcessTransaction` method are reached through reflection, so
 * the library is looked up at runtime.
 */
internal class DsiEmvAndroid(ctx: Context) : CardBackend {

    private val instance: Any
    private val processTransaction: Method

    init {
        val dsi = Class.forName("com.datacap.android.dsiEMVAndroid")
        instance = dsi.getConstructor(Context::class.java)
            .newInstance(ctx.applicationContext)
        processTransaction = dsi.getMethod("ProcessTransaction", String::class.java)
    }

    override fun process(tstream: String): String =
        processTransaction.invoke(instance, tstream) as? String
            ?: RStream.error("dsiEMVAndroid returned nothing")

    override fun describe() = "${Terminal.brand}"
}
