/*
 * Tints a RecyclerView's overscroll glow by using reflection on its private members. setGlowColor
 * passes the names of the top and bottom creation methods and glow fields to applyGlowColor. That
 * function invokes the methods first, then sets the colour on each EdgeEffect field it reads.
 */
package de.velvetec.music.util

import android.support.v7.widget.RecyclerView
import android.widget.EdgeEffect
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

@Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun RecyclerView.setGlowColor(color: Int) {
    applyGlowColor(color, arrayOf("ensureTopGlow", "ensureBottomGlow"), arrayOf("mTopGlow", "mBottomGlow"))
}

// Creates the private edge effects through reflection, then tints them
@Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
private fun RecyclerView.applyGlowColor(color: Int, methodNames: Array<String>, fieldNames: Array<String>) {
    methodNames.forEach {
        val method: Method = RecyclerView::class.java.getDeclaredMethod(it)
        method.isAccessible = true
        // The methods run before the fields are read, because each field is cast straight to
        // EdgeEffect. A name that is missing on RecyclerView raises one of the declared
        // exceptions.
        method.invoke(this)
    }

    fieldNames.forEach {
        val field: Field = RecyclerView::class.java.getDeclaredField(it)
        field.isAccessible = true
        (field.get(this) as EdgeEffect).color = color
    }
}
