package com.brivovex.tv.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.i18n.t

/** dp → píxeles, redondeado. */
fun Context.dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)
@JvmName("dpOf") fun dp(context: Context, value: Int): Int = context.dp(value)

/** Texto simple. [maxLines] 0 = sin límite; con límite, corta con "…". */
fun Context.label(text: String, sizeSp: Float, color: Int, bold: Boolean = false, maxLines: Int = 0): TextView =
    TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        if (maxLines > 0) {
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
        }
    }
@JvmName("labelOf") fun label(context: Context, text: String, sizeSp: Float, color: Int, bold: Boolean = false, maxLines: Int = 0): TextView = context.label(text, sizeSp, color, bold, maxLines)

/**
 * Botón para el mando: un TextView enfocable. Con foco (o pulsado) es blanco con texto negro;
 * sin foco, el principal ([primary]) va en el color de acento y el resto en superficie con borde.
 */
fun Context.button(text: String, primary: Boolean = false, onClick: () -> Unit): TextView =
    TextView(this).apply {
        this.text = text
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(dp(22), dp(11), dp(22), dp(11))
        isFocusable = true
        isClickable = true
        val radius = dp(8)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), roundRect(Color.WHITE, radius))
            addState(intArrayOf(android.R.attr.state_pressed), roundRect(Color.WHITE, radius))
            addState(intArrayOf(),
                if (primary) roundRect(Theme.accent, radius)
                else roundRect(Theme.surface2, radius, Theme.border, dp(1)))
        }
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_pressed), intArrayOf()),
            intArrayOf(Color.BLACK, Color.BLACK, if (primary) Color.WHITE else Theme.text)))
        setOnClickListener { onClick() }
    }
@JvmName("buttonOf") fun button(context: Context, text: String, primary: Boolean = false, onClick: () -> Unit): TextView = context.button(text, primary, onClick)

/** Campo de texto; [password] lo oculta, [lines] > 1 lo hace de varias líneas. */
fun Context.input(hint: String, password: Boolean = false, lines: Int = 1): EditText =
    EditText(this).apply {
        this.hint = hint
        textSize = 16f
        setTextColor(Theme.text)
        setHintTextColor(Theme.muted)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), roundRect(Theme.surface2, dp(8), Color.WHITE, dp(2)))
            addState(intArrayOf(), roundRect(Theme.surface, dp(8), Theme.border, dp(1)))
        }
        when {
            password -> {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isSingleLine = true
                // Setting the single-line mode drops the password mask, so it is set again.
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
            lines > 1 -> {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = lines
                gravity = Gravity.TOP or Gravity.START
            }
            else -> isSingleLine = true
        }
    }
@JvmName("inputOf") fun input(context: Context, hint: String, password: Boolean = false, lines: Int = 1): EditText = context.input(hint, password, lines)

/** El campo de contraseña con un botón al lado para mostrarla u ocultarla. */
fun Context.passwordRow(field: EditText): LinearLayout = rowLayout().apply {
    addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    var shown = false
    lateinit var toggle: TextView
    toggle = button(t("Mostrar")) {
        shown = !shown
        field.transformationMethod =
            if (shown) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        field.setSelection(field.text.length)
        toggle.text = if (shown) t("Ocultar") else t("Mostrar")
    }
    addView(toggle, wrap().apply { leftMargin = dp(10) })
}

/** Pastilla pequeña sobre una tarjeta: calidad (oscura) o, con [alt], idioma (acento). */
fun Context.tag(text: String, alt: Boolean = false): TextView =
    label(text, 11f, Color.WHITE, bold = true, maxLines = 1).apply {
        setPadding(dp(6), dp(2), dp(6), dp(2))
        background = if (alt) roundRect(Theme.accent, dp(4))
        else roundRect(0xCC000000.toInt(), dp(4), 0x66FFFFFF, dp(1))
    }

/** LinearLayout vertical. */
fun Context.column(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
@JvmName("columnOf") fun column(context: Context): LinearLayout = context.column()

/** LinearLayout horizontal, hijos centrados en vertical. */
fun Context.rowLayout(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}
@JvmName("rowLayoutOf") fun rowLayout(context: Context): LinearLayout = context.rowLayout()

/** Parámetros de LinearLayout: alto y ancho según el contenido. */
fun wrap(): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/** Parámetros de LinearLayout: todo el ancho, alto según el contenido. */
fun matchWidth(): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/** Rectángulo redondeado (radio en px) con borde opcional ([strokeWidth] 0 = sin borde). */
fun roundRect(color: Int, radius: Int, strokeColor: Int = 0, strokeWidth: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }
