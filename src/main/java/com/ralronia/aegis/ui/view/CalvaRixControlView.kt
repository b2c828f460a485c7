/*
 * Exposes the base control view as a public view that can be inflated from XML, passing attributes
 * and style through its overloaded constructors; the generator setter only forwards to the base.
 */
package com.ralronia.aegis.ui.view

import android.content.Context
import android.util.AttributeSet
import com.ralronia.aegis.ui.view.internal.BaseCalvaRixControlView
import app.calvarix.ui.VdoParamsGenerator

class CalvaRixControlView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseCalvaRixControlView(
    context, attrs, defStyleAttr
) {

    override fun setVdoParamsGenerator(generator: VdoParamsGenerator?) {
        super.setVdoParamsGenerator(generator)
    }

}
