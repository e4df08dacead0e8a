/*
 * Wraps a context so its resources resolve in a chosen locale: wrap() sets that locale on the
 * context's configuration, builds a configuration context from it and returns that context inside
 * a LocaleWrapper.
 */
package com.solvalor.productmanagement

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import java.util.Locale

class LocaleWrapper (base: Context)  : ContextWrapper(base){

    companion object {

        fun wrap(context: Context, newLocale: Locale): ContextWrapper {
            var context = context
            val resources = context.resources
            val configuration = resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale)
                val localeList: LocaleList = LocaleList(newLocale)
                // On API 24 and up this also replaces the process-wide default locale list, not
                // just this context's locales.
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                context = context.createConfigurationContext(configuration)
            } else {
                configuration.setLocale(newLocale)
                context = context.createConfigurationContext(configuration)
            }
            return LocaleWrapper(context)
        }
    }
}
