/*
 * Describes one radio station. Moshi fills the id, name, stream URI, info interval, info URL and
 * DRM licence URL from JSON, while the logo, playback state and metadata are transient and set at
 * runtime. equals and hashCode both use only stationId, whereas sorting goes by name, ignoring
 * case. The Parcel constructor and writeToParcel move the same fields in the same order, but the
 * logo is not parceled, so a station restored from a Parcel has no image.
 */
package cz.zaltarex.lepsitv.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import cz.alrino.android.fw.DebugLog

@JsonClass(generateAdapter = true)
class Station() : Cloneable, Comparable<Station>, Parcelable {
    /** Number of station in its DB */
    @Json(name = "id")
    var stationId: Int = 0
        internal set

    /** Station name */
    @Json(name = "nazev")
    var stationName: String? = null
        internal set

    /** Station logo image */
    @Transient
    var stationImage: Bitmap? = null
        private set

    /** Stream URI */
    @Json(name = "url")
    var streamUri: Uri? = null
        internal set

    @Transient
    var playbackState: Int = 0

    @Transient
    var metadata: String? = null
    /** Request interval for station info  */
    @Json(name = "interval")
    var infoCheckInterval: Int = 0
        internal set

    /** Station info URI */
    @Json(name = "url_song")
    var stationInfoUrl: String? = null
        internal set

    /** DRM licence for stream */
    @Json(name = "drm")
    var drmLicenseUrl: String? = null
        internal set

    /**
     * Parses the stream URL into a Uri first, then stores the licence URL, so both are set by one
     * call.
     */
    constructor(streamUrl: String?, drmLicenceUrl: String?) : this(Uri.parse(streamUrl)) {
        drmLicenseUrl = drmLicenceUrl
    }

    constructor(streamUri: Uri?) : this() {
        this.streamUri = streamUri
    }

    /**
     * Object.clone gives a shallow copy, so the copy shares the Uri and Bitmap references with
     * this station.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Sets playbackState to 3 and leaves the logo and metadata unchanged.
     */
    fun resetState() {
        initializePlaybackState()
    }

    private fun initializePlaybackState() {
        playbackState = 3
    }

    /**
     * Clears the old logo first, so both null input and undecodable bytes leave stationImage null;
     * a decoding failure is only logged.
     */
    fun setStationImage(imageData: ByteArray?) {
        stationImage = null

        if (imageData != null) {
            stationImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

            if (stationImage == null) {
                DebugLog.e("Station.getStationImage() - decoding image failed")
            }
        }
    }

    /**
     * Throws NullPointerException when either station has no name. The comparison ignores case, so
     * "abc" and "ABC" compare as 0 even when their ids differ.
     */
    override fun compareTo(otherStation: Station): Int {
        return stationName!!.compareTo(otherStation.stationName!!, ignoreCase = true)
    }

    /**
     * Two stations are equal when they have the same class and stationId, whatever their names or
     * URIs.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || this.javaClass != o.javaClass) return false

        val that = o as Station
        return stationId == that.stationId
    }

    override fun hashCode(): Int {
        return stationId
    }

    override fun toString(): String {
        return "Station{" +
                "mStationName='" + stationName + '\'' +
                ", mStreamUri=" + streamUri +
                ", mPlayback=" + playbackState +
                ", mInterval=" + infoCheckInterval +
                ", mStationInfoUrl=" + stationInfoUrl +
                ", mDrmLicenceUrl=" + drmLicenseUrl +
                '}'
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    protected constructor(`in`: Parcel) : this() {
        stationId = `in`.readInt()
        stationName = `in`.readString()
        streamUri = `in`.readParcelable(Uri::class.java.classLoader)
        playbackState = `in`.readInt()
        metadata = `in`.readString()
        infoCheckInterval = `in`.readInt()
        stationInfoUrl = `in`.readString()
        drmLicenseUrl = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(stationId)
        dest.writeString(stationName)
        dest.writeParcelable(streamUri, flags)
        dest.writeInt(playbackState)
        dest.writeString(metadata)
        dest.writeInt(infoCheckInterval)
        dest.writeString(stationInfoUrl)
        dest.writeString(drmLicenseUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Station?> = object : Parcelable.Creator<Station?> {
            override fun createFromParcel(`in`: Parcel): Station {
                return Station(`in`)
            }

            override fun newArray(size: Int): Array<Station?> {
                return arrayOfNulls(size)
            }
        }
    }
}
