package com.obsatro.malibu.viewkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represent tag metadata
 */
public class TagModel implements Parcelable {

    /**
     * Define the length of the tag
     */
    public static final float DEFAULT_TAG_LENGTH = 10.0f;

    /**
     * Expand period in seconds
     */
    private static float EXPAND_PERIOD = 5.0f;

    /**
     * Minimum expand period in seconds
     */
    private static float MIN_PERIOD = 0.5f;

    /**
     * Offset that defines the time at which the tag was created in seconds
     */
    private float mOffset;

    /**
     * start maximum maximum expansion
     */
    private float mStartMaxDelta = EXPAND_PERIOD;

    /**
     * end maximum maximum expansion
     */
    private float mEndMaxDelta = EXPAND_PERIOD;

    /**
     * minimum time for begin
     */
    private float mBeginMinDelta = MIN_PERIOD;

    /**
     * minimum time for end
     */
    private float mEndMinDelta = MIN_PERIOD;

    /**
     * Length of the tag in the overall timeline of the video
     */
    private float mLength;

    /**
     * start time of the tag in the overall timeline of the video
     */
    private float mStart;

    /**
     * holds the video length value
     */
    private float mVideoLength;

    /**
     * Value of the tag e.g. "70" for the maximum heart rate tag
     */
    private Object mTagValue;

    /**
     * Type of the tag e.g. one of {@link TagType}
     */
    private TagType mType;

    /**
     * Holds updated begin offset tag value after expand
     */
    private float mUpdatedBeginOffset = -1;

    /**
     * Holds updated length value after expand
     */
    private float mUpdatedLength = -1;

    /**
     * Start position percentage in the seek bar where the left knob is
     */
    private float mLeftPositionPercentage = -1;

    /**
     * End position percentage in the seek bar where the right knob is
     */
    private float mRightPositionPercentage = -1;

    /**
     * External identifier, for example the unique identifier of a tag in the database,
     * or any other string that can be used to identify tag. Can be used by clients to pass their own identifier
     * in order to relate tag to a different object in the system
     */
    private String mExternalIdentifier;

    /**
     * External identifier of the parent object.Can be used by clients to pass their own identifier
     * For example they can use this field to pass the identifier of the video on which the tag will be created
     */
    private String mParentExternalIdentifier;

    /**
     * Required to support Parcelable
     */
    public static final Creator<TagModel> CREATOR = new Creator<TagModel>() {
        // Creator required by Parcelable; it rebuilds the tag through the Parcel constructor.
        @Override
        public TagModel createFromParcel(Parcel source) {
            return new TagModel(source);
        }

        @Override
        public TagModel[] newArray(int size) {
            return new TagModel[size];
        }
    };

    /**
     * Default constructor. Has empty implementation, but it's required to support unmarshalling parcable class
     */
    public TagModel() {

    }

    /**
     * The constructor is required to support unmarshalling
     */
    public TagModel(Parcel in) {
        // The read order must mirror writeToParcel: one float array of exactly three values
        // (start, offset, length), then the type name, video length, tag value and identifiers.
        // Field initializers still run, so the deltas return to 5 s and the percentages and
        // updated values to -1.
        float[] timeFloats = new float[3];
        in.readFloatArray(timeFloats);
        String typeName = in.readString();
        mStart = timeFloats[0];
        mOffset = timeFloats[1];
        mLength = timeFloats[2];
        mType = TagType.getByName(typeName);
        mVideoLength = in.readFloat();
        mTagValue = in.readValue(TagModel.class.getClassLoader());
        mExternalIdentifier = in.readString();
        mParentExternalIdentifier = in.readString();
    }

    /**
     * Set tag value
     */
    public void setTagValue(Object object) {
        mTagValue = object;
    }

    /**
     * Get tag value (can be anything after interpretation it might have to cast
     *
     * @return the tag value
     */
    public Object getTagValue() {
        return mTagValue;
    }

    /**
     * Set start time in seconds for Offset mode, or the start of the tag in time line
     * @param start {@link Float}
     */
    public void setStart(float start) {
        mStart = start;
    }

    /**
     * Retrieve start time for offset mode, or the start of tag whe non offset mode is used
     */
    public float getStart() {
        return mStart;
    }

    /**
     * Set offset tag value. Offset is the point time in seconds when the tag was created.
     *
     * @param offset - Offset value expressed in seconds.
     *               Represent the time in video at which the tag was generated.
     */
    public void setOffset(float offset) {
        mOffset = offset;
    }

    /**
     * Get offset tag value. Offset is the point time in seconds when the tag was created.
     *
     * @return offset - Offset value expressed in seconds
     * Represent the time in video at which the tag was generated.
     */
    public float getOffset() {
        return mOffset;
    }

    /**
     * Get overall tag length in seconds.
     */
    public float getLength() {
        return mLength;
    }

    /**
     * Set overall tag length in seconds.
     */
    public void setLength(float length) {
        this.mLength = length;
    }

    /**
     * Retrieve the maximum begin value allowed for trimming
     */
    public float getStartMax() {
        // Clamped at 0: start 3 with delta 5 gives 0, not -2.
        return (mStart - mStartMaxDelta < 0) ? 0 : mStart - mStartMaxDelta;
    }

    /**
     * Get the tag end time
     */
    public float getEndOffset() {
        return mStart + mLength;
    }

    /**
     * Retrieve the maximum end value allowed for trimming
     */
    public float getEndMax() {
        // If video length was never set it stays 0, so any positive tag end is clamped to 0.
        return (mStart + mLength + mEndMaxDelta > mVideoLength) ? mVideoLength : mStart + mLength + mEndMaxDelta;
    }

    /**
     * Retrieve the minimum end value allowed for trimming
     */
    public float getEndMin() {
        // Uses the MIN_PERIOD constant, so the trim window around the offset is always plus or
        // minus 0.5 s.
        return mOffset + MIN_PERIOD;
    }

    /**
     * Retrieve the minimum begin value allowed for trimming
     */
    public float getBeginMin() {
        return mOffset - MIN_PERIOD;
    }

    /**
     * Getter for begin maximum delta value which represents maximum length
     * which user is able to expand a tag (to the left from start point)
     *
     * @return expand period value in seconds
     */
    public float getBeginMaxDelta() {
        // When clamped this returns mStart, so mStart minus the result always equals
        // getStartMax().
        return (mStart - mStartMaxDelta < 0) ? mStart : mStartMaxDelta;
    }

    /**
     * Setter for begin maximum delta value which represents maximum length
     * which user is able to expand a tag (to the left from start point)
     */
    public void setBeginMaxDelta(float beginMaxDelta) {
        this.mStartMaxDelta = beginMaxDelta;
    }

    /**
     * Getter for end maximum delta value which represents maximum length
     * which user is able to expand a tag (to the right from end point)
     *
     * @return expand period value in seconds
     */
    public float getEndMaxDelta() {
        // Shrinks to the room left before the video end, keeping start + length + result within
        // mVideoLength.
        return (mStart + mLength + mEndMaxDelta > mVideoLength) ? mVideoLength - mStart - mLength : mEndMaxDelta;
    }

    /**
     * Setter for end maximum delta value which represents maximum length
     * which user is able to expand a tag (to the right from end point)
     */
    public void setEndMaxDelta(float endMaxDelta) {
        this.mEndMaxDelta = endMaxDelta;
    }

    /**
     * Retrieve the maximum possible length of a tag
     *
     * @return {@link Float}
     */
    public float getMaximumLength() {
        return getEndMax() - getStartMax();
    }

    /**
     * Retrieve the maximum left length
     * @return {@link Float}
     */
    public float getMaximumLeftLength() {
        return getOffset() - getStartMax();
    }

    /**
     * Retrieve the maximum right length
     * @return {@link Float}
     */
    public float getMaximumRightLength() {
        return getEndMax() - getOffset();
    }

    /**
     * This method is calculating initial position in percentage for left knob based on max left length
     *
     * @return initial position for left knob in percentage
     */
    public float getInitialLeftPositionPercentage() {
        // If the offset equals getStartMax() the divisor is 0, and float division gives Infinity
        // or NaN rather than throwing.
        return getBeginMaxDelta() * 100.0f / getMaximumLeftLength();
    }

    /**
     * This method is calculating initial position in percentage for right knob based on max right length
     *
     * @return initial position for right knob in percentage
     */
    public float getInitialRightPositionPercentage() {
        return getEndMaxDelta() * 100.0f / getMaximumRightLength();
    }

    /**
     * Retrieve the left knob position percentage or initial value if the real did not change
     *
     * @return start position percentage in the seek bar where the left knob is
     */
    public float getLeftPositionPercentage() {
        // -1 marks an unset value, so explicitly setting -1 also falls back to the initial
        // percentage.
        return (mLeftPositionPercentage == -1) ? getInitialLeftPositionPercentage() : mLeftPositionPercentage;
    }

    /**
     * Set the left knob position percentage
     */
    public void setLeftPositionPercentage(float leftPositionPercentage) {
        this.mLeftPositionPercentage = leftPositionPercentage;
    }

    /**
     * Retrieve the right knob position percentage or initial value if the real did not change
     *
     * @return end position percentage in the seek bar where the right knob is
     */
    public float getRightPositionPercentage() {
        return (mRightPositionPercentage == -1) ? getInitialRightPositionPercentage() : mRightPositionPercentage;
    }

    /**
     * Set the right knob position percentage
     */
    public void setRightPositionPercentage(float rightPositionPercentage) {
        this.mRightPositionPercentage = rightPositionPercentage;
    }

    /**
     * Method that recalculates begin offset and tag length based on outside controls percentages
     * Has side effect: modify properties of TagModel
     */
    public void recalculateOffsets() {
        // Worked example: offset 10, start 5, length 10, video 60. StartMax is 0 and EndMax is 20,
        // so both max lengths are 10. Initial knobs are 5*100/10 = 50%. That gives begin 10 -
        // 10*0.5 = 5 and length 5 + 5 = 10, so untouched knobs reproduce the current tag.
        mUpdatedBeginOffset = getOffset() - getMaximumLeftLength() * (100.0f - getLeftPositionPercentage()) / 100.0f;
        mUpdatedLength = (getMaximumLeftLength() * (100.0f - getLeftPositionPercentage()) / 100.0f)
                + (getMaximumRightLength() * (100.0f - getRightPositionPercentage()) / 100.0f);

        // Length is floored at 1.0 s, twice MIN_PERIOD, before the begin clamp runs.
        if (mUpdatedLength < MIN_PERIOD * 2) {
            mUpdatedLength = MIN_PERIOD * 2;
        }
        // Keeps begin at least 0.5 s before the offset. Length is not re-adjusted here, so the
        // updated end moves along with the begin.
        if (mOffset - mUpdatedBeginOffset < MIN_PERIOD) {
            mUpdatedBeginOffset = mOffset - MIN_PERIOD;
        }
    }

    /**
     * Getter for updated begin offset (after expand) - retrieve part of the tag that can be used for trimming - begin
     *
     * @return begin part of the tag that can be used for trimming
     */
    public float getUpdatedBeginOffset() {
        // Stays -1 until recalculateOffsets() runs. The end offset before that is -2.
        return mUpdatedBeginOffset;
    }

    /**
     * Getter for updated end offset (after expand) - retrieve part of the tag that can be used for trimming - end
     *
     * @return - end part of the tag that can be used for trimming
     */
    public float getUpdatedEndOffset() {
        return mUpdatedBeginOffset + mUpdatedLength;
    }

    /**
     * Getter for updated length that can be used for trimming
     *
     * @return updated length of the tag
     */
    public float getUpdatedLength() {
        return mUpdatedLength;
    }

    /**
     * Retrieve the type of the tag e.g. one of {@link TagType}
     */
    public TagType getType() {
        return mType;
    }

    /**
     * Set the type of the tag e.g. one of {@link TagType}
     */
    public void setType(TagType type) {
        this.mType = type;
    }

    /**
     * Get External identifier.
     * External identifier, for example the unique identifier of a tag in the database,
     * or any other string that can be used to identify tag. Can be used by clients to pass their own identifier
     * in order to relate tag to a different object in the system
     */
    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    /**
     * Set external identifier
     */
    public void setExternalIdentifier(String externalIdentifier) {
        this.mExternalIdentifier = externalIdentifier;
    }

    /**
     * Get External identifier of the parent object.Can be used by clients to pass their own identifier
     * For example they can use this field to pass the identifier of the video on which the tag will be created
     */
    public String getParentExternalIdentifier() {
        return mParentExternalIdentifier;
    }

    /**
     * Set external identifier of the parent object.Can be used by clients to pass their own identifier
     * For example they can use this field to pass the identifier of the video on which the tag will be created
     */
    public void setParentExternalIdentifier(String parentExternalIdentifier) {
        this.mParentExternalIdentifier = parentExternalIdentifier;
    }

    /**
     * Create a default manual tag
     */
    public static TagModel createManualTag(float offset, float maxPossibleTime) {
        // Opens a window of 5 s either side of the offset, clipped to [0, maxPossibleTime]. For
        // offset 3 and max 60, start is 0 and length 8. For offset 58, start is 53 and length 7.
        float endOffset, beginOffset;
        TagModel tagModel = new TagModel();
        tagModel.setType(TagType.MANUAL);
        tagModel.setTagValue(true);
        tagModel.setOffset(offset);
        tagModel.setVideoLength(maxPossibleTime);

        endOffset = offset + TagModel.EXPAND_PERIOD;
        beginOffset = offset - TagModel.EXPAND_PERIOD;

        if (beginOffset <= 0) {
            beginOffset = 0;
        }

        if (endOffset >= maxPossibleTime) {
            endOffset = maxPossibleTime;
        }

        tagModel.setStart(beginOffset);
        tagModel.setLength(endOffset - beginOffset);
        return tagModel;
    }

    /**
     * Does nothing - complete Parcelable support
     */
    @Override
    public int describeContents() {
        // nothing used in custom marshalling
        return 0;
    }

    /**
     * Custom way of writing our object to a parcel
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Start, offset, length, type, video length, tag value and identifiers are written. mType
        // must be set, since name() is called on it. Keep the array length and order in step with
        // the Parcel constructor.
        float[] timeFloats = new float[] { mStart, mOffset, mLength };
        parcel.writeFloatArray(timeFloats);
        parcel.writeString(mType.name());
        parcel.writeFloat(mVideoLength);
        parcel.writeValue(mTagValue);
        parcel.writeString(mExternalIdentifier);
        parcel.writeString(mParentExternalIdentifier);
    }

    public float getVideoLength() {
        return mVideoLength;
    }

    public void setVideoLength(float videoLength) {
        this.mVideoLength = videoLength;
    }
}
