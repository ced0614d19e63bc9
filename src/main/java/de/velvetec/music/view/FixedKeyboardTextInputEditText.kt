/*
 * Sends a released back key to the hosting Activity's onBackPressed before the input method
 * handles it and consumes the event; other keys take the normal path.
 */
package de.velvetec.music.view

import android.app.Activity
import android.content.Context
import android.support.design.widget.TextInputEditText
import android.util.AttributeSet
import android.view.KeyEvent

class FixedKeyboardTextInputEditText : TextInputEditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if(event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            (context as Activity).onBackPressed()
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
