/*
 * Base holder that inflates the given layout with parent but without attaching it, leaving
 * attachment to RecyclerView. Each item view gets two spring animations, for rotation and vertical
 * offset, both settling at zero.
 */
package ddu.app.forzahorizon4tracker.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup,
    itemLayout: Int
) : RecyclerView.ViewHolder(
    inflater.inflate(
        itemLayout,
        parent,
        false
    )
) {
    /**
     * Velocity of the rotation spring at its latest animation frame.
     */
    private var currentVelocity = 0f

    /**
     * High bounce with low stiffness makes rotation overshoot zero repeatedly before it settles.
     */
    val rotation = SpringAnimation(itemView, SpringAnimation.ROTATION).apply {
        setSpring(SpringForce().apply {
            setFinalPosition(0f)
            setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY)
            setStiffness(SpringForce.STIFFNESS_LOW)
        })
        addUpdateListener { _, _, velocity ->
            currentVelocity = velocity
        }
    }

    /**
     * Medium bounce makes the vertical spring swing less than rotation.
     */
    val translationY = SpringAnimation(itemView, SpringAnimation.TRANSLATION_Y).apply {
        setSpring(SpringForce().apply {
            setFinalPosition(0f)
            setDampingRatio(SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY)
            setStiffness(SpringForce.STIFFNESS_LOW)
        })
    }
}
