/*
 * Binds a view model, context, error callback and dialog and busy states into a three-argument
 * callback that forwards each result to handleAccountAction.
 */
package com.ixmevan.moj.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixmevan.moj.data.ChatViewModel

class VerifyOtpResultHandler(private val model: ChatViewModel, private val context: Context, private val onError: (String) -> Unit, private val dialog: MutableState<String?>, private val busy: MutableState<Boolean>) : Function3<Boolean, String, Boolean, Unit> {
    /**
     * The success flag, error text and new-user flag follow the bound arguments, in the order the
     * callback receives them.
     */
    override fun invoke(isSuccess: Boolean, error: String, isNewUser: Boolean) = 
        handleAccountAction(model, context, onError, dialog, busy, isSuccess, error, isNewUser)
}
