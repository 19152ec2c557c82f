/*
 * A map fragment that wraps the map view in a TouchableWrapper so touches are seen before the map
 * handles them. It also keeps reporting the unwrapped map view as its view.
 */
package `in`.mivivik.neverforget_checklist.utils.map_package

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.SupportMapFragment

class MySupportMapFragment : SupportMapFragment() {
    private var mOriginalContentView: View? = null
    private var mTouchView: TouchableWrapper? = null

    /**
     * Returns the inner map view, not the wrapper that was actually attached.
     */
    override fun getView(): View? {
        return mOriginalContentView
    }

    /**
     * Wraps the map view in a TouchableWrapper so that
     * user touches on the map can be detected
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState)
        // The fragment must be attached, and the host must be a MapActivity, since the wrapper
        // casts its context to one.
        mTouchView = TouchableWrapper(activity!!)
        mTouchView!!.addView(mOriginalContentView)
        return mTouchView
    }
}
