package ddu.app.forzahorizon4tracker.tools

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class GridLayoutManagerWrapper(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
