// Stand-in for the Google Maps SDK (needs Play services and map tiles, absent here): a plain
// view with a flat background and a centre mark; dragging pans the camera.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

/**
 * Only isScrollGesturesEnabled and isMyLocationButtonEnabled are read here, the latter only when
 * isMyLocationEnabled is set; the other flags change nothing on screen, unlike the Maps SDK, where
 * each one toggles its control or gesture.
 */
class UiSettings internal constructor() {
    var isScrollGesturesEnabled = true
    var isZoomControlsEnabled = false
    var isZoomGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
}

class GoogleMap internal constructor() {
    interface OnMyLocationButtonClickListener { fun onMyLocationButtonClick(): Boolean }
    interface OnCameraIdleListener { fun onCameraIdle() }

    internal var view: PlainMapView? = null
    private var idleListener: OnCameraIdleListener? = null
    private var myLocationListener: OnMyLocationButtonClickListener? = null

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    /**
     * There is no location permission check and no location dot is drawn, unlike the Maps SDK,
     * which throws a SecurityException when this is enabled without location permission.
     */
    var isMyLocationEnabled = false
        set(value) {
            field = value
            val shown = value && uiSettings.isMyLocationButtonEnabled
            view?.myLocationButton?.visibility = if (shown) View.VISIBLE else View.GONE
        }

    /** Pads the view: the controls and the centre (camera target) move inwards. */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        view?.setPadding(left, top, right, bottom)
    }

    /** No animation: the camera jumps to the target, then the move counts as finished. */
    fun animateCamera(update: CameraUpdate) {
        moveTo(update.target, update.zoom.coerceIn(0f, 21f))
        cameraIdle()
    }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) { myLocationListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { idleListener = listener }

    internal fun cameraIdle() { idleListener?.onCameraIdle() }
    /**
     * The listener's return value is ignored and the camera never moves, unlike the Maps SDK,
     * where returning false lets the map centre on the device's location.
     */
    internal fun myLocationClicked() { myLocationListener?.onMyLocationButtonClick() }

    /** Moves the camera against a finger drag of (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        val c = cameraPosition
        val degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, c.zoom.toDouble()))
        val latitude = (c.target.latitude + dy * degreesPerPixel).coerceIn(-85.0, 85.0)
        val longitude = (c.target.longitude - dx * degreesPerPixel + 540.0) % 360.0 - 180.0
        moveTo(LatLng(latitude, longitude), c.zoom)
    }

    private fun moveTo(target: LatLng, zoom: Float) {
        cameraPosition = CameraPosition(target, zoom)
        view?.invalidate()
    }
}

internal class PlainMapView(context: Context, private val map: GoogleMap) : FrameLayout(context) {
    private val mark = Paint().apply { color = Color.RED; strokeWidth = 4f }
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false
    val myLocationButton = Button(context).apply {
        text = "My location"
        visibility = View.GONE
        setOnClickListener { map.myLocationClicked() }
    }

    init {
        setBackgroundColor(Color.rgb(229, 227, 223))
        setWillNotDraw(false)
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        addView(myLocationButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The camera target sits at the centre of the padded area.
        val x = (paddingLeft + width - paddingRight) / 2f
        val y = (paddingTop + height - paddingBottom) / 2f
        canvas.drawLine(x - 20f, y, x + 20f, y, mark)
        canvas.drawLine(x, y - 20f, x, y + 20f, mark)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragged = false
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                if (map.uiSettings.isScrollGesturesEnabled && (dx != 0f || dy != 0f)) {
                    map.panBy(dx, dy)
                    dragged = true
                }
            }
            MotionEvent.ACTION_UP -> if (dragged) map.cameraIdle()
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = PlainMapView(inflater.context, map)
        map.view = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deliver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map.view = null
    }

    /** Calls back once the map view exists: at once if it already does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting.add(callback)
        deliver()
    }

    private fun deliver() {
        if (map.view == null) return
        val ready = waiting.toList()
        waiting.clear()
        ready.forEach { it.onMapReady(map) }
    }
}
