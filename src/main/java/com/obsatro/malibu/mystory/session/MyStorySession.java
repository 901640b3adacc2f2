/*
 * Holds an ordered list of story items plus a soundtrack path, an outro flag and path, and a map
 * of overlay renderers keyed by overlay type. Callers add, move, replace and remove items by index
 * or by Highlight. Overlay choices are kept per item, but the session-wide overlay queries read
 * only the first item's position-to-type map, which createItem hands to each later item. The
 * session round-trips through JSON, where only @Expose fields (items, soundtrack path, outro flag)
 * are kept, and equals compares those JSON strings. The nested Builder fills a new session from a
 * list of highlights.
 */
package com.obsatro.malibu.mystory.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.util.ApiUtil;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.mediakit.transcoder.render.OverlayTextureRender;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class MyStorySession {

    private static final String TAG = "MyStorySession";

    /**
     * Positions passed to the index-based methods are indexes into this list; LinkedList get and
     * set walk the list, so each costs time linear in its size.
     */
    @Expose
    private LinkedList<MyStorySessionItem> mMyStoryItemList;
    @Expose
    private String mSoundtrackPath;
    /**
     * Not exposed, so it is dropped by toJsonString and fromString and has no effect on equals.
     */
    private String mOutroFilePath;
    /**
     * Boxed, so it can be null; hasOutro treats null as true.
     */
    @Expose
    private Boolean mHasOutro;
    /**
     * Not serialized; maps an overlay type ID to its renderer, is cleared by reset and loses an
     * entry in removeOverlayType.
     */
    private HashMap<Integer, OverlayTextureRender> mOverlayTypeRenderMap;

    public MyStorySession() {
        mOverlayTypeRenderMap = new HashMap<>();
        mHasOutro = true;
        mMyStoryItemList = new LinkedList<>();
    }

    /**
     * Copies the item list into a new list, so adding or removing items on one session does not
     * change the other, but the items themselves and the overlay renderer map are the same objects
     * in both.
     */
    public MyStorySession(MyStorySession sessionClone) {
        this();
        for (MyStorySessionItem element : sessionClone.getMyStoryItemList()) {
            this.mMyStoryItemList.add(element);
        }

        mSoundtrackPath = sessionClone.getSoundtrackPath();
        mHasOutro = sessionClone.hasOutro();
        mOutroFilePath = sessionClone.getOutroFilePath();
        mOverlayTypeRenderMap = sessionClone.mOverlayTypeRenderMap;
    }

    public void setSoundtrackPath(String path) {
        mSoundtrackPath = path;
    }

    public String getSoundtrackPath() {
        return mSoundtrackPath;
    }

    public void setOutroFilePath(String outroFilePath) {
        mOutroFilePath = outroFilePath;
    }

    public String getOutroFilePath() {
        return mOutroFilePath;
    }

    public boolean addHighlight(Highlight tag, boolean sound) {
        return addItem(createItem(tag, sound));
    }

    public void addHighlight(int position, MyStorySessionItem myStorySessionItem) {
        mMyStoryItemList.add(position, myStorySessionItem);
    }

    public boolean addHighlight(MyStorySessionItem item) {
        return addItem(item);
    }

    private boolean addItem(MyStorySessionItem item) {
        return mMyStoryItemList.add(item);
    }

    /**
     * Sums the durations of items that have a highlight and logs and skips the rest; an empty
     * session gives 0.
     */
    public float getMyStoryTotalDuration() {
        float totalDuration = 0f;
        for (MyStorySessionItem myStorySessionItem : mMyStoryItemList) {
            Logger.debug(TAG, "Item class: " + myStorySessionItem.getClass().getName());
            if (myStorySessionItem.getHighlight() != null) {
                totalDuration += myStorySessionItem.getHighlight().getDurationSecs();
            } else {
                Logger.warning(TAG, "Trying to get duration of item without highlight. " +
                "Session has " + getMyStoryItemList().size());
            }
        }
        return totalDuration;
    }

    public void updateHighlight(int position, MyStorySessionItem item) {
        mMyStoryItemList.set(position, item);
    }

    /**
     * Replaces the highlight inside the existing item, so its sound flag, file path and overlays
     * are kept.
     */
    public void updateHighlight(int position, Highlight tag) {
        MyStorySessionItem item = mMyStoryItemList.get(position);
        item.setHighlight(tag);
        mMyStoryItemList.set(position, item);
    }

    /**
     * newPosition is taken after the removal: for [A, B, C], moving 0 to 2 removes A giving [B,
     * C], then inserts at 2 giving [B, C, A].
     */
    public void moveHighlight(int oldPosition, int newPosition) {
        MyStorySessionItem item = mMyStoryItemList.get(oldPosition);
        mMyStoryItemList.remove(oldPosition);
        mMyStoryItemList.add(newPosition, item);
    }

    /**
     * hasSoundtrack is fixed when the item is made, so the soundtrack path must be set before
     * items are created for it to count.
     */
    public MyStorySessionItem createItem(Highlight tag, boolean sound) {
        boolean hasSoundtrack = mSoundtrackPath != null;

        MyStorySessionItem item = new MyStorySessionItem(tag, sound, hasSoundtrack);

        // Add the same overlays as the rest of the videos
        if (mMyStoryItemList.size() > 0) {
            // The first item's map is assigned, not copied, so all items created this way share
            // one map and a change made through any of them shows in all.
            item.setOverlayPositionTypeMap(mMyStoryItemList.get(0).getOverlayPositionTypeMap());
        }

        return item;
    }

    /**
     * A negative position, such as -1 from findItem when nothing matches, is ignored instead of
     * throwing.
     */
    public void removeHighlight(int position) {
        if (position > -1) {
            mMyStoryItemList.remove(position);
        }
    }

    /**
     * Removes only the first item whose highlight equals tag; a null tag does nothing.
     */
    public void removeHighlight(Highlight tag) {
        if (tag != null) {
            int position = findItem(tag);
            removeHighlight(position);
        }
    }

    /**
     * Repeats find-and-remove until findItem returns -1, so every item with an equal highlight is
     * removed.
     */
    public void removeAllHighlights(Highlight tag) {
        if (tag != null) {
            int position;
            while ((position = findItem(tag)) > -1) {
                removeHighlight(position);
            }
        }
    }

    /**
     * Returns the index of the first item whose highlight equals tag by Highlight.equals, skipping
     * items with no highlight, or -1 if none match.
     */
    public int findItem(Highlight tag) {
        int position = -1;
        int i = 0;
        for (MyStorySessionItem item : mMyStoryItemList) {
            if (item.getHighlight() != null && item.getHighlight().equals(tag)) {
                position = i;
                break;
            }
            i++;
        }
        return position;
    }

    public LinkedList<MyStorySessionItem> getMyStoryItemList() {
        return mMyStoryItemList;
    }

    /**
     * Only the first item's map is consulted, which relies on the items sharing that map; an empty
     * session or a missing map gives false.
     */
    public boolean containsOverlayType(int overlayTypeId) {
        if (mMyStoryItemList != null &&
                !mMyStoryItemList.isEmpty() &&
                mMyStoryItemList.get(0).getOverlayPositionTypeMap() != null) {
            return (mMyStoryItemList.get(0).getOverlayPositionTypeMap()
                    .containsValue(overlayTypeId));
        } else {
            return false;
        }
    }

    /**
     * True when the first item's map holds a non-null type under this position key.
     */
    public boolean containsOverlayOnPosition(int overlayPosition) {
        if (mMyStoryItemList != null &&
                !mMyStoryItemList.isEmpty() &&
                mMyStoryItemList.get(0).getOverlayPositionTypeMap() != null) {
            return (mMyStoryItemList.get(0).getOverlayPositionTypeMap()
                    .get(overlayPosition) != null);
        } else {
            return false;
        }
    }

    /**
     * Returns the first item's overlay types in the map's value iteration order, duplicates
     * included, or null when there are no items or no overlays; positions {0 to 2, 1 to 4} give a
     * two-element array holding 2 and 4.
     */
    public int[] getOverlayTypeArray() {
        if (mMyStoryItemList == null || mMyStoryItemList.isEmpty()) {
            return null;
        }
        HashMap<Integer, Integer> overlayPositionTypeMap =
                mMyStoryItemList.get(0).getOverlayPositionTypeMap();
        if (overlayPositionTypeMap == null || overlayPositionTypeMap.isEmpty()) {
            return null;
        }
        ArrayList<Integer> typesArrayList = new ArrayList<>
                (overlayPositionTypeMap.values());
        int[] overlayTypeArray = new int[overlayPositionTypeMap.values().size()];

        for (int i = 0; i < overlayTypeArray.length; i++) {
            overlayTypeArray[i] = typesArrayList.get(i);
        }
        return overlayTypeArray;
    }

    /**
     * Each item drops one position holding this type along with its data provider, then the
     * session's renderer for the type is removed.
     */
    public void removeOverlayType(int overlayTypeId) {
        if (mMyStoryItemList != null && !mMyStoryItemList.isEmpty()) {
            for (MyStorySessionItem item : mMyStoryItemList) {
                item.removeOverlay(overlayTypeId);
            }
        }
        mOverlayTypeRenderMap.remove(overlayTypeId);
    }

    public void setSound(int id, boolean selected) {
        MyStorySessionItem item = mMyStoryItemList.get(id);
        item.setSoundOn(selected);
        mMyStoryItemList.set(id, item);
    }

    public MyStorySessionItem getItem(int id) {
        return mMyStoryItemList.get(id);
    }

    /**
     * Clears items, soundtrack path and renderers and sets the outro flag back to true; the outro
     * file path is left as it was.
     */
    public void reset() {
        mMyStoryItemList.clear();
        mHasOutro = true;
        mSoundtrackPath = null;
        mOverlayTypeRenderMap.clear();
    }

    public boolean isEmpty() {
        return mMyStoryItemList == null || mMyStoryItemList.size() == 0;
    }

    public boolean hasOutro() {
        // An empty session never has an outro; otherwise a null flag counts as true and a set flag
        // is returned as is.
        return !isEmpty() ? null == mHasOutro ? true : mHasOutro : false;
    }

    public void setHasOutro(boolean hasOutro) {
        this.mHasOutro = hasOutro;
    }

    public void addOverlayRender(int overlayType,
                                 OverlayTextureRender overlayTextureRender) {
        mOverlayTypeRenderMap.put(overlayType, overlayTextureRender);
    }

    public OverlayTextureRender getOverlayRender(int overlayType) {
        return mOverlayTypeRenderMap.get(overlayType);
    }

    /**
     * Builds a session from JSON such as toJsonString produces, using the date-handling Gson from
     * CameraApiUtil; the outro path and renderers are not in that JSON.
     */
    public static MyStorySession fromString(String json) {
        return CameraApiUtil.getDateHandlingGson().
                fromJson(json, MyStorySession.class);
    }

    public String toJsonString() {
        Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new ApiUtil.DateJsonDeserializer())
        .registerTypeAdapter(Date.class, new ApiUtil.DateJsonSerializer())
        .excludeFieldsWithoutExposeAnnotation()
        .create();
        return gson.toJson(this);
    }

    public static class Builder {
        private ArrayList<Highlight> mSessionTagList;
        private String mSoundtrackPath;

        public Builder() {
        }

        public Builder highlights(ArrayList<Highlight> list) {
            this.mSessionTagList = list;
            return this;
        }

        public Builder soundtrackPath(String path) {
            this.mSoundtrackPath = path;
            return this;
        }

        /**
         * highlights must have been set, since the list size is read without a null check; the
         * soundtrack path is set first so each created item records hasSoundtrack.
         */
        public MyStorySession build() {
            MyStorySession session = new MyStorySession();

            session.setSoundtrackPath(mSoundtrackPath);

            for (int i = 0, max = mSessionTagList.size(); i < max; i++) {
                Highlight tag = mSessionTagList.get(i);
                // Sound is on for a highlight unless it is muted; items keep the list order.
                session.addHighlight(tag, !tag.isMuted());
            }

            return session;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MyStorySession)) {
            return false;
        }
        // Sessions are equal when their JSON strings match, so item order matters while the outro
        // path and renderers are ignored.
        return toJsonString().equals(((MyStorySession) other).toJsonString());
    }

}
