/*
 * Toast helpers for view models; both kinds show the same short toast through the application
 * context, so no Activity is needed.
 */
package com.belvetec.ang.ui.base

import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    fun toastSuccess(@StringRes resId: Int) = toast(resId)

    fun toastError(@StringRes resId: Int) = toast(resId)

    private fun toast(resId: Int) = Toast.makeText(getApplication(), resId, Toast.LENGTH_SHORT).show()
}
