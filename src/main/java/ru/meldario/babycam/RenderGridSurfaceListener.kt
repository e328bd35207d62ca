/*
 * Ties a TextureView's surface lifecycle to a tile in MainActivity, keyed by id. When a surface
 * appears, it is wrapped, registered and, while polling, the tile starts. On destruction, the
 * tile's receiver stops and its Surface is released.
 */
package ru.meldario.babycam

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.TextView

internal class RenderGridSurfaceListener(
    private val texture: TextureView,
    private val activity: MainActivity,
    private val id: String,
    private val status: TextView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        st.setDefaultBufferSize(1280, 720); VideoAspect.fit(texture, 1280, 720); val sf = Surface(st); activity.tileRenderSurfaces.put(id, sf); if (activity.polling) activity.startTile(id, sf, status)
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) { VideoAspect.fit(texture, 1280, 720) }
    /**
     * Returning true lets TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { activity.tileReceivers.remove(id)?.stop(); activity.tileRenderSurfaces.remove(id)?.release(); return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
