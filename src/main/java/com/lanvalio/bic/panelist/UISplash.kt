/*
 * Plays the bundled splash video on a TextureView and reports its progress through the
 * SplashPlayerModel, which is shared across the activity. The fragment becomes the texture
 * listener in onResume. When a texture is available, it is wrapped in a Surface, and a single
 * MediaPlayer is created and started on it. Later textures are only re-attached to that player. A
 * missing player or finished playback marks the model finished. Destroying the texture detaches
 * and releases the Surface, and the player itself is released only in onDestroy.
 */
package com.lanvalio.bic.panelist

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.lanvalio.appkit.core.Log
import com.lanvalio.appkit.UIBase
import com.lanvalio.bic.panelist.databinding.SplashBinding
import com.lanvalio.bic.panelist.model.SplashPlayerModel

class UISplash : UIBase(), TextureView.SurfaceTextureListener {

    private var _ui: SplashBinding? = null
    private val ui get() = _ui!!

    private var mView: View? = null

    companion object {

        private const val DTAG = "UISplash"
    }

    private var mMediaPlayer: MediaPlayer? = null

    private var mSurface: Surface? = null

    private var mPlayerModel: SplashPlayerModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(DTAG, "onCreate()")

        mPlayerModel = ViewModelProvider(requireActivity()).get(SplashPlayerModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(DTAG, "onCreateView()")

        _ui = SplashBinding.inflate(inflater, container, false)
        mView = ui.root
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i(DTAG, "onViewCreated()")
    }

    override fun onResume() {
        super.onResume()
        Log.i(DTAG, "onResume()...")
        // Registration happens on each resume, so texture callbacks are delivered to this
        // fragment.
        ui.preview.surfaceTextureListener = this
    }

    override fun onStop() {
        Log.i(DTAG, "onStop()...")
        super.onStop()
    }

    override fun onDestroy() {
        Log.i(DTAG, "onDestroy()...")
        // The player lives until the fragment is destroyed, so it outlasts any texture recreated
        // in the meantime.
        mMediaPlayer?.release()
        mMediaPlayer = null
        super.onDestroy()
    }

    /**
     * Required media interface
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        Log.i(DTAG, "Surface texture available...")
        val surface = Surface(surfaceTexture)
        // The previous Surface is released before the new one replaces it, so at most one is held.
        mSurface?.release()
        mSurface = surface
        // A player is created once per fragment instance, and only while a view exists; otherwise
        // the existing player is pointed at the new surface.
        if (mMediaPlayer == null && mView != null) {
            // MediaPlayer.create returns an already prepared player, or null on failure.
            mMediaPlayer = MediaPlayer.create(requireContext(), R.raw.splash)
            if (mMediaPlayer == null) {
                Log.e(DTAG, "FAILED TO CREATE MEDIA PLAYER...")
                // A creation failure is reported as finished, the same as completed playback.
                mPlayerModel?.setFinished()
            } else {
                mMediaPlayer?.setOnCompletionListener {
                    mPlayerModel?.setFinished()
                }
                // The surface is set before start so that frames render into the view.
                mMediaPlayer?.setSurface(surface)
                mMediaPlayer?.start()
                mPlayerModel?.setStarted()
            }
        } else {
            mMediaPlayer?.setSurface(surface)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.i(DTAG, "Surface texture changed...")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.i(DTAG, "Surface texture destroyed...")
        // The player is detached before the Surface is released, so it does not draw into a
        // released surface; returning true lets the TextureView release its SurfaceTexture.
        mMediaPlayer?.setSurface(null)
        mSurface?.release()
        mSurface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
