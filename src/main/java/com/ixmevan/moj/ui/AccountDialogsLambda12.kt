package com.ixmevan.moj.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixmevan.moj.data.ChatViewModel

/**
 * Forwards the three call arguments to handleAccountAction after the captured model, context,
 * callback and both dialog states.
 */
class AccountDialogsLambda12(private val model: ChatViewModel, private val context: Context, private val resolveActiveChamber: (String) -> Unit, private val showRenameDialog: MutableState<String?>, private val showDeleteConfirm: MutableState<Boolean>) : Function3<Boolean, String, Boolean, Unit> {
    override fun invoke(p1: Boolean, p2: String, p3: Boolean) = 
        handleAccountAction(this.model, this.context, this.resolveActiveChamber, this.showRenameDialog, this.showDeleteConfirm, p1, p2, p3)
}
