/*
 * Draws a story preview with overlays on a MyStorySurfaceView. For each decoded video frame,
 * processFrameData looks up the session item at the current playing index, pairs the render for
 * each of that item's overlay types with the item's data provider, shifts the timestamp to the
 * start of the highlight and queues the frame. showImage does the same for a still thumbnail of a
 * chosen item, then queues a draw object and starts drawing. setMyorySession must be called first:
 * without a session, frames are queued with no overlays and showImage draws nothing.
 */
package com.obsatro.camera.preview;

import com.obsatro.camera.api.model.Thumbnail;
import com.obsatro.malibu.mediakit.provider.OverlayDataProvider;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;
import com.obsatro.malibu.mystory.preview.MyStoryBitmapDrawObject;
import com.obsatro.malibu.mystory.preview.MyStorySurfaceView;
import com.obsatro.malibu.mystory.session.MyStorySession;

import java.util.ArrayList;
import java.util.HashMap;

public class MyStoryPreviewVideo extends AbstractPreviewVideo<MyStorySurfaceView> {

    /**
     * Converts highlight start offsets, kept in seconds, to milliseconds for timestamp arithmetic.
     */
    private static final long ONE_SECOND_MILLIS = 1000;

    /**
     * Supplies the items, overlay renders and highlight offsets; stays null until
     * setMyStorySession is called.
     */
    private MyStorySession mMyStorySession;

    public MyStoryPreviewVideo(PreviewApiClient previewApiClient, MyStorySurfaceView videoSurface, OnPreviewVideoListener onPreviewVideoListener) {
        super(previewApiClient, videoSurface, onPreviewVideoListener);

    }

    public void setMyStorySession(MyStorySession playSession) {
        mMyStorySession = playSession;
    }

    @Override
    public CameraPreviewStreamServer createPreviewStreamServer(PreviewBuffer previewBuffer) {
        return new CameraPreviewStreamServer(previewBuffer);
    }

    /**
     * Example: a highlight that starts at 2.5 s and a frame pts of 4000 ms gives a queued pts of
     * 4000 - 2500 = 1500.
     */
    @Override
    public void processFrameData(byte[] frameData, int pts, boolean isFirstFrame) {

        HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap = null;
        // An index past the end of the item list skips overlays, while a negative index passes
        // this check and is clamped to item 0, e.g. -1 reads item 0.
        if (mMyStorySession != null && mCurrentPlayingVideoIndex < mMyStorySession.getMyStoryItemList().size()) {
            if(mMyStorySession.getItem(mCurrentPlayingVideoIndex < 0 ? 0 : mCurrentPlayingVideoIndex).getOverlayPositionTypeMap() != null) {
                ArrayList<Integer> tvType = new ArrayList<>(mMyStorySession.getItem(mCurrentPlayingVideoIndex < 0 ? 0 : mCurrentPlayingVideoIndex).getOverlayPositionTypeMap().values());
                for (Integer overlayType : tvType) {
                    OverlayTextureRender overlayTextureRender = mMyStorySession.getOverlayRender(overlayType);
                    if (overlayTextureRender != null) {
                        OverlayDataProvider overlayDataProvider = mMyStorySession.getItem(mCurrentPlayingVideoIndex < 0 ? 0 : mCurrentPlayingVideoIndex).getOverlayDataProviderForType(overlayType);
                        if (overlayRenderProviderMap == null) {
                            overlayRenderProviderMap = new HashMap<>();
                        }
                        // Overlay types without a render are skipped, and the map stays null until
                        // a render is found, so a frame with no overlays is queued with a null
                        // map; a render key seen again replaces the earlier provider.
                        overlayRenderProviderMap.put(overlayTextureRender, overlayDataProvider);
                    }
                }
            }
        }
        // Make the timestamp relative to the start of the highlight
        pts -= (int)(getCurrentPlayableFile().getStartOffsetSecs() * ONE_SECOND_MILLIS);

        ((MyStorySurfaceView) mVideoSurface).queueImage(frameData, pts, overlayRenderProviderMap);
    }

    /**
     * Turns the offset within the original video into an offset within the item's highlight, e.g.
     * 7000 ms with a highlight starting at 5.0 s gives 2000. Unlike processFrameData, a negative
     * index is not clamped here.
     */
    public void showImage(Thumbnail bitmap, int currentItemIndex, int totalOffsetMillisInOriginalVideo) {

        HashMap<OverlayTextureRender, OverlayDataProvider> overlayRenderProviderMap = null;
        // -1 marks that no valid item was found; a computed offset of exactly -1 is treated the
        // same way and draws nothing.
        int millisInHighlight = -1;
        if (mMyStorySession != null && currentItemIndex < mMyStorySession.getMyStoryItemList().size()) {
            HashMap<Integer, Integer> mPositionTypeMap = mMyStorySession.getItem(currentItemIndex).getOverlayPositionTypeMap();
            if (mPositionTypeMap != null) {
                ArrayList<Integer> tvType = new ArrayList<>(mMyStorySession.getItem(currentItemIndex).getOverlayPositionTypeMap().values());
                for (Integer overlayType : tvType) {
                    OverlayTextureRender overlayTextureRender = mMyStorySession.getOverlayRender(overlayType);
                    if (overlayTextureRender != null) {
                        OverlayDataProvider overlayDataProvider = mMyStorySession.getItem(currentItemIndex).getOverlayDataProviderForType(overlayType);
                        if (overlayRenderProviderMap == null) {
                            overlayRenderProviderMap = new HashMap<>();
                        }
                        overlayRenderProviderMap.put(overlayTextureRender, overlayDataProvider);
                    }
                }
            }

            millisInHighlight = totalOffsetMillisInOriginalVideo - (int)(mMyStorySession.getItem(currentItemIndex).getHighlight().getStartOffsetSecs() * ONE_SECOND_MILLIS);
        }


        // The surface is resumed, handed the draw object and told to start drawing, in that order,
        // only when an item was resolved.
        if(millisInHighlight != -1) {
            mVideoSurface.onResume();
            MyStoryBitmapDrawObject drawObject = new MyStoryBitmapDrawObject(bitmap.getThumbBitmap(), millisInHighlight, overlayRenderProviderMap);
            mVideoSurface.queueBitmapDrawObject(drawObject);
            mVideoSurface.startDrawing();
        }
    }
}
