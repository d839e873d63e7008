// Stand-in for the Toasty library (es.dmoral.toasty), which no reachable registry serves: just the
// calls this app makes. Each returns a plain android.widget.Toast that shows the message for the
// given duration; withIcon is accepted and the styled icon is left out.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT

    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)

    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)

    fun info(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
